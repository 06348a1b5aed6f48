/*
 * Carries a list of UserUnits objects, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import java.util.List;

import net.brilazo.yottatenant.model.UserUnits;

public class UserUnitsResult extends BaseResult {
    public List<UserUnits> data;
}
