/*
 * Declares the Retrofit endpoint interface for the tenant backend: each method maps one relative
 * path and HTTP verb to a typed Call that the caller executes or enqueues. The two token posts
 * send form fields and return a Login; every other method takes an Authorization header value
 * supplied by the caller. Method arguments become headers, query parameters, path segments or a
 * serialized body according to their annotations, and Call<Void> methods return no parsed body.
 * Paths have no leading slash, so each one resolves relative to the base URL of the Retrofit
 * client that creates this interface.
 */
package net.brilazo.yottatenant.api;

import java.util.List;

import net.brilazo.yottatenant.api.result.AccountLedgerResult;
import net.brilazo.yottatenant.api.result.BaseResult;
import net.brilazo.yottatenant.api.result.BillingSetupDetailsResult;
import net.brilazo.yottatenant.api.result.BillingSetupResult;
import net.brilazo.yottatenant.api.result.DepositLedgerResult;
import net.brilazo.yottatenant.api.result.DepositListResult;
import net.brilazo.yottatenant.api.result.DocumentTypeResult;
import net.brilazo.yottatenant.api.result.DocumentsResult;
import net.brilazo.yottatenant.api.result.ESignDetailsResult;
import net.brilazo.yottatenant.api.result.FeedBackTemplateResult;
import net.brilazo.yottatenant.api.result.GetBankAccountsResult;
import net.brilazo.yottatenant.api.result.GetCreditCardResult;
import net.brilazo.yottatenant.api.result.GetMoveInResult;
import net.brilazo.yottatenant.api.result.LeaseCalenderResult;
import net.brilazo.yottatenant.api.result.LeaseRenewResult;
import net.brilazo.yottatenant.api.result.LeaseTermResult;
import net.brilazo.yottatenant.api.result.LedgerPeriodResult;
import net.brilazo.yottatenant.api.result.MTMDetailsResult;
import net.brilazo.yottatenant.api.result.MasterTable;
import net.brilazo.yottatenant.api.result.PaperlessSubscriptionResult;
import net.brilazo.yottatenant.api.result.PaymentHistoryResult;
import net.brilazo.yottatenant.api.result.PaymentSettingsResult;
import net.brilazo.yottatenant.api.result.PendingFeedbackResult;
import net.brilazo.yottatenant.api.result.ProfileResult;
import net.brilazo.yottatenant.api.result.RecentEcheckTransactionsResult;
import net.brilazo.yottatenant.api.result.RoomTypesResult;
import net.brilazo.yottatenant.api.result.UserPaymentsResult;
import net.brilazo.yottatenant.api.result.ValidateEcheckResult;
import net.brilazo.yottatenant.api.result.WorkOrderResult;
import net.brilazo.yottatenant.api.result.YubsStatementResult;
import net.brilazo.yottatenant.api.result.YubsStatementsResult;
import net.brilazo.yottatenant.model.BankAccount;
import net.brilazo.yottatenant.model.CCardDepositPayment;
import net.brilazo.yottatenant.model.CreditCard;
import net.brilazo.yottatenant.model.CreditCardPayment;
import net.brilazo.yottatenant.model.DeviceTokenModel;
import net.brilazo.yottatenant.model.ECheckPayment;
import net.brilazo.yottatenant.model.EcheckDepositPayment;
import net.brilazo.yottatenant.model.Login;
import net.brilazo.yottatenant.model.NewDocument;
import net.brilazo.yottatenant.model.PaperlessEnrollmentModel;
import net.brilazo.yottatenant.model.PasswordChangeModel;
import net.brilazo.yottatenant.model.State;
import net.brilazo.yottatenant.model.TennantForwardAddress;
import net.brilazo.yottatenant.model.WorkOrder;
import net.brilazo.yottatenant.model.feedback.Feedback;
import net.brilazo.yottatenant.model.movein.MoveIn;
import net.brilazo.yottatenant.model.movein.MoveInInfo;
import net.brilazo.yottatenant.model.renewal.CreateLeaseModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Only the annotation strings decide what is sent, so renaming a Java method or parameter changes
 * nothing on the wire, while editing a path, field or query name changes the request.
 */
