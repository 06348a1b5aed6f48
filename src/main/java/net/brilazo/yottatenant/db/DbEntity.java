package net.brilazo.yottatenant.db;

/**
 * Entities which can be persisted, used as T type parameter of generic classes.
 */
public interface DbEntity<T> {
}
