// Stand-in for Realm's io.realm.RealmBaseAdapter (Realm 0.8x).
package io.realm;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * A list adapter over RealmResults; the subclass supplies getView.
 */
public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {

    protected LayoutInflater inflater;
    protected RealmResults<T> realmResults;

    /**
     * automaticUpdate is not supported here: the results are live, call notifyDataSetChanged.
     */
    public RealmBaseAdapter(Context context, RealmResults<T> realmResults, boolean automaticUpdate) {
        // automaticUpdate is ignored here; Realm, given true, calls notifyDataSetChanged itself
        // after each change.
        this.realmResults = realmResults;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return realmResults == null ? 0 : realmResults.size();
    }

    @Override
    public T getItem(int i) {
        return realmResults == null ? null : realmResults.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
