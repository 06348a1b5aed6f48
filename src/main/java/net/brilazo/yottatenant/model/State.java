/*
 * One state entry. Profile, Transaction and TennantForwardAddress refer to it by stateId.
 */
package net.brilazo.yottatenant.model;

public class State {
    public int stateId;
    public String state;
    public String code;
    public int displayOrder;
}
