/*
 * Data holder for an error's Message and MessageDetail strings.
 */
package net.brilazo.yottatenant.model;

public class APIError {
    public String Message;
    public String MessageDetail;
}
