// Stand-in for Realm's io.realm.internal.RealmObjectProxy (Realm 0.8x).
package io.realm.internal;

/**
 * Marker interface of the generated proxy classes.
 */
public interface RealmObjectProxy {
}
