/*
 * Tablet screen for one company: CompanyMainFragment in the main pane and CompanyDetailFragment in
 * the detail pane, as child fragments, plus the same colored door opening the phone layout plays.
 * The main pane and its children talk to this fragment only through local broadcasts, received
 * while it is resumed: detail selected brings the company detail back, subcategory selected swaps
 * the detail pane for a product list, product selected pushes a product detail onto the child back
 * stack, and product detail back pops it. showingProducts records whether the detail pane shows a
 * product list rather than a product detail. The company and color live only in fields here; the
 * arguments bundle is filled by CompanyMainFragment.
 */
package valtetec.wischual.com.jt;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import valtetec.wischual.com.jt.Realm.Category;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * Company Fragment for Tablets
 */
public class CompanyTabletFragment extends Fragment {

    /** Log tag */
    private static final String LOGTAG = CompanyTabletFragment.class.getSimpleName();

    /** Company */
    public Company company;

    /** Subcategory */
    private Subcategory subcategory;

    /** Subcategory parent color */
    private String subcategoryParentColor;

    /** Category */
    private Category category;

    /** Fragments container layouts */
    private FrameLayout companyTabletMainFL;
    private FrameLayout companyTabletDetailFL;

    /** Left door view */
    private View leftDoorV;

    /** Right door view */
    private View rightDoorV;

    /** Is product view showing */
    public boolean showingProducts;

    /**
     * Sets fields only and no arguments, so the values are not kept if the system recreates the
     * fragment.
     */
    public static CompanyTabletFragment newInstance(Company company,
                                                    String subcategoryParentColor, Subcategory subcategory, Category category) {

        CompanyTabletFragment companyTabletFragment = new CompanyTabletFragment();
        companyTabletFragment.category = category;
        companyTabletFragment.company = company;
        companyTabletFragment.subcategoryParentColor = subcategoryParentColor;
        companyTabletFragment.subcategory = subcategory;
        return companyTabletFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.company_tablet, container, false);

        // Load fragments
        companyTabletMainFL = (FrameLayout) rootView.findViewById(R.id.companyTabletMainFL);
        companyTabletDetailFL = (FrameLayout) rootView.findViewById(R.id.companyTabletDetailFL);
        // The child fragment manager ties both panes' fragments to this fragment, and the
        // receivers below pop and replace on the same manager.
        FragmentManager fragmentManager = getChildFragmentManager();
        String tag;

        // Passes its own values through unchanged; CompanyMainFragment also stores them in its
        // arguments.
        CompanyMainFragment companyMainFragment = CompanyMainFragment.newInstance(company, subcategoryParentColor,
                subcategory, category);
        tag = companyMainFragment.getClass().getSimpleName();
        // replace without a back stack entry, so Back never removes the initial contents of either
        // pane.
        fragmentManager.beginTransaction().replace(R.id.companyTabletMainFL,
                companyMainFragment, tag)
                .commit();

        CompanyDetailFragment companyDetailFragment = CompanyDetailFragment.newInstance(company, subcategoryParentColor);
        tag = companyDetailFragment.getClass().getSimpleName();
        fragmentManager.beginTransaction().replace(R.id.companyTabletDetailFL,
                companyDetailFragment, tag)
                .commit();

        leftDoorV = rootView.findViewById(R.id.companyTabletLeftDoorV);
        rightDoorV = rootView.findViewById(R.id.companyTabletRightDoorV);

        // Set color
        if (subcategoryParentColor == null) {

            leftDoorV.setBackgroundColor(getResources().getColor(R.color.app_main_color));
            rightDoorV.setBackgroundColor(getResources().getColor(R.color.app_main_color));

        } else {

            // Same normalization as the phone path: "#" is prepended when missing and written back
            // to the field, so later fragments and updateNavBar get the "#" form.
            if (!subcategoryParentColor.substring(0, 1).equals("#"))
                subcategoryParentColor = "#" + subcategoryParentColor;
            int colorValue = Color.parseColor(subcategoryParentColor);
            leftDoorV.setBackgroundColor(colorValue);
            rightDoorV.setBackgroundColor(colorValue);
        }

