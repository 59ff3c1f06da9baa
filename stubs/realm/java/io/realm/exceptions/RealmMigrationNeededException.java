// Stand-in for Realm's io.realm.exceptions.RealmMigrationNeededException (Realm 0.8x).
package io.realm.exceptions;

/**
 * Thrown when a stored table does not match its model class.
 */
public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        // Realm keeps the path apart, in getPath, not in the message.
        super(detailMessage + " (" + canonicalRealmPath + ")");
    }
}
