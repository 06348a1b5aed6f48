/*
 * Wraps a user's list of units. portalUserUnits stays null until assigned.
 */
package net.brilazo.yottatenant.model;

import java.util.List;

public class TennantUnits {

    public List<UserUnits> portalUserUnits;
}