public interface APIService {

    @FormUrlEncoded
    @POST("token")
    Call<Login> generateToken
            (
                    @Field("username") String username,
                    @Field("password") String password,
                    @Field("grant_type") String grantType,
                    @Field("scope") int scope,
                    @Header("Content-Type") String contentType,
                    @Header("charset") String charSet
            );

    /**
     * Shares the token path and form encoding with generateToken, but sends UnitId and
     * refresh_token in place of the password and scope fields.
     */
    @FormUrlEncoded
    @POST("token")
    Call<Login> changeUnit
            (
                    @Field("username") String username,
                    @Field("UnitId") int unitId,
                    @Field("grant_type") String grantType,
                    @Field("refresh_token") String refreshToken,
                    @Header("Content-Type") String contentType,
                    @Header("charset") String charSet
            );

    /**
     * Like the other single-argument GETs below, the request carries nothing but the Authorization
     * header, so no parameter in the request itself selects a tenant, unit or period.
     */
    @GET("GetUserProfile")
    Call<ProfileResult> getUserProfile(@Header("Authorization") String authorization);

    @GET("GetMasterTables")
    Call<MasterTable> getMasterTableDetails(@Header("Authorization") String authorization);

    @GET("GetPaymentHistoryListByTenantUnitId")
    Call<PaymentHistoryResult> getPaymentsHistory(@Header("Authorization") String authorization);

    @GET("GetPaymentSettingsByTenantUnitId")
    Call<UserPaymentsResult> getUserPayementSettings(@Header("Authorization") String authorization);

    @GET("GetSettings")
    Call<PaymentSettingsResult> getPaymentSettings(@Header("Authorization") String authorization);

    @GET("GetDepositList")
    Call<DepositListResult> getDepositsList(@Header("Authorization") String authorization);

    @GET("GetDepositLedger")
    Call<DepositLedgerResult> getDepositsLedger(@Header("Authorization") String authorization);

    @GET("GetWorkOrders")
    Call<WorkOrderResult> getWorkOrders(@Header("Authorization") String authorization);

    /**
     * Unlike most posts here, the response is parsed as a WorkOrder instead of a BaseResult, and
     * the caller supplies the Content-Type header explicitly alongside the body.
     */
    @POST("CreateWorkOrder")
    Call<WorkOrder> submitWorkOrder(@Header("Authorization") String authorization,
                                    @Header("Content-Type") String contentType,
                                    @Body WorkOrder workOrder);

    /**
     * The whole BankAccount object is sent as the POST body; no id appears in the path or the
     * query string.
     */
    @POST("DeleteBankAccounts")
    Call<BaseResult> deleteSelectedAccount(@Header("Authorization") String authorization,
                                               @Body BankAccount bankAccount);

    @POST("UpdateCreditCardAccounts")
    Call<BaseResult> updateSelectedCard(@Header("Authorization") String authorization,
                                           @Body CreditCard creditCard);

    @POST("DeleteCreditCardAccounts")
    Call<BaseResult> deleteSelectedCard(@Header("Authorization") String authorization,
                                           @Body CreditCard creditCard);

    @GET("GetRentAccountLedger")
    Call<AccountLedgerResult> getLedgerForPeriod(@Header("Authorization") String authorization,
                                                 @Query("PeriodId") int periodId);

    @GET("GetPeriods")
    Call<LedgerPeriodResult> getLedgerPeriods(@Header("Authorization") String authorization);

    /**
     * Query names are case-sensitive strings sent exactly as written, e.g. "year" here against
     * "DBABillingPeriodId" in the next method.
     */
    @GET("GetStatementsByPeriod")
    Call<YubsStatementsResult> getYubsForPeriod(@Header("Authorization") String authorization,
                                                @Query("year") int year);

    @GET("GetMobileStatement")
    Call<YubsStatementResult> getSingleStatement(@Header("Authorization") String authorization,
                                                 @Query("DBABillingPeriodId") int dbaBillingPeriodId);

