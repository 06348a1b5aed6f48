/*
 * A stored document's title, uploader, upload time, type and path.
 */
package net.brilazo.yottatenant.model;

public class Document {
    public String documentTitle;
    public String uploadedBy;
    public long uploadedDate;
    public String documentType;
    public String documentPath;
}
