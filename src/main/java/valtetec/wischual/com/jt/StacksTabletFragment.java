/*
 * Splits the tablet screen into a master pane holding a StacksFragment, built with the same
 * Subcategory, Stack list and promotions flag, and a detail pane. While resumed it listens for the
 * "StackSelected" local broadcast that StacksFragment sends on tablets. It then loads the Stack
 * with that id from Realm and swaps a StackFragment into the detail pane. Broadcasts are ignored
 * while the parent of this fragment's view is not visible.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.RealmResults;

import java.util.ArrayList;

public class StacksTabletFragment extends Fragment {

    private static final String LOGTAG = StacksTabletFragment.class.getSimpleName();

    //UI
    private FrameLayout masterFL;
    private FrameLayout detailFL;
    /**
     * Set in onCreateView to the master fragment shown in masterFL.
     */
    public StacksFragment stacksFragment;

    //Data
    private boolean promotionsMode;
    private Subcategory subcategoryRO;
    private ArrayList<Stack> passedInStackROs;

    public StacksTabletFragment() {
    }

    public static StacksTabletFragment newInstance(Subcategory subcategoryRO, ArrayList<Stack> stackROs, boolean promotionsMode) {
        StacksTabletFragment fragment = new StacksTabletFragment();
        fragment.subcategoryRO = subcategoryRO;
        fragment.passedInStackROs = stackROs;
        fragment.promotionsMode = promotionsMode;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tablet_master_detail, container, false);

        masterFL = (FrameLayout) v.findViewById(R.id.masterFL);
        detailFL = (FrameLayout) v.findViewById(R.id.detailFL);

        //Master (StacksFragment) - left side
        FragmentManager fragmentManager = getChildFragmentManager();
        // This uses the child fragment manager with replace and no back-stack entry, so recreating
        // the view swaps in a fresh master list instead of stacking them.
        stacksFragment = StacksFragment.newInstance(subcategoryRO, passedInStackROs, promotionsMode);
        String backStateName = stacksFragment.getClass().getSimpleName();
        fragmentManager.beginTransaction()
                .replace(R.id.masterFL, stacksFragment, backStateName)
                .commit();

        return v;
    }

    @Override
    public void onDestroy() {
        Log.d(LOGTAG, "ON DESTROY");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(LOGTAG, "ON PAUSE");
        // This pairs with registration in onResume, so selections are received only while this
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stackSelectedReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(LOGTAG, "ON RESUME");
        super.onResume();

        //Receives from StacksFragment - Stack Selected
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stackSelectedReceiver, new IntentFilter("StackSelected"));
    }

    /**
     * The visibility check on the parent lets hidden instances that are still resumed ignore
     * selections.
     */
    private BroadcastReceiver stackSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //Only if this Fragment's container is visible
            ViewParent vp = getView().getParent();
            if (vp != null) {
                View containerView = (View) vp;
                if (containerView.getVisibility() != View.VISIBLE) {
                    return;
                }
            }

            //Display selected Stack in detailFL (right side)
            long stackId = intent.getLongExtra("ID", 0);
            // The id is wrapped in a list for an "id" field query. A broadcast without "ID" looks
            // up id 0.
            ArrayList<Number> idArray = new ArrayList<Number>();
            idArray.add(stackId);
            RealmResults stacksArray = DataManager.getInstance().resultsForRealmQuery(null, "Stack", "id", idArray);
            // When no Stack matches the id, the detail pane keeps whatever it showed before.
            if (stacksArray.size() > 0) {

                //Update Detail Fragment (right side)
                Stack stack = (Stack) stacksArray.get(0);

                FragmentManager fragmentManager = getChildFragmentManager();
                StackFragment detailFragment = StackFragment.newInstance(stack, false);
                String backStateName = detailFragment.getClass().getSimpleName();
                // replace leaves at most one StackFragment in detailFL, and no back-stack entry is
                // added, so Back does not step through earlier selections.
                fragmentManager.beginTransaction()
                        .replace(R.id.detailFL, detailFragment, backStateName)
                        .commit();
            }
        }
    };
}
