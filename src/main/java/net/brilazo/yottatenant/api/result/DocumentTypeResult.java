/*
 * Carries upload settings (path, allowed formats, size limit as a String), resident name, address
 * and a DocumentTypes list, plus the inherited status.
 */
package net.brilazo.yottatenant.api.result;

import java.util.ArrayList;

import net.brilazo.yottatenant.model.DocumentTypes;

public class DocumentTypeResult extends BaseResult {

    public String uploadPath;
    public ArrayList<String> allowedFileFormats;
    public String residentName;
    public String address;
    public String maxFileSize;
    public ArrayList<DocumentTypes> docTypeList;
}
