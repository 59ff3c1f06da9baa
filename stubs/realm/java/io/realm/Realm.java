// Stand-in for Realm's io.realm.Realm (Realm 0.8x), backed by an in-memory store.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Table;

import java.lang.reflect.Constructor;

/**
 * A thread's reference-counted handle on the store of the default configuration. Every thread
 * gets its own instance, shared by all getDefaultInstance calls on that thread until the last
 * close. Objects read and write the shared store directly; a write transaction holds the store's
 * write lock until commitTransaction, so writers take turns.
 */
public class Realm {

    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    final RealmSchema schema;
    private int referenceCount;

    private Realm(RealmStore store) {
        this.store = store;
        this.schema = new RealmSchema(store);
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmStore store = RealmStore.get(defaultConfiguration);
        Realm realm = store.instances.get();
        if (realm == null) {
            realm = new Realm(store);
            store.instances.set(realm);
        }
        realm.referenceCount++;
        return realm;
    }

    /**
     * Gives back one reference; the last one closes this thread's instance.
     */
    public void close() {
        if (referenceCount > 0 && --referenceCount == 0) {
            store.instances.remove();
            if (store.writeLock.isHeldByCurrentThread()) {
                store.writeLock.unlock();
            }
        }
    }

    public void beginTransaction() {
        checkIfValid();
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Nested transactions are not allowed. Use commitTransaction() after each beginTransaction().");
        }
        store.writeLock.lock();
    }

    /**
     * Ends the write transaction: live results see its changes from now on.
     */
    public void commitTransaction() {
        checkIfValid();
        if (!store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changes cannot be committed without a write transaction.");
        }
        // Only bumps the version. The Realm library also notifies change listeners when a
        // transaction commits.
        store.version++;
        store.writeLock.unlock();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<E>(this, clazz);
    }

    /**
     * Adds a row with default values (numbers 0, strings, dates and links null, lists empty).
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkIfValid();
        return get(clazz, store.table(clazz).addEmptyRow());
    }

    <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = createObject(clazz);
        Table table = object.row.getTable();
        if (primaryKeyValue != null && table.getPrimaryKey() >= 0) {
            object.row.setLong(table.getPrimaryKey(), ((Number) primaryKeyValue).longValue());
        }
        return object;
    }

    /**
     * A new proxy of the model class bound to the given row of its table.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E get(Class<E> clazz, long rowIndex) {
        ColumnInfo columnInfo = schema.getColumnInfo(clazz);
        E object;
        try {
            Constructor<?> constructor = RealmStore.proxyClass(clazz).getDeclaredConstructor(ColumnInfo.class);
            constructor.setAccessible(true);
            object = (E) constructor.newInstance(columnInfo);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the proxy of " + clazz, e);
        }
        object.realm = this;
        object.row = store.table(clazz).getUncheckedRow(rowIndex);
        return object;
    }

    Table getTable(Class<? extends RealmObject> clazz) {
        return store.table(clazz);
    }

    public String getPath() {
        return store.group.getPath();
    }

    /**
     * Fails once this instance has been closed.
     */
    void checkIfValid() {
        // Checks only whether this instance is closed. The Realm library also throws when an
        // instance is used from another thread.
        if (referenceCount == 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    RealmStore store() {
        return store;
    }
}
