/*
 * Carries a list of PaymentSettings, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import java.util.List;

import net.brilazo.yottatenant.model.PaymentSettings;

public class PaymentSettingsResult extends BaseResult {
    public List<PaymentSettings> data;
}
