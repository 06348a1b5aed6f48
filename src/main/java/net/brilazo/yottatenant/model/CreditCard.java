/*
 * A user's saved credit card, with full and masked numbers, last four digits, expiry, billing
 * address and a status flag.
 */
package net.brilazo.yottatenant.model;

public class CreditCard {
    public int userCreditCardAccountId;
    public int userId;
    public String creditCardNumber;
    public String nickName;
    public String maskedNumber;
    public int stateId;
    public String addressLine1;
    public String addressLine2;
    public String emailAddress;
    public String phoneNumber;
    public boolean status;
    public String zipCode;
    public String city;
    public String expirationYear;
    public String expirationMonth;
    public String cardNumberLastFour;

    /**
     * Returns a new placeholder card and leaves this one untouched: account id 0, with
     * creditCardNumber and maskedNumber both set to "No Card Selected". The remaining fields keep
     * their defaults.
     */
    public CreditCard getBlankCard() {
        CreditCard creditCard = new CreditCard();
        creditCard.userCreditCardAccountId = 0;
        creditCard.creditCardNumber = "No Card Selected";
        creditCard.maskedNumber = "No Card Selected";
        return creditCard;

    }
}
