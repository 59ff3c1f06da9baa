/*
 * Builds the navigation drawer list and reports taps to the host activity. loadMenuItems rebuilds
 * menuItems, one map per row tagged as an item or a divider, from AppSupport flags, promoItemCount
 * and showRewards. checkForPromotions and checkForRewards must run before it, because it only
 * reads those two fields. DrawerLA renders rows straight from menuItems, so list positions equal
 * ListView positions. While the fragment is resumed, three local broadcasts trigger a rebuild
 * followed by notifyDataSetChanged. A tap sends the tapped row's localized Name string to
 * NavigationDrawerCallbacks.
 */
package valtetec.wischual.com.jt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.Reward;
import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

public class NavigationDrawerFragment extends Fragment {
    // Members
    private NavigationDrawerCallbacks callbackListener;
    /**
     * Adapter that renders menuItems; created in onCreateView, so the broadcast receivers can only
     * touch it after the view exists.
     */
    private DrawerLA drawerLA;
    /**
     * Written by selectItem with the raw list position, which counts divider rows too.
     */
    private int currentSelectedPosition;
    private ListView drawerLV;

    /**
     * Number of Product, SubProduct and Stack records whose promotion window includes the moment
     * of the last checkForPromotions; shown as the Promotions badge.
     */
    private int promoItemCount;
    /**
     * When true, loadMenuItems adds a Rewards row after Purchases; set only by checkForRewards.
     */
    private boolean showRewards;
    /**
     * Every map has an Integer "Type". Item maps also carry "Name", "IconResourceID",
     * "LastRowInSection" and "BadgeCount", and DrawerLA casts each of these without a null check.
     */
    private ArrayList<LinkedHashMap> menuItems = new ArrayList<>();
    /**
     * Row type codes stored under "Type"; getItemViewType maps the divider code to view type 1 and
     * the item code to 0.
     */
    private static final int MENU_TYPE_ITEM = 100;
    private static final int MENU_TYPE_DIVIDER = 101;

