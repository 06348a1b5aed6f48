/*
 * Holds one process-wide helper and DbService in static fields; every getInstance call creates
 * either lazily and then overwrites the service's path, so the latest caller's path wins.
 */
package net.brilazo.yottatenant.db;

public class DbStoreHelper {

    private static DbStoreHelper dbStoreHelper;
    private static DbService dbService;

    public void closeDb() {
        if (dbService != null)
            dbService.closeDb();
    }

    public DbService getDbService() {
        return dbService;
    }

    public static DbStoreHelper getInstance(String path) {
        if (dbStoreHelper == null)
            dbStoreHelper = new DbStoreHelper();

        if (dbService == null)
            dbService = new DbService();
        dbService.setPath(path);
        return dbStoreHelper;
    }

}
