/*
 * Carries a list of YubsPeriod objects, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import java.util.List;

import net.brilazo.yottatenant.model.YubsPeriod;

public class YubsPeriodResult extends BaseResult {

    public List<YubsPeriod> data;
}
