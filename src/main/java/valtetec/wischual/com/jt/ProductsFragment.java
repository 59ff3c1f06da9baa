/*
 * Shows a list of products from the local Realm store, picking the query from the mode flags given
 * to newInstance: explicit IDs, active promotions, everything, or products or services (optionally
 * liked only), with search mode starting empty. onCreateView fills productsArray and copies it
 * into productsArrayOriginal. Text filtering rebuilds productsArray from that copy, sorts reorder
 * productsArray in place, and the inner adapter draws rows straight from productsArray. Local
 * broadcasts drive the nav-bar sort and location actions, promo resyncs and returns from the back
 * stack; their receivers are registered on resume and unregistered on pause or when a detail or
 * cart screen is pushed. A bottom bar shows the cart count and opens the cart.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.Realm.Address;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;

public class ProductsFragment extends Fragment {
    private static final String LOGTAG = ProductsFragment.class.getSimpleName();

    /**
     * IDs to restrict the product query to; when non-null they take precedence over every mode
     * flag in onCreateView.
     */
    private ArrayList productsIDs;
    /**
     * Mode flags set by newInstance and read while building the list, by the receivers and by the
     * adapter; updateForSearchResults keeps a product only if productsOnly or servicesOnly matches
     * it.
     */
    public boolean productsOnly;
    public boolean servicesOnly;
    public boolean promoItemsOnly;
    public boolean nearMeMode;
    public boolean favoritesMode;
    public boolean searchMode;
    /**
     * Passed through to ProductDetailFragment when a row is opened on a phone.
     */
    private boolean showSupplierDetailsButton;
    private Company companyRO;
    /**
     * Rows currently displayed; the adapter is constructed on this same list object, so it is
     * changed in place with clear, add, remove and sort and never reassigned after the adapter
     * exists.
     */
    private ArrayList<Product> productsArray;
    /**
     * Unfiltered snapshot used by searchForText and for index letters; replaced by a fresh copy
     * whenever the source set of products changes, so productsArray is always a subset of it.
     */
    private ArrayList<Product> productsArrayOriginal;
    private ProductsAdapter productsAdapter;
    private ListView productsLV;
    private LinearLayout indexLL;
    private RelativeLayout cartInfoRL;
    private TextView cartInfoVAddedTV;
    private TextView cartInfoVCountTV;
    TextView noResultsTV;
    /**
     * App main colour, or the subcategory colour when one is given; used as the stroke of the
     * promo rings.
     */
    private int tintColor;
    /**
     * Hex colour string; onCreateView prefixes it with '#' when missing, and it is then parsed for
     * price and distance text and passed on as the table colour.
     */
    private String subcategoryParentColor;
    /**
     * Becomes true once sortLocation has run, which makes rows show a distance label.
     */
    private boolean hasLocationData;
    /**
     * Non-null while a location search is running; the "Location" nav action is ignored in that
     * state, and every path that ends the search sets it back to null.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Location currentLocation;
    /**
     * Previous accepted location, seeded with the last known GPS location and passed to
     * isValidLocation to judge each new update.
     */
    private Location lastLocation;
    private ProgressDialog progressDialog;
    /**
     * Start time of the current search, also passed to isValidLocation.
     */
    private Date locationSearchStartDate;

    /**
     * Registered in onResume and unregistered in onPause, so it keeps listening while detail or
     * cart screens are pushed on top and can restore the other receivers once this list is back on
     * top.
     */
    private BroadcastReceiver backStackPopChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If this view isn't being shown, don't do anything.
            View myView = (View)(getView().getParent());
            // On tablets the visibility that matters is two parents higher than on phones.
            if (AppSupport.getInstance().isTablet) {
                myView = (View)(myView.getParent().getParent());
            }
            if (myView != null && myView.getVisibility() != View.VISIBLE) {
                return;
            }

            // performOnResumeActions re-registers the nav and sync receivers that
            // performOnPauseActions removed when a detail or cart screen was pushed; it runs only
            // when the top fragment name is one of these three.
            String topFragmentName = intent.getStringExtra("TopFragmentName");
            if (topFragmentName.equals(ProductsFragment.class.getSimpleName())
                    || topFragmentName.equals(FavoritesFragment.class.getSimpleName())
                    || topFragmentName.equals(SearchFragment.class.getSimpleName())) {
                performOnResumeActions();
            }
        }
    };

    /**
     * Handles the nav-bar "Sort" and "Location" actions; registered only between
     * performOnResumeActions and performOnPauseActions.
     */
    private BroadcastReceiver navButtonClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If this view isn't being shown, don't do anything.
            View myView = (View)(getView().getParent());
            if (AppSupport.getInstance().isTablet) {
                myView = (View)(myView.getParent().getParent());
            }
            if (myView != null && myView.getVisibility() != View.VISIBLE) {
                return;
            }

            String theFunction = intent.getStringExtra("Function");
            if (theFunction == null) {
                return;
            }

            if (theFunction.equals("Sort")) {
                // Ask user for sort option.
                String[] theOptions = new String[4];
                if (searchMode) {
                    theOptions = new String[5];
                }
                theOptions[0] = getResources().getString(R.string.alphabetically);
                theOptions[1] = getResources().getString(R.string.newest);
                theOptions[2] = getResources().getString(R.string.highest_price);
                theOptions[3] = getResources().getString(R.string.lowest_price);
                if (searchMode) {
                    theOptions[4] = getResources().getString(R.string.relevance);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.sort));
                builder.setItems(theOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 2 sorts highest price first with sortPrice(true) and index 3
                        // lowest first with sortPrice(false).
                        if (which == 0) {
                            sortAlphabetically();
                        }
                        else if (which == 1) {
                            sortNewest();
                        }
                        else if (which == 2) {
                            sortPrice(true);
                        }
                        else if (which == 3) {
                            sortPrice(false);
                        }
                        else if (which == 4) {
                            sortRelevance();
                        }
                    }
                });
                builder.create().show();
            }
            else if (theFunction.equals("Location")) {
                // A search is already running, so a second tap does not start another listener and
                // progress dialog.
                if (locationManager != null) {
                    return;
                }
                setupLocationSearch();
            }
        }
    };

    /**
     * Acts only in promo mode: it reruns the active-promotion queries used by onCreateView against
     * the current time and rebuilds both lists in place so the adapter sees the change.
     */
    private BroadcastReceiver productsSubProductsSyncCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (promoItemsOnly) {
                Realm realm = DataManager.getInstance().generalRealm;
                // A promotion counts as active when promoFromDate <= now < promoToDate; for
                // example one ending exactly now is already excluded.
                Date theDate = new Date();
                RealmResults<Product> theProductsRealmResults = realm.where(Product.class)
                        .lessThanOrEqualTo("promoFromDate", theDate)
                        .greaterThan("promoToDate", theDate)
                        .findAll();
                RealmResults<SubProduct> theSubRealmResults = realm.where(SubProduct.class)
                        .lessThanOrEqualTo("promoFromDate", theDate)
                        .greaterThan("promoToDate", theDate)
                        .findAll();
                theProductsRealmResults.sort("name");

                productsArray.clear();
                for (Product product : theProductsRealmResults) {
                    productsArray.add(product);
                }
                if (theSubRealmResults != null) {
                    for (SubProduct subProduct : theSubRealmResults) {
                        Product parentProduct = subProduct.getParentProduct();
                        // The contains check adds a parent once, even when several of its
                        // sub-products are on promotion or the parent itself already matched.
                        if (parentProduct != null && !productsArray.contains(parentProduct)) {
                            productsArray.add(parentProduct);
                        }
                    }
                }
                // The snapshot is replaced so later text filtering works on the refreshed set.
                productsArrayOriginal = new ArrayList<Product>(productsArray);
                productsAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Copies each argument into the matching field; onCreateView reads them, so all flags must be
     * set here before the fragment is shown.
     */
    public static ProductsFragment newInstance(ArrayList productsIDs, String subcategoryParentColor, boolean productsOnly, boolean servicesOnly, boolean promoItemsOnly, boolean nearMeMode, boolean favoritesMode, boolean searchMode, boolean showSupplierDetailsButton, Company companyRO)
    {
        ProductsFragment frag = new ProductsFragment();
        frag.subcategoryParentColor = subcategoryParentColor;
        frag.productsIDs = productsIDs;
        frag.productsOnly = productsOnly;
        frag.servicesOnly = servicesOnly;
        frag.promoItemsOnly = promoItemsOnly;
        frag.nearMeMode = nearMeMode;
        frag.favoritesMode = favoritesMode;
        frag.searchMode = searchMode;
        frag.showSupplierDetailsButton = showSupplierDetailsButton;
        frag.companyRO = companyRO;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Builds the product list first, then the list view and its header, adapter, index,
        // location search and cart bar; productsArray must exist before the adapter at the end is
        // constructed on it.
        View view = inflater.inflate(R.layout.products, parent, false);
        noResultsTV = (TextView) view.findViewById(R.id.productsNoResultsTV);

        tintColor = getResources().getColor(R.color.app_main_color);
        if (subcategoryParentColor != null) {
            // Colours stored without a leading '#' are accepted; for example "FF8800" becomes
            // "#FF8800" before Color.parseColor, which needs the prefix.
            if (!subcategoryParentColor.substring(0, 1).equals("#")) {
                subcategoryParentColor = "#" + subcategoryParentColor;
            }
            tintColor = Color.parseColor(subcategoryParentColor);
        }

        RealmResults<Product> theRealmResults;
        RealmResults<SubProduct> theSubRealmResults = null;
        RealmResults<SubProduct> theFavSubRealmResults = null;
        // Source precedence: explicit IDs, then promo items, then everything when neither products
        // nor services is chosen; otherwise search mode starts empty and the remaining branches
        // pick products or services, restricted to liked ones in favorites mode.
        if (productsIDs != null) {
            theRealmResults = (RealmResults<Product>) DataManager.getInstance().resultsForRealmQuery(null, "Product", "id", productsIDs);
        }
        else if (promoItemsOnly) {
            // Fetch promo items only.
            Realm realm = DataManager.getInstance().generalRealm;

            Date theDate = new Date();

            theRealmResults = realm.where(Product.class)
                    .lessThanOrEqualTo("promoFromDate", theDate)
                    .greaterThan("promoToDate", theDate)
                    .findAll();

            theSubRealmResults = realm.where(SubProduct.class)
                    .lessThanOrEqualTo("promoFromDate", theDate)
                    .greaterThan("promoToDate", theDate)
                    .findAll();
        }
        else if (!productsOnly && !servicesOnly) {
            theRealmResults = (RealmResults<Product>) DataManager.getInstance().resultsForRealmQuery(null, "Product", null, null);
        }
        else {
            if (searchMode) {
                // Querying with an empty ID list yields no products; updateForSearchResults fills
                // the list later.
                theRealmResults = (RealmResults<Product>) DataManager.getInstance().resultsForRealmQuery(null, "Product", "id", new ArrayList<Long>());
            }
            else {
                if (productsOnly) {
                    Realm realm = DataManager.getInstance().generalRealm;
                    if (favoritesMode) {
                        theRealmResults = realm.where(Product.class)
                                .equalTo("isService", false)
                                .equalTo("liked", true)
                                .findAll();

                        // Liked sub-products whose parent is a product rather than a service;
                        // their parents are merged in below, so a parent can appear even if it is
                        // not liked itself.
                        theFavSubRealmResults = realm.where(SubProduct.class)
                                .equalTo("liked", true)
                                .equalTo("parentProduct.isService", false)
                                .findAll();
                    }
                    else {
                        theRealmResults = realm.where(Product.class)
                                .equalTo("isService", false)
                                .findAll();
                    }
                }
                else if (servicesOnly) {
                    Realm realm = DataManager.getInstance().generalRealm;
                    if (favoritesMode) {
                        theRealmResults = realm.where(Product.class)
                                .equalTo("isService", true)
                                .equalTo("liked", true)
                                .findAll();

                        theFavSubRealmResults = realm.where(SubProduct.class)
                                .equalTo("liked", true)
                                .equalTo("parentProduct.isService", true)
                                .findAll();
                    }
                    else {
                        theRealmResults = realm.where(Product.class)
                                .equalTo("isService", true)
                                .findAll();
                    }
                }
                else {
                    theRealmResults = null;
                }
            }
        }

        // Orders by sortOrder and then by name within equal sortOrder values.
        theRealmResults.sort("sortOrder", Sort.ASCENDING, "name", Sort.ASCENDING);
        // The query results are copied into a plain list so filtering and sorting can reorder it
        // without touching the Realm results.
        productsArray = new ArrayList<Product>();
        for (Product theProduct : theRealmResults) {
            productsArray.add(theProduct);
        }

        // Promo sub-products are shown through their parent product, once.
        if (theSubRealmResults != null) {
            for (SubProduct subProduct : theSubRealmResults) {
                Product parentProduct = subProduct.getParentProduct();
                if (parentProduct != null && !productsArray.contains(parentProduct)) {
                    productsArray.add(parentProduct);
                }
            }
        }

        // Liked sub-products also contribute their parent, once, so a product can appear even when
        // only one of its variants is liked.
        if (theFavSubRealmResults != null) {
            for (SubProduct subProduct : theFavSubRealmResults) {
                Product parentProduct = subProduct.getParentProduct();
                if (parentProduct != null && !productsArray.contains(parentProduct)) {
                    productsArray.add(parentProduct);
                }
            }
        }

        // Snapshot of the full set before any filtering or sorting, used by searchForText and
        // indexClicked.
        productsArrayOriginal = new ArrayList<Product>(productsArray);

        productsLV = (ListView) view.findViewById(R.id.productsLV);

        // Outside search mode a search field is added as a list header, which shifts every list
        // position by one; the item click handler and indexClicked both correct for it.
        if (!searchMode) {
            final View cellView = inflater.inflate(R.layout.search_row, null, false);
            productsLV.addHeaderView(cellView);
            final EditText searchET = (EditText) cellView.findViewById(R.id.searchET);
            searchET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit refilters productsArray from the snapshot.
                    searchForText(searchET.getText().toString());
                }
            });
        }

        productsAdapter = new ProductsAdapter(getActivity());
        productsLV.setAdapter(productsAdapter);
        productsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Product selProduct;
                // ListView positions include the header row outside search mode, so position 1
                // maps to productsArray index 0; in search mode there is no header and no offset.
                selProduct = productsArray.get(position - (searchMode ? 0 : 1));

                final String tableColor = (subcategoryParentColor == null ? null : subcategoryParentColor);

                // Tablets broadcast the selected product's ID for another pane to show; phones
                // push a detail fragment onto the back stack.
                if (AppSupport.getInstance().isTablet) {
                    Intent intent = new Intent("ProductSelected");
                    intent.putExtra("ID", selProduct.getId());
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
                else {
                    final ProductDetailFragment frag = ProductDetailFragment.newInstance(selProduct, tableColor, showSupplierDetailsButton);
                    FragmentManager theFragManager = getActivity().getFragmentManager();
                    theFragManager.beginTransaction()
                            .add(R.id.container, frag, frag.getClass().getSimpleName())
                            .addToBackStack(frag.getClass().getSimpleName())
                            .commit();

                    // The nav bar is recoloured 200 ms later, after the committed transaction,
                    // which runs asynchronously, has had time to add the detail screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).updateNavBar(tableColor, false);
                        }
                    }, 200);
                    // Stops nav-button, sync and location handling while the detail screen covers
                    // this list; backStackPopChangeReceiver stays registered and restores them on
                    // return.
                    performOnPauseActions();
                }
            }
        });

        indexLL = (LinearLayout) view.findViewById(R.id.productsIndexLL);
        // Promo and favorites lists get no alphabet index; other lists build it after a 400 ms
        // delay.
        if (promoItemsOnly || favoritesMode) {
            indexLL.setVisibility(View.GONE);
        }
        else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupIndex();
                }
            }, 400);
        }

        // Near-me mode starts the GPS search immediately; the list is re-sorted by distance when
        // it ends.
        if (nearMeMode) {
            setupLocationSearch();
        }

        cartInfoRL = (RelativeLayout) view.findViewById(R.id.cartInfoV);
        cartInfoVAddedTV = (TextView) view.findViewById(R.id.cartInfoVAddedTV);
        cartInfoVCountTV = (TextView) view.findViewById(R.id.cartInfoVCountTV);
        cartInfoVCountTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        TextView cartInfoVViewTV = (TextView) view.findViewById(R.id.cartInfoVViewTV);
        cartInfoVViewTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        cartInfoVViewTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the cart on top of this list, passing this class's name as the second
                // argument.
                CartFragment frag = CartFragment.newInstance(null, ProductsFragment.class.getSimpleName());
                FragmentManager theFragManager = getActivity().getFragmentManager();
                theFragManager.beginTransaction()
                        .add(R.id.container, frag, frag.getClass().getSimpleName())
                        .addToBackStack(frag.getClass().getSimpleName())
                        .commit();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)getActivity()).updateNavBar(null, false);
                    }
                }, 200);
                // As with the detail screen, receivers and any location search stop while the cart
                // is shown.
                performOnPauseActions();
            }
        });
        // Sets the cart bar to the current count without the "added" animation.
        updateCartInfoV(false);

        return view;
    }

    public void onDestroy() {
        Log.d(LOGTAG, "ON DESTROY");
        super.onDestroy();
    }

    /**
     * Unregisters the back-stack receiver and, through performOnPauseActions, the nav and sync
     * receivers and any GPS listener.
     */
    public void onPause() {
        Log.d(LOGTAG, "ON PAUSE");
        performOnPauseActions();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backStackPopChangeReceiver);
        super.onPause();
    }

    /**
     * Registers the back-stack receiver and then the nav and sync receivers, mirroring onPause.
     */
    @Override
    public void onResume() {
        Log.d(LOGTAG, "ON RESUME");
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backStackPopChangeReceiver, new IntentFilter("BackStackPopChange"));
        performOnResumeActions();
    }

    /**
     * Jumps the list to the first displayed product whose index letter equals theLetter. Letters
     * are computed lazily for the whole snapshot: the uppercased first character of the name, or
     * "#" when that character is not in the local alphabet or sortOrder is 999999. For example
     * "apple" gets "A" and "3D print" gets "#".
     */
    private void indexClicked(String theLetter) {
        ArrayList<String> theAlphabetArray = AppSupport.getInstance().localAlphabet();

        // With nothing displayed there is nothing to scroll to.
        if (productsArray.size() == 0) {
            return;
        }

        // Only the first displayed product is checked, because letters are always assigned to the
        // whole snapshot at once and every displayed product comes from that snapshot.
        if (productsArray.get(0).getIndexLetter() == null) {
            for (int i = 0; i < productsArrayOriginal.size(); i++) {
                Product selProduct = productsArrayOriginal.get(i);
                String theName = selProduct.getName();

                // Products with a null or empty name are skipped and keep no letter.
                if (theName == null || theName.length() <= 0) {
                    continue;
                }

                String indexLetter = theName.substring(0, 1).toUpperCase();

                if (theAlphabetArray.indexOf(indexLetter) == -1 || selProduct.getSortOrder() == 999999) {
                    indexLetter = "#";
                }
                selProduct.setIndexLetter(indexLetter);
            }
        }

        // Scans the current display order, so after a price or date sort the match is the first
        // product with that letter in that order, not the alphabetically first one; if none
        // matches the list does not move.
        int theIndex = -1;
        for (int i = 0; i < productsArray.size(); i++) {
            Product cellProduct = productsArray.get(i);

            if (cellProduct.getIndexLetter().equals(theLetter)) {
                theIndex = i;
                break;
            }
        }
        if (theIndex != -1) {
            // setSelection takes a list position; outside search mode the header row comes first.
            productsLV.setSelection(theIndex + (searchMode ? 0 : 1));
        }
    }

    /**
     * Undoes performOnResumeActions and ends any running location search; nulling locationManager
     * lets a later "Location" action start a new search.
     */
    private void performOnPauseActions() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(navButtonClickReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(productsSubProductsSyncCompleteReceiver);

        if (locationManager != null) {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
            }
            locationManager = null;
        }
    }

    /**
     * Called from onResume and when the back stack returns to this list; it also refreshes the
     * cart bar, because the cart may have changed on the screen that was on top.
     */
    private void performOnResumeActions() {
        Log.d(LOGTAG, "PERFORMING ON RESUME ACTIONS");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(navButtonClickReceiver, new IntentFilter("NavButtonClicked"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(productsSubProductsSyncCompleteReceiver, new IntentFilter("ProductsSubProductsSyncComplete"));

        updateCartInfoV(false);
    }

    /**
     * An empty string restores the whole snapshot; otherwise only products whose name contains the
     * text, ignoring case, are kept. Either way rows come back in snapshot order, not in the last
     * chosen sort order.
     */
    private void searchForText(String theString) {
        if (theString.length() == 0) {
            productsArray.clear();
            productsArray.addAll(productsArrayOriginal);
        }
        else {
            productsArray.clear();
            for (Product product : productsArrayOriginal) {
                if (AppSupport.getInstance().containsIgnoreCase(product.getName(), theString)) {
                    productsArray.add(product);
                }
            }
        }
        productsAdapter.notifyDataSetChanged();
    }

    /**
     * Adds one clickable label per letter of the local alphabet, each with weight 1/n so they
     * share the strip equally; for example 27 letters get weight 1/27 each. The letter is stored
     * in the tag for indexClicked.
     */
    private void setupIndex() {
        ArrayList<String> theLetterArray = AppSupport.getInstance().localAlphabet();

        LinearLayout.LayoutParams theLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f/theLetterArray.size());
        for (String theLetter : theLetterArray) {
            TextView cellLabel = new TextView(getActivity());
            cellLabel.setLayoutParams(theLayoutParams);
            cellLabel.setText(theLetter);
            cellLabel.setGravity(Gravity.CENTER);
            cellLabel.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
            cellLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(10));
            cellLabel.setTextColor(getResources().getColor(R.color.app_label_sub));
            cellLabel.setTag(theLetter);
            cellLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String theLetter = (String) view.getTag();
                    indexClicked(theLetter);
                }
            });
            indexLL.addView(cellLabel);
        }
    }

    /**
     * Uses String.compareTo, which compares UTF-16 code units, so it is case-sensitive; for
     * example "Zebra" sorts before "apple".
     */
    private void sortAlphabetically() {
        Collections.sort(productsArray, new Comparator<Product>() {

            @Override
            public int compare(Product o1, Product o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        productsAdapter.notifyDataSetChanged();
    }

    /**
     * Starts a GPS-only search bounded by a modal progress dialog: it ends early on an accurate
     * enough location or after ten seconds, and both paths finish by calling sortLocation when a
     * location is known.
     */
    private void setupLocationSearch() {
        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // First check if GPS is enabled. If not, prompt user to enable GPS.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // With GPS off the user is prompted, and locationManager is cleared so a later request can
        // try again.
        if (!gpsEnabled) {
            AppSupport.getInstance().promptToEnableGPS();
            locationManager = null;
            return;
        }

        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
            public void onLocationChanged(Location theLocation) {
                Log.d(LOGTAG, "LOCATION CHANGED");

                // Updates rejected by isValidLocation against the previous location and the search
                // start time are ignored entirely.
                if (!AppSupport.getInstance().isValidLocation(theLocation, lastLocation, locationSearchStartDate)) {
                    return;
                }
                lastLocation = theLocation;

                // Each accepted update replaces currentLocation and is also shared through
                // AppSupport.
                currentLocation = theLocation;
                AppSupport.getInstance().lastLocation = currentLocation;

                // An accepted location under 500 m accuracy ends the search early; for example a
                // 30 m reading sorts at once, while an 800 m reading is only kept as
                // currentLocation until a better one or the timeout.
                if (theLocation.getAccuracy() < 500) {
                    // 500m is good enough
                    progressDialog.dismiss();
                    progressDialog = null;
                    locationManager.removeUpdates(locationListener);
                    locationManager = null;
                    locationListener = null;

                    sortLocation();
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };

        // Keep the last known location for validating new fixes.
        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        currentLocation = null;

        // Register the listener for GPS updates, at most every second.
        locationSearchStartDate = new Date();
        // Asks for updates at most every 1000 ms and only after at least 1 m of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);

        // Start a progress dialog.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.finding_location));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Stop searching after 10 seconds and use whatever location was found.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    // locationManager may already be null if the fragment was paused during the
                    // search, so updates are removed only when it is still set.
                    if (locationManager != null) {
                        locationManager.removeUpdates(locationListener);
                    }
                    locationManager = null;
                    locationListener = null;

                    progressDialog.dismiss();
                    progressDialog = null;

                    if (currentLocation != null) {
                        sortLocation();
                    }
                    else {
                        Intent intent = new Intent("ShowDialog");
                        String message = getString(R.string.location_not_determined);
                        intent.putExtra("Message", message);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                }
            }
        }, 10000);
    }

    /**
     * Gives each product the distance from the current fix to the nearest address of its company,
     * then sorts nearest first. A product with no usable address keeps Float.MAX_VALUE, which the adapter
     * shows as "-".
     */
    private void sortLocation() {
        // Calculate distance from current location to company addresses and sort by nearest.
        hasLocationData = true;

        // Products are processed in current display order, and each product gets a value, so the
        // comparator below never reads a stale distance.
        for (Product selProduct : productsArray) {
            float shortestDistance = Float.MAX_VALUE;
            // A product without a company keeps Float.MAX_VALUE.
            if (selProduct.getCompany() == null) {
                selProduct.setDistanceMFromCurrentLocation(shortestDistance);
                continue;
            }
            for (Address selAddress : selProduct.getCompany().getAddresses()) {
                double theLat = selAddress.getLat();
                double theLon = selAddress.getLon();

                // Addresses with both coordinates at zero are treated as having no position and
                // are skipped.
                if (theLat == 0 && theLon == 0) {
                    continue;
                }

                Location theLocationB = new Location("");
                theLocationB.setLatitude(theLat);
                theLocationB.setLongitude(theLon);

                // distanceTo returns metres; for example company addresses at 1200 m and 3400 m
                // give the product 1200 m.
                float distance = currentLocation.distanceTo(theLocationB);
                shortestDistance = Math.min(shortestDistance, distance);
            }
            selProduct.setDistanceMFromCurrentLocation(shortestDistance);
        }

        // Ascending distance, so products left at Float.MAX_VALUE end up last.
        Collections.sort(productsArray, new Comparator<Product>() {
            @Override
            public int compare(Product o1, Product o2) {
                float theDistance1 = o1.getDistanceMFromCurrentLocation();
                float theDistance2 = o2.getDistanceMFromCurrentLocation();

                if (theDistance1 > theDistance2) {
                    return 1;
                }
                else if (theDistance1 < theDistance2) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
        });
        productsAdapter.notifyDataSetChanged();
    }

    /**
     * Newest first; a missing created date counts as 0, so such products sort after every dated
     * one.
     */
    private void sortNewest() {
        Collections.sort(productsArray, new Comparator<Product>() {
            @Override
            public int compare(Product o1, Product o2) {
                long theTime1 = (o1.getCreatedDate() == null ? 0 : o1.getCreatedDate().getTime());
                long theTime2 = (o2.getCreatedDate() == null ? 0 : o2.getCreatedDate().getTime());

                if (theTime1 > theTime2) {
                    return -1;
                }
                else if (theTime1 < theTime2) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
        });
        productsAdapter.notifyDataSetChanged();
    }

    /**
     * highestFlag true sorts descending, otherwise ascending. An unset price of -1.0 stays -1.0 in
     * the descending sort and becomes 999999.99 in the ascending one, so it ends last either way;
     * for example prices 5, -1 and 12 give 12, 5, -1 and 5, 12, -1.
     */
    private void sortPrice(final boolean highestFlag) {
        Collections.sort(productsArray, new Comparator<Product>() {
            @Override
            public int compare(Product o1, Product o2) {
                double thePrice1 = o1.getPrice();
                double thePrice2 = o2.getPrice();

                if (!highestFlag) {
                    if (thePrice1 == -1.0) {
                        thePrice1 = 999999.99;
                    }
                    if (thePrice2 == -1.0) {
                        thePrice2 = 999999.99;
                    }
                }

                if (thePrice1 > thePrice2) {
                    return (highestFlag ? -1 : 1);
                }
                else if (thePrice1 < thePrice2) {
                    return (highestFlag ? 1 : -1);
                }
                else {
                    return 0;
                }
            }
        });
        productsAdapter.notifyDataSetChanged();
    }

    /**
     * Highest search score first; scores are assigned in updateForSearchResults.
     */
    private void sortRelevance() {
        Collections.sort(productsArray, new Comparator<Product>() {
            @Override
            public int compare(Product o1, Product o2) {
                double theScore1 = o1.getSearchScore();
                double theScore2 = o2.getSearchScore();

                if (theScore1 > theScore2) {
                    return -1;
                }
                else if (theScore1 < theScore2) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
        });
        productsAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the bar for an empty cart and shows it with the count otherwise. When the bar was
     * hidden it appears without animation. When already visible and animateFlag is set, the
     * "added" label fades in over 300 ms, the count is updated at 300 ms and the label fades out
     * from 1500 to 1800 ms because of the 1200 ms start offset.
     */
    public void updateCartInfoV(boolean animateFlag) {
        final int theCartItemCount = (AppSupport.getInstance().countOfItemsInCart());
        if (theCartItemCount > 0) {
            // For example a count of 3 shows "3 " followed by the R.string.items text, and a count
            // of 1 uses R.string.item.
            final String plurality = getString((theCartItemCount > 1 ? R.string.items : R.string.item));
            if (cartInfoRL.getVisibility() == View.GONE) {
                cartInfoVAddedTV.setVisibility(View.INVISIBLE);
                cartInfoRL.setVisibility(View.VISIBLE);
                cartInfoVCountTV.setText(String.valueOf(theCartItemCount) + " " + plurality);
            }
            else {
                if (animateFlag) {
                    AlphaAnimation theAnimation = new AlphaAnimation(0f, 1f);
                    theAnimation.setInterpolator(new DecelerateInterpolator());
                    theAnimation.setFillAfter(true);
                    theAnimation.setDuration(300);
                    cartInfoVAddedTV.startAnimation(theAnimation);
                    cartInfoVAddedTV.setVisibility(View.VISIBLE);
                    cartInfoRL.setVisibility(View.VISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cartInfoVCountTV.setText(String.valueOf(theCartItemCount) + " " + plurality);

                            AlphaAnimation theAnimation = new AlphaAnimation(1f, 0f);
                            theAnimation.setInterpolator(new DecelerateInterpolator());
                            theAnimation.setFillAfter(true);
                            theAnimation.setDuration(300);
                            theAnimation.setStartOffset(1200);
                            cartInfoVAddedTV.startAnimation(theAnimation);
                        }
                    }, 300);
                }
                else {
                    cartInfoVAddedTV.setVisibility(View.INVISIBLE);
                    cartInfoVCountTV.setText(String.valueOf(theCartItemCount) + " " + plurality);
                    cartInfoRL.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            cartInfoRL.setVisibility(View.GONE);
        }
    }

    /**
     * Loads search hits into the list: each entry's "_id" must be a numeric string, as
     * Long.parseLong throws otherwise, and its "_score" a Double. Products matching neither
     * productsOnly nor servicesOnly are dropped, so with both flags false the list ends up empty.
     */
    public void updateForSearchResults(ArrayList<LinkedHashMap> fetchedResults) {
        ArrayList<Number> theIDArray = new ArrayList<Number>();
        for (LinkedHashMap theEntry : fetchedResults) {
            String theID = (String) theEntry.get("_id");
            theIDArray.add(Long.parseLong(theID));
        }

        Realm realm = DataManager.getInstance().generalRealm;
        RealmResults<Product> theRealmResults = (RealmResults<Product>) DataManager.getInstance().resultsForRealmQuery(null, "Product", "id", theIDArray);
        productsArray.clear();
        for (Product selProduct : theRealmResults) {
            if (productsOnly && !selProduct.isService()) {
                productsArray.add(selProduct);
            }
            else if (servicesOnly && selProduct.isService()) {
                productsArray.add(selProduct);
            }
        }

        // The snapshot is taken before scoring, so text filtering works over the search results
        // only.
        productsArrayOriginal = new ArrayList<Product>(productsArray);

        // Scores are matched by ID against every entry for each product; the first entry with the
        // same ID wins.
        for (int i = 0; i < productsArray.size(); i++) {
            Product selProduct = productsArray.get(i);
            for (LinkedHashMap theEntry : fetchedResults) {
                String theID = (String) theEntry.get("_id");
                if (Long.parseLong(theID) == selProduct.getId()) {
                    selProduct.setSearchScore((Double)theEntry.get("_score"));
                    break;
                }
            }
        }

        // Relevance order is applied and the adapter notified before the empty-results label is
        // updated.
        sortRelevance();

        if (productsArray.size() == 0) {
            noResultsTV.setVisibility(View.VISIBLE);
        }
        else {
            noResultsTV.setVisibility(View.GONE);
        }
    }

    /**
     * Renders rows directly from productsArray; getView inflates its own row layout, adds cart and
     * favorite controls, and starts promo ring animations.
     */
    private class ProductsAdapter extends ArrayAdapter {
        private Context context;

        //constructor, call on creation
        public ProductsAdapter(Context context) {
            super(context, R.layout.companies_row, productsArray);
            this.context = context;
        }

        /**
         * Cached in the row's tag so a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            ImageView imageIV;
            TextView nameTV;
            TextView companyTV;
            TextView priceTV;
            TextView distanceTV;
            ImageView favoriteIV;
            View innerRingV;
            View outerRingV;
        }

        //called when rendering the list
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            //get the product we are displaying
            Product product = productsArray.get(position);

            // Listeners are attached only when a row is first inflated; they read the product from
            // the view tags set on every bind, so a recycled row always acts on its current
            // product.
            if (convertView == null) {
                //get the inflater and inflate the XML layout for each item
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.products_row, parent, false);

                vh = new ViewHolder();
                convertView.setTag(vh);

                vh.imageIV = (ImageView) convertView.findViewById(R.id.productsIV);
                vh.nameTV = (TextView) convertView.findViewById(R.id.productsNameTV);
                vh.nameTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                vh.companyTV = (TextView) convertView.findViewById(R.id.productsCompanyTV);
                vh.companyTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                vh.priceTV = (TextView) convertView.findViewById(R.id.productsPriceTV);
                vh.priceTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                if (subcategoryParentColor != null) {
                    vh.priceTV.setTextColor(Color.parseColor(subcategoryParentColor));
                }
                // When shopping is allowed the price label is styled as a button that adds the
                // row's product to the cart.
                if (AppSupport.getInstance().allowsShopping) {
                    FrameLayout.LayoutParams theLayoutParams = (FrameLayout.LayoutParams) vh.priceTV.getLayoutParams();
                    theLayoutParams.setMargins(0, AppSupport.getInstance().pixelsForDP(8), AppSupport.getInstance().pixelsForDP(9), 0);
                    vh.priceTV.setPadding(AppSupport.getInstance().pixelsForDP(6), AppSupport.getInstance().pixelsForDP(2), AppSupport.getInstance().pixelsForDP(6), AppSupport.getInstance().pixelsForDP(2));
                    vh.priceTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag is null whenever the row shows no buyable price, such as a
                            // variant count or blank text, so those taps do nothing.
                            if (v.getTag() == null) {
                                return;
                            }

                            final Product product = (Product) v.getTag();
                            if (product.isOutOfStock()) {
                                Intent intent = new Intent("ShowDialog");
                                intent.putExtra("Message", getString(R.string.item_out_of_stock));
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                return;
                            }

                            // Negative prices are not added; the negated comparison also rejects
                            // NaN.
                            if (!(product.getPrice() >= 0)) {
                                return;
                            }

                            // If the product is already in the cart, the user confirms before the
                            // quantity goes up by one; otherwise one unit is added directly.
                            // Either way the cart bar plays its "added" animation.
                            final int cartQuantity = AppSupport.getInstance().countOfItemInCart(product);
                            if (cartQuantity > 0) {
                                String theQuantityName = getString((cartQuantity > 1 ? R.string.units : R.string.unit));
                                String theMessage = getString(R.string.you_already_have) + " " + String.valueOf(cartQuantity) + " " + theQuantityName + " " + getString(R.string.of_item_in_cart);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(theMessage);
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AppSupport.getInstance().updateQuantityOfItemInCart(cartQuantity+1, product, null);
                                        updateCartInfoV(true);
                                    }
                                });
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            }
                            else {
                                AppSupport.getInstance().updateQuantityOfItemInCart(cartQuantity + 1, product, null);
                                updateCartInfoV(true);
                            }
                        }
                    });
                }
                vh.distanceTV = (TextView) convertView.findViewById(R.id.productsDistanceTV);
                vh.distanceTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                if (subcategoryParentColor != null) {
                    vh.distanceTV.setTextColor(Color.parseColor(subcategoryParentColor));
                }
                vh.favoriteIV = (ImageView)convertView.findViewById(R.id.productsFavoriteIV);
                vh.favoriteIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final ImageView theFavoriteIV = (ImageView) v;
                        final Product selProduct = (Product)theFavoriteIV.getTag();

                        // The liked flag is a Realm field, so the change is made inside a write
                        // transaction on the shared realm.
                        DataManager.getInstance().generalRealm.beginTransaction();
                        if (selProduct.isLiked()) {
                            selProduct.setLiked(false);

                            Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon);
                            theFavoriteIV.setImageDrawable(icon);

                            // In favorites mode an unliked product leaves both the displayed list
                            // and the snapshot at once.
                            if (favoritesMode) {
                                productsArray.remove(selProduct);
                                productsArrayOriginal.remove(selProduct);
                                productsAdapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            selProduct.setLiked(true);

                            Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected);
                            theFavoriteIV.setImageDrawable(icon);
                        }
                        DataManager.getInstance().generalRealm.commitTransaction();
                    }
                });
                vh.innerRingV = convertView.findViewById(R.id.productsInnerRingV);
                vh.outerRingV = convertView.findViewById(R.id.productsOuterRingV);
            }
            else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.nameTV.setText(product.getName());

            // Makes the product's primary image available before it is read below.
            AppSupport.getInstance().setPrimaryImageForProduct(product);
            // Clearing first keeps a recycled row from showing the previous product's image while
            // Picasso loads, or when this product has none.
            vh.imageIV.setImageDrawable(null);
            if (product.getPrimaryImage() != null && product.getPrimaryImage().getImage() != null) {
                String theFilename = product.getPrimaryImage().getImage();
                // Loads the thumbnail variant of the image file name.
                theFilename = AppSupport.getInstance().appendPostfixToFilename(theFilename, "_thumbnail");

                Picasso.with(getActivity())
                        .load(theFilename)
                        .into(vh.imageIV);
            }

            if (product.isLiked()) {
                Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected);
                vh.favoriteIV.setImageDrawable(icon);
            }
            else {
                Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon);
                vh.favoriteIV.setImageDrawable(icon);
            }
            vh.favoriteIV.setTag(product);

            if (product.getCompany() != null) {
                vh.companyTV.setText(product.getCompany().getName());
            }
            else {
                vh.companyTV.setText("");
            }
            // In promo mode a non-empty promo description replaces the company name.
            if (promoItemsOnly && product.getPromoDesc() != null && product.getPromoDesc().length() > 0) {
                vh.companyTV.setText(product.getPromoDesc());
            }

            // Price label precedence: a variant count when there are sub-products and the fitness
            // target is off, blank for the fitness target or a price <= 0, otherwise the currency
            // symbol and price. For example 2 sub-products show "2 " plus R.string.items, and a
            // price of 4.5 shows the symbol then "4.50".
            int numVariants = (product.getSubProducts() != null ? product.getSubProducts().size() : 0);
            // Background and tag are reset on every bind so a recycled row does not keep the
            // previous product's buy button.
            vh.priceTV.setBackground(null);
            vh.priceTV.setTag(null);
            if (numVariants > 0 && !AppSupport.getInstance().targetIsFitness) {
                String variantsText = (numVariants == 1 ? "1 " + getString(R.string.item) : String.valueOf(numVariants) + " " + getString(R.string.items));
                vh.priceTV.setText(variantsText);
            }
            else if (AppSupport.getInstance().targetIsFitness || product.getPrice() <= 0) {
                vh.priceTV.setText("");
            }
            else {
                vh.priceTV.setText(AppSupport.getInstance().currencySymbol + String.format("%.2f", product.getPrice()));
                if (AppSupport.getInstance().allowsShopping) {
                    Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.price_outline);
                    vh.priceTV.setBackground(icon);
                    // Only this branch makes the label tappable, by storing the product in the tag
                    // read by the click listener.
                    vh.priceTV.setTag(product);
                }
            }

            // The fitness target shows a variant count such as "3 flvs"; otherwise a distance is
            // shown once location data exists or when the recycled label already holds text.
            if (AppSupport.getInstance().targetIsFitness && numVariants > 0) {
                String variantsText = (numVariants == 1 ? "1 flv" : String.valueOf(numVariants) + " flvs");
                vh.distanceTV.setText(variantsText);
            }
            else if ((hasLocationData || vh.distanceTV.getText().length() > 0) && !AppSupport.getInstance().targetIsFitness) {
                float distance = product.getDistanceMFromCurrentLocation();
                // Float.MAX_VALUE means no usable address. Over 10 km the value is shown in whole
                // kilometres, so 12345 m shows "12km"; below that with one decimal, so 2340 m
                // shows "2.3km".
                if (distance == Float.MAX_VALUE) {
                    vh.distanceTV.setText("-");
                }
                else if (distance > 10000) {
                    vh.distanceTV.setText(String.format("%.0f", distance / 1000) + "km");
                }
                else {
                    vh.distanceTV.setText(String.format("%.1f", distance / 1000) + "km");
                }
            }
            else {
                vh.distanceTV.setText("");
            }

            // Old ring animations on a recycled row are cancelled and their listeners removed, or
            // their end handlers would keep restarting the previous product's loop.
            if (vh.innerRingV.getAnimation() != null) {
                final Animation theAnimation = vh.innerRingV.getAnimation();
                theAnimation.setAnimationListener(null);
                theAnimation.cancel();
                vh.innerRingV.clearAnimation();
            }
            if (vh.outerRingV.getAnimation() != null) {
                final Animation theAnimation = vh.outerRingV.getAnimation();
                theAnimation.setAnimationListener(null);
                theAnimation.cancel();
                vh.outerRingV.clearAnimation();
            }

            long nowMillis = new Date().getTime();
            // A row is marked as on promotion only when both dates exist and from < now < to, so a
            // promotion starting exactly now is not yet marked here.
            boolean promoFlag = ((product.getPromoFromDate() != null && product.getPromoToDate() != null && product.getPromoFromDate().getTime() < nowMillis && product.getPromoToDate().getTime() > nowMillis) ? true : false);
            if (promoFlag) {
                if (product.getPromoDesc() != null && product.getPromoDesc().length() > 0) {
                    vh.companyTV.setText(product.getPromoDesc());
                }

                // Promo lists show the description but no rings, since every row there is a
                // promotion.
                if (!promoItemsOnly) {
                    vh.innerRingV.setVisibility(View.VISIBLE);
                    vh.outerRingV.setVisibility(View.VISIBLE);
                    final View outerRingV = vh.outerRingV;
                    GradientDrawable outerGradientDrawable = (GradientDrawable)outerRingV.getBackground();
                    // The ring stroke is 10 pixels in the tint colour.
                    outerGradientDrawable.setStroke(10, tintColor);

                    Animation theAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.outer_ring);
                    vh.outerRingV.startAnimation(theAnimation);
                    theAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        // Each time the animation ends, the ring is hidden, the same animation
                        // restarts after 100 ms and the ring reappears at 150 ms, looping until
                        // the row is rebound.
                        @Override
                        public void onAnimationEnd(final Animation theAnimation) {
                            outerRingV.setAlpha(0f);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    outerRingV.startAnimation(theAnimation);
                                }
                            }, 100);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    outerRingV.setAlpha(1f);
                                }
                            }, 150);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    final View innerRingV = vh.innerRingV;
                    GradientDrawable innerGradientDrawable = (GradientDrawable) innerRingV.getBackground();
                    innerGradientDrawable.setStroke(10, tintColor);
                    Animation theInnerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.inner_ring);
                    vh.innerRingV.startAnimation(theInnerAnimation);
                    theInnerAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        // Same restart loop as the outer ring, applied to the inner ring.
                        @Override
                        public void onAnimationEnd(final Animation theAnimation) {
                            innerRingV.setAlpha(0f);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    innerRingV.startAnimation(theAnimation);
                                }
                            }, 100);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    innerRingV.setAlpha(1f);
                                }
                            }, 150);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            }
            else {
                // Rows that are not on promotion hide both rings, which a recycled row may have
                // shown.
                vh.innerRingV.setVisibility(View.INVISIBLE);
                vh.outerRingV.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

    }
}
