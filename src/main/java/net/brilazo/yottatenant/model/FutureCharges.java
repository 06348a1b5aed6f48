/*
 * Wrapper holding the list of scheduled future charge transactions.
 */
package net.brilazo.yottatenant.model;

import java.util.List;

public class FutureCharges {

    public List<FutureChargesTransaction> FutureChargestransactions;

}
