/*
 * Promotions screen that holds two containers, one for promotional products and one for
 * promotional stacks. onCreateView fills them with either tablet or phone fragments, chosen by
 * AppSupport.isTablet, always in promotions-only mode. While the fragment is resumed, a
 * "NavSegmentButtonClicked" broadcast whose "Button" extra is "Left" or "Right" shows one
 * container and hides the other. Until the first such broadcast, visibility is whatever the layout
 * declares.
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

import valtetec.wischual.com.jt.Support.AppSupport;

public class PromotionsFragment extends Fragment {
    private static final String LOGTAG = PromotionsFragment.class.getSimpleName();

    // Members
    private FrameLayout productsContainerFL;
    /**
     * Only visibility is changed on these two containers. ProductsTabletFragment checks its
     * container's visibility before reacting to product selections.
     */
    private FrameLayout stacksContainerFL;

    // Receivers
    private BroadcastReceiver navSegmentButtonClickReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra returns early, and values other than "Left" and "Right" change
            // nothing.
            String button = intent.getStringExtra("Button");
            if (button==null) return;

            else if (button.equals("Left")) {
                // Left shows products and hides stacks; each branch sets both containers so that
                // exactly one is visible afterwards.
                productsContainerFL.setVisibility(View.VISIBLE);
                stacksContainerFL.setVisibility(View.GONE);
            } else if (button.equals("Right")) {
                stacksContainerFL.setVisibility(View.VISIBLE);
                productsContainerFL.setVisibility(View.GONE);
            }
        }
    };

    // *********************************************************************************************
    // Lifecycle
    public static PromotionsFragment newInstance() {
        return new PromotionsFragment();
    }

    public PromotionsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.promotions, container, false);

        // Child manager, so that the embedded list fragments are tied to this fragment's
        // lifecycle.
        FragmentManager fm = getChildFragmentManager();

        // References
        productsContainerFL = layout.findViewById(R.id.promotionsProductsContainerFL);
        stacksContainerFL = layout.findViewById(R.id.promotionsStacksContainerFL);

        // Containers
        if (AppSupport.getInstance().isTablet) {
            // Products
            ProductsTabletFragment productsTabletFragment = ProductsTabletFragment.newInstance(null, null, false, false, true, false, false, false, null);
            String tag = productsTabletFragment.getClass().getSimpleName();
            // Separate replace transactions, each tagged by class name, put one fragment into each
            // container and replace any left from an earlier view.
            fm.beginTransaction().replace(R.id.promotionsProductsContainerFL,productsTabletFragment,tag).commit();

            // Stacks
            StacksTabletFragment stacksTabletFragment = StacksTabletFragment.newInstance(null,null,true);
            String stackTag = stacksTabletFragment.getClass().getSimpleName();
            fm.beginTransaction().replace(R.id.promotionsStacksContainerFL,stacksTabletFragment,stackTag).commit();
        } else {
            // Products
            ProductsFragment productFragment = ProductsFragment.newInstance(null, null, false, false, true, false, false, false, true, null);
            String tag = productFragment.getClass().getSimpleName();
            fm.beginTransaction().replace(R.id.promotionsProductsContainerFL,productFragment,tag).commit();

            // Stacks
            StacksFragment stacksFragment = StacksFragment.newInstance(null,null,true);
            String stackTag = stacksFragment.getClass().getSimpleName();
            fm.beginTransaction().replace(R.id.promotionsStacksContainerFL,stacksFragment,stackTag).commit();
        }

        return layout;
    }

    @Override
    public void onPause() {
        Log.d(LOGTAG, "ON PAUSE");
        // Paired with the registration in onResume, so segment clicks only switch containers while
        // this screen is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(navSegmentButtonClickReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(LOGTAG, "ON RESUME");
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(navSegmentButtonClickReceiver, new IntentFilter("NavSegmentButtonClicked"));
    }
}