    // Receivers
    private BroadcastReceiver productsSubProductsSyncCompleteReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recounts before rebuilding, because the Promotions badge is copied from
            // promoItemCount when the maps are built.
            checkForPromotions();
            loadMenuItems();
            drawerLA.notifyDataSetChanged();
        }
    };
    private BroadcastReceiver reloadMenuReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds without recounting; the cart badge is still refreshed, since loadMenuItems
            // reads countOfItemsInCart on every build.
            loadMenuItems();
            drawerLA.notifyDataSetChanged();
        }
    };
    private BroadcastReceiver rewardsSyncCompleteReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-evaluates the rewards flag first so loadMenuItems sees whether a Rewards row
            // belongs in the shopping section.
            checkForRewards();
            loadMenuItems();
            drawerLA.notifyDataSetChanged();
        }
    };

    // *********************************************************************************************
    // Lifecycle
    public static NavigationDrawerFragment newInstance() {
        return new NavigationDrawerFragment();
    }

    /**
     * Empty public constructor that the framework uses when it recreates the fragment; newInstance
     * just calls it.
     */
    public NavigationDrawerFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.drawer, container, false);

        // ListView
        drawerLV = layout.findViewById(R.id.navBarLV);
        // Clicks on divider rows never reach this listener because DrawerLA.isEnabled returns
        // false for them.
        drawerLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // UI
        TextView titleTV = layout.findViewById(R.id.titleTV);
        titleTV.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);

        // Order matters: both counts are filled before loadMenuItems copies them into the row
        // maps.
        checkForPromotions();
        checkForRewards();
        loadMenuItems();

        // The adapter is created only after menuItems is populated, so getCount is correct on the
        // first layout pass.
        drawerLA = new DrawerLA(getActivity());
        drawerLV.setAdapter(drawerLA);
        drawerLV.setItemChecked(0, true);

        return layout;
    }

    @Override
    public void onPause() {
        // Unregistered here and registered again in onResume, so the drawer only reacts to
        // broadcasts while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(productsSubProductsSyncCompleteReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadMenuReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(rewardsSyncCompleteReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These action strings must match exactly what the sending code broadcasts, or the drawer
        // never refreshes.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(productsSubProductsSyncCompleteReceiver, new IntentFilter("ProductsSubProductsSyncComplete"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadMenuReceiver, new IntentFilter("ReloadMenu"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(rewardsSyncCompleteReceiver, new IntentFilter("RewardsSyncComplete"));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NavigationDrawerCallbacks; otherwise attaching fails
        // with the clearer message below.
        try {
            callbackListener = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late selectItem after detach skips the callback through its null check.
        callbackListener = null;
    }
    
    // *********************************************************************************************
    // Promotions and Rewards
    private void checkForPromotions() {
        // Reset on every call so that repeated sync broadcasts replace the count instead of adding
        // to it.
        promoItemCount = 0;

        Realm realm = DataManager.getInstance().generalRealm;
        // One shared instant is used for all three queries, so they all test against the same
        // moment.
        Date now = new Date();
        
        // The window includes its start but not its end: a record whose promoToDate equals now is
        // not counted, while one whose promoFromDate equals now is.
        RealmResults<Product> pResults = realm.where(Product.class).lessThanOrEqualTo("promoFromDate",now).greaterThan("promoToDate",now).findAll();
        RealmResults<SubProduct> sResults = realm.where(SubProduct.class).lessThanOrEqualTo("promoFromDate",now).greaterThan("promoToDate",now).findAll();
        RealmResults<Stack> stResults = realm.where(Stack.class).lessThanOrEqualTo("promoFromDate",now).greaterThan("promoToDate",now).findAll();

        if (pResults!=null) promoItemCount += pResults.size();
        if (sResults!=null) promoItemCount += sResults.size();
        if (stResults!=null) promoItemCount += stResults.size();
    }

    /**
     * Scans the Reward records and stops at the first one that is not withdrawn. The result is
     * copied into AppSupport.drawerIsShowingRewards so that other code can read it.
     */
    private void checkForRewards() {
        // Rewards are only shown for fitness targets with at least one reward not yet withdrawn
        if (AppSupport.getInstance().targetIsFitness) {
            RealmResults<Reward> results = DataManager.getInstance().resultsForRealmQuery(null, "Reward", null, null);
            for (Reward r : results) {
                if (!r.isWithdrawn()) {
                    showRewards = true;
                    break;
                }
            }
        }

        // Written even for non-fitness targets, where it keeps whatever value showRewards already
        // holds.
        AppSupport.getInstance().drawerIsShowingRewards = showRewards;
    }
    
    // *********************************************************************************************
    // Menu Items
    private void loadMenuItems() {
        // Cleared first so that each rebuild replaces the rows instead of appending a second copy.
        menuItems.clear();

        // Divider
        LinkedHashMap dividerDict = new LinkedHashMap();
        // Divider maps carry only "Type"; DrawerLA never reads any other key for a divider row.
        dividerDict.put("Type", MENU_TYPE_DIVIDER);
        menuItems.add(dividerDict);

        // Categories
        LinkedHashMap dict = new LinkedHashMap();
        dict.put("Type", MENU_TYPE_ITEM);
        dict.put("Name", getString(R.string.categories));
        dict.put("IconResourceID", R.drawable.menu_icon_categories);
        // True hides this row's bottom divider line in getView, so each section ends without a
        // separator above the next divider row.
        dict.put("LastRowInSection",false);
        dict.put("BadgeCount",0);
        menuItems.add(dict);

        // Products
        dict = new LinkedHashMap();
        dict.put("Type", MENU_TYPE_ITEM);
        dict.put("Name", getString(R.string.products));
        dict.put("IconResourceID", R.drawable.menu_icon_products);
        dict.put("LastRowInSection",false);
        dict.put("BadgeCount",0);
        menuItems.add(dict);

        // The third row depends on the target: Stacks for fitness, Services otherwise.
        if (AppSupport.getInstance().targetIsFitness) {
            // Stacks
            dict = new LinkedHashMap();
            dict.put("Type", MENU_TYPE_ITEM);
            dict.put("Name", getString(R.string.stacks));
            dict.put("IconResourceID", R.drawable.menu_icon_stacks);
            dict.put("LastRowInSection",false);
            dict.put("BadgeCount",0);
            menuItems.add(dict);
        } else {
            // Services
            dict = new LinkedHashMap();
            dict.put("Type", MENU_TYPE_ITEM);
            dict.put("Name", getString(R.string.services));
            dict.put("IconResourceID", R.drawable.menu_icon_services);
            dict.put("LastRowInSection",false);
            dict.put("BadgeCount",0);
            menuItems.add(dict);
        }

        // Businesses or Brands
        dict = new LinkedHashMap();
        dict.put("Type", MENU_TYPE_ITEM);
        if (AppSupport.getInstance().targetIsFitness) {
            dict.put("Name", getString(R.string.brands));
        } else {
            dict.put("Name", getString(R.string.businesses));
        }
        dict.put("IconResourceID", R.drawable.menu_icon_businesses);
        dict.put("LastRowInSection",false);
        dict.put("BadgeCount",0);
        menuItems.add(dict);

        // Search
        dict = new LinkedHashMap();
        dict.put("Type", MENU_TYPE_ITEM);
        dict.put("Name", getString(R.string.search));
        dict.put("IconResourceID", R.drawable.menu_icon_search);
        // Search closes the first section; example row count for a fitness target with shopping
        // and rewards: 17 rows in total, the last of which is a divider.
        dict.put("LastRowInSection",true);
        dict.put("BadgeCount",0);
        menuItems.add(dict);

        // Shopping
        if (AppSupport.getInstance().allowsShopping) {
            dividerDict = new LinkedHashMap();
            dividerDict.put("Type", MENU_TYPE_DIVIDER);
            menuItems.add(dividerDict);

            // Cart
            dict = new LinkedHashMap();
            dict.put("Type", MENU_TYPE_ITEM);
            dict.put("Name", getString(R.string.cart));
            dict.put("IconResourceID", R.drawable.menu_icon_cart);
            dict.put("LastRowInSection",false);
            // The cart badge is the cart count at build time; getView hides the badge when this is
            // 0.
            dict.put("BadgeCount",AppSupport.getInstance().countOfItemsInCart());
            menuItems.add(dict);

            // Purchases
            dict = new LinkedHashMap();
            dict.put("Type", MENU_TYPE_ITEM);
            dict.put("Name", getString(R.string.purchases));
            dict.put("IconResourceID", R.drawable.menu_icon_purchases);
            // Purchases ends the section unless Rewards follows.
            dict.put("LastRowInSection", true);
            dict.put("BadgeCount", 0);
            menuItems.add(dict);

            if (showRewards) {
                // At this point dict still refers to the Purchases map, so this must run before
                // dict is reassigned; otherwise Purchases keeps its end-of-section flag.
                dict.put("LastRowInSection", false);
                // Rewards
                dict = new LinkedHashMap();
                dict.put("Type", MENU_TYPE_ITEM);
                dict.put("Name", getString(R.string.rewards));
                dict.put("IconResourceID", R.drawable.menu_icon_rewards);
                dict.put("LastRowInSection",true);
                dict.put("BadgeCount",0);
                menuItems.add(dict);
            }
        }

        dividerDict = new LinkedHashMap();
        dividerDict.put("Type", MENU_TYPE_DIVIDER);
        menuItems.add(dividerDict);

        // Promotions
        dict = new LinkedHashMap();
        dict.put("Type", MENU_TYPE_ITEM);
        dict.put("Name", getString(R.string.promotions));
        dict.put("IconResourceID", R.drawable.menu_icon_promotions);
        dict.put("LastRowInSection",false);
        // Carries the count from checkForPromotions; for example, 2 products plus 1 stack in
        // promotion gives a badge of 3.
        dict.put("BadgeCount",promoItemCount);
        menuItems.add(dict);

        // Near Me exists only for non-fitness targets. Such a target without shopping gets 14 rows
        // in total.
        if (!AppSupport.getInstance().targetIsFitness) {
            // Near Me
            dict = new LinkedHashMap();
            dict.put("Type", MENU_TYPE_ITEM);
            dict.put("Name", getString(R.string.near_me));
            dict.put("IconResourceID", R.drawable.menu_icon_near_me);
            dict.put("LastRowInSection",true);
            dict.put("BadgeCount",0);
            menuItems.add(dict);
        }

        dividerDict = new LinkedHashMap();
        dividerDict.put("Type", MENU_TYPE_DIVIDER);
        menuItems.add(dividerDict);

        // Profile
        dict = new LinkedHashMap();
        dict.put("Type", MENU_TYPE_ITEM);
        dict.put("Name", getString(R.string.profile));
        dict.put("IconResourceID", R.drawable.menu_icon_profile);
        dict.put("LastRowInSection",false);
        dict.put("BadgeCount",0);
        menuItems.add(dict);

        // Favorites
        dict = new LinkedHashMap();
        dict.put("Type", MENU_TYPE_ITEM);
        dict.put("Name", getString(R.string.favourites));
        dict.put("IconResourceID", R.drawable.menu_icon_favourites);
        dict.put("LastRowInSection",false);
        dict.put("BadgeCount",0);
        menuItems.add(dict);

        // Settings
        dict = new LinkedHashMap();
        dict.put("Type", MENU_TYPE_ITEM);
        dict.put("Name", getString(R.string.settings));
        dict.put("IconResourceID", R.drawable.menu_icon_settings);
        dict.put("LastRowInSection",true);
        dict.put("BadgeCount",0);
        menuItems.add(dict);

        // Trailing divider at the last position, so getView hides its bottom line.
        dividerDict = new LinkedHashMap();
        dividerDict.put("Type", MENU_TYPE_DIVIDER);
        menuItems.add(dividerDict);
    }
    
    // *********************************************************************************************
    // Interactions
    private void selectItem(int position) {
        // Position comes from the ListView and indexes menuItems directly, because the adapter
        // maps positions one to one.
        currentSelectedPosition = position;
        if (drawerLV != null) drawerLV.setItemChecked(position, true);

        LinkedHashMap menuItemDict = menuItems.get(currentSelectedPosition);
        // The host receives the localized display name rather than a position or an ID, so it must
        // compare against the same string resources.
        String title = (String) menuItemDict.get("Name");

        if (callbackListener != null) callbackListener.onNavigationDrawerItemSelected(title);
    }

    // *********************************************************************************************
    // Interface
    public interface NavigationDrawerCallbacks { void onNavigationDrawerItemSelected(String title); }

    // *********************************************************************************************
    // DrawerLA
    private class DrawerLA extends BaseAdapter {
        // Members
        private Context context;

        // Lifecycle
        public DrawerLA(Context context) {
            // Keeps the context only to obtain a LayoutInflater for new rows.
            super();
            this.context = context;
        }

        @Override
        public boolean isEnabled(int position) { // To keep the static separators from listener
            LinkedHashMap menuItemDict = menuItems.get(position);
            int type = (Integer) menuItemDict.get("Type");
            // Returning false for dividers makes the ListView treat them as non-clickable, so
            // selectItem only ever sees item maps that have a "Name".
            return type!=MENU_TYPE_DIVIDER;
        }
        @Override
        public int getViewTypeCount() { return 2; }
        @Override
        public int getItemViewType(int position) {
            LinkedHashMap menuItemDict = menuItems.get(position);
            int type = (Integer) menuItemDict.get("Type");
            if (type==MENU_TYPE_DIVIDER) return 1;
            return 0;
        }
        @Override
        public int getCount() { return menuItems.size(); }
        /**
         * Returns null; getView reads menuItems directly and never calls this.
         */
        @Override
        public Object getItem(int position) { return null; }
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            LinkedHashMap menuItemDict = menuItems.get(position);
            int type = (Integer) menuItemDict.get("Type");

            // Inflates only when nothing is recycled. Fonts are set once here, because a recycled
            // row keeps its typefaces.
            if (row==null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (type==MENU_TYPE_DIVIDER) {
                    row = inflater.inflate(R.layout.drawer_row_header,null);
                } else {
                    row = inflater.inflate(R.layout.drawer_row,null);

                    // Typeface
                    TextView titleTV = row.findViewById(R.id.titleTV);
                    titleTV.setTypeface(AppSupport.getInstance().fontSFTextLight);

                    TextView badgeTV = row.findViewById(R.id.badgeTV);
                    badgeTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                }
            }

            // Both lines are reset to VISIBLE every time, because a recycled divider row may have
            // had one of them hidden at the first or last position.
            if (type==MENU_TYPE_DIVIDER) {
                // Top Divider
                View topDividerV = row.findViewById(R.id.topDividerV);
                topDividerV.setVisibility(View.VISIBLE);

                // Bottom Divider
                View bottomDividerV = row.findViewById(R.id.bottomDividerV);
                bottomDividerV.setVisibility(View.VISIBLE);

                // The first divider hides its top line and the last one hides its bottom line; in
                // a 14-row list that is positions 0 and 13.
                if (position == 0) {
                    topDividerV.setVisibility(View.GONE);
                } else if (position == menuItems.size()-1) {
                    bottomDividerV.setVisibility(View.GONE);
                }
            } else {
                // Name
                ((TextView)row.findViewById(R.id.titleTV)).setText((String) menuItemDict.get("Name"));

                // Icon
                ((ImageView)row.findViewById(R.id.iconIV)).setImageDrawable(ContextCompat.getDrawable(getActivity(),(int) menuItemDict.get("IconResourceID")));

                // Badge
                TextView tv = row.findViewById(R.id.badgeTV);
                int count = (int) menuItemDict.get("BadgeCount");
                // INVISIBLE rather than GONE keeps the badge's layout space, so titles stay
                // aligned.
                if (count > 0) {
                    tv.setText(String.valueOf(count));
                    tv.setVisibility(View.VISIBLE);
                } else {
                    // Cleared so that a recycled row cannot show a stale count if it is made
                    // visible later.
                    tv.setText("");
                    tv.setVisibility(View.INVISIBLE);
                }

                // Divider
                boolean lastRowInSection = (boolean) menuItemDict.get("LastRowInSection");
                // Set in both branches because recycled rows carry over the previous row's divider
                // visibility.
                if (lastRowInSection) {
                    row.findViewById(R.id.dividerV).setVisibility(View.GONE);
                } else {
                    row.findViewById(R.id.dividerV).setVisibility(View.VISIBLE);
                }
            }

            return row;
        }
    }
}
