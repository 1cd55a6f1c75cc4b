package com.telralix.runtime.agent.pojo;

import java.util.Objects;

/**
 * Allows for reading a security issue of a component from the IQ server
 */
public class IqSecurityIssue
{
    /**
     * Vulnerability reference, e.g. a CVE, by which its details are fetched
     */
    private String reference;

    public String getReference()
    {
        return reference;
    }

    /**
     * The value is used unchanged as the path segment of the vulnerability lookup.
     */
    public void setReference(final String reference)
    {
        this.reference = reference;
    }

    /**
     * Only the reference is compared; two issues with the same reference are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IqSecurityIssue that = (IqSecurityIssue) o;
        return Objects.equals(reference, that.reference);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reference);
    }

    @Override
    public String toString() {
        return "IqSecurityIssue{" +
            "reference='" + reference + '\'' +
            '}';
    }
}
