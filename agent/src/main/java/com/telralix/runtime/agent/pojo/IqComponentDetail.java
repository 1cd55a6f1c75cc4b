/*
 * Pairs one component with its security data, as the server returns them, in a mutable holder.
 * Either part may be null. Equality, hashing and printing all delegate to the nested objects.
 */
package com.telralix.runtime.agent.pojo;

import java.util.Objects;

/**
 * Allows the agent to read the component detail POJO from the IQ server
 */
public class IqComponentDetail
{
    private IqComponent component;

    private IqSecurityData securityData;

    public IqComponent getComponent()
    {
        return component;
    }

    public void setComponent(final IqComponent component)
    {
        this.component = component;
    }

    public IqSecurityData getSecurityData()
    {
        return securityData;
    }

    public void setSecurityData(final IqSecurityData securityData)
    {
        this.securityData = securityData;
    }

    /**
     * Two details are equal only when both the nested component and the security data compare
     * equal by their own equals methods.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IqComponentDetail that = (IqComponentDetail) o;
        return Objects.equals(component, that.component) &&
            Objects.equals(securityData, that.securityData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, securityData);
    }

    /**
     * Embeds the nested objects' toString output, so one detail prints as a full tree.
     */
    @Override
    public String toString() {
        return "IqComponentDetail{" +
            "component=" + component +
            ", securityData=" + securityData +
            '}';
    }
}
