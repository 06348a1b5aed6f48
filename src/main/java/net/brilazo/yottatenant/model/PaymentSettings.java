/*
 * One payment setting: an id with a code and a string value.
 */
package net.brilazo.yottatenant.model;

public class PaymentSettings {

    public int settingId;
    public String settingCode;
    public String settingValue;

}
