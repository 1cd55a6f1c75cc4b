/*
 * Bean holding a list of hash-only components, read and written by Jackson through its getter and
 * setter. Equality and hashing come from the list alone, so two requests are equal when their
 * lists hold equal hashes in the same order, or when both lists are null.
 */
package com.telralix.runtime.agent.pojo;

import com.telralix.relocated.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.telralix.relocated.com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.Objects;

/**
 * Request body naming components by their hashes, for component details and evaluations
 */
public class IqComponentsRequest
{
    /**
     * Tells Jackson to read and write each list entry as HashComponent.
     */
    @JsonSerialize(contentAs = HashComponent.class)
    @JsonDeserialize(contentAs = HashComponent.class)
    private List<HashComponent> components;

    public List<HashComponent> getComponents()
    {
        return components;
    }

    public void setComponents(final List<HashComponent> components)
    {
        // Stores the caller's list by reference, so later changes to that list show through this
        // request.
        this.components = components;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IqComponentsRequest that = (IqComponentsRequest) o;
        // List equality is order-sensitive and does not depend on the list's implementation, so a
        // List.of list and an ArrayList with the same entries compare equal.
        return Objects.equals(components, that.components);
    }

    @Override
    public int hashCode() {
        return Objects.hash(components);
    }

    @Override
    public String toString() {
        return "IqComponentsRequest{" +
            "components=" + components +
            '}';
    }
}
