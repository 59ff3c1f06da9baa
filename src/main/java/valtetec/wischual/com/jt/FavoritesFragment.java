/*
 * Shows three containers of user favorites (companies, products and services), fills each with a
 * nested child fragment, and switches which one is visible in response to local broadcasts.
 * onCreateView inflates the layout, stores the three FrameLayouts and commits one child fragment
 * per container, choosing tablet or phone fragment classes from AppSupport. onResume registers the
 * broadcast receiver and onPause unregisters it, so segment switching only reacts while the
 * fragment is resumed. The receiver reads the FrameLayout fields, which Android's lifecycle sets
 * in onCreateView before onResume runs.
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

/**
 * Fragment for displaying favorites of user.
 */
public class FavoritesFragment
extends Fragment
{
    private static final String LOGTAG = "FavoritesFragment";

    /**
     * Captured in onCreateView and read later by the broadcast receiver; they are null until the
     * view exists.
     */
    private FrameLayout companiesContainerFL;
    private FrameLayout productsContainerFL;
    private FrameLayout servicesContainerFL;

    // Factory constructor

    public static FavoritesFragment newInstance()
    {
        return new FavoritesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.favorites, container, false);

        // The child manager nests these fragments inside this one so they follow its lifecycle
        // instead of being added to the activity's manager.
        FragmentManager fragmentManager = getChildFragmentManager();

        companiesContainerFL = (FrameLayout) fragmentView.findViewById(R.id.favoritesCompaniesContainerFL);
        productsContainerFL = (FrameLayout) fragmentView.findViewById(R.id.favoritesProductsContainerFL);
        servicesContainerFL = (FrameLayout) fragmentView.findViewById(R.id.favoritesServicesContainerFL);

        // Tablets use ProductsTabletFragment for products and services and phones use
        // ProductsFragment, whose factory takes one more boolean; the companies fragment is built
        // the same way in both branches.
        if(AppSupport.getInstance().isTablet){
            CompaniesFragment favoritesCompaniesFragment = CompaniesFragment.newInstance(null, true, false, null);
            String favoritesCompaniesFragmentTag = favoritesCompaniesFragment.getClass().getSimpleName();
            // replace swaps out any fragment already in the container, so recreating the view does
            // not stack duplicates; commit schedules the change rather than running it at once.
            fragmentManager.beginTransaction().replace(R.id.favoritesCompaniesContainerFL, favoritesCompaniesFragment, favoritesCompaniesFragmentTag).commit();

            // The products and services instances differ only in the third and fourth booleans:
            // true/false here, false/true for services.
            ProductsTabletFragment favoritesProductsFragment = ProductsTabletFragment.newInstance(null, null, true, false, false, false, true, false, null);
            String productsFragmentTag = favoritesProductsFragment.getClass().getSimpleName();
            fragmentManager.beginTransaction().replace(R.id.favoritesProductsContainerFL, favoritesProductsFragment, productsFragmentTag).commit();

            ProductsTabletFragment favoritesServicesFragment = ProductsTabletFragment.newInstance(null, null, false, true, false, false, true, false, null);
            String servicesFragmentTag = favoritesServicesFragment.getClass().getSimpleName();
            fragmentManager.beginTransaction().replace(R.id.favoritesServicesContainerFL, favoritesServicesFragment, servicesFragmentTag).commit();
        }
        else{
            CompaniesFragment favoritesCompaniesFragment = CompaniesFragment.newInstance(null, true, false, null);
            String favoritesCompaniesFragmentTag = favoritesCompaniesFragment.getClass().getSimpleName();
            fragmentManager.beginTransaction().replace(R.id.favoritesCompaniesContainerFL, favoritesCompaniesFragment, favoritesCompaniesFragmentTag).commit();

            ProductsFragment favoritesProductsFragment = ProductsFragment.newInstance(null, null, true, false, false, false, true, false, true, null);
            String productsFragmentTag = favoritesProductsFragment.getClass().getSimpleName();
            fragmentManager.beginTransaction().replace(R.id.favoritesProductsContainerFL, favoritesProductsFragment, productsFragmentTag).commit();

            ProductsFragment favoritesServicesFragment = ProductsFragment.newInstance(null, null, false, true, false, false, true, false, true, null);
            String servicesFragmentTag = favoritesServicesFragment.getClass().getSimpleName();
            fragmentManager.beginTransaction().replace(R.id.favoritesServicesContainerFL, favoritesServicesFragment, servicesFragmentTag).commit();
        }

        return fragmentView;
    }
    
    @Override
    public void onResume()
    {
        Log.d(LOGTAG, "ON RESUME");

        super.onResume();

        // Registration here is paired with removal in onPause, so the receiver only runs while the
        // fragment is resumed; the action string must match whatever sends the broadcast.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.registerReceiver(navSegmentButtonClickReceiver, new IntentFilter("NavSegmentButtonClicked"));
    }

    @Override
    public void onPause()
    {
        Log.d(LOGTAG, "ON PAUSE");

        // Without this the local broadcast manager would keep a reference to the receiver and keep
        // toggling views after the fragment leaves the screen.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(navSegmentButtonClickReceiver);

        super.onPause();
    }

    //
    // Receivers
    //

    private BroadcastReceiver navSegmentButtonClickReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check button clicked

            String buttonClicked = intent.getStringExtra("Button");

            // An intent without a Button extra is ignored, leaving visibility unchanged.
            if(buttonClicked == null){
                return;
            }

            // Show the container for the clicked segment

            if(buttonClicked.equals("Left")){

                // Left shows companies; each branch hides the other two containers so that only
                // one is visible afterwards.
                productsContainerFL.setVisibility(View.GONE);
                servicesContainerFL.setVisibility(View.GONE);
                companiesContainerFL.setVisibility(View.VISIBLE);
            }
            else if(buttonClicked.equals("Middle")){

                // Middle maps to services, not products, so the segment order is companies,
                // services, products.
                companiesContainerFL.setVisibility(View.GONE);
                productsContainerFL.setVisibility(View.GONE);
                servicesContainerFL.setVisibility(View.VISIBLE);
            }
            else if(buttonClicked.equals("Right")){

                // Right shows products; any other Button value matches no branch and changes
                // nothing.
                servicesContainerFL.setVisibility(View.GONE);
                companiesContainerFL.setVisibility(View.GONE);
                productsContainerFL.setVisibility(View.VISIBLE);
            }
        }
    };
}
