/*
 * E-signature status for a lease, with each signer's details and flags for whether to show signing
 * at the leasing office and requesting an e-signature.
 */
package net.brilazo.yottatenant.model.renewal;

import java.util.List;

public class ESignDetails { 
    public int leaseId;
    public int leaseSignStatusId;
    public int eSignatureId;
    public String leaseSignStatus;
    public List<LeaseSigner> leaseSignerDetails;
    public boolean showSignAtLeasingOffice;
    public boolean showRequestEsign;
}
