/*
 * Input for creating a lease: the lease, source, term and renewal ids, start and end dates stored
 * as longs, and the renewal rent.
 */
package net.brilazo.yottatenant.model.renewal;

public class CreateLeaseModel {
  public int leaseSourceId;
  public int leaseId;
  public int leaseTermId;
  public long leaseEndDate;
  public long leaseStartDate;
  public int renewalLeaseId;
  public float renewalRent;
}
