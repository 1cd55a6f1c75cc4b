/*
 * Holds the security issues reported for one component. The list elements are read and written as
 * IqSecurityIssue, and the list is kept as the very reference the setter receives.
 */
package com.telralix.runtime.agent.pojo;

import com.telralix.relocated.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.telralix.relocated.com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.Objects;

/**
 * Allows for reading the security data POJO from the IQ server
 */
public class IqSecurityData
{
    /**
     * Makes Jackson bind each element as IqSecurityIssue in both directions.
     */
    @JsonSerialize(contentAs = IqSecurityIssue.class)
    @JsonDeserialize(contentAs = IqSecurityIssue.class)
    private List<IqSecurityIssue> securityIssues;

    public List<IqSecurityIssue> getSecurityIssues()
    {
        return securityIssues;
    }

    public void setSecurityIssues(final List<IqSecurityIssue> securityIssues)
    {
        this.securityIssues = securityIssues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IqSecurityData that = (IqSecurityData) o;
        // List equality is element by element and in order, so the same issues in a different
        // order are not equal.
        return  Objects.equals(securityIssues, that.securityIssues);
    }

    @Override
    public int hashCode() {
        // A null list hashes to 31, because Objects.hash wraps its argument in a one-element
        // array.
        return Objects.hash(securityIssues);
    }

    @Override
    public String toString() {
        return "IqSecurityData{" +
            "securityIssues=" + securityIssues +
            '}';
    }
}
