/*
 * MoneyGram payment details: payer name, account number, receive code, company and amount to pay.
 * It also has a list of locations and move-in prorate text with its show flag.
 */
package net.brilazo.yottatenant.model;

import java.util.List;

public class MoneyGramData {
    public String firstName;
    public String lastName;
    public String accountNumber;
    public List<MoneygramLocation> moneygramLocations = null;
    public String moneyGramReceiveCode;
    public String companyName;
    public String amountToPay;
    public boolean showMoveInProrates;
    public String moveInProrates;
}
