/*
 * Tablet two-pane product screen. newInstance stores the filter flags, IDs, colour and company
 * directly on the instance. onCreateView passes them to a ProductsFragment in the main pane. While
 * resumed, a "ProductSelected" local broadcast looks up the product by its "ID" extra and shows a
 * ProductDetailFragment in the detail pane, replacing any previous one. The values are plain
 * fields rather than arguments, so an instance made with the empty constructor has all flags false
 * and null IDs, colour and company.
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
import android.widget.FrameLayout;

import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.RealmResults;

import java.util.ArrayList;

public class ProductsTabletFragment extends Fragment {
    private static final String LOGTAG = ProductsTabletFragment.class.getSimpleName();

    // Members
    public ProductsFragment productsFragment;
    private FrameLayout mainFL;
    private FrameLayout detailFL;

    public boolean productsOnly;
    public boolean servicesOnly;
    public boolean promoItemsOnly;
    public boolean nearMeMode;
    public boolean favoritesMode;
    public boolean searchMode;

    /**
     * Passed unchanged to ProductsFragment; PromotionsFragment passes null here.
     */
    private ArrayList productsIDs;
    private Company companyRO;
    private String subcategoryParentColor;

    // Receivers
    private BroadcastReceiver productSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only trigger it if view is opened, not in background
            View parent = (View) getView().getParent();
            // Returns when the container holding this fragment is hidden. For example, inside
            // PromotionsFragment the hidden container's instance ignores the broadcast while only
            // the visible one reacts.
            if (parent!=null && parent.getVisibility()!= View.VISIBLE) return;

            // A missing extra yields 0, and the lookup then proceeds with that value.
            long ID = intent.getLongExtra("ID",0);
            ArrayList values = new ArrayList();
            values.add(ID);

            RealmResults<Product> results = DataManager.getInstance().resultsForRealmQuery(null,"Product","id",values);
            // With no matching product, the detail pane keeps whatever it showed before.
            if (results.size()>0) {
                // Only the first match is used; replace keeps at most one detail fragment in the
                // pane, tagged by its class name.
                Fragment fragment = ProductDetailFragment.newInstance(results.get(0),null,true);
                String tag = fragment.getClass().getSimpleName();
                getChildFragmentManager().beginTransaction().replace(R.id.productsTabletDetailFL,fragment,tag).commit();
            }
        }
    };

    // *********************************************************************************************
    // Lifecycle
    public static ProductsTabletFragment newInstance(ArrayList productsIDs, String subcategoryParentColor, boolean productsOnly, boolean servicesOnly, boolean promoItemsOnly, boolean nearMeMode, boolean favoritesMode, boolean searchMode, Company companyRO) {
        ProductsTabletFragment fragment = new ProductsTabletFragment();

        fragment.productsOnly = productsOnly;
        fragment.servicesOnly = servicesOnly;
        fragment.promoItemsOnly = promoItemsOnly;
        fragment.nearMeMode = nearMeMode;
        fragment.favoritesMode = favoritesMode;
        fragment.searchMode = searchMode;

        fragment.productsIDs = productsIDs;
        fragment.subcategoryParentColor = subcategoryParentColor;
        fragment.companyRO = companyRO;

        return fragment;
    }
    public ProductsTabletFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.products_tablet, container, false);

        // Reference
        mainFL = layout.findViewById(R.id.productsTabletMainFL);
        detailFL = layout.findViewById(R.id.productsTabletDetailFL);

        // Child fragments are used so that both panes belong to this fragment's lifecycle.
        FragmentManager fm = getChildFragmentManager();

        // Main
        productsFragment = ProductsFragment.newInstance(productsIDs, subcategoryParentColor, productsOnly, servicesOnly, promoItemsOnly, nearMeMode, favoritesMode, searchMode, true, companyRO);
        String tag = productsFragment.getClass().getSimpleName();
        // replace means that creating the view again swaps in a fresh ProductsFragment instead of
        // stacking a second one.
        fm.beginTransaction().replace(R.id.productsTabletMainFL, productsFragment, tag).commit();

        return layout;
    }

    @Override
    public void onDestroy() {
        Log.d(LOGTAG, "ON DESTROY");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(LOGTAG, "ON PAUSE");
        // Registered only between onResume and onPause, so a paused instance never opens details.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(productSelectedReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(LOGTAG, "ON RESUME");
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(productSelectedReceiver, new IntentFilter("ProductSelected"));
    }

}
