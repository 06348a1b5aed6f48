package net.brilazo.yottatenant.interfaces;

/**
 * Callback that downloads the statement for the given DBA billing period id.
 */
public interface DownloadYubsStatmentListener {

    void downloadStatement(int dbaBillingPeriodId);
}
