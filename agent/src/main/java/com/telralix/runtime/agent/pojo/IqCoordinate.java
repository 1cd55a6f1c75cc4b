/*
 * Mutable bean of five coordinate strings for a component identifier read from the IQ server. Each
 * field has its own getter and setter. equals, hashCode and toString all use all five fields, so
 * two coordinates are equal only when every part matches, nulls included.
 */
package com.telralix.runtime.agent.pojo;

import java.util.Objects;

/**
 * Allows for reading the coordinates of a component identifier from the IQ server
 */
public class IqCoordinate
{
    private String groupId;

    private String artifactId;

    private String version;

    private String classifier;

    private String extension;

    /**
     * Plain mutable bean; any field may be null, as formats other than maven lack some of them.
     */
    public String getGroupId()
    {
        return groupId;
    }

    public void setGroupId(final String groupId)
    {
        this.groupId = groupId;
    }

    public String getArtifactId()
    {
        return artifactId;
    }

    public void setArtifactId(final String artifactId)
    {
        this.artifactId = artifactId;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(final String version)
    {
        this.version = version;
    }

    public String getClassifier()
    {
        return classifier;
    }

    public void setClassifier(final String classifier)
    {
        this.classifier = classifier;
    }

    public String getExtension()
    {
        return extension;
    }

    public void setExtension(final String extension)
    {
        this.extension = extension;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IqCoordinate that = (IqCoordinate) o;
        // Uses null-aware comparison on all five parts, so a classifier missing on both sides
        // counts as a match, while null against "" does not.
        return Objects.equals(groupId, that.groupId) &&
            Objects.equals(artifactId, that.artifactId) &&
            Objects.equals(version, that.version) &&
            Objects.equals(classifier, that.classifier) &&
            Objects.equals(extension, that.extension);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal coordinates always have equal
        // hash codes.
        return Objects.hash(groupId, artifactId, version, classifier, extension);
    }

    @Override
    public String toString() {
        // Prints a missing part as 'null' inside quotes, for example classifier='null', so an
        // empty part and a missing one differ only as '' versus 'null'.
        return "IqCoordinate{" +
            "groupId='" + groupId + '\'' +
            ", artifactId='" + artifactId + '\'' +
            ", version='" + version + '\'' +
            ", classifier='" + classifier + '\'' +
            ", extension='" + extension + '\'' +
            '}';
    }
}
