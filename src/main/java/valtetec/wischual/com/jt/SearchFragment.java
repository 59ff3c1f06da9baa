/*
 * Hosts three child result panes (companies, products only, services only) and switches between
 * them on nav-bar segment taps. Tablets get ProductsTabletFragment wrappers whose inner
 * ProductsFragment is picked up 300 ms later; phones use ProductsFragment directly. Receivers are
 * live only between onResume and onPause. A successful "Search" web-service broadcast is parsed
 * into company and product hits and pushed to the panes. On tablets productsOnlyFragment and
 * servicesOnlyFragment stay null until the delayed assignment runs.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import valtetec.wischual.com.jt.Support.AppSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends android.app.Fragment
{
    private static final String LOGTAG = SearchFragment.class.getSimpleName();

    private FrameLayout companiesContainerFL;
    private FrameLayout productsContainerFL;
    private FrameLayout servicesContainerFL;

    /**
     * Child panes kept so the search receiver can push new results into them.
     */
    private CompaniesFragment companiesFragment;
    private ProductsFragment productsOnlyFragment;
    private ProductsFragment servicesOnlyFragment;

    /**
     * Rebuilt from scratch on each Search response, split by each hit's "_type".
     */
    private ArrayList<LinkedHashMap> companyResults;
    private ArrayList<LinkedHashMap> productResults;

    public static SearchFragment newInstance ()
    {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Generate the layout for the fragment
        View v = inflater.inflate(R.layout.search, container, false);

        // The child fragment manager ties the three panes to this fragment's lifecycle rather than
        // the activity's.
        FragmentManager fragmentManager = getChildFragmentManager();

        companiesContainerFL = (FrameLayout)v.findViewById(R.id.searchCompaniesContainerFL);
        productsContainerFL = (FrameLayout)v.findViewById(R.id.searchProductsContainerFL);
        servicesContainerFL = (FrameLayout)v.findViewById(R.id.searchServicesContainerFL);

        if (AppSupport.getInstance().isTablet)
        {
            companiesFragment = CompaniesFragment.newInstance(null, false, true, null);
            fragmentManager.beginTransaction().replace(R.id.searchCompaniesContainerFL, companiesFragment, companiesFragment.getClass().getSimpleName()).commit();

            // The products and services panes differ only in the third and fourth flags; the
            // tablet and phone variants use the same values in those positions.
            final ProductsTabletFragment productsTabletOnlyFragment = ProductsTabletFragment.newInstance(null, null, true, false, false, false, true, true, null);
            fragmentManager.beginTransaction().replace(R.id.searchProductsContainerFL, productsTabletOnlyFragment, productsTabletOnlyFragment.getClass().getSimpleName()).commit();
            final ProductsTabletFragment servicesTabletOnlyFragment = ProductsTabletFragment.newInstance(null, null, false, true, false, false, true, true, null);
            fragmentManager.beginTransaction().replace(R.id.searchServicesContainerFL, servicesTabletOnlyFragment, servicesTabletOnlyFragment.getClass().getSimpleName()).commit();

            // The tablet fragments create their inner product lists later, so pick them up after a delay
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Read from the wrappers' productsFragment fields once they have had time to
                    // create them.
                    productsOnlyFragment = productsTabletOnlyFragment.productsFragment;
                    servicesOnlyFragment = servicesTabletOnlyFragment.productsFragment;
                }
            }, 300);
        }
        else
        {
            // The companies pane is set up the same way on tablet and phone.
            companiesFragment = CompaniesFragment.newInstance(null, false, true, null);
            fragmentManager.beginTransaction().replace(R.id.searchCompaniesContainerFL, companiesFragment, companiesFragment.getClass().getSimpleName()).commit();

            productsOnlyFragment = ProductsFragment.newInstance(null, null, true, false, false, false, true, true, true, null);
            fragmentManager.beginTransaction().replace(R.id.searchProductsContainerFL, productsOnlyFragment, productsOnlyFragment.getClass().getSimpleName()).commit();
            servicesOnlyFragment = ProductsFragment.newInstance(null, null, false, true, false, false, true, true, true, null);
            fragmentManager.beginTransaction().replace(R.id.searchServicesContainerFL, servicesOnlyFragment, servicesOnlyFragment.getClass().getSimpleName()).commit();
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state; with SHOW_FORCED it opens the keyboard when
        // hidden so the user can type a search at once.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return v;
    }

    @Override
    public void onPause()
    {
        Log.d(LOGTAG, "ON PAUSE");
        // Unregistering mirrors onResume, so none of the three receivers gets broadcasts while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(navSearchButtonClickReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(navSegmentButtonClickReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webServiceSucceeded);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Log.d(LOGTAG, "ON RESUME");

        super.onResume();

        // Registered after super.onResume, so broadcasts are received only while this fragment is
        // resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(navSearchButtonClickReceiver, new IntentFilter("NavBarSearchButtonClicked"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(navSegmentButtonClickReceiver, new IntentFilter("NavSegmentButtonClicked"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(webServiceSucceeded, new IntentFilter("WebServiceSucceeded"));
    }

    private BroadcastReceiver navSearchButtonClickReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String searchText = intent.getStringExtra("SearchText");
        }
    };

    /**
     * Maps segment names to panes: Left shows companies, Middle shows services, Right shows
     * products. A missing or unknown "Button" extra leaves visibility unchanged.
     */
    private BroadcastReceiver navSegmentButtonClickReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String segmentName = intent.getStringExtra("Button");

            if (segmentName == null)
            {
                return;
            }

            if (segmentName.equals("Left"))
            {
                productsContainerFL.setVisibility(View.INVISIBLE);
                servicesContainerFL.setVisibility(View.INVISIBLE);
                companiesContainerFL.setVisibility(View.VISIBLE);
            }
            else if (segmentName.equals("Middle"))
            {
                companiesContainerFL.setVisibility(View.INVISIBLE);
                productsContainerFL.setVisibility(View.INVISIBLE);
                servicesContainerFL.setVisibility(View.VISIBLE);
            }
            else if (segmentName.equals("Right"))
            {
                servicesContainerFL.setVisibility(View.INVISIBLE);
                companiesContainerFL.setVisibility(View.INVISIBLE);
                productsContainerFL.setVisibility(View.VISIBLE);
            }
        }
    };

    private BroadcastReceiver webServiceSucceeded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String requestName = intent.getStringExtra("RequestName");

            // The broadcast must carry a non-null RequestName extra because equals is called on
            // it; only "Search" responses are handled here.
            if (requestName.equals("Search"))
            {
                try
                {
                    String searchJSONAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject searchJSON = new JSONObject(searchJSONAsString);

                    // Each entry of the "hits" array is turned into a LinkedHashMap by AppSupport
                    // before being sorted by type.
                    JSONArray resultsArray = searchJSON.getJSONArray("hits");

                    ArrayList<LinkedHashMap> resultsArrayObj = new ArrayList<LinkedHashMap>();

                    for (int i=0; i<resultsArray.length(); i++)
                    {
                        JSONObject jsonObject = resultsArray.getJSONObject(i);

                        LinkedHashMap result = AppSupport.getInstance().linkedHashMapFromJSONObject(jsonObject);
                        resultsArrayObj.add(result);
                    }

                    companyResults = new ArrayList<>();
                    productResults = new ArrayList<>();

                    for (LinkedHashMap lhm : resultsArrayObj)
                    {
                        // Hits whose "_type" is neither "company" nor "product" are dropped from
                        // both lists.
                        String type = (String)lhm.get("_type");

                        if (type.equals("company"))
                        {
                            companyResults.add(lhm);
                        }
                        else if (type.equals("product"))
                        {
                            productResults.add(lhm);
                        }
                    }

                    // The products and services panes both receive the same productResults list.
                    companiesFragment.updateForSearchResults(companyResults);
                    productsOnlyFragment.updateForSearchResults(productResults);
                    servicesOnlyFragment.updateForSearchResults(productResults);
                }
                catch (Exception ex)
                {
                    // A parse, cast or update failure is logged and any updates after the failing
                    // step are skipped, so the panes may keep older results.
                    Log.d(LOGTAG, ex.toString());
                    ex.printStackTrace();
                }
            }
        }
    };
}
