/*
 * Stand-in for the db4o embedded object database (com.db4o), which no registry serves: only the
 * members the app calls. Objects are kept per container and written as JSON (Gson) to the database
 * file at each commit, so they survive a reopen.
 */
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;

public class Db4oEmbedded {

    public static EmbeddedConfiguration newConfiguration() {
        return new EmbeddedConfiguration();
    }

    public static ObjectContainer openFile(EmbeddedConfiguration configuration, String path) {
        return new ObjectContainer(path);
    }
}
