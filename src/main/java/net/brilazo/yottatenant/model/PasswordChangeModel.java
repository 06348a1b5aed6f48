/*
 * Password change data: user and email ids, old, new and confirmed passwords, and a complexity
 * value.
 */
package net.brilazo.yottatenant.model;

public class PasswordChangeModel {


    public String userId;
    public String newPassword;
    public String emailId;
    public String oldPassword;
    public String confirmPassword;
    public int passwordComplexityValue;
}
