/*
 * Error body for a password change: message, exception type and exception message.
 */
package net.brilazo.yottatenant.model;

public class Error_ChangePassword {

    public String ExceptionType;
    public String ExceptionMessage;
    public String Message;
}
