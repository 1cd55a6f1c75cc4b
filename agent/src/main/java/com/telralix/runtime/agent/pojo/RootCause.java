/*
 * Bean holding the implicated paths of one vulnerability root cause as a list of strings, which
 * Jackson reads and writes through the getter and setter. Its equality, hash code and text form
 * all come from that list alone.
 */
package com.telralix.runtime.agent.pojo;

import com.telralix.relocated.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.telralix.relocated.com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.Objects;

/**
 * Allows for reading the root cause of a vulnerability from the IQ server
 */
public class RootCause
{
    /**
     * Implicated paths, e.g. "org/acme/Foo.class#bar", "org/acme/Foo.class" or "static/x.js".
     */
    @JsonSerialize(contentAs = String.class)
    @JsonDeserialize(contentAs = String.class)
    private List<String> listOfPaths;

    public List<String> getListOfPaths()
    {
        return listOfPaths;
    }

    public void setListOfPaths(final List<String> listOfPaths)
    {
        // Stores the given list by reference; the field stays null when the reply has no
        // listOfPaths, because Jackson then never calls this setter.
        this.listOfPaths = listOfPaths;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RootCause that = (RootCause) o;
        // Order matters here: the same paths in a different order make two root causes unequal.
        return Objects.equals(listOfPaths, that.listOfPaths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(listOfPaths);
    }

    @Override
    public String toString() {
        return "RootCause{" +
            "listOfPaths=" + listOfPaths +
            '}';
    }
}
