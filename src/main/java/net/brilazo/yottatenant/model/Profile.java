/*
 * Holds a tenant's profile as one flat record: identity and contact details, the unit and
 * management company, lease and renewal terms with their dates, online payment and e-signature
 * switches, password policy, and nested late-fee, month-to-month, MoneyGram, Western Union and
 * ledger-summary objects. It implements DbEntity with type argument Object, so it can be passed
 * wherever that interface is expected. The class has no logic. Every field is public and is read
 * and written directly.
 */
package net.brilazo.yottatenant.model;

import net.brilazo.yottatenant.db.DbEntity;

public class Profile implements DbEntity<Object> {
    public String userId;
    /**
     * Id fields mix types. tenantUnitId, applicantId, stateId and managementCompanyId are ints
     * that default to 0, while unitId, leaseId and the status, term and type ids further down are
     * Strings that default to null.
     */
    public int tenantUnitId;
    public String name;
    public String email;
    public String firstName;
    public String lastName;
    public String daytimePhone;
    public String eveningPhone;
    public String mobile;
    public String otherPhone;
    public String unitNumber;
    public String primaryApplicantName;
    public boolean isPrimary;
    public boolean isActive;
    public int checkListStatusId;
    public String otherApplicants;
    public String dBAName;
    public String residentStatus;
    public String residentType;
    public String leaseStatus;
    public String leaseTerm;
    /**
     * LeaseType and IsAuthenticatedUser start with a capital letter and carry no serialized-name
     * annotation, so a mapper that matches on field names, such as Gson, uses these exact
     * spellings.
     */
    public String LeaseType;
    public String esignLabelText;
    /**
     * Each date is kept twice, as a long and as a String whose name ends in Date, such as
     * moveInDate and moveInDateDate. Nothing here keeps the two in step, so code that sets one
     * must set the other.
     */
    public long moveInDate;
    public String moveInDateDate;
    public long leaseStartDate;
    public String leaseStartDateDate;
    public String leaseSignedDateDate;
    public long leaseEndDate;
    public String leaseEndDateDate;
    public long lastUpdatedDate;
    public String lastUpdatedDateDate;
    public long mtmStartDate;
    public String mtmStartDateDate;
    public long transferDate;
    public String transferDateDate;
    public long moveoutDate;
    public String moveoutDateDate;
    public long noticeForDate;
    public String noticeForDateDate;
    public long noticeGivenDate;
    public String noticeGivenDateDate;
    public String leaseId;
    public String unitDetails;
    public String unitId;
    public int managementCompanyId;
    public String managementCompanyName;

    public String addressLine1;
    public String addressLine2;

    public String city;
    public boolean enrollmentStatus;
    public String currentLeaseId;
    public double renewalRent;
    public boolean renewalsEnabled;

    /**
     * Pairs with leaseSignedDateDate declared above. The renewal dates that follow use the same
     * long and String scheme.
     */
    public long leaseSignedDate;
    public long renewalEndDate;
    public long renewalStartDate;
    public long renewalLeaseSignedDate;
    public String renewalEndDateDate;
    public String renewalStartDateDate;
    public String renewalLeaseSignedDateDate;
    public String renewalLeaseId;
    public String renewalLeaseTerm;
    public boolean isLeaseSigned;
    public boolean isEsignRequested;
    public String zip;
    public String leaseStatusId;
    public String leaseTermId;
    public String leaseTypeId;
    public String residentStatusId;
    public double latitude;
    public double longitude;
    public int applicantId;
    public boolean isEsignAllowed;
    public boolean enableOnlineEsignatureRequest;
    public String residentTypeId;
    public int stateId;
    public boolean allowCreditCardOnline;
    public boolean allowECheckOnline;
    public boolean allowMoneyGramOnline;
    public boolean allowDepositCreditCardOnline;
    public boolean allowDepositECheckOnline;
    public boolean disablePaymentAfterLateFeeDay;
    public boolean allowDepositMoneyGramOnline;
    public boolean allowWesternUnionOnline;
    public boolean allowUpdateORCancelRenewal;
    public boolean allowMobileUploads;
    public boolean showEsign;
    public String renewalLeaseTermId;
    public boolean showRenewal;
    public boolean IsAuthenticatedUser;
    public boolean showMTM;
    public boolean isPasswordExpired;
    public String passwordComplexityMessage;
    public int passwordComplexity;
    /**
     * The nested objects lateFeeData, mTMData, applicationEssentials, build, moneyGramData,
     * westernUnionData and rentAccountLedgerSummary stay null until assigned.
     */
    public LateFeeData lateFeeData;
    public MTMData mTMData;
    public boolean isAgreedtoSignatLeasingOffice;
    public ApplicationEssentials applicationEssentials;
    public Build build;
    public boolean accessYUBS;
    /**
     * This is an int, unlike the boolean createMoveInCheckList, so it defaults to 0 rather than
     * false.
     */
    public int showMoveInCheckList;
    public boolean createMoveInCheckList;
    public boolean showTax;
    public boolean isAllowedToSubscribeForPaperless;
    public boolean isYieldstarEnabled;

    public boolean showCOVID19Alert;

    public boolean showPasswordExpiryNotification;
    public String passwordExpiryNotificationMessage;

    public String dBAId;
    public MoneyGramData moneyGramData;
    public WesternUnionData westernUnionData;

    public String yottaRealAWSSecretKey;
    public String yottaRealAWSAccessKey;
    public String yottaRealAWSBucketName;
    public String monthlyLabelText;

    public boolean isHavingMultipleUnits;

    public RentAccountLedgerSummary rentAccountLedgerSummary;
}
