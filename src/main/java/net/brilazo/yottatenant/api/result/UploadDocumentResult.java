/*
 * Adds no fields, so it carries only the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

public class UploadDocumentResult extends BaseResult{
}
