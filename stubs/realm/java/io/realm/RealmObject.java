// Stand-in for Realm's io.realm.RealmObject (Realm 0.8x).
package io.realm;

import io.realm.internal.Row;

/**
 * Base of the model classes. A managed object is a proxy whose realm and row are set; an
 * unmanaged one has both null.
 */
public abstract class RealmObject {

    protected Realm realm;
    protected Row row;

    /**
     * True for a managed object whose row has not been removed.
     */
    public boolean isValid() {
        return row != null && row.isAttached();
    }
}
