/*
 * Carries fileContent as a single String, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

public class YubsStatementResult extends BaseResult {
    public String fileContent;
}
