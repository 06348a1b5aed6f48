/*
 * Stand-in for db4o's embedded configuration (see com.db4o.Db4oEmbedded).
 */
package com.db4o.config;

public class EmbeddedConfiguration {

    private final CommonConfiguration common = new CommonConfiguration();

    public CommonConfiguration common() {
        return common;
    }
}
