// Stand-in for Realm's io.realm.RealmConfiguration (Realm 0.8x).
package io.realm;

import android.content.Context;

import java.io.File;

/**
 * Names a store (by path, default.realm in the app's files folder), its schema version and its
 * migration.
 */
public class RealmConfiguration {

    final String path;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.path = builder.path;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    public static class Builder {

        private final String path;
        private long schemaVersion;
        private RealmMigration migration;

        public Builder(Context context) {
            this.path = new File(context.getFilesDir(), "default.realm").getAbsolutePath();
        }

        public Builder schemaVersion(long schemaVersion) {
            // A negative version is kept here, while Realm's builder throws
            // IllegalArgumentException for it.
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
