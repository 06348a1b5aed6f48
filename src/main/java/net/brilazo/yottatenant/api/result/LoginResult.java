/*
 * Carries a Login in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.Login;

public class LoginResult extends BaseResult {

    public Login data;
}
