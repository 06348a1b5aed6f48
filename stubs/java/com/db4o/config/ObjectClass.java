/*
 * Stand-in for db4o's per-class configuration (see CommonConfiguration).
 */
package com.db4o.config;

public class ObjectClass {

    private boolean cascadeOnUpdate;
    private boolean cascadeOnDelete;

    public void cascadeOnUpdate(boolean flag) {
        cascadeOnUpdate = flag;
    }

    public void cascadeOnDelete(boolean flag) {
        cascadeOnDelete = flag;
    }
}
