// Stand-in for Realm's io.realm.RealmFieldType (Realm 0.8x).
package io.realm;

/**
 * Column types of a table.
 */
public enum RealmFieldType {
    /**
     * No BINARY type here, unlike Realm.
     */
    INTEGER, BOOLEAN, STRING, DATE, DOUBLE, FLOAT, OBJECT, LIST
}
