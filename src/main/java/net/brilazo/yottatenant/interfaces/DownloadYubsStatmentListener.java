package net.brilazo.yottatenant.interfaces;

/**
 * Callback that downloads the statement for the given ledger period id.
 */
public interface DownloadYubsStatmentListener {

    void downloadStatement(int periodId);
}
