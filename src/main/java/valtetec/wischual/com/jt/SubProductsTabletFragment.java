/*
 * Tablet two-pane host for sub-products. The left pane holds a SubProductsFragment built from the
 * parent Product and the display flags. While resumed, a "SubProductSelected" local broadcast
 * makes it look up that SubProduct by id in Realm and place a SubProductDetailFragment in the
 * right pane. Broadcasts are ignored while the parent of this fragment's view is not visible.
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

import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.RealmResults;

import java.util.ArrayList;

public class SubProductsTabletFragment extends Fragment {

    private static final String LOGTAG = SubProductsTabletFragment.class.getSimpleName();

    //UI
    private FrameLayout mainFL;
    private FrameLayout detailFL;
    /**
     * Set in onCreateView to the master list shown in productsTabletMainFL.
     */
    public SubProductsFragment subProductsFragment;

    //Data
    public boolean promoItemsOnly;
    public boolean favoritesMode;
    public Product parentProduct;
    private String subcategoryParentColor;
    /**
     * This flag is forwarded both to the master list and to every detail fragment created on
     * selection.
     */
    private boolean showSupplierDetailsButton;

    public SubProductsTabletFragment() {
    }

    /**
     * The arguments are kept in fields and read in onCreateView and in the selection receiver.
     */
    public static SubProductsTabletFragment newInstance(Product product, String subcategoryParentColor, boolean promoItemsOnly, boolean favoritesMode, boolean showSupplierDetailsButton) {
        SubProductsTabletFragment fragment = new SubProductsTabletFragment();
        fragment.promoItemsOnly = promoItemsOnly;
        fragment.favoritesMode = favoritesMode;
        fragment.parentProduct = product;
        fragment.showSupplierDetailsButton = showSupplierDetailsButton;
        fragment.subcategoryParentColor = subcategoryParentColor;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.products_tablet, container, false);

        mainFL = (FrameLayout) v.findViewById(R.id.productsTabletMainFL);
        detailFL = (FrameLayout) v.findViewById(R.id.productsTabletDetailFL);

        //Master (SubProductsFragment) - left side
        FragmentManager fragmentManager = getChildFragmentManager();
        // This passes the same five values on in the same order, so the master list reflects
        // promo-only and favourites modes.
        subProductsFragment = SubProductsFragment.newInstance(parentProduct, subcategoryParentColor, promoItemsOnly, favoritesMode, showSupplierDetailsButton);
        String backStateName = subProductsFragment.getClass().getSimpleName();
        // replace with no back-stack entry means recreating the view swaps in a fresh master
        // fragment instead of stacking one more.
        fragmentManager.beginTransaction()
                .replace(R.id.productsTabletMainFL, subProductsFragment, backStateName)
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
        // This pairs with registration in onResume, so selections are handled only while this
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(subProductSelectedReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(LOGTAG, "ON RESUME");
        super.onResume();

        //SubProduct Selected
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(subProductSelectedReceiver, new IntentFilter("SubProductSelected"));
    }

    /**
     * The visibility check on the parent lets hidden instances that are still resumed ignore
     * selections.
     */
    private BroadcastReceiver subProductSelectedReceiver = new BroadcastReceiver() {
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

            //Display selected SubProduct in detailFL (right side)
            long subProductId = intent.getLongExtra("ID", 0);
            // The id is wrapped in a list for an "id" field query on "SubProduct". A missing "ID"
            // extra looks up 0.
            ArrayList<Number> idArray = new ArrayList<Number>();
            idArray.add(subProductId);
            RealmResults subProductsArray = DataManager.getInstance().resultsForRealmQuery(null, "SubProduct", "id", idArray);
            // When no SubProduct matches, the right pane is left as it was.
            if (subProductsArray.size() > 0) {

                //Update Detail Fragment (right side)
                SubProduct subProduct = (SubProduct) subProductsArray.get(0);

                FragmentManager fragmentManager = getChildFragmentManager();
                SubProductDetailFragment detailFragment = SubProductDetailFragment.newInstance(subProduct, null, showSupplierDetailsButton);
                String backStateName = detailFragment.getClass().getSimpleName();
                // replace keeps a single detail fragment in productsTabletDetailFL. Without a
                // back-stack entry, earlier selections are not revisited with Back.
                fragmentManager.beginTransaction()
                        .replace(R.id.productsTabletDetailFL, detailFragment, backStateName)
                        .commit();
            }
        }
    };
}
