// Stand-in for Realm's io.realm.DynamicRealm (Realm 0.8x).
package io.realm;

/**
 * The schema-level view of a store that a RealmMigration is given.
 */
public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmStore store) {
        this.schema = new RealmSchema(store);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
