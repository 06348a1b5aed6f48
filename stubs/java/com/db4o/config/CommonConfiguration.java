/*
 * Stand-in for db4o's common configuration: the stand-in container always loads and stores whole
 * object graphs, so depths and cascades are kept only as settings.
 */
package com.db4o.config;

import java.util.HashMap;
import java.util.Map;

public class CommonConfiguration {

    private int activationDepth;
    private int updateDepth;
    private boolean callConstructors;
    private final Map<Class<?>, ObjectClass> objectClasses = new HashMap<>();

    public void activationDepth(int depth) {
        activationDepth = depth;
    }

    public void updateDepth(int depth) {
        updateDepth = depth;
    }

    public void callConstructors(boolean flag) {
        callConstructors = flag;
    }

    public ObjectClass objectClass(Class<?> type) {
        return objectClasses.computeIfAbsent(type, key -> new ObjectClass());
    }
}
