/*
 * A document to upload: file name, extension, description and raw bytes. It also carries insurance
 * policy fields (carrier, number, start and end dates, liability amount), plus type, application
 * and source ids.
 */
package net.brilazo.yottatenant.model;

public class NewDocument {

    public String fileName;
    public String documentTitle;
    public String fileExtension;
    public String fileDescription;
    public byte[] fileContent;
    public double liabilityAmount;
    public String thirdPartyInsuranceCarrier;
    public String policyNumber;
    public String policyStartDate;
    public String policyEndDate;
    public String residentName;
    public boolean isFileUploaded;
    public String address;
    public int documentTypeId;
    public int applicationId;
    public String documentType;
    public int transactionSourceId;

}
