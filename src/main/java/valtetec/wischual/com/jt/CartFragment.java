/*
 * Shows the live shopping cart, or a past order, as a list, and runs checkout from it. In cart
 * mode, populateCartROItems rebuilds cartROItems from AppSupport's cart entries and Realm, and
 * drops entries that were deleted or are short of stock.
 * calculateLineItemDiscountsAndPromosAndUpdateCartInfoView then fills the bottom bar and appends
 * promo items, and ItemsAdapter draws the same list. Checkout takes two passes: the first tap
 * sends a stock request, and the success broadcast writes the stock levels, rebuilds the list and
 * clicks again with finalStockCheckDone set. Receivers live between onResume and onPause.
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
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.Realm.Image;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.PromoProduct;
import valtetec.wischual.com.jt.Realm.Reward;
import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Realm.StackItem;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Realm.Transaction;
import valtetec.wischual.com.jt.Realm.TransactionItem;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;
import valtetec.wischual.com.jt.Support.WebServicesManager;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All list, footer and total work reads the shared cartROItems list. Every cart edit goes through
 * AppSupport.cartItems, which populateCartROItems keeps in step with Realm and saves through
 * AppSupport.serializeObject after each cart-mode rebuild.
 */
public class CartFragment extends Fragment
{
    private RelativeLayout cartInfoRL;
    private TextView cartInfoVCountTV;
    private TextView cartInfoVButtonTV;
    /**
     * Footer row with the reward redemption offer. It is added in onCreateView only under the
     * conditions checked there, and its own button removes it again once the reward is redeemed.
     */
    private View rewardRedeemFooterV;
    /**
     * Rows of the list, in display order. ItemsAdapter is built on this same list object, so the
     * code clears and refills it in place and never replaces it. In past-order mode it holds
     * TransactionItems; in cart mode it holds Products, SubProducts, Stacks and PromoProducts.
     */
    private ArrayList<RealmObject> cartROItems = new ArrayList<RealmObject>();
    private ListView cartLV;
    private TextView noResultsTV;
    private static final String LOGTAG = CartFragment.class.getSimpleName();
    private ItemsAdapter itemsAdapter;
    /**
     * All three are created and registered in onResume and unregistered in onPause, so broadcasts
     * sent while the fragment is paused never reach this screen.
     */
    private BroadcastReceiver backStackPopChangeReceiver, webServiceFailed, webServiceSucceeded;
    /**
     * Non-null while a stock request is in flight. showProgressDialog uses that to avoid stacking
     * a second dialog, and every path that dismisses it also sets it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * True once a stock response has been applied. The checkout tap then opens the account screen
     * instead of sending another request. performOnResumeActions sets it back to false.
     */
    private boolean finalStockCheckDone;
    /**
     * Read from DataManager each time the view is built. Its percentage and id are copied into
     * AppSupport only when the user taps the redeem button.
     */
    private Reward rewardAvailableForRedemption;

    /**
     * When non-null, the fragment shows this past order. Rows are its TransactionItems with their
     * recorded prices, edit buttons are hidden, and the bottom button reorders.
     * addItemsFromPastTransactionToCart sets it back to null, which switches everything to cart
     * mode.
     */
    public Transaction transaction;
    public String presentingFragmentName;

    /**
     * Fields are set directly on the new instance. Passing null for transaction gives the live
     * cart view.
     */
    public static CartFragment newInstance(Transaction transaction, String presentingFragmentName)
    {
        CartFragment fragment = new CartFragment();
        fragment.transaction = transaction;
        fragment.presentingFragmentName = presentingFragmentName;
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // noResultsTV must be looked up before the first populateCartROItems below, because that
        // method sets its visibility on every cart-mode pass.
        View rootView = inflater.inflate(R.layout.cart    , container, false);

        noResultsTV = (TextView) rootView.findViewById(R.id.productsNoResultsTV);

        // At this point itemsAdapter and cartInfoRL are still null, so this pass only fills
        // cartROItems and prunes the cart; the totals step returns early. The list has to be
        // filled here anyway, because the reward footer test below checks whether it is empty.
        populateCartROItems();

        cartLV = (ListView) rootView.findViewById(R.id.productsLV);
        // The adapter wraps cartROItems itself, so later in-place changes to that list appear
        // after notifyDataSetChanged.
        itemsAdapter = new ItemsAdapter(getActivity());
        cartLV.setAdapter(itemsAdapter);
        cartLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // When the reward footer is present, it sits at a position equal to the item count;
            // with three items, the footer is position 3. The check below ignores a tap there,
            // since the footer has its own button.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int iPosition, long lID)
            {
                // check for footer
                if (iPosition == cartROItems.size()) return;

                RealmObject realmObject = cartROItems.get(iPosition);

                Product product = null;
                SubProduct subProduct = null;
                Stack stack = null;
                PromoProduct promoProduct = null;

                // Sorts the tapped row into one of four types. A TransactionItem yields only its
                // product or sub-product, so a past-order line that holds just a stack opens
                // nothing.
                if (realmObject instanceof Product) product = (Product) realmObject;
                else if (realmObject instanceof SubProduct) subProduct = (SubProduct) realmObject;
                else if (realmObject instanceof PromoProduct) promoProduct = (PromoProduct) realmObject;
                else if (realmObject instanceof Stack) stack = (Stack) realmObject;
                else if (realmObject instanceof TransactionItem)
                {
                    TransactionItem transactionItem = (TransactionItem) realmObject;

                    product = transactionItem.getProduct();
                    subProduct = transactionItem.getSubProduct();
                }

                FragmentManager fm = getActivity().getFragmentManager();
                Fragment fragment = null;
                String fragmentTag = null;

                if (product != null)
                {
                    fragment = ProductDetailFragment.newInstance(product,null,true);
                    fragmentTag = fragment.getClass().getSimpleName();
                }
                else if (subProduct != null)
                {
                    fragment = SubProductDetailFragment.newInstance(subProduct,null,true);
                    fragmentTag = fragment.getClass().getSimpleName();
                }
                else if (stack != null)
                {
                    fragment = StackFragment.newInstance(stack,true);
                    fragmentTag = fragment.getClass().getSimpleName();
                }
                else if (promoProduct != null)
                {
                    // A promo product has at most one image, so the info screen receives a list of
                    // zero or one file names.
                    ArrayList<String> imageFileNames = new ArrayList<String>();
                    if (promoProduct.getImage() != null) imageFileNames.add(promoProduct.getImage().getImage());

                    fragment = GenericInfoFragment.newInstance(imageFileNames,promoProduct.getName(),null,promoProduct.getOverview(),null);
                    fragmentTag = fragment.getClass().getSimpleName();
                }

                if (fragment != null)
                {
                    // The new screen is added on top, so this fragment stays in the container
                    // underneath. It goes on the back stack under its class name, the same tag
                    // used for the transaction.
                    fm.beginTransaction().add(R.id.container,fragment,fragmentTag).addToBackStack(fragmentTag).commit();

                    // The nav bar is refreshed 200 ms later, giving the posted commit time to run
                    // first. The cast requires the host activity to be a MainActivity.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((MainActivity)getActivity()).updateNavBar(null,false);
                        }
                    }, 200);