    @GET("GetBankAccounts")
    Call<GetBankAccountsResult> getSavedBankAccounts(@Header("Authorization") String authorization);

    @GET("GetCreditCardAccounts")
    Call<GetCreditCardResult> getSavedCards(@Header("Authorization") String authorization);

    /**
     * Retrofit writes a double query value with Double.toString, so 1500.0 goes out as
     * PaymentAmount=1500.0 and 10000000.0 as PaymentAmount=1.0E7.
     */
    @GET("EcheckPaymentValidation")
    Call<RecentEcheckTransactionsResult> getRecentEcheckTransactions
        (
                @Header("Authorization") String authorization,
                @Query("PaymentAmount") double paymentAmount,
                @Query("PaymentTypeId") int paymentTypeId
        );

    /**
     * The card and e-check payment posts share one shape: Authorization and Content-Type headers,
     * a payment model body, and a BaseResult response.
     */
    @POST("CreditCardTransaction")
    Call<BaseResult> performCreditCardPayment(@Header("Authorization") String authorization,
                                                  @Header("Content-Type") String contentType,
                                                  @Body
                                                          CreditCardPayment creditCardPayment);

    @POST("ECheckTransaction")
    Call<BaseResult> performEcheckPayment(@Header("Authorization") String authorization,
                                               @Header("Content-Type") String contentType,
                                               @Body ECheckPayment eCheckPayment);


    /**
     * The account and routing numbers travel in the query string of a GET, so they form part of
     * the request URL.
     */
    @GET("ValidateBankAccountDetails")
    Call<ValidateEcheckResult> validateTransactionDetails
            (
                    @Header("Authorization") String authorization,
                    @Query("BankAccountNumber") String bankAccountNumber,
                    @Query("RoutingNumber") String routingNumber
            );

    /**
     * The deposit posts mirror the two payment posts above but take their own deposit body models
     * and paths.
     */
    @POST("DepositECheckTransaction")
    Call<BaseResult> performEcheckDepositPayment(@Header("Authorization") String authorization,
                                                     @Header("Content-Type") String contentType,
                                                     @Body EcheckDepositPayment echeckDepositPayment);

    @POST("DepositCreditCardTransaction")
    Call<BaseResult> performCCDepositPayment(@Header("Authorization") String authorization,
                                                 @Header("Content-Type") String contentType,
                                                 @Body CCardDepositPayment ccardDepositPayment);

    /**
     * LeaseId is passed as a String here and in the lease methods below, while the period and
     * billing ids above are ints.
     */
    @GET("GetMTMBillingDetails")
    Call<MTMDetailsResult> getMTMBillingDetails(@Header("Authorization") String authorization,
                                                @Query("LeaseId") String leaseId);

    /**
     * leaseStartDate is a long written as plain decimal digits; its unit is whatever the caller
     * supplies.
     */
    @GET("GetRenewalLeaseData")
    Call<LeaseCalenderResult> getLeaseCalendar
            (
                    @Header("Authorization") String authorization,
                    @Query("LeaseId") String leaseId,
                    @Query("leaseStartDate") long startDate
            );

    /**
     * The YS-prefixed paths pair with the plain ones: this method, getMTMforYieldStar,
     * createMTMforYieldStar and creatYieldStarLease each use the YS version of a lease endpoint.
     */
    @GET("GetYSRenewalLeaseData")
    Call<LeaseTermResult> getLeaseTermsforYieldStar
            (
                    @Header("Authorization") String authorization,
                    @Query("LeaseId") String leaseId
            );

    @GET("GetYSMTMBillingDetails")
    Call<MTMDetailsResult> getMTMforYieldStar
            (
                    @Header("Authorization") String authorization,
                    @Query("LeaseId") String leaseId
            );

    @POST("CreateMTM")
    Call<BaseResult> createMTMLease
            (
                    @Header("Authorization") String authorization,
                    @Query("LeaseId") String leaseId,
                    @Query("MTMSourceId") int mtmSourceId
            );

