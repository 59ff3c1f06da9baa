// Stand-in for Realm's io.realm.RealmMigration (Realm 0.8x).
package io.realm;

/**
 * Upgrades a store of a lower schema version, see RealmConfiguration.Builder.migration.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
