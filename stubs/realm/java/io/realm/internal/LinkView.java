// Stand-in for Realm's io.realm.internal.LinkView (Realm 0.8x): the link list of one row.
package io.realm.internal;

import java.util.List;

/**
 * A live view of one list cell: every LinkView of the same cell sees the same links.
 */
public class LinkView {

    private final List<Long> links;
    private final Object lock;

    LinkView(List<Long> links, Object lock) {
        this.links = links;
        this.lock = lock;
    }

    public long size() {
        synchronized (lock) {
            return links.size();
        }
    }

    public long getTargetRowIndex(long pos) {
        synchronized (lock) {
            return links.get((int) pos);
        }
    }

    public void add(long rowIndex) {
        synchronized (lock) {
            links.add(rowIndex);
        }
    }

    public void insert(long pos, long rowIndex) {
        synchronized (lock) {
            links.add((int) pos, rowIndex);
        }
    }

    public void remove(long pos) {
        synchronized (lock) {
            links.remove((int) pos);
        }
    }

    public void clear() {
        synchronized (lock) {
            links.clear();
        }
    }
}
