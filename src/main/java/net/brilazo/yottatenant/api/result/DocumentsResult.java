/*
 * Carries a list of Document objects, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import java.util.List;

import net.brilazo.yottatenant.model.Document;

public class DocumentsResult extends BaseResult {

    public List<Document> data;
}
