/*
 * Login error fields: an error code, its description and an error URI.
 */
package net.brilazo.yottatenant.model;

public class Error_Login {

    public String error_description;
    public String error;
    public String error_uri;
}
