/*
 * Wrapper whose data field carries a list of CreditCard entries.
 */
package net.brilazo.yottatenant.model;

import java.util.List;

public class CreditCardsList {

    public List<CreditCard> data;
}
