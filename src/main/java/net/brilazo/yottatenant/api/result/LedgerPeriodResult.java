/*
 * Carries a list of LedgerPeriod objects, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import java.util.List;

import net.brilazo.yottatenant.model.LedgerPeriod;

public class LedgerPeriodResult extends BaseResult {

    public List<LedgerPeriod> data;
}
