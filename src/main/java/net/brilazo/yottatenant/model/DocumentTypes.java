/*
 * One document type: an id paired with its name, both set by the constructor.
 */
package net.brilazo.yottatenant.model;

public class DocumentTypes {

    public int documentTypeId;
    public String documentType;

    public DocumentTypes(int documentTypeId, String documentType) {
        this.documentTypeId = documentTypeId;
        this.documentType = documentType;
    }
}
