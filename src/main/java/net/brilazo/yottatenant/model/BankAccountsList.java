/*
 * Wrapper whose data field carries a list of BankAccount entries.
 */
package net.brilazo.yottatenant.model;

import java.util.List;

public class BankAccountsList {

    public List<BankAccount> data;
}
