/*
 * Lists the sub-products of one parent product, loaded from Realm and optionally narrowed to
 * products with an active promotion or to liked products. The list has a search header, a letter
 * index strip, sort choices and a cart summary bar. onCreateView builds a working list,
 * subProductsArray, and a full copy, subProductsArrayOriginal. Search, sorting, the index and the
 * adapter all read or rewrite subProductsArray in place, and the adapter is built over that same
 * list object, so notifyDataSetChanged is enough to refresh rows. Local broadcasts link it to the
 * host: "BackStackPopChange" is heard between onResume and onPause, and "NavButtonClicked" only
 * between performOnResumeActions and performOnPauseActions. Rows add items to the cart through the
 * price label and toggle the liked flag inside a Realm transaction.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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

public class SubProductsFragment extends Fragment {
    private static final String LOGTAG = "SubProductsFragment";

    /**
     * Stroke colour for the promotion pulse rings. It defaults to the app main colour and is
     * replaced by subcategoryParentColor when that is set.
     */
    private int tintColor;
    /**
     * Must be non-null before onCreateView runs, because every query reads its id.
     */
    public Product parentProduct;
    /**
     * When both flags are true, promoItemsOnly decides the query and favoritesMode only affects
     * what unliking does in a row.
     */
    public boolean promoItemsOnly, favoritesMode;
    /**
     * A hex colour string, with or without a leading '#'. onCreateView writes the '#'-prefixed
     * form back here, and that form is then used for price text and passed on to the detail
     * fragment.
     */
    private String subcategoryParentColor;
    TextView noResultsTV;
    private RelativeLayout cartInfoRL;
    private TextView cartInfoVAddedTV, cartInfoVCountTV;
    /**
     * Not used for this list itself; it is only forwarded to SubProductDetailFragment when a row
     * is opened on a phone.
     */
    private boolean showSupplierDetailsButton;
    /**
     * Starts empty and gets one TextView per alphabet letter from setupIndex.
     */
    private LinearLayout indexLL;


    /**
     * Both lists hold the same SubProduct objects. The first is what the list shows, filtered and
     * reordered by search and sort. The second keeps the full query result, which is used to
     * restore the list after a search and to assign index letters.
     */
    private ArrayList<SubProduct> subProductsArray, subProductsArrayOriginal;
    private SubProductsAdapter subProductsAdapter;
    private ListView subProductsLV;

    /**
     * The values are stored straight into fields, not into an arguments Bundle, so they exist only
     * on the instance built here.
     */
    public static SubProductsFragment newInstance(Product parentProduct, String subcategoryParentColor, boolean promoItemsOnly, boolean favoritesMode, boolean showSupplierDetailsButton) {
        SubProductsFragment fragment = new SubProductsFragment();
        fragment.subcategoryParentColor = subcategoryParentColor;
        fragment.parentProduct = parentProduct;
        fragment.promoItemsOnly = promoItemsOnly;
        fragment.favoritesMode = favoritesMode;
        fragment.showSupplierDetailsButton = showSupplierDetailsButton;

        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can instantiate them.
     */
    public SubProductsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.products, container, false);
        noResultsTV = (TextView) rootView.findViewById(R.id.productsNoResultsTV);

        // Default tint, used when no parent colour was supplied.
        tintColor = getResources().getColor(R.color.app_main_color);
        if (subcategoryParentColor != null) {
            // Adds a missing '#' so Color.parseColor accepts the value, for example "FF8800"
            // becomes "#FF8800". The string must not be empty, because substring(0, 1) needs at
            // least one character.
            if (!subcategoryParentColor.substring(0, 1).equals("#")) {
                subcategoryParentColor = "#" + subcategoryParentColor;
            }
            tintColor = Color.parseColor(subcategoryParentColor);
        }

        //Setup data
        RealmResults<SubProduct> results;
        // Uses the shared Realm from DataManager. The liked toggle in the adapter later writes
        // through this same instance.
        Realm realm = DataManager.getInstance().generalRealm;

        // Promotion mode keeps products whose window contains the current time: promoFromDate is
        // at or before now and promoToDate is after now.
        if (promoItemsOnly) {
            Date theDate = new Date();
            results = realm.where(SubProduct.class).equalTo("parentProduct.id", parentProduct.getId()).lessThanOrEqualTo("promoFromDate", theDate).greaterThan("promoToDate", theDate).findAll();
        }
        else if (favoritesMode) {
            results = realm.where(SubProduct.class).equalTo("parentProduct.id", parentProduct.getId()).equalTo("liked", true).findAll();

        }
        else {
            results = realm.where(SubProduct.class).equalTo("parentProduct.id", parentProduct.getId()).findAll();

        }

        results.sort("sortOrder", Sort.ASCENDING, "name", Sort.ASCENDING);

        // Copies the results into a plain ArrayList, so search and sorting can filter and reorder
        // without touching the Realm results.
        subProductsArray = new ArrayList<>();

        for (SubProduct product : results) {
            subProductsArray.add(product);
        }

        // Snapshot of the full, unfiltered list. Search always filters from this copy, never from
        // the already filtered list.
        subProductsArrayOriginal = new ArrayList<SubProduct>(subProductsArray);

        subProductsLV = (ListView) rootView.findViewById(R.id.productsLV);

        //Setup Search
        View searchRow = inflater.inflate(R.layout.search_row, null, false);
        // The search row becomes list position 0, so every product sits one position below its
        // index in subProductsArray. The click handler and the index jump both correct for this.
        subProductsLV.addHeaderView(searchRow);
        final EditText searchET = (EditText) searchRow.findViewById(R.id.searchET);

        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the filter over the full list. Clearing the field restores
                // every product.
                searchForText(searchET.getText().toString());
            }
        });

        // Built only after subProductsArray is filled, because the adapter keeps that exact list.
        subProductsAdapter = new SubProductsAdapter(getActivity());
        subProductsLV.setAdapter(subProductsAdapter);

        subProductsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Subtracts one for the search header row. For example, the first product is list
                // position 1 and array index 0.
                SubProduct subProduct = subProductsArray.get(position - 1);
                // Both branches give localColor the value of subcategoryParentColor, so it is null
                // only when no parent colour was supplied.
                String localColor = subcategoryParentColor;
                if (subcategoryParentColor == null) {
                    localColor = null;
                }
                else {
                    localColor = subcategoryParentColor;
                }
                // On tablets the selection goes out as a "SubProductSelected" broadcast carrying
                // the product id, and no fragment is pushed from here.
                if (AppSupport.getInstance().isTablet) {
                    Intent theIntent = new Intent("SubProductSelected");
                    theIntent.putExtra("ID", subProduct.getId());
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(theIntent);
                }
                else {
                    // On phones the detail fragment is added on top of the container and not
                    // swapped in, so this fragment stays underneath. The back-stack entry is named
                    // after the fragment's simple class name.
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    SubProductDetailFragment subProductDetailFragment = SubProductDetailFragment.newInstance(subProduct, localColor, showSupplierDetailsButton);
                    String fragmentName = subProductDetailFragment.getClass().getSimpleName();
                    fragmentManager.beginTransaction()
                            .add(R.id.container, subProductDetailFragment, fragmentName)
                            .addToBackStack(fragmentName)
                            .commit();

                    final String finalColor = localColor;
                    // Updates the navigation bar 200 ms later with the parent colour, after the
                    // transaction has been committed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).updateNavBar(finalColor, false);
                        }
                    }, 200);

                    // Stops reacting to navigation-bar buttons while the detail screen is on top.
                    // backStackPopChangeReceiver turns them back on when this fragment becomes the
                    // top fragment again.
                    performOnPauseActions();

                }

            }
        });

        indexLL = (LinearLayout) rootView.findViewById(R.id.productsIndexLL);
        // Builds the letter index 400 ms after view creation instead of immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupIndex();
            }
        }, 400);


        cartInfoRL = (RelativeLayout) rootView.findViewById(R.id.cartInfoV);
        cartInfoVAddedTV = (TextView) rootView.findViewById(R.id.cartInfoVAddedTV);

        cartInfoVCountTV = (TextView) rootView.findViewById(R.id.cartInfoVCountTV);
        cartInfoVCountTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);


        TextView viewCartTV = (TextView) rootView.findViewById(R.id.cartInfoVViewTV);
        viewCartTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        // Opens the cart on top of this list and passes this class's simple name to
        // CartFragment.newInstance.
        viewCartTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                CartFragment cartFragment = CartFragment.newInstance(null, SubProductsFragment.class.getSimpleName());
                String fragmentName = cartFragment.getClass().getSimpleName();
                fragmentManager.beginTransaction()
                        .add(R.id.container, cartFragment, fragmentName)
                        .addToBackStack(fragmentName)
                        .commit();
                // Resets the navigation bar with a null colour 200 ms after opening the cart.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)getActivity()).updateNavBar(null, false);
                    }
                }, 200);


                // As with opening a detail screen, the Sort button stops working here until a
                // back-stack pop makes this fragment the top one again.
                performOnPauseActions();



            }
        });

        // Sets the initial cart bar state without animation. The bar is hidden when the cart is
        // empty.
        updateCartInfoV(false);

        return rootView;
    }

    /**
     * Registered in onResume and unregistered in onPause. It first looks at the view that holds
     * this fragment: on phones that is the parent of the fragment root, and on tablets it is three
     * levels up. Broadcasts are ignored while that view is not visible.
     */
    private BroadcastReceiver backStackPopChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View view = (View) getView().getParent();
            if (AppSupport.getInstance().isTablet) {
                view = (View) view.getParent().getParent();

            }
            // A null container view does not stop processing; only a non-null view that is not
            // visible does.
            if (view == null) {
            }
            else if (view.getVisibility() != View.VISIBLE) {
                return;
            }

            // Expects the "TopFragmentName" extra to be present. For example, "CartFragment"
            // leaves everything as it is, while "SubProductsFragment" restarts the Sort listener
            // and refreshes the cart bar.
            String topFragmentName = intent.getStringExtra("TopFragmentName");
            if (topFragmentName.equals(SubProductsFragment.class.getSimpleName()) || topFragmentName.equals(FavoritesFragment.class.getSimpleName()) || topFragmentName.equals(SearchFragment.class.getSimpleName())) {
                performOnResumeActions();
            }
        }
    };

    /**
     * Handles navigation-bar buttons. It uses the same visibility check as the back-stack
     * receiver, and only the "Sort" function is acted on.
     */
    private BroadcastReceiver navButtonClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View view = (View) getView().getParent();
            if (AppSupport.getInstance().isTablet) {
                view = (View) view.getParent().getParent();

            }
            if (view == null) {
            }
            else if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String functionName = intent.getStringExtra("Function");
            // Broadcasts without a "Function" extra are ignored.
            if (functionName == null) {
                return;
            }
            if (functionName.equals("Sort")) {
                // The order of this array defines the dialog indices: 0 alphabetical, 1 newest, 2
                // highest price, 3 lowest price.
                String[] sortOptions = {getResources().getString(R.string.alphabetically), getResources().getString(R.string.newest), getResources().getString(R.string.highest_price), getResources().getString(R.string.lowest_price)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.sort));
                builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the chosen index to a sort. sortPrice(true) orders from high to low
                        // and sortPrice(false) from low to high.
                        if (which == 0) {
                            sortAlphabetically();
                        } else if (which == 1) {
                            sortNewest();
                        } else if (which == 2) {
                            sortPrice(true);
                        } else if (which == 3) {
                            sortPrice(false);
                        }
                    }
                });
                builder.create().show();
            }
        }
    };


    @Override
    public void onDestroy() {
        Log.d(LOGTAG, "ON DESTROY");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(LOGTAG, "ON PAUSE");
        // Unregisters both receivers, so a paused fragment reacts to no broadcasts.
        performOnPauseActions();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backStackPopChangeReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(LOGTAG, "ON RESUME");
        super.onResume();
        // Registers the back-stack receiver before performOnResumeActions, so later pops can
        // reactivate this fragment after it has been covered.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backStackPopChangeReceiver,
                new IntentFilter("BackStackPopChange"));
        performOnResumeActions();

    }


    //-----------------------------------------------
    //HANDLERS
    //-----------------------------------------------

    private void indexClicked(String theLetter) {
        // Letters here must match the letters shown by setupIndex, since both come from
        // localAlphabet.
        ArrayList<String> usingAlphabet = AppSupport.getInstance().localAlphabet();
        // With no visible rows there is nothing to scroll to.
        if (subProductsArray.size() == 0) {
            return;
        }
        // Index letters are computed once, for the full list, the first time the first product
        // still has none. Later clicks reuse the stored letters.
        if (subProductsArrayOriginal.get(0).getIndexLetter() == null) {
            for (int i = 0; i < subProductsArrayOriginal.size(); i++) {
                SubProduct subProduct = subProductsArrayOriginal.get(i);
                String subProductName = subProduct.getName();
                if (subProductName != null) {
                    if (subProductName.length() == 0) {
                        continue;
                    }
                    // Takes the first character, upper-cased with the default locale. For example,
                    // "milk" gets "M".
                    String letter = subProductName.substring(0, 1).toUpperCase();
                    // Any first character not in the alphabet, and any product with sortOrder
                    // 999999, is filed under "#". For example, "7Up" becomes "#".
                    if (usingAlphabet.indexOf(letter) == -1 || subProduct.getSortOrder() == 999999) {
                        letter = "#";
                    }
                    subProduct.setIndexLetter(letter);
                }
            }
        }
        // Searches the visible list, so the result follows the current filter and sort. The first
        // matching row wins.
        int index = -1;
        for (int i = 0; i < subProductsArray.size(); i++) {
            SubProduct subProduct = subProductsArray.get(i);
            // The index letter is filled in for every row of the full list when its first row has
            // none. Rows with a null name never get one and are skipped here.
            if (theLetter.equals(subProduct.getIndexLetter())) {
                index = i;
                break;
            }
        }


        // When no visible row has the letter, the scroll position is left unchanged.
        if (index != -1) {
            // setSelection takes a list position; the search header row comes first.
            subProductsLV.setSelection(index + 1);
        }
    }

    //-----------------------------------------------
    //MISC
    //-----------------------------------------------

    private void performOnPauseActions() {
        // Removes only the navigation-button receiver. The back-stack receiver stays registered so
        // this fragment can be reactivated when it comes back to the top.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(navButtonClickReceiver);
    }
    /**
     * Called from onResume and from backStackPopChangeReceiver. It turns the Sort listener back on
     * and redraws the cart bar without animation, since the cart may have changed on another
     * screen.
     */
    private void performOnResumeActions() {
        Log.d(LOGTAG, "PERFORMING ON RESUME ACTIONS");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(navButtonClickReceiver,
                new IntentFilter("NavButtonClicked"));

        updateCartInfoV(false);
    }


    /**
     * An empty term restores the full list in its original query order, which drops any sort
     * chosen earlier. Otherwise it keeps, in original order, the products for which
     * AppSupport.containsIgnoreCase(name, term) is true. For example, "mil" would keep "Milk" and
     * "Soy Milk".
     */
    private void searchForText(String searchTerm) {
        if (searchTerm.length() == 0) {
            subProductsArray.clear();
            subProductsArray.addAll(subProductsArrayOriginal);
        }
        else {
            subProductsArray.clear();
            for (SubProduct subProduct : subProductsArrayOriginal) {
                if (AppSupport.getInstance().containsIgnoreCase(subProduct.getName(), searchTerm) ) {
                    subProductsArray.add(subProduct);
                }
            }
        }
        // The adapter holds this same list object, so notifying is enough to redraw the rows.
        subProductsAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one clickable letter per alphabet entry. Each letter gets an equal weight of 1/size,
     * for example about 0.038 each for 26 letters, so together they fill the strip. Each letter is
     * stored as the view tag and read back on click.
     */
    private void setupIndex(){
        ArrayList<String> usingAlphabet = AppSupport.getInstance().localAlphabet();

        LinearLayout.LayoutParams indexLLParams = new LinearLayout.LayoutParams((LinearLayout.LayoutParams.MATCH_PARENT), (LinearLayout.LayoutParams.MATCH_PARENT), 1.0f / usingAlphabet.size());
        for (String letter : usingAlphabet) {
            TextView letterTV = new TextView(getActivity());
            letterTV.setLayoutParams(indexLLParams);
            letterTV.setText(letter);
            letterTV.setGravity(Gravity.CENTER);
            letterTV.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
            // The size is given in raw pixels, converted from 10 dp.
            letterTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(10));
            letterTV.setTextColor(getResources().getColor(R.color.app_label_sub));
            letterTV.setTag(letter);

            letterTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String theLetter = (String) view.getTag();
                    indexClicked(theLetter);
                }
            });
            indexLL.addView(letterTV);
        }
    }

    /**
     * Uses String.compareTo, which is case-sensitive, so "Zebra" comes before "apple". Every name
     * must be non-null.
     */
    private void sortAlphabetically() {
        Collections.sort(subProductsArray, new Comparator<SubProduct>() {
            @Override
            public int compare(SubProduct o1, SubProduct o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        subProductsAdapter.notifyDataSetChanged();
    }

    /**
     * Orders by createdDate, newest first. A missing date counts as 0, so those products go last.
     * For example, times 1000, null and 2000 sort as 2000, 1000, null.
     */
    private void sortNewest() {
        Collections.sort(subProductsArray, new Comparator<SubProduct>() {
            @Override
            public int compare(SubProduct o1, SubProduct o2) {
                long o1Time = 0;
                long o2Time = 0;
                if (o1.getCreatedDate() == null) {
                }
                else {
                    o1Time = o1.getCreatedDate().getTime();
                }
                if (o2.getCreatedDate() == null) {
                }
                else {
                    o2Time = o2.getCreatedDate().getTime();
                }


                // Reversed comparison: the larger time returns -1, which puts it first.
                if (o1Time > o2Time) {
                    return -1;
                }
                else if (o1Time < o2Time) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
        });
        subProductsAdapter.notifyDataSetChanged();
    }


    /**
     * highToLow true gives descending prices. False gives ascending prices with -1 prices moved
     * last. For example, [5.00, -1, 2.50] becomes 2.50, 5.00, -1 ascending and 5.00, 2.50, -1
     * descending.
     */
    private void sortPrice(final boolean highToLow) {
        Collections.sort(subProductsArray, new Comparator<SubProduct>() {
            @Override
            public int compare(SubProduct o1, SubProduct o2) {
                double price1 = o1.getPrice();
                double price2 = o2.getPrice();
                // In ascending order a -1 price is treated as 999999.99 so it sorts after real
                // prices. Descending order needs no change, because -1 is already below every
                // non-negative price.
                if (highToLow == false) {
                    if (price1 == -1) {
                        price1 = 999999.99;
                    }
                    if (price2 == -1) {
                        price2 = 999999.99;
                    }
                }

                // Returns -1 to place price1 first. The two branches flip that sign depending on
                // direction.
                if (price1 > price2) {
                    if (highToLow) {
                        return -1;
                    }
                    else {
                        return 1;
                    }
                }
                else if (price1 < price2) {
                    if (highToLow==false) {
                        return -1;
                    }
                    else {
                        return 1;
                    }
                }
                else {
                    return 0;
                }
            }
        });
        subProductsAdapter.notifyDataSetChanged();
    }




    //-----------------------------------------------
    //CARTINFOV
    //-----------------------------------------------

    public void updateCartInfoV(boolean animated) {
        // Total item count from AppSupport. A count of zero or less hides the bar.
        int cartCount = AppSupport.getInstance().countOfItemsInCart();
        if (cartCount > 0) {
            // Chooses the singular label only for exactly one item, so 1 shows the "item" string
            // and 3 shows the "items" string.
            final String itemsLabel = cartCount > 1 ? getString(R.string.items) : getString(R.string.item);
            final int finalCartCount = cartCount;

            // The first time the bar appears, the count is shown directly and the "added" label
            // stays hidden, even when animated is true.
            if (cartInfoRL.getVisibility() == View.GONE) {
                cartInfoVAddedTV.setVisibility(View.INVISIBLE);
                cartInfoRL.setVisibility(View.VISIBLE);
                cartInfoVCountTV.setText(String.valueOf(finalCartCount) + " " + itemsLabel);
            }
            else {
                // Fades the "added" label in over 300 ms. After 300 ms the count text is updated
                // and a 300 ms fade-out starts after a 1200 ms offset, so the label is fully
                // visible for about 1.2 s.
                if (animated) {
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.setFillAfter(true);
                    anim.setDuration(300);
                    cartInfoVAddedTV.startAnimation(anim);
                    cartInfoVAddedTV.setVisibility(View.VISIBLE);
                    cartInfoRL.setVisibility(View.VISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cartInfoVCountTV.setText(String.valueOf(finalCartCount) + " " + itemsLabel);

                            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                            anim.setInterpolator(new DecelerateInterpolator());
                            anim.setFillAfter(true);
                            anim.setDuration(300);
                            anim.setStartOffset(1200);
                            cartInfoVAddedTV.startAnimation(anim);

                        }
                    }, 300);

                }
                else {
                    // Without animation the "added" label is hidden and only the count text
                    // changes.
                    cartInfoVAddedTV.setVisibility(View.INVISIBLE);
                    cartInfoVCountTV.setText(String.valueOf(finalCartCount) + " " + itemsLabel);
                    cartInfoRL.setVisibility(View.VISIBLE);

                }
            }
        }
        else {
            // An empty cart removes the bar from the layout entirely.
            cartInfoRL.setVisibility(View.GONE);
        }


    }


    //-----------------------------------------------
    //Adapter Class
    //-----------------------------------------------
    private class SubProductsAdapter extends ArrayAdapter {

        /**
         * Used only to get the layout inflater for new rows.
         */
        private Context context;

        public SubProductsAdapter(Context context) {
            // Passes the fragment's subProductsArray, so the adapter and the fragment share one
            // list and in-place changes show after notifyDataSetChanged.
            super(context, R.layout.products_row, subProductsArray);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            final ViewHolder holder;

            // One-time setup for a newly inflated row: find the views, set fonts and attach
            // listeners. The listeners read the product from the view tag at click time, so they
            // stay correct after the row is recycled for another product.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.products_row, parent, false);

                holder = new ViewHolder();
                rowView.setTag(holder);

                holder.imageIV = (ImageView) rowView.findViewById(R.id.productsIV);

                holder.nameTV = (TextView) rowView.findViewById(R.id.productsNameTV);
                holder.nameTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);

                holder.companyTV = (TextView) rowView.findViewById(R.id.productsCompanyTV);

                holder.priceTV = (TextView) rowView.findViewById(R.id.productsPriceTV);
                holder.priceTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                holder.priceTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(16));
                // The price colour is applied only when a row is created, using the '#'-prefixed
                // parent colour.
                if (subcategoryParentColor != null) {
                    holder.priceTV.setTextColor(Color.parseColor(subcategoryParentColor));
                }

                // When shopping is allowed, the price label also works as an add-to-cart button,
                // with its own margins and padding.
                if (AppSupport.getInstance().allowsShopping) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.priceTV.getLayoutParams();
                    lp.setMargins(0, AppSupport.getInstance().pixelsForDP(8), AppSupport.getInstance().pixelsForDP(9), 0);
                    holder.priceTV.setPadding(AppSupport.getInstance().pixelsForDP(6), AppSupport.getInstance().pixelsForDP(2), AppSupport.getInstance().pixelsForDP(6), AppSupport.getInstance().pixelsForDP(2));
                    holder.priceTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Without a tag there is no product to add.
                            if (view.getTag() == null) {
                                return;
                            }

                            final SubProduct subProduct = (SubProduct)view.getTag();

                            // An out-of-stock product is never added. Instead a "ShowDialog"
                            // broadcast carries the message for the host to display.
                            if (subProduct.isOutOfStock()) {
                                Intent theIntent = new Intent("ShowDialog");
                                theIntent.putExtra("Message", getString(R.string.item_out_of_stock));
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(theIntent);
                            }
                            else if (subProduct.getPrice() >= 0) {
                                // Only a non-negative price leads to adding. If the item is
                                // already in the cart, the user is asked to confirm. For example,
                                // 2 units already in the cart become 3 on Yes.
                                final int cartQuantity = AppSupport.getInstance().countOfItemInCart(subProduct);
                                if (cartQuantity > 0) {
                                    String unitsString = cartQuantity > 1 ? getString(R.string.units) : getString(R.string.unit);
                                    String message = getString(R.string.you_already_have) + " " + String.valueOf(cartQuantity) + " " + unitsString + " " + getString(R.string.of_item_in_cart);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(message);
                                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppSupport.getInstance().updateQuantityOfItemInCart(cartQuantity+1, subProduct, null);
                                            updateCartInfoV(true);
                                        }
                                    });
                                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                }
                                else {
                                    // The item is not in the cart yet, so the quantity is set to 1
                                    // and the bar animates the "added" label.
                                    AppSupport.getInstance().updateQuantityOfItemInCart(cartQuantity+1, subProduct, null);
                                    updateCartInfoV(true);
                                }

                            }
                        }
                    });
                }

                holder.distanceTV = (TextView) rowView.findViewById(R.id.productsDistanceTV);
                holder.distanceTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);

                holder.favoriteIV = (ImageView) rowView.findViewById(R.id.productsFavoriteIV);
                holder.favoriteIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImageView favoriteIV = (ImageView) view;
                        SubProduct subProduct = (SubProduct) view.getTag();

                        // The liked flag is changed inside a write transaction on the shared
                        // Realm, as Realm requires for changes to stored objects.
                        DataManager.getInstance().generalRealm.beginTransaction();

                        if (subProduct.isLiked()) {
                            subProduct.setLiked(false);
                            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon);
                            favoriteIV.setImageDrawable(drawable);
                            // In favourites mode, unliking removes the product from both lists, so
                            // it disappears now and does not come back when the search is cleared.
                            if (favoritesMode) {
                                subProductsArray.remove(subProduct);
                                subProductsArrayOriginal.remove(subProduct);
                                subProductsAdapter.notifyDataSetChanged();

                            }
                        }
                        else {
                            subProduct.setLiked(true);
                            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected);
                            favoriteIV.setImageDrawable(drawable);
                        }
                        DataManager.getInstance().generalRealm.commitTransaction();

                    }
                });

                holder.innerRingV = rowView.findViewById(R.id.productsInnerRingV);
                holder.outerRingV = rowView.findViewById(R.id.productsOuterRingV);


            }
            else {
                // A recycled row reuses its holder and keeps the listeners it was given when it
                // was created.
                holder = (ViewHolder) rowView.getTag();
            }


            // This position already excludes the header row, because ListView places the header
            // outside the adapter.
            final SubProduct subProduct = subProductsArray.get(position);
            holder.nameTV.setText(subProduct.getName());

            //Image
            AppSupport.getInstance().setPrimaryImageForSubProduct(subProduct);
            // Clears the previous image first, so a recycled row does not show another product's
            // picture while Picasso loads the new one.
            holder.imageIV.setImageDrawable(null);
            if (subProduct.getPrimaryImage() != null && subProduct.getPrimaryImage().getImage() != null) {
                // Loads a thumbnail variant of the primary image, whose filename gets the
                // "_thumbnail" postfix.
                String imageUrlString = AppSupport.getInstance().appendPostfixToFilename(subProduct.getPrimaryImage().getImage(), "_thumbnail");
                Picasso.with(getActivity()).load(imageUrlString).into(holder.imageIV);
            }

            if (subProduct.isLiked()) {
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected);
                holder.favoriteIV.setImageDrawable(drawable);
            }
            else {
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon);
                holder.favoriteIV.setImageDrawable(drawable);
            }
            // The tag is refreshed on every bind so the favourite click acts on this row's current
            // product.
            holder.favoriteIV.setTag(subProduct);

            // Resets the price outline so a recycled row does not keep it. It is set again below
            // only when a price is shown and shopping is allowed.
            holder.priceTV.setBackground(null);
            holder.priceTV.setTag(subProduct);

            // A price is shown only when it is above zero and the target is not fitness, formatted
            // to two decimals with the default locale. For example, 3.5 becomes the currency
            // symbol followed by "3.50".
            if (subProduct.getPrice() > 0 && AppSupport.getInstance().targetIsFitness == false) {
                holder.priceTV.setText(AppSupport.getInstance().currencySymbol + String.format("%.2f", subProduct.getPrice()));
                if (AppSupport.getInstance().allowsShopping) {
                    holder.priceTV.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.price_outline));
                    holder.priceTV.setTag(subProduct);
                }

            }
            else {

                // A zero, negative or hidden price leaves the label empty. A zero price still
                // passes the click check above.
                holder.priceTV.setText("");
            }


            //ANIMATIONS
            //-----------------------------------------------

            //ANIMATION CLEANUP
            //-----------------------------------------------

            if (holder.innerRingV.getAnimation() != null) {
                // Cancels the previous pulse and detaches its listener, so a recycled row does not
                // restart a ring that belonged to another product.
                Animation a = holder.innerRingV.getAnimation();
                a.setAnimationListener(null);
                a.cancel();
                holder.innerRingV.clearAnimation();
            }

            if (holder.outerRingV.getAnimation() != null) {
                Animation a = holder.outerRingV.getAnimation();
                a.setAnimationListener(null);
                a.cancel();
                holder.outerRingV.clearAnimation();
            }

            //ANIMATION START
            //-----------------------------------------------

            boolean animateOffer = false;
            // This check is strict at both ends, unlike the promotion query, which includes the
            // start time.
            long date = new Date().getTime();
            if (subProduct.getPromoFromDate() != null && subProduct.getPromoToDate() != null) {
                if (subProduct.getPromoFromDate().getTime() < date && subProduct.getPromoToDate().getTime() > date) {
                    animateOffer = true;
                }
            }

            if (animateOffer) {
                if (subProduct.getPromoDesc() != null && subProduct.getPromoDesc().length() > 0) {
                    holder.companyTV.setText(subProduct.getPromoDesc());
                }

                //Show promo description if present
                if (subProduct.getPromoDesc() != null && subProduct.getPromoDesc().length() > 0) {
                    holder.companyTV.setVisibility(View.VISIBLE);
                    holder.companyTV.setText(subProduct.getPromoDesc());
                }
                else {
                    holder.companyTV.setVisibility(View.GONE);
                }


                //Create Anim
                //-----------------------------------------------
                holder.innerRingV.setVisibility(View.VISIBLE);
                // Both rings are shown only for products with an active promotion.
                holder.outerRingV.setVisibility(View.VISIBLE);
                //Outer Ring
                final View outerRingV = holder.outerRingV;
                // Sets the ring outline to 10 pixels wide in tintColor.
                GradientDrawable gradientDrawable = (GradientDrawable) outerRingV.getBackground();
                gradientDrawable.setStroke(10, tintColor);
                Animation pulse1 = AnimationUtils.loadAnimation(getActivity(), R.anim.outer_ring);
                holder.outerRingV.startAnimation(pulse1);
                // When the pulse ends, the ring is hidden, the same animation restarts after 100
                // ms, and the ring becomes visible again at 150 ms, so it loops until cancelled
                // with the first 50 ms of each restart hidden.
                pulse1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(final Animation theAnimation) {
                        outerRingV.setAlpha(0.0f);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                outerRingV.startAnimation(theAnimation);
                            }
                        }, 100);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                outerRingV.setAlpha(1.0f);
                            }
                        }, 150);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                //Inner Ring
                final View innerRingV = holder.innerRingV;
                // The inner ring repeats the outer ring's pulse loop with its own animation
                // resource.
                gradientDrawable = (GradientDrawable) innerRingV.getBackground();
                gradientDrawable.setStroke(10, tintColor);
                Animation pulse2 = AnimationUtils.loadAnimation(getActivity(), R.anim.inner_ring);
                holder.innerRingV.startAnimation(pulse2);
                pulse2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(final Animation theAnimation) {
                        innerRingV.setAlpha(0.0f);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                innerRingV.startAnimation(theAnimation);
                            }
                        }, 100);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                innerRingV.setAlpha(1.0f);
                            }
                        }, 150);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            else {
                // Rows without an active promotion hide the description. The rings are made
                // invisible rather than gone, so they keep their layout space.
                holder.companyTV.setVisibility(View.GONE);

                holder.innerRingV.setVisibility(View.INVISIBLE);
                holder.outerRingV.setVisibility(View.INVISIBLE);
            }

            return rowView;
        }

        /**
         * Caches the row's views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView nameTV, companyTV, priceTV, distanceTV;
            ImageView imageIV, favoriteIV;
            View innerRingV, outerRingV;

        }

    }

}
