/*
 * Carries a UserPayments in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.UserPayments;

public class UserPaymentsResult extends BaseResult {
    public UserPayments data;
}
