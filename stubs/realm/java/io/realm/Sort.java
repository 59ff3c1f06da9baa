// Stand-in for Realm's io.realm.Sort (Realm 0.8x).
package io.realm;

/**
 * Sort order of RealmResults.sort.
 */
public enum Sort {
    ASCENDING, DESCENDING
}
