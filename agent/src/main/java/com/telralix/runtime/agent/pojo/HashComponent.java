package com.telralix.runtime.agent.pojo;

import java.util.Objects;

/**
 * A component named only by its hash, as sent to the IQ server
 */
public class HashComponent
{
    /**
     * SHA-1 of the file
     */
    private String hash;

    public String getHash()
    {
        return hash;
    }

    /**
     * There is no check: any string, or null, is accepted.
     */
    public void setHash(final String hash)
    {
        this.hash = hash;
    }

    /**
     * Equality rests on the hash alone, so lists of components compare by their hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HashComponent that = (HashComponent) o;
        return Objects.equals(hash, that.hash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hash);
    }

    @Override
    public String toString() {
        return "HashComponent{" +
            "hash='" + hash + '\'' +
            '}';
    }
}
