/*
 * The top-level wrapper for a server reply that carries a list of component details. Jackson reads
 * and writes each list element as IqComponentDetail, and equality and hashing follow the list's
 * own ordered comparison.
 */
package com.telralix.runtime.agent.pojo;

import com.telralix.relocated.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.telralix.relocated.com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.Objects;

/**
 * Holds the list of component details returned by the IQ server, reading and writing the entries
 * as {@link IqComponentDetail}
 */
public class IqComponentDetailsResponse
{
    /**
     * contentAs makes Jackson treat every element as IqComponentDetail both when reading and when
     * writing.
     */
    @JsonSerialize(contentAs = IqComponentDetail.class)
    @JsonDeserialize(contentAs = IqComponentDetail.class)
    private List<IqComponentDetail> componentDetails;

    public List<IqComponentDetail> getComponentDetails()
    {
        return componentDetails;
    }

    /**
     * Stores the given list reference directly, and the getter returns that same list, so changes
     * made by a caller show up here.
     */
    public void setComponentDetails(final List<IqComponentDetail> components)
    {
        this.componentDetails = components;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IqComponentDetailsResponse that = (IqComponentDetailsResponse) o;
        return Objects.equals(componentDetails, that.componentDetails);
    }

    /**
     * Objects.hash wraps the list in a one-element array, so the result is 31 plus the list's
     * hash. A null list hashes to 31.
     */
    @Override
    public int hashCode() {
        return Objects.hash(componentDetails);
    }

    /**
     * The output starts with the tag IqResponse{, so that is the prefix to look for in logs.
     */
    @Override
    public String toString() {
        return "IqResponse{" +
            "componentDetails=" + componentDetails +
            '}';
    }
}
