/*
 * Callback telling a listener whether a lease renewal succeeded or failed.
 */
package net.brilazo.yottatenant.interfaces;

public interface LeaseUpdateMessage {
    void renewSuccessful();

    void renewalFailure();
}