                    performOnPauseActions();
                }
            }
        });

        rewardAvailableForRedemption = DataManager.getInstance().rewardAvailableForRedemption();

        // The footer is offered only when the cart has rows, a reward is available and no reward
        // credit is applied yet. A percentage above zero means one was already redeemed, so the
        // offer is not repeated.
        if (cartROItems.size() > 0

            &&

            rewardAvailableForRedemption != null

            &&

            AppSupport.getInstance().availableRewardCreditPercentage <= 0.0f)
        {
            // Inflated with no parent, since the ListView adopts it as a footer below.
            rewardRedeemFooterV = inflater.inflate(R.layout.cart_row_redeem, null, false);

                TextView infoTV = (TextView) rewardRedeemFooterV.findViewById(R.id.infoTV);
                infoTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                // The percentage is stored as a fraction and shown with no decimals. For example,
                // 0.15 becomes " 15% " between the two prompt strings.
                infoTV.setText(getString(R.string.reward_redemption_prompt_1) + String.format(" %.0f%% ",rewardAvailableForRedemption.getRewardValuePercentage() * 100) + getString(R.string.reward_redemption_prompt_2));

                TextView redeemRewardTV = (TextView) rewardRedeemFooterV.findViewById(R.id.redeemRewardTV);
                redeemRewardTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                ((GradientDrawable)redeemRewardTV.getBackground()).setColor(getResources().getColor(R.color.app_main_color));

            cartLV.addFooterView(rewardRedeemFooterV);

            redeemRewardTV.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The footer is removed first, so the offer cannot be tapped twice. The
                    // percentage and id then go into AppSupport, and the totals step reads the
                    // percentage to add its reward line.
                    cartLV.removeFooterView(rewardRedeemFooterV);

                    AppSupport.getInstance().availableRewardCreditPercentage = (float) rewardAvailableForRedemption.getRewardValuePercentage();
                    AppSupport.getInstance().availableRewardCreditRemoteID = rewardAvailableForRedemption.getId();

                    // Redraws the bottom bar so the reward line appears at once, without waiting
                    // for another rebuild.
                    calculateLineItemDiscountsAndPromosAndUpdateCartInfoView();
                }
            });
        }

        // Once cartInfoRL is set, calculateLineItemDiscountsAndPromosAndUpdateCartInfoView stops
        // returning early.
        cartInfoRL = (RelativeLayout) rootView.findViewById(R.id.cartInfoV);
        cartInfoVCountTV = (TextView) rootView.findViewById(R.id.cartInfoVCountTV);
        cartInfoVCountTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        cartInfoVButtonTV = (TextView) rootView.findViewById(R.id.cartInfoVViewTV);
        cartInfoVButtonTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        // The cast needs the button background to be a GradientDrawable. It is tinted plain white
        // here.
        GradientDrawable drawableButton = (GradientDrawable) cartInfoVButtonTV.getBackground();
        drawableButton.setColor(0xFFFFFFFF);
        cartInfoVButtonTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In past-order mode this button reorders; with no transaction, it runs the
                // two-pass checkout.
                if (transaction == null)
                {
                    // Checkout is refused while any stack item's product has sub-products but none
                    // is selected. For example, a stack whose product offers three flavours with
                    // no flavour picked blocks checkout until one is chosen.
                    boolean hasUnselectedStacks = false;

                    for (Object item : cartROItems)
                    {
                        if (item instanceof Stack)
                        {
                            Stack stack = (Stack) item;

                            for (StackItem stackItem : stack.getStackItems())
                            {
                                if (stackItem.getProduct() != null && stackItem.getProduct().getSubProducts().size() > 0)
                                {
                                    if (stackItem.getSelectedSubProduct() == null) hasUnselectedStacks = true;
                                }
                            }
                        }
                    }

                    if (hasUnselectedStacks)
                    {
                        // show error dialog
                        Intent intent = new Intent("ShowDialog");
                        // User messages on this screen are sent as a local "ShowDialog" broadcast
                        // with the text in the "Message" extra, rather than shown directly.
                        intent.putExtra("Message", getString(R.string.error_cart_stack_selection));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                    else
                    {
                        // Second pass, reached after a stock response was applied and the rebuild
                        // kept every item. The account screen opens with the current rows, and
                        // this fragment stays beneath it on the back stack.
                        if (finalStockCheckDone)
                        {
                            AccountFragment fragment = AccountFragment.newInstance(true,cartROItems);
                            FragmentManager fm = getActivity().getFragmentManager();
                            String fragmentTag = fragment.getClass().getSimpleName();
                            fm.beginTransaction().add(R.id.container, fragment, fragmentTag).addToBackStack(fragmentTag).commit();

                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ((MainActivity) getActivity()).updateNavBar(null, false);
                                }
                            }, 200);

                            performOnPauseActions();
                        }
                        else
                        {
                            // First pass: gather the IDs to check. PromoProducts are left out. A
                            // stack expands into its parts: a product with sub-products
                            // contributes only its selected sub-product, a product without
                            // sub-products contributes itself, and a stack item holding a
                            // sub-product directly contributes that sub-product.
                            ArrayList<Long> productRemoteIDs = new ArrayList<Long>();
                            ArrayList<Long> subProductRemoteIDs = new ArrayList<Long>();

                            for (Object item : cartROItems)
                            {
                                if (item instanceof Product) productRemoteIDs.add(((Product)item).getId());
                                else if (item instanceof SubProduct) subProductRemoteIDs.add(((SubProduct)item).getId());

                                else if (item instanceof Stack)
                                {
                                    Stack stack = (Stack) item;

                                    for (StackItem stackItem : stack.getStackItems())
                                    {
                                        if (stackItem.getProduct() != null)
                                        {
                                            Product product = stackItem.getProduct();

                                            if (product.getSubProducts().size() > 0)
                                            {
                                                // product has sub-products, only use the sub-product remote
                                                if (stackItem.getSelectedSubProduct() != null)
                                                {
                                                    subProductRemoteIDs.add(stackItem.getSelectedSubProduct().getId());
                                                }
                                            }
                                            else
                                            {
                                                productRemoteIDs.add(product.getId());
                                            }
                                        }
                                        else if (stackItem.getSubProduct() != null)
                                        {
                                            subProductRemoteIDs.add(stackItem.getSubProduct().getId());
                                        }
                                    }
                                }
                            }

                            // The dialog cannot be cancelled. It stays up until the
                            // "StockAvailability" success or failure receiver dismisses it, or
                            // until onResume clears it.
                            showProgressDialog();
                            WebServicesManager.getInstance().getStockAvailability(productRemoteIDs,subProductRemoteIDs);
                        }
                    }
                }
                else addItemsFromPastTransactionToCart();
            }
        });

        // Second rebuild, now that the adapter and bottom bar exist, so the totals, promo rows and
        // no-results message are all shown.
        populateCartROItems();

        // Runs on every view creation, but the method itself only fetches when the stored options
        // are absent or stale.
        updateShippingOptions();

        return rootView;
    }

    @Override
    public void onPause()
    {
        Log.d(LOGTAG, "ON PAUSE");

        // Unregistering here means a stock response that arrives after the fragment leaves the
        // screen is dropped. onResume then clears the dialog left over from that request.
        performOnPauseActions();



        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backStackPopChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webServiceFailed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webServiceSucceeded);

        super.onPause();
    }

    /**
     * Empty. It is called from onPause and just before this fragment opens another screen, so any
     * step placed here runs in both cases.
     */
    private void performOnPauseActions()
    {
        // nothing to do when leaving this fragment
    }

    @Override
    public void onResume()
    {
        Log.d(LOGTAG, "ON RESUME");

        // Receivers are recreated on every resume, which pairs with the unregistering in onPause.
        super.onResume();

        // A stock response that arrived while paused was not received, so a dialog still up from
        // before the pause is closed and the next checkout tap sends a new request.
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;

        // Reacts only when the broadcast names this fragment as the new top. It resets the stock
        // check, so the next checkout asks the server again, and it redraws the rows from the
        // current cartROItems.
        backStackPopChangeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String receiverTopFragment = intent.getStringExtra("TopFragmentName");
                String thisFragment = CartFragment.class.getSimpleName();

                if (receiverTopFragment.equals(thisFragment))
                {
                    performOnResumeActions();

                    if (itemsAdapter != null) itemsAdapter.notifyDataSetChanged();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                backStackPopChangeReceiver
                ,
                new IntentFilter("BackStackPopChange"));

        webServiceFailed = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String requestName = intent.getStringExtra("RequestName");
                // A missing name is replaced so the equals check below cannot be called on null.
                if (requestName == null) requestName = "Unknown";
                String error = intent.getStringExtra("Error");

                Log.d(LOGTAG, "error broadcast received for: " + requestName);

                // check whether this error should affect self
                if (requestName.equals("StockAvailability"))
                {
                    // Only a failed stock request concerns this screen. finalStockCheckDone stays
                    // false, so the next checkout tap sends a fresh request.
                    Intent infoIntent = new Intent("ShowDialog");
                    infoIntent.putExtra("Message", getString(R.string.connection_error));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(infoIntent);

                    // hide progress dialog
                    if (progressDialog != null) progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                webServiceFailed
                ,
                new IntentFilter("WebServiceFailed"));

        webServiceSucceeded = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String requestName = intent.getStringExtra("RequestName");

                // check whether this update should affect self
                if (requestName.equals("StockAvailability"))
                {
                    // Set before the body is parsed. It stays true until performOnResumeActions
                    // clears it, and while it is true a checkout tap goes straight to the account
                    // screen.
                    finalStockCheckDone = true;

                    // hide progress dialog
                    if (progressDialog != null) progressDialog.dismiss();
                    progressDialog = null;

                    try
                    {
                        String responseStr = intent.getStringExtra("ResponseContentAsString");

                        JSONObject jsonObject = new JSONObject(responseStr);

                        // For each product in the response, the matching local Product takes the
                        // server stock level. IDs are gathered first so one Realm query fetches
                        // them all. Each local product is then matched against the JSON array by
                        // id inside one write transaction, stopping at the first match. Response
                        // entries with no local product are skipped, and the array is rescanned
                        // for every local product.
                        if (jsonObject.has("products"))
                        {
                            JSONArray productJSONArray = jsonObject.getJSONArray("products");

                            ArrayList<Number> productRemoteIDs = new ArrayList<Number>();

                            for (int i = 0; i < productJSONArray.length(); i++)
                            {
                                JSONObject productJSONObject = productJSONArray.getJSONObject(i);

                                long remoteId = productJSONObject.getLong("id");

                                productRemoteIDs.add(remoteId);
                            }

                            RealmResults<Product> productResults = (RealmResults<Product>) DataManager.getInstance().resultsForRealmQuery(null, "Product", "id", productRemoteIDs);

                            DataManager.getInstance().generalRealm.beginTransaction();

                            for (int i = 0; i < productResults.size(); i++)
                            {
                                Product localProduct = productResults.get(i);

                                for (int j = 0; j < productJSONArray.length(); j++)
                                {
                                    JSONObject productJSONObject = productJSONArray.getJSONObject(j);

                                    Long remoteId = productJSONObject.getLong("id");
                                    int stockLevel = productJSONObject.getInt("stock_level");

                                    if (remoteId == localProduct.getId())
                                    {
                                        localProduct.setStock_level(stockLevel);

                                        break;
                                    }
                                }
                            }

                            DataManager.getInstance().generalRealm.commitTransaction();
                        }

                        // Same steps as for products, applied to the "sub_products" array and the
                        // local SubProduct rows.
                        if (jsonObject.has("sub_products"))
                        {
                            JSONArray subProductJSONArray = jsonObject.getJSONArray("sub_products");

                            ArrayList<Number> subProductRemoteIDs = new ArrayList<Number>();

                            for (int i = 0; i < subProductJSONArray.length(); i++)
                            {
                                JSONObject subProductJSONObject = subProductJSONArray.getJSONObject(i);

                                long remoteId = subProductJSONObject.getLong("id");

                                subProductRemoteIDs.add(remoteId);
                            }

                            RealmResults<SubProduct> subProductResults = (RealmResults<SubProduct>) DataManager.getInstance().resultsForRealmQuery(null, "SubProduct", "id", subProductRemoteIDs);

                            DataManager.getInstance().generalRealm.beginTransaction();

                            for (int i = 0; i < subProductResults.size(); i++)
                            {
                                SubProduct localSubProduct = subProductResults.get(i);

                                for (int j = 0; j < subProductJSONArray.length(); j++)
                                {
                                    JSONObject subProductJSONObject = subProductJSONArray.getJSONObject(j);

                                    Long remoteId = subProductJSONObject.getLong("id");
                                    int stockLevel = subProductJSONObject.getInt("stock_level");

                                    if (remoteId == localSubProduct.getId())
                                    {
                                        localSubProduct.setStock_level(stockLevel);

                                        break;
                                    }
                                }
                            }

                            DataManager.getInstance().generalRealm.commitTransaction();
                        }

                        // Rebuilds the list against the new stock levels. If everything is still
                        // in stock, the repeated click takes the finalStockCheckDone branch and
                        // opens the account screen. Otherwise the rebuild has already removed the
                        // short items and sent the dialog, and the user stays here.
                        if (populateCartROItems())
                        {
                            // items are still in stock, just perform another click
                            cartInfoVButtonTV.performClick();
                        }
                    }
                    catch (JSONException e)
                    {
                        // A body that fails to parse is only logged; the progress dialog was
                        // already dismissed above.
                        e.printStackTrace();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                webServiceSucceeded
                ,
                new IntentFilter("WebServiceSucceeded"));

        // Clears finalStockCheckDone, so each visit starts checkout with a new stock request.
        performOnResumeActions();
    }

    /**
     * Copies each past-order line into the cart with its recorded quantity, narrowed to int, and
     * then switches to cart mode. Lines holding no product, sub-product or stack are skipped.
     */
    private void addItemsFromPastTransactionToCart()
    {
        for (TransactionItem transactionItem : this.transaction.getItems())
        {
            if (transactionItem.getProduct() != null)
            {
                AppSupport.getInstance().updateQuantityOfItemInCart((int)transactionItem.getQuantity(), transactionItem,null);
            }
            else if (transactionItem.getSubProduct() != null)
            {
                AppSupport.getInstance().updateQuantityOfItemInCart((int)transactionItem.getQuantity(),transactionItem,null);
            }
            else if (transactionItem.getStack() != null)
            {
                LinkedHashMap<String, Long> userInfoMap = null;

                // check user info, get sub items that were part of stack
                if (transactionItem.getUserInfoJSON() != null)
                {
                    try
                    {
                        userInfoMap = new LinkedHashMap<String, Long>();

                        JSONObject userInfoJSONObject = new JSONObject(transactionItem.getUserInfoJSON());

                        Iterator<String> jsonIterator = userInfoJSONObject.keys();

                        while (jsonIterator.hasNext())
                        {
                            String key = jsonIterator.next();

                            Long value = userInfoJSONObject.getLong(key);
                            userInfoMap.put(key, value);
                        }
                    }
                    catch(Exception exc) { exc.printStackTrace(); }
                }

                AppSupport.getInstance().updateQuantityOfItemInCart((int)transactionItem.getQuantity(),transactionItem,null);

                // For a stack, the flavour choices stored on its cart entry are copied back onto
                // the stack's items.
                setFlavorSelectionsForStack(transactionItem.getStack());
            }
        }

        // Clearing transaction is what switches the list, the totals and the button text to cart
        // mode in the rebuild below.
        transaction = null;
        ((MainActivity)getActivity()).updateNavBar(null,false);

        populateCartROItems();

        Intent dialogIntent = new Intent("ShowDialog");
        dialogIntent.putExtra("Message",getString(R.string.transaction_added_to_cart));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dialogIntent);
    }

    /**
     * Called from onResume and whenever this fragment returns to the top of the back stack.
     */
    private void performOnResumeActions()
    {
        Log.d(LOGTAG,"PERFORMING ON RESUME ACTIONS");

        finalStockCheckDone = false;
    }

    /**
     * Rebuilds cartROItems and returns whether every cart entry was in stock. Past-order mode
     * lists the transaction's items and returns true without touching the cart. Cart mode looks up
     * each cart entry in Realm and sorts out two kinds of bad entries. Entries whose object no
     * longer exists are removed with a message but leave the result true. Entries short of stock
     * are removed, marked liked and reported, and make the result false. Finally it saves the
     * cart, sorts, and refreshes the list and totals.
     */
    private boolean populateCartROItems()
    {
        cartROItems.clear();

        if (this.transaction != null)
        {
            for (TransactionItem transactionItem : transaction.getItems())
            {
                cartROItems.add(transactionItem);
            }

            calculateLineItemDiscountsAndPromosAndUpdateCartInfoView();

            return true;
        }

        // One Realm write transaction spans the rebuild, because quantities, voucher discounts,
        // liked flags and stack selections are written to Realm objects below. It is committed
        // after the cart entries have been pruned.
        DataManager.getInstance().generalRealm.beginTransaction();

        // Promo entries are dropped from the cart here. The totals step at the end adds back those
        // that still apply.
        AppSupport.getInstance().removeAllPromoProductsFromCart();

        // get remote IDs
        ArrayList<Number> productRemoteIDs = new ArrayList<Number>();
        ArrayList<Number> subProductRemoteIDs = new ArrayList<Number>();
        ArrayList<Number> stackRemoteIDs = new ArrayList<Number>();

        // Missing lists hold cart IDs that Realm no longer has. Unavailable lists hold IDs that
        // were found but are short of stock.
        ArrayList<Number> missingProductRemoteIDs = new ArrayList<Number>();
        ArrayList<Number> missingSubProductRemoteIDs = new ArrayList<Number>();
        ArrayList<Number> missingStackRemoteIDs = new ArrayList<Number>();

        ArrayList<Long> unavailableProductRemoteIDs = new ArrayList<Long>();
        ArrayList<Long> unavailableSubProductRemoteIDs = new ArrayList<Long>();
        ArrayList<Long> unavailableStackRemoteIDs = new ArrayList<Long>();

        ArrayList<String> removedItemNames = new ArrayList<String>();
        ArrayList<String> unavailableItemNames = new ArrayList<String>();

        // Each cart entry is a map with IsProduct, IsSubProduct and IsStack flags and a RemoteID;
        // the casts require a Boolean and a Long. The flags are checked in that order, so an entry
        // is filed under the first one that is set.
        for (LinkedHashMap<String, Object> itemInfoMap : AppSupport.getInstance().cartItems)
        {
            boolean isProduct = (boolean) itemInfoMap.get("IsProduct");
            boolean isSubProduct = (boolean) itemInfoMap.get("IsSubProduct");
            boolean isStack = (boolean) itemInfoMap.get("IsStack");

            if (isProduct)
            {
                productRemoteIDs.add((long) itemInfoMap.get("RemoteID"));
            }
            else if (isSubProduct) subProductRemoteIDs.add((long)itemInfoMap.get("RemoteID"));
            else if (isStack) stackRemoteIDs.add((long) itemInfoMap.get("RemoteID"));
        }

        // get results
        RealmResults<Stack> stackResults;
        RealmResults<Product> productResults;
        RealmResults<SubProduct> subProductResults;

        if (stackRemoteIDs.size() > 0)
        {
            stackResults = (RealmResults<Stack>) DataManager.getInstance().resultsForRealmQuery(null, "Stack", "id", stackRemoteIDs);

            // check to add new stacks, with quantity set
            for (int i = 0; i < stackResults.size(); i++)
            {
                Stack stack = stackResults.get(i);

                // The stack's quantity is the count AppSupport reports for it across cart entries.
                int quantity = AppSupport.getInstance().countOfItemInCart(stack);
                stack.setQuantityInCart(quantity);

                // get user info dict from basket
                LinkedHashMap<String, Long> userInfoMapFromCart = null;
                // The first cart entry with this stack's ID supplies the flavour choices. These
                // form a map from stack item ID, as text, to the chosen sub-product ID, and the
                // map is null when the entry has none.
                for (LinkedHashMap<String, Object> itemInfoMap : AppSupport.getInstance().cartItems)
                {
                    boolean isStack = (boolean) itemInfoMap.get("IsStack");

                    if (isStack)
                    {
                        long remoteID = (long) itemInfoMap.get("RemoteID");

                        if (remoteID == stack.getId())
                        {
                            userInfoMapFromCart = (LinkedHashMap<String, Long>) itemInfoMap.get("UserInfoMap");

                            break;
                        }
                    }
                }

                // AppSupport.stackIsInStock decides availability, given the stored choices.
                // In-stock stacks also have those choices copied onto their items.
                if (AppSupport.getInstance().stackIsInStock(stack,userInfoMapFromCart))
                {
                    // in stock
                    cartROItems.add(stack);

                    setFlavorSelectionsForStack(stack);
                }
                else
                {
                    // not in stock
                    unavailableStackRemoteIDs.add(stack.getId());
                    unavailableItemNames.add(stack.getName());
                }
            }

            // A count mismatch starts a search for cart IDs absent from the results. For example,
            // cart IDs 5, 7 and 9 with results for 5 and 9 give missing [7]. If the cart lists one
            // ID twice, the counts differ but every ID is found, so nothing is marked missing.
            if (stackResults.size() != stackRemoteIDs.size())
            {
                // an item in the cart wasn't retrieved in the realm query above, likely because it was removed
                for (Number number : stackRemoteIDs)
                {
                    boolean found = false;

                    for (Stack stack : stackResults)
                    {
                        if (stack.getId() == number.longValue())
                        {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        missingStackRemoteIDs.add(number);
                    }
                }
            }
        }

        if (productRemoteIDs.size() > 0)
        {
            productResults = (RealmResults<Product>) DataManager.getInstance().resultsForRealmQuery(null, "Product", "id", productRemoteIDs);

            // check to add new products, with quantity set
            for (Product product : productResults)
            {
                // check stock availability
                int quantity = AppSupport.getInstance().countOfItemInCart(product);
                // Quantity comes from the cart entries, and the voucher discount is reset to 0 on
                // every rebuild.
                product.setQuantityInCart(quantity);
                product.setAvailableVoucherDiscountPercentage(0);

                // Stock must cover the loose quantity plus the quantity used inside stacks. For
                // example, stock 5 with 3 in the cart and 2 in stacks gives 5 >= 5, which counts
                // as in stock; with stock 4 the product is short.
                if (product.getStock_level() >= product.getQuantityInCart() + product.getQuantityInCartForStack())
                {
                    // in stock
                    cartROItems.add(product);
                }
                else
                {
                    // not in stock
                    product.setLiked(true);

                    // A short product is marked liked just above, and its ID and name are then
                    // kept for removal and for the message.
                    unavailableProductRemoteIDs.add(product.getId());
                    unavailableItemNames.add(product.getName());
                }
            }

            if (productResults.size() != productRemoteIDs.size())
            {
                // an item in the cart wasn't retrieved in the realm query above, likely because it was removed
                for (Number number : productRemoteIDs)
                {
                    boolean found = false;

                    for (Product product : productResults)
                    {
                        if (product.getId() == number.longValue())
                        {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        missingProductRemoteIDs.add(number);
                    }
                }
            }
        }

        if (subProductRemoteIDs.size() > 0)
        {
            subProductResults = (RealmResults<SubProduct>) DataManager.getInstance().resultsForRealmQuery(null, "SubProduct", "id", subProductRemoteIDs);

            // check to add new sub-products, with quantity set
            for (SubProduct subProduct : subProductResults)
            {
                int quantity = AppSupport.getInstance().countOfItemInCart(subProduct);
                subProduct.setQuantityInCart(quantity);
                subProduct.setAvailableVoucherDiscountPercentage(0);

                // The same stock rule as for products: stock must cover the cart quantity plus the
                // quantity inside stacks.
                if (subProduct.getStock_level() >= subProduct.getQuantityInCart() + subProduct.getQuantityInCartForStack())
                {
                    // in stock
                    cartROItems.add(subProduct);
                }
                else
                {
                    // not in stock
                    subProduct.setLiked(true);

                    unavailableSubProductRemoteIDs.add(subProduct.getId());
                    unavailableItemNames.add(subProduct.getName());
                }
            }

            if (subProductResults.size() != subProductRemoteIDs.size())
            {
                // an item in the cart wasn't retrieved in the realm query above, likely because it was removed
                for (Number number : subProductRemoteIDs)
                {
                    boolean found = false;

                    for (SubProduct subProduct : subProductResults)
                    {
                        if (subProduct.getId() == number.longValue())
                        {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        missingSubProductRemoteIDs.add(number);
                    }
                }
            }
        }

        // Only short stock sets this to false. Entries removed because they were missing still let
        // the checkout click go through.
        boolean isEverythingInStock = true;

        if (missingProductRemoteIDs.size() > 0 || missingSubProductRemoteIDs.size() > 0 || missingStackRemoteIDs.size() > 0)
        {
            // remove from basket
            for (Number remoteID : missingProductRemoteIDs)
            {
                // For each missing ID, the first cart entry of the same type and ID is removed,
                // and its stored Name is kept for the message. The break stops the scan right
                // after the removal, so the shifted indices are never walked.
                for (int i = 0; i < AppSupport.getInstance().cartItems.size(); i++)
                {
                    LinkedHashMap<String,Object> itemInfoMap = AppSupport.getInstance().cartItems.get(i);

                    boolean isProduct = (boolean) itemInfoMap.get("IsProduct");
                    long rlmObjRemoteID = (long)itemInfoMap.get("RemoteID");

                    if (isProduct && rlmObjRemoteID == remoteID.longValue())
                    {
                        removedItemNames.add((String)itemInfoMap.get("Name"));

                        AppSupport.getInstance().cartItems.remove(i);
                        break;
                    }
                }
            }

            for (Number remoteID : missingSubProductRemoteIDs)
            {
                for (int i = 0; i < AppSupport.getInstance().cartItems.size(); i++)
                {
                    LinkedHashMap<String,Object> itemInfoMap = AppSupport.getInstance().cartItems.get(i);

                    boolean isSubProduct = (boolean) itemInfoMap.get("IsSubProduct");
                    long rlmObjRemoteID = (long)itemInfoMap.get("RemoteID");

                    if (isSubProduct && rlmObjRemoteID == remoteID.longValue())
                    {
                        removedItemNames.add((String)itemInfoMap.get("Name"));

                        AppSupport.getInstance().cartItems.remove(i);
                        break;
                    }
                }
            }

            for (Number remoteID : missingStackRemoteIDs)
            {
                for (int i = 0; i < AppSupport.getInstance().cartItems.size(); i++)
                {
                    LinkedHashMap<String,Object> itemInfoMap = AppSupport.getInstance().cartItems.get(i);

                    boolean isStack = (boolean) itemInfoMap.get("IsStack");
                    long rlmObjRemoteID = (long)itemInfoMap.get("RemoteID");

                    if (isStack && rlmObjRemoteID == remoteID.longValue())
                    {
                        removedItemNames.add((String)itemInfoMap.get("Name"));

                        AppSupport.getInstance().cartItems.remove(i);
                        break;
                    }
                }
            }

            // Names are listed one per line under the heading. Two names give the heading, a
            // newline, the first name, a newline, then the second.
            String noAvailabilityItemsStr = "";
            for (String name : removedItemNames) noAvailabilityItemsStr += "\n" + name;
            String alertDialogMessage = getString(R.string.items_no_longer_available) + noAvailabilityItemsStr;

            Intent dialogIntent = new Intent("ShowDialog");
            dialogIntent.putExtra("Message", alertDialogMessage);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dialogIntent);
        }

        if (unavailableProductRemoteIDs.size() > 0 || unavailableSubProductRemoteIDs.size() > 0 || unavailableStackRemoteIDs.size() > 0)
        {
            // Short items leave the cart the same way, but their names come from the Realm objects
            // gathered above. A single rebuild can send both this message and the missing-items
            // one.
            isEverythingInStock = false;

            // remove from basket
            for (Number remoteID : unavailableProductRemoteIDs)
            {
                for (int i = 0; i < AppSupport.getInstance().cartItems.size(); i++)
                {
                    LinkedHashMap<String,Object> itemInfoMap = AppSupport.getInstance().cartItems.get(i);

                    boolean isProduct = (boolean) itemInfoMap.get("IsProduct");
                    long rlmObjRemoteID = (long)itemInfoMap.get("RemoteID");

                    if (isProduct && rlmObjRemoteID == remoteID.longValue())
                    {
                        AppSupport.getInstance().cartItems.remove(i);
                        break;
                    }
                }
            }

            for (Number remoteID : unavailableSubProductRemoteIDs)
            {
                for (int i = 0; i < AppSupport.getInstance().cartItems.size(); i++)
                {
                    LinkedHashMap<String,Object> itemInfoMap = AppSupport.getInstance().cartItems.get(i);

                    boolean isSubProduct = (boolean) itemInfoMap.get("IsSubProduct");
                    long rlmObjRemoteID = (long)itemInfoMap.get("RemoteID");

                    if (isSubProduct && rlmObjRemoteID == remoteID.longValue())
                    {
                        AppSupport.getInstance().cartItems.remove(i);
                        break;
                    }
                }
            }

            for (Number remoteID : unavailableStackRemoteIDs)
            {
                for (int i = 0; i < AppSupport.getInstance().cartItems.size(); i++)
                {
                    LinkedHashMap<String,Object> itemInfoMap = AppSupport.getInstance().cartItems.get(i);

                    boolean isStack = (boolean) itemInfoMap.get("IsStack");
                    long rlmObjRemoteID = (long)itemInfoMap.get("RemoteID");

                    if (isStack && rlmObjRemoteID == remoteID.longValue())
                    {
                        AppSupport.getInstance().cartItems.remove(i);
                        break;
                    }
                }
            }

            String noAvailabilityItemsStr = "";
            for (String name : unavailableItemNames) noAvailabilityItemsStr += "\n" + name;
            // A blank line separates the list of names from the closing note.
            String alertDialogMessage = getString(R.string.out_of_stock_removed_from_basket) + noAvailabilityItemsStr + "\n\n" + getString(R.string.out_of_stock_favorited);

            Intent dialogIntent = new Intent("ShowDialog");
            dialogIntent.putExtra("Message",alertDialogMessage);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dialogIntent);
        }

        // The cart entries are written out only after the commit, so the stored cart matches the
        // pruned list.
        DataManager.getInstance().generalRealm.commitTransaction();

        // serialize
        AppSupport.getInstance().serializeObject(AppSupport.getInstance().cartItems,AppSupport.SerializedFilenameCartItems);

        // Sorting runs before the totals step, so the promo products that step appends end up
        // after the sorted rows. itemsAdapter is null on the first call from onCreateView, hence
        // the check below.
        sortAlphabetically();

        // then refresh adapter data
        if (itemsAdapter != null) itemsAdapter.notifyDataSetChanged();

        // hide or show no results message
        if (cartROItems.size() == 0) noResultsTV.setVisibility(TextView.VISIBLE);
        else noResultsTV.setVisibility(TextView.GONE);

        // Also fills the bottom bar and re-adds promo products; it returns early while the views
        // are not set up.
        calculateLineItemDiscountsAndPromosAndUpdateCartInfoView();

        return isEverythingInStock;
    }

    /**
     * Copies stored flavour choices onto a stack's items. It reads the UserInfoMap of the first
     * cart entry with the stack's ID and loads every chosen sub-product in one query. Then, for
     * each stack item, it looks up the item's ID as text and selects the loaded sub-product with
     * that ID. Items with no key, or whose sub-product no longer exists, keep their current
     * selection, and with no map nothing changes. When called from populateCartROItems, it runs
     * inside that method's write transaction.
     */
    private void setFlavorSelectionsForStack(Stack stackFromContext)
    {
        // get user info dict from basket
        LinkedHashMap<String, Long> userInfoMap = null;
        for (LinkedHashMap<String, Object> itemInfoMap : AppSupport.getInstance().cartItems)
        {
            boolean isStack = (boolean) itemInfoMap.get("IsStack");

            if (isStack)
            {
                long remoteID = (long) itemInfoMap.get("RemoteID");

                if (remoteID == stackFromContext.getId())
                {
                    userInfoMap = (LinkedHashMap<String, Long>) itemInfoMap.get("UserInfoMap");

                    break;
                }
            }
        }

        if (userInfoMap != null)
        {
            // get sub-products

            ArrayList<Number> subProductRemoteIDs = new ArrayList<Number>();

            // The map values are the sub-product IDs; the keys are only used later, to match stack
            // items.
            for (Object key : userInfoMap.keySet())
            {
                Number remoteID = userInfoMap.get(key);
                subProductRemoteIDs.add(remoteID);
            }

            RealmResults<SubProduct> subProductRealmResults = (RealmResults<SubProduct>) DataManager.getInstance().resultsForRealmQuery(null,"SubProduct","id",subProductRemoteIDs);

            // set selections in stack from context
            for (int i = 0; i < stackFromContext.getStackItems().size(); i++)
            {
                StackItem stackItem = stackFromContext.getStackItems().get(i);

                Long selectionRemoteID = userInfoMap.get(String.valueOf(stackItem.getId()));

                if (selectionRemoteID != null)
                {
                    for (SubProduct subProduct : subProductRealmResults)
                    {
                        if (subProduct.getId() == selectionRemoteID)
                        {
                            stackItem.setSelectedSubProduct(subProduct);

                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws each row from cartROItems. Row views are reused, so listeners are attached once, when
     * a row is created, and they find their item through the view's tag at click time. For that
     * reason getView sets those tags again on every bind. The layout given to super goes unused,
     * because getView inflates cart_row itself.
     */
    private class ItemsAdapter extends ArrayAdapter<RealmObject>
    {
        private Context context;

        public ItemsAdapter(Context context)
        {
            super(context, R.layout.companies_row, cartROItems);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            View rowView = convertView;

            if (rowView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.cart_row, parent, false);

                // holder pattern
                viewHolder = new ViewHolder();
                // The holder is stored as the row's tag, so a reused row skips the findViewById
                // calls.
                rowView.setTag(viewHolder);

                viewHolder.imageIV = (ImageView) rowView.findViewById(R.id.productsIV);
                viewHolder.nameTV = (TextView) rowView.findViewById(R.id.productsNameTV);
                viewHolder.nameTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                viewHolder.companyTV = (TextView) rowView.findViewById(R.id.productsCompanyTV);
                viewHolder.companyTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                viewHolder.priceTV = (TextView) rowView.findViewById(R.id.productsPriceTV);
                viewHolder.priceTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                viewHolder.favoriteIV = (ImageView) rowView.findViewById(R.id.productsFavoriteIV);

                // Flips the liked flag inside a Realm write transaction and swaps the icon to
                // match. A tag that is neither a Product nor a SubProduct, such as the null set
                // for stack rows, changes no data and shows the plain icon.
                viewHolder.favoriteIV.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ImageView iv = (ImageView) v;
                        Object itemTag = v.getTag();

                        Product product = null;
                        SubProduct subProduct = null;
                        if (itemTag instanceof Product) product = (Product) itemTag;
                        else if (itemTag instanceof SubProduct) subProduct = (SubProduct) itemTag;

                        DataManager.getInstance().generalRealm.beginTransaction();

                        boolean newLikedValue = false;

                        if (product != null)
                        {
                            if (!product.isLiked()) {
                                product.setLiked(true);
                                newLikedValue = true;
                            } else product.setLiked(false);
                        }
                        else if (subProduct != null)
                        {
                            if (!subProduct.isLiked()) {
                                subProduct.setLiked(true);
                                newLikedValue = true;
                            } else subProduct.setLiked(false);
                        }
                        if (newLikedValue)
                        {
                            iv.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected));
                        }
                        else
                        {
                            iv.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon));
                        }

                        DataManager.getInstance().generalRealm.commitTransaction();
                    }
                });

                viewHolder.cartQuantityTV = (TextView) rowView.findViewById(R.id.cartQuantityTV);
                viewHolder.cartQuantityTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                viewHolder.cartRemoveButtonTV = (TextView) rowView.findViewById(R.id.cartRemoveButtonTV);
                viewHolder.cartRemoveButtonTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                GradientDrawable removeButtonDrawable = (GradientDrawable) viewHolder.cartRemoveButtonTV.getBackground();
                removeButtonDrawable.setColor(getResources().getColor(R.color.app_main_color));

                viewHolder.cartRemoveButtonTV.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final Object item = v.getTag();

                        // Asks for confirmation. Yes sets the item's quantity to 0 through
                        // AppSupport, then rebuilds and redraws the list.
                        if (item == null) return;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.cart_confirm_removal));
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (item instanceof Product)
                                {
                                    Product product = (Product) item;

                                    AppSupport.getInstance().updateQuantityOfItemInCart(0, product, null);
                                }
                                else if (item instanceof SubProduct)
                                {
                                    SubProduct subProduct = (SubProduct) item;

                                    AppSupport.getInstance().updateQuantityOfItemInCart(0, subProduct, null);
                                }
                                else if (item instanceof Stack)
                                {
                                    Stack stack = (Stack) item;

                                    AppSupport.getInstance().updateQuantityOfItemInCart(0,stack,null);
                                }
                                else if (item instanceof PromoProduct)
                                {
                                    PromoProduct promoProduct = (PromoProduct) item;

                                    AppSupport.getInstance().updateQuantityOfItemInCart(0,promoProduct,null);
                                }

                                populateCartROItems();
                                itemsAdapter.notifyDataSetChanged();
                            }
                        });

                        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                });

                viewHolder.cartChangeQuantityButtonTV = (TextView) rowView.findViewById(R.id.cartChangeQuantityButtonTV);
                viewHolder.cartChangeQuantityButtonTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                GradientDrawable changeQuantityDrawable = (GradientDrawable) viewHolder.cartChangeQuantityButtonTV.getBackground();
                changeQuantityDrawable.setColor(getResources().getColor(R.color.app_white_180));

                viewHolder.cartChangeQuantityButtonTV.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final Object item = v.getTag();

                        if (item == null) return;

                        // quantity options 1 to 10
                        final int maxQuantity = 10;

                        // Offers quantities 1 to 10, and the picked index maps to index + 1.
                        // Choosing "4" arrives as which = 3, giving newQuantity 4, which is then
                        // set through AppSupport before the list is rebuilt.
                        ArrayList<String> quantityStrings = new ArrayList<String>();
                        int startQuantity = 1;
                        for (int i = startQuantity; i < maxQuantity + 1; i++) quantityStrings.add(String.valueOf(i));

                        CharSequence[] items = quantityStrings.toArray(new CharSequence[quantityStrings.size()]);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.cart_change_quantity)
                                .setItems(items, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        int newQuantity = which + 1;

                                        if (item instanceof Product)
                                        {
                                            Product product = (Product) item;

                                            AppSupport.getInstance().updateQuantityOfItemInCart(newQuantity,product,null);
                                        }
                                        else if (item instanceof SubProduct)
                                        {
                                            SubProduct subProduct = (SubProduct) item;

                                            AppSupport.getInstance().updateQuantityOfItemInCart(newQuantity,subProduct,null);
                                        }
                                        else if (item instanceof Stack)
                                        {
                                            Stack stack = (Stack) item;

                                            AppSupport.getInstance().updateQuantityOfItemInCart(newQuantity,stack,null);
                                        }
                                        else if (item instanceof PromoProduct)
                                        {
                                            PromoProduct promoProduct = (PromoProduct) item;

                                            AppSupport.getInstance().updateQuantityOfItemInCart(newQuantity,promoProduct,null);
                                        }

                                        populateCartROItems();
                                        itemsAdapter.notifyDataSetChanged();
                                    }
                                });

                        builder.create().show();
                    }
                });

                viewHolder.innerRingV = rowView.findViewById(R.id.productsInnerRingV);
                viewHolder.outerRingV = rowView.findViewById(R.id.productsOuterRingV);

            }
            else
            {
                // view already defined, retrieve holder
                viewHolder = (ViewHolder) rowView.getTag();
            }

            Object realmObject = cartROItems.get(position);

            Product product = null;
            SubProduct subProduct = null;
            Stack stack = null;
            PromoProduct promoProduct = null;

            boolean isTransactionItem = false;
            boolean isProduct = false;
            boolean isSubProduct = false;
            boolean isStack = false;

            // A TransactionItem is unwrapped to its product, sub-product or stack, checked in that
            // order. It is flagged so the branches below use its recorded price and quantity and
            // skip promo discounts.
            if (realmObject instanceof TransactionItem)
            {
                isTransactionItem = true;

                TransactionItem transactionItem = (TransactionItem) realmObject;

                if (transactionItem.getProduct() != null) {
                    product = transactionItem.getProduct();
                    isProduct = true;
                }
                else if (transactionItem.getSubProduct() != null) {
                    subProduct = transactionItem.getSubProduct();
                    isSubProduct = true;
                }
                else if (transactionItem.getStack() != null) {
                    stack = transactionItem.getStack();
                    isStack = true;
                }
            }

            String nameToUse = "";
            String subTitleToUse = "";
            Image image = null;
            RealmList<Image> images = null;
            // Defaults for a row no branch matches: the price -1 shows as free, the quantity shows
            // as 0 and the name is blank.
            boolean hideFavorite = isTransactionItem;
            double priceToUse = -1;
            float discountToUse = 0;
            boolean isPromo = false;
            long quantity = 0;

            // Live cart rows use the current price, the cart quantity and AppSupport's promo
            // discount; past-order rows use only the recorded values.
            if (realmObject instanceof Product || isProduct)
            {
                if (!isTransactionItem) product = (Product) realmObject;
                else product = ((TransactionItem)realmObject).getProduct();

                nameToUse = product.getName();
                image = product.getPrimaryImage();
                images = product.getImages();

                if (product.getCompany() != null && product.getCompany().getName() != null) subTitleToUse = product.getCompany().getName();

                if (isTransactionItem)
                {
                    TransactionItem transactionItem = (TransactionItem) realmObject;
                    priceToUse = transactionItem.getPrice();
                    quantity = transactionItem.getQuantity();
                }
                else
                {
                    priceToUse = product.getPrice();
                    quantity = product.getQuantityInCart();
                    discountToUse = AppSupport.getInstance().promoDiscountForCartItem(product);
                }
            }
            else if (realmObject instanceof SubProduct || isSubProduct)
            {
                if (!isTransactionItem) subProduct = (SubProduct) realmObject;
                else subProduct = ((TransactionItem)realmObject).getSubProduct();

                nameToUse = subProduct.getName();
                image = subProduct.getPrimaryImage();
                images = subProduct.getImages();

                if (subProduct.getParentProduct() != null && subProduct.getParentProduct().getName() != null) subTitleToUse = subProduct.getParentProduct().getName();

                if (isTransactionItem)
                {
                    TransactionItem transactionItem = (TransactionItem) realmObject;
                    priceToUse = transactionItem.getPrice();
                    quantity = transactionItem.getQuantity();
                }
                else
                {
                    priceToUse = subProduct.getPrice();
                    quantity = subProduct.getQuantityInCart();
                    discountToUse = AppSupport.getInstance().promoDiscountForCartItem(subProduct);
                }
            }
            else if (realmObject instanceof Stack || isStack)
            {
                if (!isTransactionItem) stack = (Stack) realmObject;
                else stack = ((TransactionItem)realmObject).getStack();

                nameToUse = stack.getName();
                image = stack.getImage();

                if (stack.getSummaryInfo() != null) subTitleToUse = stack.getSummaryInfo();

                if (isTransactionItem)
                {
                    TransactionItem transactionItem = (TransactionItem) realmObject;
                    priceToUse = transactionItem.getPrice();
                    quantity = transactionItem.getQuantity();
                }
                else
                {
                    priceToUse = stack.getPrice();
                    quantity = stack.getQuantityInCart();
                    discountToUse = AppSupport.getInstance().promoDiscountForCartItem(stack);
                }
            }
            else if (realmObject instanceof PromoProduct)
            {
                // Promo rows show price 0, which reads as free, hide the favourite icon and carry
                // the promo label.
                promoProduct = (PromoProduct) realmObject;

                nameToUse = promoProduct.getName();
                image = promoProduct.getImage();

                if (promoProduct.getOverview() != null) subTitleToUse = promoProduct.getOverview();

                quantity = promoProduct.getQuantityInCart();

                hideFavorite = true;

                priceToUse = 0;

                isPromo = true;
            }
            viewHolder.nameTV.setText(nameToUse);

            // Without a primary image, the lowest sort group wins, then the lowest sort index
            // within that group; 10000 serves as the starting value. For example, images at (group
            // 1, index 2), (group 0, index 5) and (group 0, index 1) pick group 0, index 1. The
            // winner is stored as the product's or sub-product's primary image, so later binds
            // find it directly.
            if (image == null && images != null)
            {
                Image bestImage = null;
                int bestIndex = 10000;
                int bestGroup = 10000;

                for (Image imageObj : images)
                {
                    if (imageObj.getSortGroupIndex() < bestGroup)
                    {
                        bestGroup = imageObj.getSortGroupIndex();
                        bestIndex = imageObj.getSortIndex();

                        bestImage = imageObj;
                    }
                    else if (imageObj.getSortGroupIndex() == bestGroup && imageObj.getSortIndex() < bestIndex)
                    {
                        bestIndex = imageObj.getSortIndex();

                        bestImage = imageObj;
                    }
                }

                image = bestImage;

                if (image != null && product != null) product.setPrimaryImage(image);
                else if (image != null && subProduct != null) subProduct.setPrimaryImage(image);
            }

            // Cleared first, so a reused row does not keep showing the previous item's picture
            // while Picasso loads or when this item has none.
            viewHolder.imageIV.setImageDrawable(null);

            if (image != null && image.getImage() != null)
            {
                // The thumbnail variant of the stored image file name is loaded, not the full
                // image.
                String fileName = AppSupport.getInstance().appendPostfixToFilename(image.getImage(), "_thumbnail");
                Picasso.with(getActivity()).load(fileName).into(viewHolder.imageIV);
            }

            // Shown for live cart rows other than promos. A stack row shows the plain icon with a
            // null tag, so tapping it changes no data.
            if (!hideFavorite)
            {
                viewHolder.favoriteIV.setVisibility(View.VISIBLE);

                if ((product != null && product.isLiked()) || (subProduct != null && subProduct.isLiked()))
                {
                    Drawable drawable = ContextCompat.getDrawable(getActivity(),R.drawable.favorite_icon_selected);
                    viewHolder.favoriteIV.setImageDrawable(drawable);
                }
                else
                {
                    Drawable drawable = ContextCompat.getDrawable(getActivity(),R.drawable.favorite_icon);
                    viewHolder.favoriteIV.setImageDrawable(drawable);
                }

                if (product != null) viewHolder.favoriteIV.setTag(product);
                else if (subProduct != null) viewHolder.favoriteIV.setTag(subProduct);
                else viewHolder.favoriteIV.setTag(null);
            }
            else
            {
                viewHolder.favoriteIV.setVisibility(View.INVISIBLE);
            }

            viewHolder.companyTV.setText(subTitleToUse);

            // A zero or negative price reads as free: promo rows use 0, and -1 stays when no
            // branch matched.
            if (priceToUse <= 0.0) viewHolder.priceTV.setText(getString(R.string.free).toUpperCase());
            else viewHolder.priceTV.setText(AppSupport.getInstance().currencySymbol + String.format("%.2f",priceToUse));


            String cartQuantityText = getString(R.string.quantity) + ": " + String.valueOf(quantity);
            // For example, quantity 2 with a discount of 1.5 shows the quantity line, then a
            // discount line with the currency symbol and 1.50. The promo label is added only when
            // there is no discount.
            if (discountToUse > 0) cartQuantityText += "\n" + getString(R.string.discount) + ": " + AppSupport.getInstance().currencySymbol + String.format("%.2f",discountToUse);
            else if (isPromo) cartQuantityText = getString(R.string.promo_product) + "\n" + cartQuantityText;

            viewHolder.cartQuantityTV.setText(cartQuantityText);

            // INVISIBLE rather than GONE keeps the row layout the same for every item.
            if (isTransactionItem || isPromo)
            {
                // don't allow any item changes to a transaction
                viewHolder.cartRemoveButtonTV.setVisibility(TextView.INVISIBLE);
            }
            else
            {
                if (product != null) viewHolder.cartRemoveButtonTV.setTag(product);
                else if (subProduct != null) viewHolder.cartRemoveButtonTV.setTag(subProduct);
                else if (stack != null) viewHolder.cartRemoveButtonTV.setTag(stack);

                viewHolder.cartRemoveButtonTV.setVisibility(TextView.VISIBLE);
            }

            // Same rule as the remove button; visible buttons take the current item as their tag
            // for the click handler.
            if (isTransactionItem || isPromo)
            {
                // don't allow any item changes to a transaction
                viewHolder.cartChangeQuantityButtonTV.setVisibility(TextView.INVISIBLE);
            }
            else
            {
                if (product != null) viewHolder.cartChangeQuantityButtonTV.setTag(product);
                else if (subProduct != null) viewHolder.cartChangeQuantityButtonTV.setTag(subProduct);
                else if (stack != null) viewHolder.cartChangeQuantityButtonTV.setTag(stack);

                viewHolder.cartChangeQuantityButtonTV.setVisibility(TextView.VISIBLE);
            }

            return rowView;
        }

        /**
         * Child views cached per row view; it is created once, when the row is inflated.
         */
        private class ViewHolder
        {
            ImageView imageIV, favoriteIV;
            TextView nameTV, companyTV, priceTV, cartQuantityTV, cartRemoveButtonTV, cartChangeQuantityButtonTV;
            View innerRingV, outerRingV;
        }
    }

    /**
     * Returns early if a dialog is already up, so repeated checkout taps show only one. The dialog
     * cannot be cancelled, so the user waits for a stock result.
     */
    private void showProgressDialog()
    {
        if (progressDialog != null)
        {
            return;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    /**
     * Orders rows by name with String.compareTo, which is case-sensitive, so uppercase letters
     * sort before lowercase. Objects of any other type, such as TransactionItems, compare as the
     * empty string.
     */
    private void sortAlphabetically()
    {
        Collections.sort(cartROItems, new Comparator<Object>()
        {
            public int compare(Object o1, Object o2)
            {
                String s1 = "", s2 = "";

                if (o1 instanceof Product) s1 = ((Product)o1).getName();
                else if (o1 instanceof SubProduct) s1 = ((SubProduct)o1).getName();
                else if (o1 instanceof Stack) s1 = ((Stack)o1).getName();
                else if (o1 instanceof PromoProduct) s1 = ((PromoProduct)o1).getName();

                if (o2 instanceof Product) s2 = ((Product)o2).getName();
                else if (o2 instanceof SubProduct) s2 = ((SubProduct)o2).getName();
                else if (o2 instanceof Stack) s2 = ((Stack)o2).getName();
                else if (o2 instanceof PromoProduct) s2 = ((PromoProduct)o2).getName();

                return s1.compareTo(s2);
            }
        });
    }

    /**
     * Fills the bottom bar with the total price and item count, and in cart mode rebuilds the
     * promo rows. It returns early until onCreateView has set cartInfoRL. The bar is hidden when
     * the count is zero.
     */
    public void calculateLineItemDiscountsAndPromosAndUpdateCartInfoView()
    {
        // views not set up yet
        if (this.cartInfoRL == null) return;

        int numberOfItemsInCart = 0;
        float totalPriceOfItems = 0f;

        if (transaction != null)
        {
            cartInfoVButtonTV.setText(getString(R.string.reorder));

            // In past-order mode, cartROItems holds only TransactionItems, which is what makes
            // this cast hold. Negative prices count as 0, and the long quantity is narrowed into
            // the int count.
            for (TransactionItem item : (ArrayList<TransactionItem>)(ArrayList)this.cartROItems)
            {
                long quantity = item.getQuantity();
                double price = item.getPrice();
                if (price < 0.0) price = 0.0;

                numberOfItemsInCart += quantity;
                totalPriceOfItems += quantity * price;
            }
        }
        else
        {
            // The item count comes from AppSupport's cart, while the price total is summed from
            // the rows below.
            cartInfoVButtonTV.setText(getString(R.string.checkout));

            // there is no transaction, so we will be working with the cart

            // get number of items
            numberOfItemsInCart = AppSupport.getInstance().countOfItemsInCart();

            // remove all promo and other non-basket items from cart
            AppSupport.getInstance().removeAllPromoProductsFromCart();

            // collect promo products
            HashSet<PromoProduct> itemsToAdd = new HashSet<PromoProduct>();

            // Promo rows are taken out of the list without touching the cart, and i steps back so
            // the next row is not skipped. For example, with rows [A, Promo, B], removing index 1
            // moves B there, and i-- makes the loop read index 1 again.
            for (int i = 0; i < this.cartROItems.size(); i++)
            {
                RealmObject realmObjectInCart = this.cartROItems.get(i);

                if (realmObjectInCart instanceof PromoProduct) {
                    // don't add the object, but also don't remove!
                    // just take it out of the array (only temporarily)
                    cartROItems.remove(i);
                    i--;

                    continue;
                }

                // get current price * quantity
                int quantity = 0;
                double price = 0;

                if (realmObjectInCart instanceof Product)
                {
                    Product product = (Product) realmObjectInCart;

                    quantity = product.getQuantityInCart();
                    price = product.getPrice();
                    if (price < 0.0) price = 0.0;
                }
                else if (realmObjectInCart instanceof SubProduct)
                {
                    SubProduct subProduct = (SubProduct) realmObjectInCart;

                    quantity = subProduct.getQuantityInCart();
                    price = subProduct.getPrice();
                    if (price < 0.0) price = 0.0;
                }
                else if (realmObjectInCart instanceof Stack)
                {
                    Stack stack = (Stack) realmObjectInCart;

                    quantity = stack.getQuantityInCart();
                    price = stack.getPrice();
                    if (price < 0.0) price = 0.0;
                }

                // Each row adds price times quantity minus its promo discount. For example, price
                // 4.00, quantity 3 and discount 2.00 add 10.00.
                double itemDiscount = AppSupport.getInstance().promoDiscountForCartItem(realmObjectInCart);

                totalPriceOfItems += (quantity * price) - itemDiscount;

                // check if any promo products must be added to cart
                PromoProduct promoProduct = AppSupport.getInstance().promoProductForCartItem(realmObjectInCart);

                // Promo products go into a set, so a promo triggered by several rows is collected
                // once. Afterwards, each one is put back in the cart with its own quantity and
                // appended to the list after the sorted rows.
                if (promoProduct != null)
                {
                    itemsToAdd.add(promoProduct);
                }
            }

            // add each promo product once
            for (PromoProduct promoProduct : itemsToAdd)
            {
                // add to cart to ensure proper serialization of cart
                AppSupport.getInstance().updateQuantityOfItemInCart(promoProduct.getQuantityInCart(), promoProduct, null);

                // add to cartROItems
                cartROItems.add(promoProduct);
            }
        }

        if (numberOfItemsInCart > 0)
        {
            // Exactly one item uses the singular word, and any larger count uses the plural.
            String itemsStr = numberOfItemsInCart > 1 ? getString(R.string.items) : getString(R.string.item);

            // For example, a total of 12.5 over 2 items gives the currency symbol, "12.50", then "
            // (2 items)".
            String infoStr = AppSupport.getInstance().currencySymbol + String.format("%.2f", totalPriceOfItems) + " (" + String.valueOf(numberOfItemsInCart) + " " + itemsStr + ")";

            if (AppSupport.getInstance().availableRewardCreditPercentage > 0)
            {
                // A second line shows the redeemed reward as a whole percentage: a credit of 0.1
                // shows "10% " before the discount text.
                infoStr += String.format("\n%.0f%% ",AppSupport.getInstance().availableRewardCreditPercentage*100) + getString(R.string.reward_discount_due);
            }

            cartInfoVCountTV.setText(infoStr);

            cartInfoRL.setVisibility(RelativeLayout.VISIBLE);
        }
        else
        {
            cartInfoRL.setVisibility(RelativeLayout.GONE);
        }
    }

    /**
     * Requests shipping options when none were ever stored, or when the stored time is more than
     * 12 hours old. This method only reads that time and does not write it.
     */
    private void updateShippingOptions()
    {
        // get shipping options if not available
        SharedPreferences prefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);

        // A missing key returns the default -1, which means no update was ever recorded.
        long lastUpdateLong = prefs.getLong("LastShippingOptionsUpdateDate",-1);

        if (lastUpdateLong == -1)
        {
            WebServicesManager.getInstance().getShippingOptions();
        }
        else
        {
            // check for update after 12 hours
            Date lastUpdateDate = new Date(lastUpdateLong);
            Date timeNow = new Date();

            long timeInMillis = timeNow.getTime() - lastUpdateDate.getTime();

            // 12 * 60 * 60 * 1000 is 43,200,000 ms, so a fetch made 13 hours ago triggers a new
            // request, while one made 11 hours ago does not.
            if (timeInMillis > 12*60*60*1000)
            {
                WebServicesManager.getInstance().getShippingOptions();
            }
        }
    }
}
