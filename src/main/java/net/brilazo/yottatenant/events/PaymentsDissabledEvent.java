/*
 * An empty marker type with no fields, whose meaning lies only in its class.
 */
package net.brilazo.yottatenant.events;

public class PaymentsDissabledEvent {
    public PaymentsDissabledEvent() {

    }
}