    /**
     * Spells the lease query key "leaseId" while createMTMLease uses "LeaseId"; both amounts are
     * doubles formatted as in getRecentEcheckTransactions, e.g. 1250.5 becomes amount=1250.5.
     */
    @POST("CreateYSMTM")
    Call<BaseResult> createMTMforYieldStar
            (
                    @Header("Authorization") String authorization,
                    @Query("leaseId") String leaseId,
                    @Query("amount") double totalAmount,
                    @Query("suggestedAmount") double suggestedAmount,
                    @Query("MTMSourceId") int mtmSourceId
            );

    @POST("CancelRenewalLease")
    Call<BaseResult> cancelLease
            (
                    @Header("Authorization") String authorization,
                    @Query("leaseId") String leaseId,
                    @Query("cancellationSourceId") int cancellationSourceId
            );

    /**
     * No Content-Type header parameter here, unlike creatYieldStarLease, so the body's media type
     * comes from the client's converter alone.
     */
    @POST("CreateRenewalLease")
    Call<LeaseRenewResult> createLease
            (
                    @Header("Authorization") String authorization,
                    @Body CreateLeaseModel createLeaseModel
            );

    @POST("CreateYSRenewalLease")
    Call<LeaseRenewResult> creatYieldStarLease
            (
                    @Header("Authorization") String authorization,
                    @Header("Content-Type") String contentType,
                    @Body CreateLeaseModel createLeaseModel
            );

    @POST("UpdateRenewalLease")
    Call<LeaseRenewResult> updateLease
            (
                    @Header("Authorization") String authorization,
                    @Body CreateLeaseModel createLeaseModel
            );

    @POST("RequestLeaseSign")
    Call<BaseResult> requestEsign
            (
                    @Header("Authorization") String authorization,
                    @Query("leaseId") String leaseId,
                    @Query("esignatureSourceId") int esignatureSourceId
            );

    @POST("SignatLeasingOffice")
    Call<BaseResult> requestSignatOffice
            (
                    @Header("Authorization") String authorization,
                    @Query("LeaseId") String leaseId
            );

    @GET("GetLeaseSignApplicants")
    Call<ESignDetailsResult> getEsignResidents
            (
                    @Header("Authorization") String authorization,
                    @Query("LeaseId") String leaseId
            );

    /**
     * With Call<Void>, Retrofit skips body conversion, leaving the HTTP status as the only result;
     * the device registration and removal posts differ only in path.
     */
    @POST("InsertUserDevice")
    Call<Void> insertUserDevice
            (
                    @Header("Authorization") String authorization,
                    @Header("Content-Type") String contentType,
                    @Body DeviceTokenModel deviceTokenModel
            );

    @POST("InactivateUserDevice")
    Call<Void> removeUserDevice
            (
                    @Header("Authorization") String authorization,
                    @Header("Content-Type") String contentType,
                    @Body DeviceTokenModel deviceTokenModel
            );

    @GET("GetTenantDocuments")
    Call<DocumentsResult> getAllDocuments(@Header("Authorization") String authorization);

    /**
     * Begins with "api/Common/" while most paths are bare names; both forms are relative and
     * resolve under the same base URL.
     */
    @GET("api/Common/GetUploadDocumentTypes")
    Call<DocumentTypeResult> getDocumentTypes
            (
                    @Header("Authorization") String authorization,
                    @Query("leaseId") String leaseId
            );

    /**
     * Parses its response as DocumentTypeResult, the same type getDocumentTypes returns, even
     * though this call uploads a NewDocument.
     */
    @POST("UploadUserDocuments")
    Call<DocumentTypeResult> uploadNewDocument
            (
                    @Header("Authorization") String authorization,
                    @Body NewDocument newDocument
            );

    @GET("api/Feedback/GetPendingFeedbacks")
    Call<PendingFeedbackResult> getPendingFeedbacks(@Header("Authorization") String authorization);

