/*
 * Describes one document attached to an application: its file name, description, extension and
 * content as a String, plus insurance-policy fields such as number, String start and end dates,
 * carrier and a double liability amount.
 */
package net.brilazo.yottatenant.model;

public class ProspectDocument {

    public String fileName;
    public String fileDescription;
    public int applicationId;

    public int documentTypeId;
    public String documentType;
    public String policyNumber;
    public String policyStartDate;
    public String policyEndDate;
    public String address;
    public String residentName;
    public double liabilityAmount;
    public String fileContent;
    public String fileExtension;

    public String thirdPartyInsuranceCarrier;
}
