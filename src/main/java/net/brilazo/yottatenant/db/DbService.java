/*
 * Wraps embedded db4o databases. It stores, deletes and queries objects in the database at the
 * instance's current path. Open containers sit in a static map keyed by path, so every DbService
 * instance using the same path shares one container until closeDb removes it. Each write is
 * committed at once. Field lookups load all objects of a type and filter them by reflection.
 */
package net.brilazo.yottatenant.db;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.config.EmbeddedConfiguration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores and queries objects in the db4o database at the path given last. One container is kept
 * open per path until closeDb().
 */
public class DbService {

    /**
     * Static and keyed by path, so it is shared by all instances. Access to it is guarded by
     * locking the map itself, because each instance's own lock does not cover the others.
     */
    private static final Map<String, ObjectContainer> containers = new HashMap<>();
    private String path;
    /**
     * Applied only when a container is opened. Changing it later has no effect on that path until
     * closeDb and the next open.
     */
    private int activationDepth = 7;

    public synchronized void setPath(String path) {
        this.path = path;
    }

    public synchronized void setActivationDepth(int activationDepth) {
        this.activationDepth = activationDepth;
    }

    /**
     * Opens the container on first use of the path and caches it. The path must be set before any
     * call that reaches this.
     */
    private ObjectContainer getContainer() {
        synchronized (containers) {
            ObjectContainer container = containers.get(path);
            if (container == null) {
                EmbeddedConfiguration configuration = new DbConfigurationBuilder().getConfiguration();
                configuration.common().activationDepth(activationDepth);
                container = Db4oEmbedded.openFile(configuration, path);
                containers.put(path, container);
            }
            return container;
        }
    }

    public synchronized void closeDb() {
        synchronized (containers) {
            // Removing the container from the map means the next call reopens the file with the
            // current settings.
            ObjectContainer container = containers.remove(path);
            if (container != null) {
                container.close();
            }
        }
    }

    public synchronized void save(Object object) {
        ObjectContainer container = getContainer();
        container.store(object);
        // Committing after every store makes each save durable on its own.
        container.commit();
    }

    public synchronized void delete(Class<?> type) {
        ObjectContainer container = getContainer();
        // Deletes every stored object the query returns for the type, then commits once for the
        // whole batch.
        for (Object each : container.query(type)) {
            container.delete(each);
        }
        container.commit();
    }

    public synchronized void deleteObject(Object object) {
        if (object != null) {
            ObjectContainer container = getContainer();
            container.delete(object);
            container.commit();
        }
    }

    public synchronized <T> List<T> getResults(Class<T> type) {
        return getContainer().query(type);
    }

    public synchronized <T> T getResultById(Class<T> type, String field, String value) {
        List<T> results = getResultsById(type, field, value);
        // Returns the first match, or null when nothing matches.
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * A single-field form of the map lookup.
     */
    public synchronized <T> List<T> getResultsById(Class<T> type, String field, String value) {
        Map<String, String> fields = new HashMap<>();
        fields.put(field, value);
        return getResultsByIds(type, fields);
    }

    public synchronized <T> T getResultByIds(Class<T> type, Map<String, String> fields) {
        List<T> results = getResultsByIds(type, fields);
        return results.isEmpty() ? null : results.get(0);
    }

    private <T> List<T> getResultsByIds(Class<T> type, Map<String, String> fields) {
        List<T> results = new ArrayList<>();
        for (T each : getContainer().query(type)) {
            if (matches(each, fields)) {
                results.add(each);
            }
        }
        return results;
    }

    /**
     * Reads only public fields, through getField. A missing field makes the object fail to match.
     * Values are compared as String.valueOf text, so an int 42 matches "42". A null field matches
     * only a null value, and an empty map matches every object.
     */
    private static boolean matches(Object object, Map<String, String> fields) {
        try {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                Field field = object.getClass().getField(entry.getKey());
                Object value = field.get(object);
                if (value == null ? entry.getValue() != null : !String.valueOf(value).equals(entry.getValue())) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
