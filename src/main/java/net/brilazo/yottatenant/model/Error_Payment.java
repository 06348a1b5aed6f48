/*
 * Payment error body: a message plus the exception type and exception message.
 */
package net.brilazo.yottatenant.model;

public class Error_Payment {
    public String Message;
    public String ExceptionMessage;
    public String ExceptionType;
}