    @GET("api/Feedback/GetFeedbackModel/{modelId}")
    Call<FeedBackTemplateResult> getFeedbackModel
            (
                    @Header("Authorization") String authorization,
                    @Path("modelId") String modelId
            );
    
    @POST("api/Feedback/FeedbackSubmit")
    Call<BaseResult> submitFeedback
            (
                    @Header("Authorization") String authorization,
                    @Header("Content-Type") String contentType,
                    @Body Feedback feedback
            );


    /**
     * The posted MoveInInfo body is answered with a MoveIn, while the matching read below returns
     * a GetMoveInResult.
     */
    @POST("UpdateMoveInCheckList")
    Call<MoveIn> submitMovein
            (
                    @Header("Authorization") String authorization,
                    @Header("Content-Type") String contentType,
                    @Body MoveInInfo moveInInfo
            );


    @GET("GetMoveInCheckList")
    Call<GetMoveInResult> getMoveIndata
            (
                    @Header("Authorization") String authorization
            );

    /**
     * Returns List<State> with no result wrapper, so the converter has to parse a top-level array
     * response.
     */
    @GET("api/Common/GetAllStates")
    Call<List<State>> getAllStates(@Header("Authorization") String authorization);

    @POST("ModifyPassword")
    Call<BaseResult> updatePassword
            (
                    @Header("Authorization") String authorization,
                    @Body PasswordChangeModel passwordChangeModel
            );

    /**
     * The room-type and billing-setup reads take only the Authorization header, like the other
     * plain GETs.
     */
    @GET("GetRoomTypeAttributesByDBAId")
    Call<RoomTypesResult> getRoomTypes(@Header("Authorization") String authorization);

    @GET("GetBillingSetup")
    Call<BillingSetupResult> getBillingSetupDetails(@Header("Authorization") String authorization);

    /**
     * The caller passes Content-Type explicitly, and the response has its own
     * PaperlessSubscriptionResult type instead of BaseResult.
     */
    @POST("PaperlessEnrollmentSubscription")
    Call<PaperlessSubscriptionResult> postPaperLessSubscription
            (
                    @Header("Authorization") String authorization,
                    @Header("Content-Type") String contentType,
                    @Body PaperlessEnrollmentModel paperlessEnrollmentModel
            );

    /**
     * amountToPay is a String, so the caller's own formatting reaches the server unchanged, unlike
     * the double amounts above.
     */
    @POST("SendWesternUnionDetails")
    Call<BaseResult> sendWesternUnionAsEmail
            (
                    @Header("Authorization") String authorization,
                    @Query("amountToPay") String amountToPay
            );

    /**
     * Same shape as the previous post: only an Authorization header and an amountToPay query
     * value, with no body.
     */
    @POST("SendMoneyGramDetails")
    Call<BaseResult> sendMoneygramDetails
            (
                    @Header("Authorization") String authorization,
                    @Query("amountToPay") String amountToPay
            );
    /**
     * The int applicantId fills the path segment, so 42 requests
     * GetForwardAddressByApplicantId/42.
     */
    @GET("GetForwardAddressByApplicantId/{applicantId}")
    Call<TennantForwardAddress> getApplicantForwardAddress
            (
                    @Header("Authorization") String authorization,
                    @Path("applicantId") int applicantId
            );

    /**
     * The only path with a "V2/" prefix; the boolean is written as true or false, e.g.
     * isFetchOldData=false, and renewalRent follows the double formatting shown above.
     */
    @GET("V2/GetMonthlyBillingEstimates")
    Call<BillingSetupDetailsResult> getBillingEsitmates
            (
                    @Header("Authorization") String authorization,
                    @Query("leaseId") String leaseId,
                    @Query("renewalRent") double renewalRent,
                    @Query("isFetchOldData") boolean isFetchOldData
            );

    /**
     * Posts the same TennantForwardAddress type that getApplicantForwardAddress reads, and returns
     * no parsed body.
     */
    @POST("SaveForwardAddress")
    Call<Void> postForwardAddress
            (
                    @Header("Authorization") String authorization,
                    @Body TennantForwardAddress tennantForwardAddress
            );


}
