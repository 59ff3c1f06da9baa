// Stand-in for Realm's io.realm.RealmList (Realm 0.8x).
package io.realm;

import io.realm.internal.LinkView;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of model objects. Unmanaged (new RealmList()) it is a plain list; managed (a list field
 * of a managed object) it is a live view of the row's link list: add links an object that is
 * already managed, remove and clear unlink only, and removed objects drop out.
 */
public class RealmList<E extends RealmObject> extends AbstractList<E> {

    private final List<E> unmanagedList;
    private final Class<E> clazz;
    private final LinkView view;
    private final Realm realm;

    public RealmList() {
        this.unmanagedList = new ArrayList<E>();
        this.clazz = null;
        this.view = null;
        this.realm = null;
    }

    RealmList(Class<E> clazz, LinkView view, Realm realm) {
        this.unmanagedList = null;
        this.clazz = clazz;
        this.view = view;
        this.realm = realm;
    }

    @Override
    public int size() {
        if (view == null) {
            return unmanagedList.size();
        }
        realm.checkIfValid();
        return (int) view.size();
    }

    @Override
    public E get(int location) {
        if (view == null) {
            return unmanagedList.get(location);
        }
        realm.checkIfValid();
        return realm.get(clazz, view.getTargetRowIndex(location));
    }

    @Override
    public void add(int location, E object) {
        if (view == null) {
            unmanagedList.add(location, object);
            return;
        }
        realm.checkIfValid();
        // Realm copies an unmanaged object into the store here; this stub throws instead, and a
        // null object gives NullPointerException.
        if (!object.isValid() || object.realm != realm) {
            throw new IllegalArgumentException("Only valid managed objects of the same Realm can be added to a managed RealmList.");
        }
        view.insert(location, object.row.getIndex());
    }

    @Override
    public E remove(int location) {
        if (view == null) {
            return unmanagedList.remove(location);
        }
        E removed = get(location);
        view.remove(location);
        return removed;
    }

    @Override
    public void clear() {
        if (view == null) {
            unmanagedList.clear();
            return;
        }
        realm.checkIfValid();
        view.clear();
    }
}
