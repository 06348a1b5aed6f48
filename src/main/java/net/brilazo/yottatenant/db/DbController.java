/*
 * Resolves the database file under the app's private "data" directory, then fetches the shared
 * DbService through DbStoreHelper, which records that path, and raises the service's activation
 * depth to ten.
 */
package net.brilazo.yottatenant.db;

import android.content.Context;

public class DbController {
    private static final String DATABASE_NAME = "FORMILIZE.db40";
    protected Context mContext;
    protected DbStoreHelper dbStoreHelper;

    protected DbService dbService;

    public DbController(Context context) {
        super();
        mContext = context;
        dbStoreHelper = DbStoreHelper.getInstance(getDefaultDbPath());
        dbService = dbStoreHelper.getDbService();
        dbService.setActivationDepth(10);
    }

    public String getDefaultDbPath() {
        return String.format("%s/%s", mContext.getDir("data", Context.MODE_PRIVATE), DATABASE_NAME);
    }

}
