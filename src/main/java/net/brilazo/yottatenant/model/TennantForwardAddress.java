/*
 * Holds one forwarding address for a tenant unit and applicant. Its stateId points at a State
 * entry, and it also carries a displayOrder value.
 */
package net.brilazo.yottatenant.model;

public class TennantForwardAddress {

    public int tenantForwardAddressId;
    public int tenantUnitId;
    public int applicantId;
    public String addressLine1;
    public String addressLine2;
    public String city;
    public int stateId;
    public String zip;
    public int displayOrder;

}
