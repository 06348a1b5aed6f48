/*
 * Paperless enrollment data: a subscription flag, a source id and an applicant id.
 */
package net.brilazo.yottatenant.model;

public class PaperlessEnrollmentModel {
    public boolean enrollmentSubscription;
    public String sourceId;
    public int applicantId;
}
