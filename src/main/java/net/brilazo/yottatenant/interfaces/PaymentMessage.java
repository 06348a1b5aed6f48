/*
 * Callback telling a listener whether a payment succeeded or failed.
 */
package net.brilazo.yottatenant.interfaces;

public interface PaymentMessage {
    void paymentSuccessful();

    void paymentFailure();
}
