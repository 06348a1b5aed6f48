/*
 * Base for the result classes here: a success flag and a text message.
 */
package net.brilazo.yottatenant.api.result;

public class BaseResult {
    public boolean successful;
    public String message;
}
