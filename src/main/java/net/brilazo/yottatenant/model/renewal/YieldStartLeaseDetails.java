/*
 * A lease id with the list of lease terms offered for it.
 */
package net.brilazo.yottatenant.model.renewal;

import java.util.List;

public class YieldStartLeaseDetails {
    public int leaseId;
    public List<LeaseTerm> leaseTerms;
}
