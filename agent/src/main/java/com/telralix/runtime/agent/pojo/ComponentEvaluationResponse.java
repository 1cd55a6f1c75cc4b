/*
 * A mutable holder for the response to submitting a component evaluation. Its implicit no-argument
 * constructor and setters let a JSON binder fill it in. All four fields start as null, and none of
 * them is validated or converted.
 */
package com.telralix.runtime.agent.pojo;

import java.util.Objects;

/**
 * Contains the results of a component evaluation response
 */
public class ComponentEvaluationResponse
{
    /**
     * Id of the evaluation result
     */
    private String resultId;

    /**
     * Date the scan was submitted to IQ
     */
    private String submittedDate;

    /**
     * Public application id
     */
    private String applicationId;

    /**
     * URL to check for the scan results
     */
    private String resultsUrl;

    public String getResultId()
    {
        return resultId;
    }

    public void setResultId(final String resultId)
    {
        this.resultId = resultId;
    }

    public String getSubmittedDate()
    {
        return submittedDate;
    }

    /**
     * The date is stored exactly as received. It is not parsed, and its format is not checked, so
     * callers must interpret it themselves.
     */
    public void setSubmittedDate(final String submittedDate)
    {
        this.submittedDate = submittedDate;
    }

    public String getApplicationId()
    {
        return applicationId;
    }

    public void setApplicationId(final String applicationId)
    {
        this.applicationId = applicationId;
    }

    public String getResultsUrl()
    {
        return resultsUrl;
    }

    public void setResultsUrl(final String resultsUrl)
    {
        this.resultsUrl = resultsUrl;
    }

    /**
     * Compares all four fields with null-tolerant checks, so two freshly created, empty responses
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ComponentEvaluationResponse that = (ComponentEvaluationResponse) o;
        return Objects.equals(resultId, that.resultId) &&
            Objects.equals(submittedDate, that.submittedDate) &&
            Objects.equals(applicationId, that.applicationId) &&
            Objects.equals(resultsUrl, that.resultsUrl);
    }

    /**
     * Uses the same four fields as equals, which keeps the two methods consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(resultId, submittedDate, applicationId, resultsUrl);
    }

    /**
     * String fields are printed in single quotes, so an unset field shows as 'null' rather than as
     * an empty value.
     */
    @Override
    public String toString() {
        return "ComponentEvaluationResponse{" +
            "resultId='" + resultId + '\'' +
            ", submittedDate='" + submittedDate + '\'' +
            ", applicationId='" + applicationId + '\'' +
            ", resultsUrl='" + resultsUrl + '\'' +
            '}';
    }
}
