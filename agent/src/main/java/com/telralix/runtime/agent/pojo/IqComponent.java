/*
 * A mutable holder for one component as the IQ server describes it, with its package URL, hash,
 * display name and a nested identifier. It is filled in through setters, and no field is required.
 * Its equality and printed form reach into the nested identifier.
 */
package com.telralix.runtime.agent.pojo;

import java.util.Objects;

/**
 * Allows for reading the component from the IQ server
 */
public class IqComponent
{
    private String packageUrl;

    private String hash;

    /**
     * May be null. The equals, hashCode and toString methods all delegate to this object's own
     * methods.
     */
    private IqComponentIdentifier componentIdentifier;

    private String displayName;

    public String getPackageUrl()
    {
        return packageUrl;
    }

    public void setPackageUrl(final String packageUrl)
    {
        this.packageUrl = packageUrl;
    }

    public String getHash()
    {
        return hash;
    }

    public void setHash(final String hash)
    {
        this.hash = hash;
    }

    public IqComponentIdentifier getComponentIdentifier()
    {
        return componentIdentifier;
    }

    public void setComponentIdentifier(final IqComponentIdentifier componentIdentifier)
    {
        this.componentIdentifier = componentIdentifier;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(final String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * The comparison is deep, because it relies on IqComponentIdentifier.equals, which in turn
     * compares format and coordinates.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IqComponent that = (IqComponent) o;
        return Objects.equals(packageUrl, that.packageUrl) &&
            Objects.equals(hash, that.hash) &&
            Objects.equals(componentIdentifier, that.componentIdentifier) &&
            Objects.equals(displayName, that.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageUrl, hash, componentIdentifier, displayName);
    }

    /**
     * The identifier is printed without quotes because its own toString output is embedded here.
     */
    @Override
    public String toString() {
        return "IqComponent{" +
            "packageUrl='" + packageUrl + '\'' +
            ", hash='" + hash + '\'' +
            ", componentIdentifier=" + componentIdentifier +
            ", displayName='" + displayName + '\'' +
            '}';
    }
}