        // Delayed so the doors have been measured before their pivots are read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateLeftDoor();
                animateRightDoor();
            }
        }, 500);

        return rootView;
    }

    @Override
    public void onDestroy() {

        Log.d(LOGTAG, "ON DESTROY");
        super.onDestroy();
    }

    @Override
    public void onPause() {

        Log.d(LOGTAG, "ON PAUSE");
        // Every receiver registered in onResume is unregistered here, so broadcasts sent while the
        // fragment is paused are not handled.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(companyDetailSelectedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(companySubcategorySelectedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(productDetailBackClickedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(productSelectedReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {

        Log.d(LOGTAG, "ON RESUME");
        super.onResume();
        // Registration follows super.onResume and pairs one-to-one with the unregistration in
        // onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(companyDetailSelectedReceiver,
                new IntentFilter("CompanyDetailSelected"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(companySubcategorySelectedReceiver,
                new IntentFilter("CompanySubcategorySelected"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(productDetailBackClickedReceiver,
                new IntentFilter("ProductDetailBackClicked"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(productSelectedReceiver,
                new IntentFilter("ProductSelected"));
    }

    // Broadcasts
    /** Company detail selected broadcast receiver */
    private BroadcastReceiver companyDetailSelectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Pop current fragment from stack
            getChildFragmentManager().popBackStackImmediate();

            CompanyDetailFragment companyDetailFragment = CompanyDetailFragment
                    .newInstance(company, subcategoryParentColor);
            String tag = companyDetailFragment.getClass().getSimpleName();
            // Pops the top child back stack entry first, such as a product detail added by
            // productSelectedReceiver, then puts a fresh company detail in the pane; with an empty
            // back stack the pop does nothing.
            getChildFragmentManager().beginTransaction().replace(R.id.companyTabletDetailFL,
                    companyDetailFragment, tag)
                    .commit();
        }
    };

    /** Company subcategory selected broadcast receiver */
    private BroadcastReceiver companySubcategorySelectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing "ID" extra yields 0.
            long subcategoryID = intent.getLongExtra("ID", 0);

            // Get subcategory from realm
            ArrayList<Number> ids = new ArrayList<>();
            ids.add(subcategoryID);
            // Looks the subcategory up by id through DataManager; with no match the broadcast is
            // ignored.
            RealmResults realmResults = DataManager.getInstance()
                    .resultsForRealmQuery(null, "Subcategory", "id",
                            ids);
            if (realmResults.size() > 0) {

                Subcategory subcategory = (Subcategory) realmResults.get(0);

                ArrayList<Long> productIDs = new ArrayList<>();

                // Same product collection as the phone path. CompanyMainFragment sends this
                // broadcast only when it found at least one product, so the list passed on is
                // non-empty in that flow.
                for (Product product : company.getProducts())
                    for (Subcategory productSubcategory : product.getSubcategories())
                        if (productSubcategory.getId() == subcategory.getId())
                            productIDs.add(product.getId());

                String tag;

                ProductsFragment productsFragment = ProductsFragment
                        .newInstance(productIDs, subcategoryParentColor, false, false, false, false, false, false, false, null);
                tag = productsFragment.getClass().getSimpleName();
                // replace without a back stack entry: the product list takes the pane's base slot,
                // and product details are added over it.
                getChildFragmentManager().beginTransaction().replace(R.id.companyTabletDetailFL,
                        productsFragment, tag)
                        .commit();
                // The pane now shows a product list.
                showingProducts = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity())
                                .updateNavBar(subcategoryParentColor, false);
                    }
                }, 200);
            }
        }
    };

    /** Product detail back clicked broadcast receiver */
    private BroadcastReceiver productDetailBackClickedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Pop current fragment from stack
            getChildFragmentManager().popBackStackImmediate();

            showingProducts = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity())
                            .updateNavBar(subcategoryParentColor, false);
                }
            }, 200);
        }
    };

    /** Product selected broadcast receiver */
    private BroadcastReceiver productSelectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            long productID = intent.getLongExtra("ID", 0);

            // Get product from realm
            ArrayList<Number> ids = new ArrayList<>();
            ids.add(productID);
            RealmResults realmResults = DataManager.getInstance().resultsForRealmQuery(null,
                    "Product", "id", ids);
            if (realmResults.size() > 0) {

                Product product = (Product) realmResults.get(0);

                ProductDetailFragment productDetailFragment = ProductDetailFragment
                        .newInstance(product, subcategoryParentColor, false);
                String tag = productDetailFragment.getClass().getSimpleName();
                // add rather than replace, with a back stack entry, so the product list stays
                // under the detail and a pop returns to it.
                getChildFragmentManager().beginTransaction().add(R.id.companyTabletDetailFL,
                        productDetailFragment, tag)
                        .addToBackStack(tag).commit();

                showingProducts = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity())
                                .updateNavBar(subcategoryParentColor, false);
                    }
                }, 200);
            }
        }
    };

    /**
     * Animate the left door
     */
    public void animateLeftDoor() {

        Animator doorAnimator;
        doorAnimator = AnimatorInflater.loadAnimator(getActivity(), R.animator.left_flip_out);
        // No pivot X is set, so the left door uses the view's default horizontal pivot, while
        // CompanyMainFragment's version pins it to the left edge.
        leftDoorV.setPivotY(leftDoorV.getMeasuredHeight() / 2);
        doorAnimator.setTarget(leftDoorV);
        doorAnimator.start();
    }

    /**
     * Animate the right door
     */
    public void animateRightDoor() {

        Animator doorAnimator;
        doorAnimator = AnimatorInflater.loadAnimator(getActivity(), R.animator.right_flip_out);
        rightDoorV.setPivotY(rightDoorV.getMeasuredHeight() / 2);
        rightDoorV.setPivotX(rightDoorV.getMeasuredWidth());
        doorAnimator.setTarget(rightDoorV);
        doorAnimator.start();
    }
}
