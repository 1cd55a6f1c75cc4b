/*
 * Identifies a component by its format string and a nested coordinate object. It is a mutable
 * holder filled in through setters, and both fields may be null.
 */
package com.telralix.runtime.agent.pojo;

import java.util.Objects;

/**
 * Allows for reading the component identifier from the IQ server
 */
public class IqComponentIdentifier
{
    private String format;

    private IqCoordinate coordinates;

    public String getFormat()
    {
        return format;
    }

    public void setFormat(final String format)
    {
        this.format = format;
    }

    public IqCoordinate getCoordinates()
    {
        return coordinates;
    }

    public void setCoordinates(final IqCoordinate coordinates)
    {
        this.coordinates = coordinates;
    }

    /**
     * Compares the format as a string, and compares the coordinates with IqCoordinate's own
     * equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IqComponentIdentifier that = (IqComponentIdentifier) o;
        return Objects.equals(format, that.format) &&
            Objects.equals(coordinates, that.coordinates);
    }

    /**
     * Combines the same two fields that equals uses.
     */
    @Override
    public int hashCode() {
        return Objects.hash(format, coordinates);
    }

    @Override
    public String toString() {
        return "IqComponentIdentifier{" +
            "format='" + format + '\'' +
            ", coordinates=" + coordinates +
            '}';
    }
}
