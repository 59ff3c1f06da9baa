// Stand-in for Realm's io.realm.RealmSchema (Realm 0.8x).
package io.realm;

import io.realm.internal.ColumnInfo;

/**
 * The classes of a store: used by migrations (create, get) and by the proxies (column infos).
 */
public class RealmSchema {

    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    public RealmObjectSchema create(String className) {
        // An existing class is returned here; Realm throws IllegalArgumentException.
        return new RealmObjectSchema(store.group.getTable("class_" + className));
    }

    /**
     * The class of that name, or null if the store has none.
     */
    public RealmObjectSchema get(String className) {
        if (!store.group.hasTable("class_" + className)) {
            return null;
        }
        return new RealmObjectSchema(store.group.getTable("class_" + className));
    }

    ColumnInfo getColumnInfo(Class<? extends RealmObject> clazz) {
        return store.columnInfo(clazz);
    }
}
