/*
 * One lease signer: name, email, phone, applicant id, sign status and the date signed, stored as a
 * long.
 */
package net.brilazo.yottatenant.model.renewal;

public class LeaseSigner {
    public String signerName;
    public String email;
    public String phone;
    public long leaseSignedDate;
    public int leaseSignStatusId;
    public int applicantId;
    public String leaseSignStatus;
}
