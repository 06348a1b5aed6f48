/*
 * Holds the data for a Western Union payment: amounts, receive code, company and account, payer
 * names, a prorate flag and nearby locations.
 */
package net.brilazo.yottatenant.model;

import java.util.List;

    public class WesternUnionData {


    public float moveInProrates;

    public float amountToPay;

    public String westernUnionReceiveCode;

    public String companyName;

    public String accountNumber;

    public String firstName;

    public String lastName;

    public boolean showMoveInProrates;

    /**
     * This starts explicitly null, so readers must check it before iterating.
     */
    public List<WesternUnionLocation> westernUnionLocations = null;

}
