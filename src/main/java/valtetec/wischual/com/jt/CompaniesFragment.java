/*
 * Shows a scrollable list of companies read from Realm, with a native-ad pager or a banner above
 * it and a letter index beside it. The list comes from a subcategory, the liked flag, remote
 * search results, a stack's company IDs or a default set. onCreateView copies the query into
 * companiesArray and keeps a snapshot in companiesArrayOriginal. The adapter draws companiesArray,
 * and text filtering, the sort dialog, location sorting and search results all rewrite that list
 * in place and then call notifyDataSetChanged. Nav-bar broadcasts trigger sorting and location
 * search, and the pause and resume actions start and stop ad rotation, receivers and GPS updates,
 * including when a detail screen is added on top.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.Realm.Address;
import valtetec.wischual.com.jt.Realm.Advert;
import valtetec.wischual.com.jt.Realm.Category;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Image;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class CompaniesFragment extends Fragment {

    private static final String LOGTAG = "CompaniesFragment";

    /**
     * Created lazily in performOnResumeActions, and only when there are two or more ads, so code
     * that stops the ads must check it for null first.
     */
    private Handler adsAnimationHandler;
    /**
     * Rows shown by the list. The adapter is built on this same list object, so sorts and filters
     * change it in place and then call notifyDataSetChanged; it is never reassigned after
     * onCreateView.
     */
    private ArrayList<Company> companiesArray;
    /**
     * Unfiltered snapshot of the loaded companies. searchForText rebuilds companiesArray from it,
     * so clearing the search text brings back this load order rather than any sort picked later.
     * indexClicked also fills index letters on it.
     */
    private ArrayList<Company> companiesArrayOriginal;
    /**
     * Empty when the ad area is hidden or has no native ads. Its size sets the pager page count,
     * whether the arrows are wired and whether auto-advance runs.
     */
    private ArrayList<Advert> nativeAds;
    private CompaniesAdapter companiesAdapter;
    ListView companiesLV;
    ViewPager nativeAdsVP;
    TextView noResultsTV;
    LinearLayout indexLL;
    private boolean favoritesMode;
    private boolean searchMode;
    /**
     * Company IDs used as a data source when no subcategory, favorites or search mode applies.
     * Non-null also sends fitness item clicks to stack screens.
     */
    private ArrayList<Number> stackCompanyIDs;
    public Subcategory subcategory;
    /**
     * Set only in the fitness default branch of onCreateView, and passed on to the company detail
     * screens; null otherwise.
     */
    private Category suppStoreCat;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Previous fix handed to isValidLocation to judge each new update; seeded from the last known
     * GPS location when a search starts.
     */
    private Location lastLocation;
    /**
     * Most recent accepted fix for the running search. Cleared at the start of each search, so the
     * timeout only sorts with a fix from this search.
     */
    private Location currentLocation;
    private Date locationSearchStartDate;
    /**
     * Set once sortLocation has run, and never cleared here; from then on rows show a distance
     * column.
     */
    private boolean hasLocationData;
    /**
     * Non-null only while a location search is running. The 10 s timeout uses it as the flag that
     * tells it the listener has not finished yet.
     */
    ProgressDialog progressDialog;

    /**
     * Stores the arguments straight into fields. onCreateView tests them in the order subcategory,
     * favoritesMode, searchMode, stackCompanyIDs, so a subcategory wins over the other values in
     * choosing the data source. stackCompanyIDs still affects how item clicks are routed.
     */
    public static CompaniesFragment newInstance(Subcategory subcategory, boolean favoritesMode, boolean searchMode, ArrayList<Number> stackCompanyIDs)
    {
        CompaniesFragment companiesFragment = new CompaniesFragment();
        companiesFragment.subcategory = subcategory;
        companiesFragment.favoritesMode = favoritesMode;
        companiesFragment.searchMode = searchMode;
        companiesFragment.stackCompanyIDs = stackCompanyIDs;
        return companiesFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.companies, container, false);

        noResultsTV = (TextView) view.findViewById(R.id.companiesNoResultsTV);

        RealmResults companies;
        if (subcategory != null)
        {
            // Collects the IDs of the subcategory's companies, then queries Company rows whose id
            // is in that list.
            ArrayList<Number> companyIDs = DataManager.getInstance().idValuesForRealmObjects(subcategory.getCompanies(), null);
            companies = DataManager.getInstance().resultsForRealmQuery(null, "Company", "id", companyIDs);
        }
        else if (favoritesMode)
        {
            companies = DataManager.getInstance().generalRealm.where(Company.class).equalTo("liked", true).findAll();
        }
        else if (searchMode)
        {
            // Search mode starts from an empty ID list; updateForSearchResults later replaces the
            // rows with the matched companies.
            companies = DataManager.getInstance().resultsForRealmQuery(null, "Company", "id", new ArrayList<Number>());
        }
        else if (stackCompanyIDs != null)
        {
            companies = DataManager.getInstance().resultsForRealmQuery(null, "Company", "id", stackCompanyIDs);
        }
        else
        {
            if (AppSupport.getInstance().targetIsFitness)
            {
                // For fitness get supp store of the app
                ArrayList<Number> suppStoreCategoryIDs = new ArrayList<Number>();
                // Loads category 2 and gathers the company IDs of all its subcategories, then
                // queries companies by those IDs.
                suppStoreCategoryIDs.add((long)2);

                RealmResults suppStoreCatRR = DataManager.getInstance().resultsForRealmQuery(null, "Category", "id", suppStoreCategoryIDs);
                if (suppStoreCatRR != null && suppStoreCatRR.size() > 0)
                {
                    suppStoreCat = (Category)suppStoreCatRR.first();
                    ArrayList<Number> suppStoreCompanyIDs = new ArrayList<Number>();
                    for (Subcategory thisSubcategory : suppStoreCat.getSubcategories())
                    {
                        suppStoreCompanyIDs.addAll(DataManager.getInstance().idValuesForRealmObjects(thisSubcategory.getCompanies(), null));
                    }

                    companies = DataManager.getInstance().resultsForRealmQuery(null, "Company", "id", suppStoreCompanyIDs);
                }
                else
                {
                    // Without that category the fitness build uses the same default query as other
                    // builds.
                    companies = DataManager.getInstance().resultsForRealmQuery(null, "Company", null, null);
                }
            }
            else
            {
                companies = DataManager.getInstance().resultsForRealmQuery(null, "Company", null, null);
            }
        }
        // The results are sorted in place, so this decides the order copied below.
        companies.sort("sortOrder", Sort.ASCENDING, "name", Sort.ASCENDING);

        companiesArray = new ArrayList<Company>();
        // Copies into a plain ArrayList so sorting and filtering can reorder rows without touching
        // the Realm results.
        for (Company thisCompany : (RealmResults<Company>)companies)
        {
            companiesArray.add(thisCompany);
        }
        companiesArrayOriginal = new ArrayList<Company>(companiesArray);

        // Get native ads to display, if any
        nativeAds = new ArrayList<Advert>();
        // && binds tighter than ||, so the ad area appears on phones whatever the subcategory, and
        // on tablets only when there is no subcategory.
        if (AppSupport.getInstance().isTablet == false || AppSupport.getInstance().isTablet == true && subcategory == null)
        {
            RelativeLayout adsHolderRL = (RelativeLayout) view.findViewById(R.id.companiesAdsContainerRL);
            adsHolderRL.setVisibility(View.VISIBLE);

            if (AppSupport.getInstance().isTablet)
            {
                RelativeLayout.LayoutParams adsHolderRL_LP = (RelativeLayout.LayoutParams) adsHolderRL.getLayoutParams();
                // On tablets the holder is fixed at 104 dp instead of the layout's height.
                adsHolderRL_LP.height = AppSupport.getInstance().pixelsForDP(104);
            }

            nativeAds = DataManager.getInstance().nativeAdsToDisplay(true);
            if (nativeAds.size() > 0)
            {
                nativeAdsVP = (ViewPager) view.findViewById(R.id.companiesAdsVP);
                PagerAdapter adsPagerAdapter = new AdsPagerAdapter(getActivity());
                nativeAdsVP.setAdapter(adsPagerAdapter);

                ImageView leftArrowIV = (ImageView) view.findViewById(R.id.companiesAdLeftIV);
                ImageView rightArrowIV = (ImageView) view.findViewById(R.id.companiesAdRightIV);
                leftArrowIV.setVisibility(View.VISIBLE);
                rightArrowIV.setVisibility(View.VISIBLE);

                // The arrows are shown for a single ad but only get click handlers when there are
                // two or more. Both wrap: with 3 ads, left on page 0 goes to page 2 and right on
                // page 2 goes to page 0.
                if (nativeAds.size() > 1)
                {
                    leftArrowIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int currPageID = nativeAdsVP.getCurrentItem();
                            if (currPageID == 0)
                            {
                                nativeAdsVP.setCurrentItem(nativeAds.size() - 1);
                            }
                            else
                            {
                                nativeAdsVP.setCurrentItem(--currPageID);
                            }
                        }
                    });

                    rightArrowIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int currPageID = nativeAdsVP.getCurrentItem();
                            if (currPageID == nativeAds.size() - 1)
                            {
                                nativeAdsVP.setCurrentItem(0);
                            }
                            else
                            {
                                nativeAdsVP.setCurrentItem(++currPageID);
                            }
                        }
                    });
                }
            }
            else
            {
                // With no native ads, a banner fills the holder and its height follows the screen
                // height in dp. For example, 400 dp or less gives 32 dp, 600 dp gives 50 dp and
                // 800 dp gives 90 dp.
                RelativeLayout.LayoutParams adsHolderRL_LParams = (RelativeLayout.LayoutParams)adsHolderRL.getLayoutParams();
                int height = AppSupport.getInstance().currentScreenHeightDP();
                if (height <= 400)
                {
                    adsHolderRL_LParams.height = AppSupport.getInstance().pixelsForDP(32);
                }
                else if (height > 400 && height <= 720)
                {
                    adsHolderRL_LParams.height = AppSupport.getInstance().pixelsForDP(50);
                }
                else
                {
                    adsHolderRL_LParams.height = AppSupport.getInstance().pixelsForDP(90);
                }

                AdView googleAV = (AdView)view.findViewById(R.id.companiesGAV);
                googleAV.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                googleAV.loadAd(adRequest);
            }
        }

        companiesLV = (ListView) view.findViewById(R.id.companiesLV);

        // Search
        if (!searchMode)
        {
            // The search row becomes list position 0 outside search mode, which is why clicks and
            // index jumps shift positions by one. It is added before setAdapter, which older
            // Android versions require for header views.
            final View searchRowView = inflater.inflate(R.layout.search_row, null, false);
            companiesLV.addHeaderView(searchRowView);
            final EditText searchET = (EditText) searchRowView.findViewById(R.id.searchET);
            searchET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // Each edit re-filters the whole list from the snapshot, so the rows track the
                    // field's full current text.
                    String searchText = searchET.getText().toString();
                    searchForText(searchText);
                }
            });
        }

        companiesAdapter = new CompaniesAdapter(getActivity());
        companiesLV.setAdapter(companiesAdapter);
        companiesLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Hide keyboard
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Nothing has focus in touch mode until the search field is tapped.
                if (getActivity().getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                // Outside search mode the header holds list position 0, so position 1 maps to
                // companiesArray index 0.
                int offset = 0;
                if (!searchMode)
                    offset = 1;
                Company selectedCompany = companiesArray.get(position - offset);

                // The category colour is only known when the list came from a subcategory;
                // otherwise null is passed to the next screen and to the nav bar.
                Category parentCategory = null;
                if (subcategory != null)
                    parentCategory = subcategory.getParent();
                String parentCategoryColor = null;
                if (parentCategory != null)
                    parentCategoryColor = parentCategory.getColor();

                Fragment newFragment;
                FragmentManager fragmentManager = getActivity().getFragmentManager();

                // Fitness builds reached from a stack or a subcategory open stacks or products.
                // All other cases open the company detail screen, in a tablet or phone layout.
                if ((subcategory != null || stackCompanyIDs != null) && AppSupport.getInstance().targetIsFitness)
                {
                    // For fitness accessed either from category listing or stack so job not done yet
                    if (stackCompanyIDs != null)
                    {
                        ArrayList<Stack> associatedStacks = new ArrayList<Stack>();
                        // Copies the company's associated stacks into an ArrayList for the stacks
                        // screen factory.
                        for (Stack thisStack : selectedCompany.getAssociatedStackMOs())
                            associatedStacks.add(thisStack);

                        if (AppSupport.getInstance().isTablet == true)
                        {
                            newFragment = StacksTabletFragment.newInstance(null, associatedStacks, false);
                        }
                        else
                        {
                            newFragment = StacksFragment.newInstance(null, associatedStacks, false);
                        }
                    }
                    else
                    {
                        // If fitness must pass on list of products from company that match selected category
                        ArrayList<Number> productIDsRV = new ArrayList<Number>();
                        // Keeps the company's products that list the current subcategory. For
                        // example, if product A is in subcategories 5 and 7 and product B only in
                        // 8, subcategory 7 yields [A].
                        for (Product thisProduct : selectedCompany.getProducts())
                        {
                            for (Subcategory thisSubcategory : thisProduct.getSubcategories())
                            {
                                if (thisSubcategory.getId() == subcategory.getId())
                                {
                                    productIDsRV.add(thisProduct.getId());
                                }
                            }
                        }

                        // No matching products shows a message through the "ShowDialog" broadcast
                        // and returns before any fragment transaction, nav bar update or pause
                        // actions.
                        if (productIDsRV.size() == 0)
                        {
                            Intent showDialogIntent = new Intent("ShowDialog");
                            showDialogIntent.putExtra("Message", getString(R.string.products_not_available_for_company_subcategory));
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(showDialogIntent);
                            return;
                        }
                        if (AppSupport.getInstance().isTablet == true)
                            newFragment = ProductsTabletFragment.newInstance(productIDsRV, parentCategoryColor, false, false, false, false, false, false, selectedCompany);
                        else
                            newFragment = ProductsFragment.newInstance(productIDsRV, parentCategoryColor, false, false, false, false, false, false, true, selectedCompany);
                    }
                }
                else
                {
                    if (AppSupport.getInstance().isTablet == true)
                        newFragment = CompanyTabletFragment.newInstance(selectedCompany, parentCategoryColor, subcategory, suppStoreCat);
                    else
                        newFragment = CompanyMainFragment.newInstance(selectedCompany, parentCategoryColor, subcategory, suppStoreCat);
                }
                String fragmentName = newFragment.getClass().getSimpleName();
                // Uses add rather than replace, so this fragment stays resumed under the new
                // screen and its onPause does not run. That is why performOnPauseActions is called
                // directly below, and backStackPopChangeReceiver restarts things when this screen
                // is back on top. The tag and back stack entry use the new fragment's class simple
                // name.
                fragmentManager.beginTransaction().add(R.id.container, newFragment, fragmentName).addToBackStack(fragmentName).commit();
                final String finalParentCategoryColor = parentCategoryColor;
                // After 200 ms the nav bar is recoloured with the parent category colour, which
                // may be null.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        mainActivity.updateNavBar(finalParentCategoryColor, false);
                    }
                }, 200);

                performOnPauseActions();
            }
        });

        indexLL = (LinearLayout)view.findViewById(R.id.companiesIndexLL);
        Handler indexSetupHandler = new Handler();
        // Builds the letter index 400 ms after the view is created instead of during onCreateView.
        indexSetupHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                setupIndex();
            }
        }, 400);

        return view;
    }


    @Override
    public void onPause()
    {
        Log.d(LOGTAG, "ON PAUSE");

        // Stops ads, the nav-button receiver and GPS before dropping the back-stack receiver;
        // onResume registers them in the reverse order.
        performOnPauseActions();

        // Stop listening for back stack changes while not in front
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backStackPopChangeReceiver);

        super.onPause();

    }


    @Override
    public void onDestroy()
    {
        Log.d(LOGTAG, "ON DESTROY");
        super.onDestroy();
    }


    @Override
    public void onResume()
    {
        Log.d(LOGTAG, "ON RESUME");
        super.onResume();

        // Listen for back stack changes while screen in front
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backStackPopChangeReceiver, new IntentFilter("BackStackPopChange"));

        performOnResumeActions();
    }


    /**
     * Scrolls the list to the first shown company filed under the tapped index letter; an empty
     * list or a letter with no company leaves the list where it is.
     */
    private void indexClicked(String label)
    {
        ArrayList<String> localAlphabet = AppSupport.getInstance().localAlphabet();

        if (companiesArray.size() == 0)
            return;

        // Index letters may not have been set yet
        if (companiesArray.get(0).getIndexLetter() == null)
        {
            // Letters are filled on the snapshot so filtered-out companies get them too. The check
            // only looks at the first shown company, and the letters stay on the company objects,
            // so later taps skip this loop. A name starting with "d" gets "D"; a first character
            // missing from localAlphabet, or a sortOrder of 999999, gets "#".
            for (int aa = 0; aa < companiesArrayOriginal.size(); aa++)
            {
                Company thisCompany = companiesArrayOriginal.get(aa);
                String beginning = thisCompany.getName();
                if (beginning == null || beginning.length() <= 0)
                    continue;
                beginning = beginning.substring(0,1).toUpperCase();
                if (localAlphabet.indexOf(beginning) == -1 || thisCompany.getSortOrder() == 999999)
                    beginning = "#";
                thisCompany.setIndexLetter(beginning);
            }
        }

        // Find first company with specified letter as index label
        int index = -1;
        // Scans in the current display order, so after a newest, relevance or distance sort the
        // first match can sit anywhere in the list.
        for (int a = 0; a < companiesArray.size(); a++)
        {
            Company thisCompany = companiesArray.get(a);
            if (thisCompany.getIndexLetter().equals(label))
            {
                index = a;
                break;
            }
        }

        if (index != -1)
        {
            // setSelection takes a list position; outside search mode the header row comes first.
            companiesLV.setSelection(index + (searchMode ? 0 : 1));
        }
    }


    /**
     * Stops everything that should not run behind another screen. It is called from onPause and
     * after an item click adds a screen on top.
     */
    private void performOnPauseActions()
    {
        // Stop ads from animating
        if (adsAnimationHandler != null)
        {
            adsAnimationHandler.removeCallbacks(adsAnimationRunnable);
        }

        // And stop receiving notifications of button clicks
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(navButtonClickReceiver);

        if (locationManager != null)
        {
            if (locationListener != null)
            {
                // Clearing locationManager also lets a later "Location" request start a fresh
                // search.
                locationManager.removeUpdates(locationListener);
                locationListener = null;
            }
            locationManager = null;
        }
    }


    /**
     * Called from onResume and from backStackPopChangeReceiver when this screen returns to the top
     * of the back stack.
     */
    private void performOnResumeActions()
    {
        Log.d(LOGTAG, "PERFORMING ON RESUME ACTIONS");

        // Check for button clicks
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(navButtonClickReceiver, new IntentFilter("NavButtonClicked"));

        // Auto-advance runs only with two or more ads. A callback still queued is removed first, so
        // only one chain runs; pause removes it.
        if (nativeAds.size() > 1)
        {
            if (adsAnimationHandler == null)
            {
                adsAnimationHandler = new Handler();
            }
            adsAnimationHandler.removeCallbacks(adsAnimationRunnable);
            adsAnimationHandler.postDelayed(adsAnimationRunnable, 3000);
        }
    }


    /**
     * Every 3 s this records a display metric (MetricTypeAdImpression) for the visible ad, stamps
     * its display date in Realm, moves to the next page wrapping to 0, and reschedules itself.
     */
    private Runnable adsAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // nativeAdsVP is set here because the runnable is only posted when nativeAds has two
            // or more entries, a case where onCreateView created the pager.
            int currPageID = nativeAdsVP.getCurrentItem();
            Advert thisAd = nativeAds.get(currPageID);
            Date currentDate = new Date();
            DataManager.getInstance().recordMetric(DataManager.MetricTypeAdImpression, thisAd.getId(), currentDate, null);
            // The display date is written inside a Realm write transaction, as Realm requires for
            // changes to managed objects.
            DataManager.getInstance().generalRealm.beginTransaction();
            thisAd.setUserDisplayDate(currentDate);
            DataManager.getInstance().generalRealm.commitTransaction();

            if (currPageID < nativeAds.size() - 1)
            {
                nativeAdsVP.setCurrentItem(++currPageID);
            }
            else
            {
                nativeAdsVP.setCurrentItem(0);
            }

            // Reschedules itself, so the chain only ends through removeCallbacks in the pause or
            // resume actions.
            adsAnimationHandler.postDelayed(this, 3000);
        }
    };


    /**
     * Handles the nav bar's "NavButtonClicked" broadcasts, reading the "Function" extra to pick
     * the action.
     */
    private BroadcastReceiver navButtonClickReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){

            // Ignores the broadcast when this screen's parent container exists but is hidden.
            View myView = (View) getView().getParent();
            if (myView != null && myView.getVisibility() != View.VISIBLE)
                return;

            String function = intent.getStringExtra("Function");
            if (function == null)
                return;

            if (function.equals("Sort"))
            {
                // Show options menu
                int numOptions;
                // The option order matches the selection indexes handled below: 0 alphabetical, 1
                // newest, and 2 relevance, which exists only in search mode.
                if (searchMode)
                    numOptions = 3;
                else
                    numOptions = 2;
                String[] options = new String[numOptions];
                options[0] = getResources().getString(R.string.alphabetically);
                options[1] = getResources().getString(R.string.newest);
                if (searchMode)
                    options[2] = getResources().getString(R.string.relevance);

                AlertDialog.Builder optionsInfoBuilder = new AlertDialog.Builder(getActivity());
                optionsInfoBuilder.setTitle(getResources().getString(R.string.sort));
                optionsInfoBuilder.setItems(options, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int selection)
                    {
                        if (selection == 0)
                            sortAlphabetically();
                        else if (selection == 1)
                            sortNewest();
                        else if (selection == 2)
                            sortRelevance();
                    }
                });
                optionsInfoBuilder.create().show();
            }
            else if (function.equals("Location"))
            {
                // A non-null locationManager means a location search is already running, so a
                // second tap does nothing.
                if (locationManager != null)
                    return;
                setupLocationSearch();
            }
        }
    };


    /**
     * Binds companiesArray to rows showing the image, name, subcategories, cities, distance and a
     * favourite toggle.
     */
    private class CompaniesAdapter extends ArrayAdapter
    {
        private class ViewHolder
        {
            ImageView imageIV;
            TextView nameTV;
            TextView subcategoriesTV;
            TextView locationTV;
            TextView distanceTV;
            ImageView favoriteIV;
        }

        public CompaniesAdapter(Context context)
        {
            // Passes companiesArray itself, so in-place changes appear after notifyDataSetChanged.
            super(context, R.layout.companies_row, companiesArray);
        }

        @Override
        public View getView(int rowID, View row, final ViewGroup parent)
        {
            ViewHolder viewHolder = null;
            // Views and the favourite click listener are set up once per new row. The listener
            // reads the company from the icon's tag, so a recycled row acts on whichever company
            // it shows now.
            if (row == null)
            {
                LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = layoutInflater.inflate(R.layout.companies_row, parent, false);

                viewHolder = new ViewHolder();
                row.setTag(viewHolder);
                viewHolder.imageIV = (ImageView)row.findViewById(R.id.companiesIV);
                viewHolder.nameTV = (TextView)row.findViewById(R.id.companiesNameTV);
                viewHolder.nameTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                viewHolder.subcategoriesTV = (TextView)row.findViewById(R.id.companiesSubcategoriesTV);
                viewHolder.subcategoriesTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                viewHolder.locationTV = (TextView)row.findViewById(R.id.companiesLocationTV);
                viewHolder.locationTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                viewHolder.distanceTV = (TextView)row.findViewById(R.id.companiesDistanceTV);
                viewHolder.distanceTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                viewHolder.favoriteIV = (ImageView)row.findViewById(R.id.companiesFavoriteIV);
                viewHolder.favoriteIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        ImageView thisIV = (ImageView) view;
                        Company thisCompany = (Company) thisIV.getTag();
                        // Flips liked inside a Realm transaction and swaps the icon. In favorites
                        // mode an unliked company is removed from both lists so it disappears at
                        // once.
                        DataManager.getInstance().generalRealm.beginTransaction();
                        if (thisCompany.isLiked())
                        {
                            thisCompany.setLiked(false);
                            Drawable heartIcon = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon);
                            thisIV.setImageDrawable(heartIcon);

                            if (favoritesMode)
                            {
                                companiesArray.remove(thisCompany);
                                companiesArrayOriginal.remove(thisCompany);
                                companiesAdapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            thisCompany.setLiked(true);
                            Drawable heartIcon = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected);
                            thisIV.setImageDrawable(heartIcon);
                        }
                        DataManager.getInstance().generalRealm.commitTransaction();
                    }
                });
            }
            else
            {
                viewHolder = (ViewHolder)row.getTag();
            }

            // rowID counts data rows only, because ListView wraps the adapter when a header is
            // added, so it indexes companiesArray directly.
            Company thisCompany = companiesArray.get(rowID);

            viewHolder.nameTV.setText(thisCompany.getName());

            // If no primary image specified then use first image for it
            if (thisCompany.getPrimaryImage() == null)
            {
                RealmList<Image> images = thisCompany.getImages();
                ArrayList<Image> imagesOrdered = new ArrayList<Image>();
                for (Image thisImage : images)
                {
                    imagesOrdered.add(thisImage);
                }
                Collections.sort(imagesOrdered, new Comparator<Image>()
                {
                    @Override
                    public int compare(Image image1, Image image2)
                    {
                        if (image1.getSortIndex() > image2.getSortIndex())
                            return 1;
                        else if (image1.getSortIndex() < image2.getSortIndex())
                            return -1;
                        else
                            return 0;
                    }
                });

                if (imagesOrdered.size() > 0)
                {
                    thisCompany.setPrimaryImage(imagesOrdered.get(0));
                }
            }

            // Clears the recycled view first so it does not show the previous company's picture
            // while Picasso loads, or when this company has no image.
            viewHolder.imageIV.setImageDrawable(null);
            if (thisCompany.getPrimaryImage() != null)
            {
                if (thisCompany.getPrimaryImage().getImage() != null)
                {
                    // Loads the thumbnail variant, made by adding "_thumbnail" to the stored image
                    // file name.
                    String imageFileName = AppSupport.getInstance().appendPostfixToFilename(thisCompany.getPrimaryImage().getImage(), "_thumbnail");
                    Picasso.with(getActivity()).load(imageFileName).into(viewHolder.imageIV);
                }
            }

            if (thisCompany.isLiked())
            {
                Drawable heartIcon = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected);
                viewHolder.favoriteIV.setImageDrawable(heartIcon);
            }
            else
            {
                Drawable heartIcon = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon);
                viewHolder.favoriteIV.setImageDrawable(heartIcon);
            }
            // Ties the favourite icon to this row's company for the click handler.
            viewHolder.favoriteIV.setTag(thisCompany);

            // Reduce subcategories to plain text
            if (thisCompany.getSubcategoriesDescription() == null)
            {
                // Built once per company and cached on it, for example subcategories "Gyms" and
                // "Pools" become "Gyms, Pools".
                String subcategoriesString = "";
                for (Subcategory thisSubcategory : thisCompany.getSubcategories())
                {
                    subcategoriesString += (subcategoriesString.length() > 0 ? ", " : "") + thisSubcategory.getName();
                }
                thisCompany.setSubcategoriesDescription(subcategoriesString);
                Log.d(LOGTAG, subcategoriesString);
            }
            viewHolder.subcategoriesTV.setText(thisCompany.getSubcategoriesDescription());

            // Get cities for company
            if (thisCompany.getCitiesDescription() == null)
            {
                String citiesString = "";
                // The HashSet drops repeated city names, so a company with three addresses in the
                // same city lists it once; the join order follows the set's iteration, not address
                // order.
                HashSet citiesList = new HashSet();
                for (Address thisAddress : thisCompany.getAddresses())
                {
                    if (thisAddress.getCity() != null && thisAddress.getCity().getName() != null && thisAddress.getCity().getName().length() > 0)
                    {
                        citiesList.add(thisAddress.getCity().getName());
                    }
                }

                Iterator it = citiesList.iterator();
                while (it.hasNext())
                {
                    String cityName = (String)it.next();
                    if (cityName.length() > 0)
                    {
                        citiesString += (citiesString.length() > 0 ? ", " : "") + cityName;
                    }
                }
                thisCompany.setCitiesDescription(citiesString);
            }
            viewHolder.locationTV.setText(thisCompany.getCitiesDescription());

            // For distance
            if (hasLocationData || viewHolder.distanceTV.getText().length() > 0)
            {
                float distMFromCurrLocation = thisCompany.getDistanceMFromCurrentLocation();
                // Exact float comparison is reliable here because sortLocation stores
                // Float.MAX_VALUE unchanged when no address had coordinates.
                if (distMFromCurrLocation == Float.MAX_VALUE)
                {
                    viewHolder.distanceTV.setText("-");
                }
                else if (distMFromCurrLocation > 10000)
                {
                    viewHolder.distanceTV.setText(String.format("%.0f", (distMFromCurrLocation / 1000)) + "km");
                }
                else
                {
                    viewHolder.distanceTV.setText(String.format("%.1f", (distMFromCurrLocation / 1000)) + "km");
                }
            }
            else
            {
                // Before any location sort the distance column stays empty.
                viewHolder.distanceTV.setText("");
            }

            return row;
        }
    }


    // -- ADS ---------------------------------------------------------------------------------------------------------

    class AdsPagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater mLayoutInflater;

        public AdsPagerAdapter(Context context) {
            this.context = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One page per native ad.
            return nativeAds.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // Each page's key object is its ImageView, so a page matches only its own view.
            return v == ((ImageView)obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Builds one ImageView page per ad, stores the Advert on its tag and loads the
            // thumbnail if the ad has an image file.
            Advert advert = nativeAds.get(position);

            ImageView iv = (ImageView)mLayoutInflater.inflate(R.layout.pager_iv, container, false);
            iv.setTag(advert);

            String imageFilename = null;
            if (advert.getImage() != null)
                imageFilename = advert.getImage().getImage();
            if (imageFilename != null)
            {
                String fileURIToLoad = AppSupport.getInstance().appendPostfixToFilename(imageFilename, "_thumbnail");
                Picasso.with(context).load(fileURIToLoad).into(iv);
            }

            container.addView(iv);

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Advert advert = (Advert)view.getTag();
                    // A tap records metric MetricTypeAdView. The link opens only when the ad has a
                    // non-empty weblink.
                    DataManager.getInstance().recordMetric(DataManager.MetricTypeAdView, advert.getId(), new Date(), null);
                    if (advert.getWeblink() != null && advert.getWeblink().length() > 0)
                    {
                        AppSupport.getInstance().openWebLink(getActivity(), advert.getWeblink());
                    }
                }
            });

            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's ImageView from the pager.
            container.removeView((ImageView) object);
        }
    }


    // -- INDEX -------------------------------------------------------------------------------------------------------

    private void setupIndex()
    {
        // Adds one TextView per letter, each with weight 1/n so they share the strip's height
        // equally; with 26 letters each gets 1/26. Text size is 10 dp converted to pixels.
        ArrayList<String> localAlphabet = AppSupport.getInstance().localAlphabet();

        LinearLayout.LayoutParams tvLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float)1/localAlphabet.size());
        for (String entry : localAlphabet)
        {
            TextView tv = new TextView(getActivity());
            tv.setLayoutParams(tvLP);
            tv.setText(entry);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) AppSupport.getInstance().pixelsForDP(10));
            tv.setTextColor(getResources().getColor(R.color.app_label_sub));
            tv.setTag(entry);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View tvView) {
                    String label = (String)tvView.getTag();
                    indexClicked(label);
                }
            });
            indexLL.addView(tv);
        }
    }


    // -- BROADCAST RECEIVERS -----------------------------------------------------------------------------------------

    // Resume actions when this screen is back on top of the back stack
    private BroadcastReceiver backStackPopChangeReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){

            // Same hidden-parent guard as the nav-button receiver.
            View myView = (View) getView().getParent();
            if (myView != null && myView.getVisibility() != View.VISIBLE)
                return;

            String fragmentName = intent.getStringExtra("TopFragmentName");
            // Restarts the nav-button receiver and ad rotation when the top fragment's simple name
            // is this class or one of three screens that host this list. The back-stack receiver
            // itself stays registered, since onPause has not run.
            if (fragmentName.equals(CompaniesFragment.class.getSimpleName()) ||
                    fragmentName.equals(FavoritesFragment.class.getSimpleName()) ||
                    fragmentName.equals(SearchFragment.class.getSimpleName()) ||
                    fragmentName.equals(SubcategoriesTabletFragment.class.getSimpleName()))
            {
                performOnResumeActions();
            }
        }
    };


    // -- SORTING -----------------------------------------------------------------------------------------------------

    private void sortAlphabetically()
    {
        // Uses String.compareTo, which compares UTF-16 values, so the order is case-sensitive:
        // "Zeta" sorts before "alpha".
        Collections.sort(companiesArray, new Comparator<Company>() {
            @Override
            public int compare(Company company1, Company company2)
            {
                return company1.getName().compareTo(company2.getName());
            }
        });
        companiesAdapter.notifyDataSetChanged();
    }


    /**
     * Starts a GPS search that ends on a fix under 500 m accuracy or after 10 seconds, whichever
     * comes first, and then sorts by distance.
     */
    private void setupLocationSearch()
    {
        locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off the user is prompted and locationManager is reset to null, so a later
        // "Location" tap tries again.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            AppSupport.getInstance().promptToEnableGPS();
            locationManager = null;
            return;
        }

        locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                Log.d(LOGTAG, "LOCATION CHANGED");

                // Fixes rejected by isValidLocation, judged against the previous fix and the
                // search start time, are ignored.
                if (AppSupport.getInstance().isValidLocation(location, lastLocation, locationSearchStartDate) == false)
                {
                    return;
                }
                lastLocation = location;
                currentLocation = location;
                // Also shares the accepted fix through AppSupport.lastLocation.
                AppSupport.getInstance().lastLocation = currentLocation;

                // A fix under 500 m accuracy ends the search at once; a worse fix is still kept in
                // currentLocation for the timeout to use.
                if (location.getAccuracy() < 500)
                {
                    progressDialog.dismiss();
                    progressDialog = null;

                    locationManager.removeUpdates(locationListener);
                    locationManager = null;
                    locationListener = null;

                    sortLocation();
                }
            }

            @Override
            public void onProviderDisabled(String provider) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };

        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        currentLocation = null;
        locationSearchStartDate = new Date();
        // Asks for GPS updates at most every 1000 ms and only after a move of 1 m or more.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.finding_location));
        // Not cancelable, so the dialog stays until a good fix arrives or the timeout fires.
        progressDialog.setCancelable(false);
        progressDialog.show();

        Handler progressDialogHandler = new Handler();
        // After 10 s, a non-null progressDialog means the listener has not finished. The search
        // then stops and either sorts with the best accepted fix or broadcasts a "location not
        // determined" message.
        progressDialogHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (progressDialog != null)
                {
                    if (locationManager != null)
                        locationManager.removeUpdates(locationListener);
                    locationManager = null;
                    locationListener = null;

                    progressDialog.dismiss();
                    progressDialog = null;

                    if (currentLocation != null)
                    {
                        sortLocation();
                    }
                    else
                    {
                        Intent showDialogIntent = new Intent("ShowDialog");
                        showDialogIntent.putExtra("Message", getString(R.string.location_not_determined));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(showDialogIntent);
                    }
                }
            }
        }, 10000);
    }


    /**
     * Gives each shown company its distance to the nearest address with coordinates, then orders
     * the list nearest first. hasLocationData is set first so the refreshed rows show distances.
     */
    private void sortLocation()
    {
        hasLocationData = true;

        // Loop through companies, determine distance in meters and store, then sort
        for (Company thisCompany : companiesArray)
        {
            // Float.MAX_VALUE works as a "no distance" sentinel. getView compares against this same
            // value, so the two must stay in step.
            float dist = Float.MAX_VALUE;
            for (Address thisAddress : thisCompany.getAddresses())
            {
                double addressLat = thisAddress.getLat();
                double addressLong = thisAddress.getLon();
                // An address at exactly 0,0 is taken as having no coordinates; a company with no
                // usable address keeps Float.MAX_VALUE, which the adapter shows as "-" and the distance
                // sort puts last.
                if (addressLat == 0 && addressLong == 0)     // Skip addresses without coordinates
                    continue;

                Location addressLocation = new Location("");
                addressLocation.setLatitude(addressLat);
                addressLocation.setLongitude(addressLong);
                // Keeps the nearest address: addresses at 1200 m and 800 m give 800.
                dist = Math.min(dist, currentLocation.distanceTo(addressLocation));
            }
            thisCompany.setDistanceMFromCurrentLocation(dist);
        }

        // Ascending by distance, so Float.MAX_VALUE companies come last. Collections.sort is
        // stable, so companies at equal distance keep their previous relative order.
        Collections.sort(companiesArray, new Comparator<Company>() {
            @Override
            public int compare(Company company1, Company company2)
            {
                float locDist1 = company1.getDistanceMFromCurrentLocation();
                float locDist2 = company2.getDistanceMFromCurrentLocation();

                if (locDist1 > locDist2)
                {
                    return 1;
                }
                else if (locDist1 < locDist2)
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
        });
        companiesAdapter.notifyDataSetChanged();
    }


    /**
     * Newest first by createdDate. A missing date counts as 0 ms, so undated companies sort after
     * dated ones.
     */
    private void sortNewest()
    {
        Collections.sort(companiesArray, new Comparator<Company>() {
            @Override
            public int compare(Company company1, Company company2)
            {
                long date1 = 0, date2 = 0;
                if (company1.getCreatedDate() != null)
                {
                    date1 = company1.getCreatedDate().getTime();
                }
                if (company2.getCreatedDate() != null)
                {
                    date2 = company2.getCreatedDate().getTime();
                }

                if (date1 > date2)
                    return -1;
                else if (date1 < date2)
                    return 1;
                else
                    return 0;
            }
        });
        companiesAdapter.notifyDataSetChanged();
    }


    /**
     * Highest searchScore first; used from the sort dialog in search mode and after new search
     * results arrive.
     */
    private void sortRelevance()
    {
        Collections.sort(companiesArray, new Comparator<Company>() {
            @Override
            public int compare(Company company1, Company company2)
            {
                double m1 = company1.getSearchScore();
                double m2 = company2.getSearchScore();

                if (m1 > m2)
                    return -1;
                else if (m1 < m2)
                    return 1;
                else
                    return 0;
            }
        });
        companiesAdapter.notifyDataSetChanged();
    }


    // -- SEARCH ------------------------------------------------------------------------------------------------------

    private void searchForText(String searchText)
    {
        // Empty text restores the full snapshot; otherwise only names that pass containsIgnoreCase
        // with the text are kept, starting again from the snapshot each time.
        if (searchText.length() == 0)
        {
            companiesArray.clear();
            companiesArray.addAll(companiesArrayOriginal);
        }
        else
        {
            companiesArray.clear();
            for (Company thisCompany : companiesArrayOriginal)
            {
                if (AppSupport.getInstance().containsIgnoreCase(thisCompany.getName(), searchText))
                    companiesArray.add(thisCompany);
            }
        }
        companiesAdapter.notifyDataSetChanged();
    }


    /**
     * Each result map must hold "_id" as a String of digits and "_score" as a Double. Other types
     * fail the casts, and a non-numeric id makes Long.parseLong throw NumberFormatException.
     */
    public void updateForSearchResults(ArrayList<LinkedHashMap> searchResults)
    {
        ArrayList<Number> resultIDs = new ArrayList<Number>();
        for (LinkedHashMap aResult : searchResults)
        {
            long ID = Long.parseLong((String)aResult.get("_id"));
            resultIDs.add(ID);
        }

        RealmResults companies = DataManager.getInstance().resultsForRealmQuery(null, "Company", "id", resultIDs);

        companiesArray.clear();
        for (Company thisCompany : (RealmResults<Company>)companies)
        {
            companiesArray.add(thisCompany);
        }
        // Replaces the snapshot so later filtering and index-letter filling work on the new
        // results.
        companiesArrayOriginal = new ArrayList<>(companiesArray);

        // Save search score
        for (int count=0; count<companiesArray.size(); count++)
        {
            Company thisCompany = companiesArray.get(count);
            for (LinkedHashMap aResult : searchResults) {
                long ID = Long.parseLong((String)aResult.get("_id"));
                if (ID == thisCompany.getId())
                {
                    thisCompany.setSearchScore((Double)aResult.get("_score"));
                    break;
                }
            }
        }

        // Sort by search score (i.e., relevance)
        sortRelevance();

        // The empty-results label is only toggled here, after search results arrive.
        if (companiesArray.size() == 0)
        {
            noResultsTV.setVisibility(View.VISIBLE);
        }
        else
        {
            noResultsTV.setVisibility(View.GONE);
        }
    }


    // -- TABLET SUPPORT ----------------------------------------------------------------------------------------------

    public void updateSubcategory(Subcategory aSubcategory)
    {
        // Lets the tablet layout switch subcategory without a new fragment. The same list objects
        // are refilled, so the adapter picks up the new rows, while the ads and index are left as
        // they were.
        this.subcategory = aSubcategory;

        ArrayList<Number> companyIDs = DataManager.getInstance().idValuesForRealmObjects(subcategory.getCompanies(), null);
        RealmResults companies = DataManager.getInstance().resultsForRealmQuery(null, "Company", "id", companyIDs);
        // Here companies are ordered by name only, not by sortOrder as in onCreateView.
        companies.sort("name");
        companiesArray.clear();
        for (Company thisCompany : (RealmResults<Company>)companies)
        {
            companiesArray.add(thisCompany);
        }
        companiesArrayOriginal = new ArrayList<>(companiesArray);
        companiesAdapter.notifyDataSetChanged();
    }
}
