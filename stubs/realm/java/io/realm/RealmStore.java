// Part of the Realm stand-in (no Realm counterpart): the shared in-memory store of one path.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One per configuration path, shared by all threads: the tables, the write lock that makes
 * writers take turns, the commit version that live results compare against, and the column
 * infos of the proxies. A model class X is served by the proxy class io.realm.XRealmProxy, found
 * by name.
 */
final class RealmStore {

    private static final Map<String, RealmStore> stores = new HashMap<String, RealmStore>();

    final ImplicitTransaction group;
    final ReentrantLock writeLock = new ReentrantLock();
    final ThreadLocal<Realm> instances = new ThreadLocal<Realm>();
    private final Map<Class<?>, ColumnInfo> columnInfos = new HashMap<Class<?>, ColumnInfo>();
    private long schemaVersion;
    volatile long version;
    volatile long removals;

    private RealmStore(RealmConfiguration configuration) {
        group = new ImplicitTransaction(configuration.path);
        schemaVersion = configuration.schemaVersion;
    }

    /**
     * The store of the configuration's path; an existing store of a lower schema version is
     * migrated first.
     */
    static synchronized RealmStore get(RealmConfiguration configuration) {
        RealmStore store = stores.get(configuration.path);
        if (store == null) {
            store = new RealmStore(configuration);
            stores.put(configuration.path, store);
        } else if (store.schemaVersion < configuration.schemaVersion) {
            if (configuration.migration != null) {
                store.writeLock.lock();
                try {
                    configuration.migration.migrate(new DynamicRealm(store), store.schemaVersion, configuration.schemaVersion);
                    store.version++;
                } finally {
                    store.writeLock.unlock();
                }
            }
            store.schemaVersion = configuration.schemaVersion;
        }
        return store;
    }

    static Class<?> proxyClass(Class<?> modelClass) {
        try {
            return Class.forName("io.realm." + modelClass.getSimpleName() + "RealmProxy");
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(modelClass + " has no proxy; is it a RealmObject model class?", e);
        }
    }

    static String tableName(Class<?> modelClass) {
        return "class_" + modelClass.getSimpleName();
    }

    /**
     * Creates the model's table on first use (XRealmProxy.initTable) and checks it
     * (XRealmProxy.validateTable), which gives the column info that the proxy constructor takes.
     */
    synchronized ColumnInfo columnInfo(Class<?> modelClass) {
        ColumnInfo columnInfo = columnInfos.get(modelClass);
        if (columnInfo == null) {
            Class<?> proxyClass = proxyClass(modelClass);
            try {
                proxyClass.getMethod("initTable", ImplicitTransaction.class).invoke(null, group);
                columnInfo = (ColumnInfo) proxyClass.getMethod("validateTable", ImplicitTransaction.class).invoke(null, group);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new IllegalStateException("Cannot set up the table of " + modelClass, e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot set up the table of " + modelClass, e);
            }
            columnInfos.put(modelClass, columnInfo);
        }
        return columnInfo;
    }

    Table table(Class<?> modelClass) {
        columnInfo(modelClass);
        return group.getTable(tableName(modelClass));
    }
}
