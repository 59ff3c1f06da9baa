/*
 * Drives the checkout step where the user sets a shipping address, a shipping option, delivery
 * notes and an optional voucher before moving on to payment. State lives in fields: the user and
 * the list of cart Realm objects come from newInstance, and the address, option and voucher are
 * gathered on this screen. Every price in the footer is recomputed from those fields by
 * updateFooterSection. Child screens for address editing, option picking and payment are pushed on
 * top of this fragment, and their results come back as local broadcasts handled by the receivers
 * at the end of the class. Voucher codes are checked by a web request, and its success or failure
 * broadcast validates the voucher, applies discounts to cart items and may add a promo product.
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import valtetec.wischual.com.jt.Realm.Address;
import valtetec.wischual.com.jt.Realm.Appuser;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.PromoProduct;
import valtetec.wischual.com.jt.Realm.ShippingOption;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;
import valtetec.wischual.com.jt.Support.WebServicesManager;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreateView reads appuser and cartItemROs straight from fields, so the fragment must be built
 * through newInstance.
 */
public class ShippingFragment extends Fragment {

    private static final String LOGTAG = "ShippingFragment";

    private Appuser appuser;
    /**
     * Either the user's first saved address or one received through an AddressUpdated broadcast;
     * while it is null, option picking, note entry and moving to payment are refused.
     */
    private Address shippingAddress;
    /**
     * Cart contents as Product, SubProduct or PromoProduct Realm objects; the voucher handler
     * removes and appends promo products in this list, and the list is handed on to the payment
     * screen.
     */
    private ArrayList<RealmObject> cartItemROs;
    private EditText shippingAddressET, shippingOptionET, shippingNotesET, voucherCodeET;
    private TextView shippingTotalDiscountHeaderTV, shippingTotalProductsInfoTV, shippingTotalShippingInfoTV, shippingTotalTotalInfoTV, shippingTotalDiscountInfoTV, shippingTotalAmountDueInfoTV, shippingTotalAmountDueHeaderTV;

    /**
     * Holds the code accepted by the last successful GetVoucher response; while it is non-null,
     * taps on the voucher field open no dialog.
     */
    private String voucherCode;
    /**
     * Holds the voucher's fractional discount, e.g. 0.15 for 15 percent; only the confirmation
     * message reads it, since the footer takes per-item discounts from AppSupport.
     */
    private float voucherDiscount;
    /**
     * Holds the promo product added by the current voucher, so that a later voucher can take it
     * out of cartItemROs again.
     */
    private PromoProduct voucherPromoProductRO;
    /**
     * Holds the option shown in the option field and priced in the footer; it is set by
     * checkForFreeShippingOption or a ShippingOptionSelected broadcast, and cleared when a new
     * address no longer offers it.
     */
    private ShippingOption selectedShippingOption;
    /**
     * Lists the options valid for shippingAddress; populateShippingOptions rebuilds it from
     * scratch on every call.
     */
    private ArrayList<ShippingOption> shippingOptions;
    /**
     * Non-null only while a voucher request is in flight; showProgressDialog checks it so that
     * dialogs do not stack.
     */
    private ProgressDialog progressDialog;

    /**
     * appuser must be non-null because onCreateView reads its addresses immediately.
     */
    public static ShippingFragment newInstance(Appuser appuser, ArrayList<RealmObject> cartItemROs)
    {
        ShippingFragment newFragment = new ShippingFragment();
        newFragment.appuser = appuser;
        newFragment.cartItemROs = cartItemROs;
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainLayout = inflater.inflate(R.layout.shipping, container, false);

        // must check for free shipping
        if ((appuser.getAddresses() != null) && (appuser.getAddresses().size() > 0)) {
            // The first saved address becomes the default, and options are filtered against it at
            // once, so a free option can be preselected before the footer is first drawn.
            shippingAddress = appuser.getAddresses().get(0);
            checkForFreeShippingOption();
        }

        ((TextView) mainLayout.findViewById(R.id.shippingHeaderTV)).setTypeface(AppSupport.getInstance().fontSFTextRegular);
        ((TextView) mainLayout.findViewById(R.id.shippingAddressHeaderTV)).setTypeface(AppSupport.getInstance().fontSFTextRegular);
        ((TextView) mainLayout.findViewById(R.id.shippingOptionHeaderTV)).setTypeface(AppSupport.getInstance().fontSFTextRegular);
        ((TextView) mainLayout.findViewById(R.id.shippingNotesHeaderTV)).setTypeface(AppSupport.getInstance().fontSFTextRegular);
        ((TextView) mainLayout.findViewById(R.id.voucherCodeHeaderTV)).setTypeface(AppSupport.getInstance().fontSFTextRegular);
        ((TextView) mainLayout.findViewById(R.id.shippingTotalProductsHeaderTV)).setTypeface(AppSupport.getInstance().fontSFTextRegular);
        ((TextView) mainLayout.findViewById(R.id.shippingTotalShippingHeaderTV)).setTypeface(AppSupport.getInstance().fontSFTextRegular);
        ((TextView) mainLayout.findViewById(R.id.shippingTotalTotalHeaderTV)).setTypeface(AppSupport.getInstance().fontSFTextMedium);
        // The discount and amount-due views are kept in fields because updateFooterSection toggles
        // their visibility on every call.
        shippingTotalDiscountHeaderTV = (TextView) mainLayout.findViewById(R.id.shippingTotalDiscountHeaderTV);
        shippingTotalDiscountHeaderTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        shippingTotalAmountDueHeaderTV = (TextView) mainLayout.findViewById(R.id.shippingTotalAmountDueHeaderTV);
        shippingTotalAmountDueHeaderTV.setTypeface(AppSupport.getInstance().fontSFTextMedium);

        shippingTotalProductsInfoTV = (TextView) mainLayout.findViewById(R.id.shippingTotalProductsInfoTV);
        shippingTotalProductsInfoTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        shippingTotalShippingInfoTV = (TextView) mainLayout.findViewById(R.id.shippingTotalShippingInfoTV);
        shippingTotalShippingInfoTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        shippingTotalShippingInfoTV = (TextView) mainLayout.findViewById(R.id.shippingTotalShippingInfoTV);
        shippingTotalShippingInfoTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        shippingTotalTotalInfoTV = (TextView) mainLayout.findViewById(R.id.shippingTotalTotalInfoTV);
        shippingTotalTotalInfoTV.setTypeface(AppSupport.getInstance().fontSFTextMedium);
        shippingTotalDiscountInfoTV = (TextView) mainLayout.findViewById(R.id.shippingTotalDiscountInfoTV);
        shippingTotalDiscountInfoTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        shippingTotalAmountDueInfoTV = (TextView) mainLayout.findViewById(R.id.shippingTotalAmountDueInfoTV);
        shippingTotalAmountDueInfoTV.setTypeface(AppSupport.getInstance().fontSFTextMedium);

        shippingAddressET = (EditText) mainLayout.findViewById(R.id.shippingAddressET);
        shippingAddressET.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        // shippingAddress may still be null here when the user has no saved address.
        shippingAddressET.setText(AppSupport.getInstance().descriptionForShippingAddress(shippingAddress));
        // Returning true consumes every touch, so the field never takes focus or opens a keyboard;
        // it acts as a button that opens the address editor when the finger lifts.
        shippingAddressET.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // The editor receives the current address, which may be null, and the user;
                    // its result returns as an AddressUpdated broadcast.
                    AddressFragment newFragment = AddressFragment.newInstance(shippingAddress, appuser);
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    String newFragmentTag = newFragment.getClass().getSimpleName();
                    // Using add rather than replace keeps this fragment and its fields alive
                    // underneath, so it can still react to the broadcasts its child sends back.
                    fragmentManager.beginTransaction().add(R.id.container, newFragment, newFragmentTag).addToBackStack(newFragmentTag).commit();

                    // The nav bar refresh runs 200 ms later, giving the asynchronous commit time
                    // to put the new fragment on top.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            // update nav bar
                            ((MainActivity) getActivity()).updateNavBar(null, false);
                        }
                    }, 200);

                    // pass to background
                    performOnPauseActions();
                }

                return true;
            }
        });
        shippingOptionET = (EditText) mainLayout.findViewById(R.id.shippingOptionET);
        shippingOptionET.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        // This field also consumes every touch; the option is chosen in a separate picker screen
        // rather than typed.
        shippingOptionET.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Options are filtered against the address, so without one a dialog request is
                    // broadcast instead of opening the picker.
                    if (shippingAddress == null) {

                        Intent intent = new Intent("ShowDialog");
                        intent.putExtra("Message", getString(R.string.shipping_address_needed_first));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }

                    // else, proceed...
                    else {

                        // The list is rebuilt right before opening so it matches the current
                        // address; the picker also receives the cart cost and weight in kilograms
                        // computed from cartItemROs, and its choice comes back as a
                        // ShippingOptionSelected broadcast.
                        populateShippingOptions();

                        ShippingOptionsFragment newFragment = ShippingOptionsFragment.newInstance(shippingOptions, AppSupport.getInstance().costForCartROItems(cartItemROs), AppSupport.getInstance().weightKGForCartROItems(cartItemROs));
                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                        String newFragmentTag = newFragment.getClass().getSimpleName();
                        fragmentManager.beginTransaction().add(R.id.container, newFragment, newFragmentTag).addToBackStack(newFragmentTag).commit();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {

                                // update nav bar
                                ((MainActivity) getActivity()).updateNavBar(null, false);
                            }
                        }, 200);

                        // pass to background
                        performOnPauseActions();
                    }
                }

                return true;
            }
        });
        shippingNotesET = (EditText) mainLayout.findViewById(R.id.shippingNotesET);
        shippingNotesET.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        // Notes are stored on the address record, so they are preloaded only when an address
        // exists.
        if ((shippingAddress != null) && (shippingAddress.getShippingNotes() != null)) {
            shippingNotesET.setText(shippingAddress.getShippingNotes());
        }
        shippingNotesET.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {

                // Without an address, the touch is consumed and a dialog is requested; with one,
                // returning false lets the EditText take focus and edit normally, and the text is
                // saved to the address only when Next is pressed.
                if ((event.getAction() == MotionEvent.ACTION_UP) && (shippingAddress == null)){

                    Intent intent = new Intent("ShowDialog");
                    intent.putExtra("Message", getString(R.string.provide_shipping_address));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    return true;
                }

                return false;
            }
        });
        voucherCodeET = (EditText) mainLayout.findViewById(R.id.voucherCodeET);
        voucherCodeET.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        // Like the address field, this handler consumes every event, so a code can be entered only
        // through the dialog built below.
        voucherCodeET.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {

                String errorMessage;

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // check voucher code or reward
                    if (AppSupport.getInstance().availableRewardCreditPercentage > 0) {
                        // A reward credit percentage above zero rules out vouchers, so the user
                        // gets an error instead of the code dialog.
                        errorMessage = getString(R.string.error_voucher_unavailable_with_reward);
                    } else {

                        errorMessage = null;
                    }

                    // display error message or add voucher
                    if (errorMessage != null) {

                        Intent intent = new Intent("ShowDialog");
                        intent.putExtra("Message", errorMessage);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                    // else, can add voucher
                    else {

                        // After a voucher is accepted, voucherCode is non-null and further taps do
                        // nothing, so only one voucher can be entered while this fragment lives.
                        if (voucherCode == null) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            final EditText voucherET = new EditText(getActivity());
                            voucherET.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                            // The text size is given in pixels, converted from 20 dp.
                            voucherET.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                            voucherET.setTextColor(getResources().getColor(R.color.app_label_main));
                            builder.setTitle(getString(R.string.voucher_code));
                            builder.setView(voucherET);
                            builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    String code = AppSupport.stringForEditText(voucherET);

                                    // Blank input is ignored and no request is sent.
                                    if ((code != null) && (code.length() > 0)) {

                                        // add hyphen
                                        if (code.length() == 6) {

                                            // A six-character entry is split into two groups of
                                            // three, so abc123 becomes abc-123 and then ABC-123
                                            // after upper-casing; codes of any other length are
                                            // only upper-cased.
                                            code = code.substring(0, 3) + "-" + code.substring(3, 6);
                                        }
                                        code = code.toUpperCase();

                                        // make sure a previous voucher is not currently being applied
                                        voucherCode = null;
                                        // These fields are cleared before the lookup, and
                                        // webServiceSucceeded sets them again only for a voucher
                                        // that passes its checks.
                                        voucherDiscount = 0;
                                        voucherPromoProductRO = null;

                                        // The dialog cannot be cancelled and stays up until a
                                        // GetVoucher success or failure broadcast dismisses it.
                                        showProgressDialog();
                                        WebServicesManager.getInstance().getVoucher(code);
                                    }
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                    }
                }

                return true;
            }
        });

        // update footer section and server request
        updateFooterSection();
        // Asks the server for fresh options when the stored ones are missing or more than 12 hours
        // old; the next populateShippingOptions call reads whatever is stored at that point.
        updateShippingOptions();
        // Shows the option that checkForFreeShippingOption may have preselected; the field stays
        // empty when none was chosen.
        updateShippingOptionField();

        // return to caller
        return mainLayout;
    }

    @Override
    public void onPause() {

        // These five receivers match the ones registered in onResume; performOnPauseActions below
        // also drops the nav-button receiver, so no broadcast reaches this fragment while it is
        // paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(addressUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backStackPopChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(shippingOptionSelectedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webServiceFailed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webServiceSucceeded);

        performOnPauseActions();

        super.onPause();
    }

    @Override
    public void onResume() {

        // Each receiver touches views created in onCreateView, which has already run by the time
        // onResume is called.
        super.onResume();

        // register for notifications
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(addressUpdatedReceiver, new IntentFilter("AddressUpdated"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backStackPopChangeReceiver, new IntentFilter("BackStackPopChange"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(shippingOptionSelectedReceiver, new IntentFilter("ShippingOptionSelected"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(webServiceFailed, new IntentFilter("WebServiceFailed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(webServiceSucceeded, new IntentFilter("WebServiceSucceeded"));

        // The nav-button receiver is registered separately because it is also switched off
        // whenever a child screen is pushed on top.
        performOnResumeActions();
    }

    /**
     * Preselects a free option for the current cart. It requires shippingAddress, because
     * populateShippingOptions filters against it. An option qualifies when the cart cost reaches
     * its free threshold: a cart costing 60 qualifies for thresholds 50 and 60 but not 75. If
     * nothing is selected yet, the first qualifying option is taken. Any qualifying option whose
     * title contains Economy then overrides that choice, and the last such option wins. An earlier
     * selection stays when no option qualifies, or when none of the qualifying options is an
     * Economy option.
     */
    private void checkForFreeShippingOption() {

        // initialize
        populateShippingOptions();
        // The cost is computed once from cartItemROs and compared against every option's
        // threshold.
        float costForCartItems = AppSupport.getInstance().costForCartROItems(cartItemROs);
        ArrayList<ShippingOption> freeShippingOptions = new ArrayList<>();

        // find free options
        for (ShippingOption shippingOption: shippingOptions) {

            if (costForCartItems >= shippingOption.getFreeThreshold()) {

                freeShippingOptions.add(shippingOption);
            }
        }

        // update selected shipping option
        for (ShippingOption shippingOption: freeShippingOptions) {

            if (selectedShippingOption == null) {

                selectedShippingOption = shippingOption;
            }

            if (shippingOption.getTitle().contains("Economy")) {

                selectedShippingOption = shippingOption;
            }
        }
    }

    /**
     * Drops only the nav-button receiver, so Next is not handled here while a child screen is on
     * top; the other receivers stay registered, so this fragment still hears AddressUpdated and
     * ShippingOptionSelected from its children.
     */
    private void performOnPauseActions() {

        // unregister for notifications
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(navButtonClickReceiver);
    }

    /**
     * Called from onResume, and again when a back-stack pop makes this fragment the top one, so
     * Next handling comes back.
     */
    private void performOnResumeActions() {

        // register for notifications
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(navButtonClickReceiver, new IntentFilter("NavButtonClicked"));
    }

    /**
     * Rebuilds shippingOptions from every stored ShippingOption, skipping withdrawn ones and
     * keeping those whose region fits shippingAddress, which must be non-null. Comparisons trim
     * spaces and ignore case.
     */
    private void populateShippingOptions() {

        // query for items
        RealmResults shippingOptionRRS = DataManager.getInstance().resultsForRealmQuery(null, "ShippingOption", null, null);

        // filter items per shipping address and populate local array
        shippingOptions = new ArrayList<>();

        for (ShippingOption shippingOptionRO : (RealmResults<ShippingOption>) shippingOptionRRS) {

            if (shippingOptionRO.isWithdrawn()) continue;

            // A missing value becomes a on the option side and b on the address side, so a null
            // never counts as a match, not even against another null; the null-field branches
            // below cover options that leave a field open.
            String lowerCaseShippingOptionCountry = shippingOptionRO.getCountryCode() != null ? shippingOptionRO.getCountryCode().trim() : "a";
            String lowerCaseAddressCountry = shippingAddress.getCountryCode() != null ? shippingAddress.getCountryCode().trim() : "b";
            boolean countryMatched = lowerCaseShippingOptionCountry.toLowerCase().equals(lowerCaseAddressCountry.toLowerCase());

            String lowerCaseShippingOptionState = shippingOptionRO.getState() != null ? shippingOptionRO.getState().trim() : "a";
            String lowerCaseAddressState = shippingAddress.getShippingState() != null ? shippingAddress.getShippingState().trim() : "b";
            boolean stateMatched = lowerCaseShippingOptionState.toLowerCase().equals(lowerCaseAddressState.toLowerCase());

            String lowerCaseShippingOptionCity = shippingOptionRO.getCity() != null ? shippingOptionRO.getCity().trim() : "a";
            String lowerCaseAddressCity = shippingAddress.getShippingCity() != null ? shippingAddress.getShippingCity().trim() : "b";
            boolean cityMatched = lowerCaseShippingOptionCity.toLowerCase().equals(lowerCaseAddressCity.toLowerCase());

            // Rules are tried in order: an exact country, state and city match; a country-wide
            // option with no state or city; a state option with no city, matching country and
            // state; a city option with no state, matching country and city; or an option with no
            // country, state or city, which applies everywhere. For example, an option with
            // country FR and a null state and city fits any FR address through the second rule.
            if (countryMatched && stateMatched && cityMatched) {

                shippingOptions.add(shippingOptionRO);
            } else if ((shippingOptionRO.getState() == null) && (shippingOptionRO.getCity() == null) && (countryMatched)) {

                shippingOptions.add(shippingOptionRO);
            } else if ((shippingOptionRO.getState() != null) && (shippingOptionRO.getCity() == null) && (countryMatched) && (stateMatched)) {

                shippingOptions.add(shippingOptionRO);
            } else if ((shippingOptionRO.getCity() != null) && (shippingOptionRO.getState() == null) && (countryMatched) && (cityMatched)) {

                shippingOptions.add(shippingOptionRO);
            } else if ((shippingOptionRO.getCountryCode() == null) && (shippingOptionRO.getState() == null) && (shippingOptionRO.getCity() == null)) {

                shippingOptions.add(shippingOptionRO);
            }
        }
    }

    /**
     * Only one dialog exists at a time; if a second voucher request starts while one is showing,
     * it reuses that dialog.
     */
    private void showProgressDialog() {

        if (progressDialog != null) return;

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        // The dialog is not cancellable, so the screen is blocked until a GetVoucher broadcast
        // arrives.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Recomputes every footer figure from the cart, the selected option and the reward credit
     * percentage, and writes each one behind the currency symbol with two decimals.
     */
    private void updateFooterSection() {

        // initialize
        String currencySymbol = AppSupport.getInstance().currencySymbol;
        float totalProductCost = AppSupport.getInstance().costForCartROItems(cartItemROs);
        // Shipping counts as zero until an option is chosen.
        float shippingCost = selectedShippingOption == null ? 0 : selectedShippingOption.getCalculatedCostForItemsInCart();
        float totalDiscount = 0;

        // populate total discount (from all items in cart)
        for (Object cartItemRO : cartItemROs) {

            // The voucher amount in the footer comes only from these per-item values from
            // AppSupport; the voucherDiscount field is not read here.
            totalDiscount += AppSupport.getInstance().voucherDiscountForCartItem((RealmObject) cartItemRO);
        }

        // reward credit percentage, if any
        float percentageDiscount = AppSupport.getInstance().availableRewardCreditPercentage > 0 ? AppSupport.getInstance().availableRewardCreditPercentage : 0;
        // The discount and amount-due rows appear only when a voucher or reward discount exists;
        // otherwise the total line is the last figure shown.
        boolean showRewardDiscount = (totalDiscount > 0) || (percentageDiscount > 0);

        // show or hide total discount and amount due fields
        if (showRewardDiscount) {

            shippingTotalDiscountHeaderTV.setVisibility(View.VISIBLE);
            shippingTotalDiscountInfoTV.setVisibility(View.VISIBLE);
            shippingTotalAmountDueHeaderTV.setVisibility(View.VISIBLE);
            shippingTotalAmountDueInfoTV.setVisibility(View.VISIBLE);

            float voucherDiscountTotal = totalDiscount;

            if (percentageDiscount > 0) {

                // The reward percentage is a fraction of the product cost, so 0.05 of 100 adds 5
                // to the discount.
                totalDiscount += (percentageDiscount * totalProductCost);
            }

            // update final details
            totalProductCost += voucherDiscountTotal;
            // Worked through: products 100, voucher discounts 10, reward 0.05 and shipping 8 give
            // a totalDiscount of 15, a products line of 110, a total of 118 and an amount due of
            // max(0, 110 + 8 - 15) = 103; the max keeps the amount due from going negative.
            float totalAmountDue = Math.max(0, totalProductCost + shippingCost - totalDiscount);
            // The discount is shown with a leading minus, e.g. -15.00 after the currency symbol.
            shippingTotalDiscountInfoTV.setText("-" + currencySymbol + String.format("%.2f", totalDiscount));
            shippingTotalAmountDueInfoTV.setText(currencySymbol + String.format("%.2f", totalAmountDue));
        } else {

            shippingTotalDiscountHeaderTV.setVisibility(View.GONE);
            shippingTotalDiscountInfoTV.setVisibility(View.GONE);
            shippingTotalAmountDueHeaderTV.setVisibility(View.GONE);
            shippingTotalAmountDueInfoTV.setVisibility(View.GONE);
        }

        // update fields
        shippingTotalProductsInfoTV.setText(currencySymbol + String.format("%.2f", totalProductCost));
        shippingTotalShippingInfoTV.setText(currencySymbol + String.format("%.2f", shippingCost));
        // The total line leaves discounts out; when discounts exist, the amount-due row shows the
        // figure to pay.
        shippingTotalTotalInfoTV.setText(currencySymbol + String.format("%.2f", totalProductCost + shippingCost));
    }

    private void updateShippingOptionField() {

        if (selectedShippingOption == null) return;

        // Shows the title and its cart-specific cost, so an Economy option costing 4.5 reads
        // Economy (4.50); with no selection, the field keeps its current text.
        shippingOptionET.setText(selectedShippingOption.getTitle() + " (" + String.format("%.2f", selectedShippingOption.getCalculatedCostForItemsInCart()) + ")");
    }

    /**
     * Fetches shipping options from the server when the timestamp stored in MinorPrefs, in
     * milliseconds since 1970, is missing or more than 720 minutes old; this method reads the
     * timestamp but never writes it.
     */
    private void updateShippingOptions() {

        SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", 0);
        long lastUpdatedTimeIntervalSince1970 = minorPrefs.getLong("LastShippingOptionsUpdateDate", -1);

        // special case: never updated before
        if (lastUpdatedTimeIntervalSince1970 == -1) {

            // -1 is the default passed to getLong, meaning the key was never stored, so a fetch is
            // always made.
            WebServicesManager.getInstance().getShippingOptions();
            return;
        }

        Date lastUpdatedDate = new Date(lastUpdatedTimeIntervalSince1970);
        Date currentDate = new Date();
        // Milliseconds are converted to minutes: 13 hours gives 780, which exceeds 720 and
        // triggers a fetch, while 11 hours gives 660 and does not.
        double minutesElapsed = (currentDate.getTime() - lastUpdatedDate.getTime()) / (1000.0 * 60);

        // update if necessary
        if (minutesElapsed > (60 * 12)) {

            WebServicesManager.getInstance().getShippingOptions();
        }
    }

    /**
     * Turns the voucher's companies array into maps with the keys Name and RemoteID, the latter
     * holding a Long. The catch sits outside the loop, so a JSON error stops parsing and the
     * companies read so far are returned.
     */
    private ArrayList<LinkedHashMap> voucherCompaniesFromJSON(JSONArray companiesArray) {

        ArrayList<LinkedHashMap> companies = new ArrayList<>();

        try {

            for (int i = 0; i < companiesArray.length(); i++) {

                JSONObject companyJSON = companiesArray.getJSONObject(i);
                LinkedHashMap companyObj = new LinkedHashMap();
                companyObj.put("Name", companyJSON.getString("name"));
                companyObj.put("RemoteID", companyJSON.getLong("id"));

                companies.add(companyObj);
            }
        }

        catch (Exception e) {}

        return companies;
    }

    /**
     * A linear search by company id, with the stored Long unboxed for comparison; an empty list
     * never matches, which leads webServiceSucceeded to report no eligible companies.
     */
    private boolean voucherCompaniesIncludesRemoteID(ArrayList<LinkedHashMap> companies, long remoteID) {

        for (LinkedHashMap company : companies) {

            if ((Long) company.get("RemoteID") == remoteID) return true;
        }

        return false;
    }

    /**
     * Handles the address editor's result, reading the id from AddressID with 0 as the default. A
     * lookup happens only when no address is held yet; otherwise the held object is kept, and only
     * its description and options are refreshed.
     */
    private BroadcastReceiver addressUpdatedReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            // get the ID
            Long addressRemoteID = intent.getLongExtra("AddressID", 0);

            // check address
            if (shippingAddress == null) {

                // obtain address
                ArrayList<Number> remoteIDs = new ArrayList<>();
                remoteIDs.add(addressRemoteID);
                // Queries by the id field; an unknown id leaves shippingAddress null, and the
                // method returns below right after refreshing the description.
                RealmResults addressRRS = DataManager.getInstance().resultsForRealmQuery(null, "Address", "id", remoteIDs);
                if (addressRRS.size() > 0) {

                    shippingAddress = (Address) addressRRS.get(0);
                }
            }

            // update field
            shippingAddressET.setText(AppSupport.getInstance().descriptionForShippingAddress(shippingAddress));

            // no address to filter options against yet
            if (shippingAddress == null) return;

            // update shipping options
            populateShippingOptions();

            // A previous selection is dropped when the new address no longer offers it, comparing
            // by id, so an option for one country does not carry over to an address in another.
            if (selectedShippingOption != null) {

                boolean selectedShippingOptionIsAmongstOptions = false;

                for (ShippingOption shippingOption : shippingOptions) {

                    if (shippingOption.getId() == selectedShippingOption.getId()) {

                        selectedShippingOptionIsAmongstOptions = true;
                    }
                }

                if (!selectedShippingOptionIsAmongstOptions) {

                    selectedShippingOption = null;
                    shippingOptionET.setText("");
                }
            }

            // A free option may now be preselected; it replaces a selection that is still valid
            // only if it is an Economy option.
            checkForFreeShippingOption();

            // show a free option chosen for the new address, and its totals
            updateShippingOptionField();
            updateFooterSection();
        }
    };

    private BroadcastReceiver backStackPopChangeReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            String topFragmentClassName = intent.getStringExtra("TopFragmentName");
            // Only when this fragment is the new top does it take the Next button back.
            if (topFragmentClassName.equals(ShippingFragment.class.getSimpleName())) {

                performOnResumeActions();
            }
        }
    };

    private BroadcastReceiver navButtonClickReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            // nav button action?
            String function = intent.getStringExtra("Function");
            // Intents without a Function extra are ignored, and so are values other than Next.
            if (function == null) return;

            // process
            if (function.equals("Next")) {

                String errorMessage;

                // check if changes to user account are complete
                SharedPreferences minorPrefs = context.getSharedPreferences("MinorPrefs", 0);
                // A missing flag counts as not synced, so Next is refused until true has been
                // stored under LatestUserChangesSyncedToServer.
                boolean latestUserChangesSyncedToServer = minorPrefs.getBoolean("LatestUserChangesSyncedToServer", false);

                // check address or shipping option or latest changes to user account synced to server
                if (shippingAddress == null) {

                    // Checks run in order and only the first failure is reported: address, then
                    // option, then account sync.
                    errorMessage = getString(R.string.shipping_address_needed);
                } else if (selectedShippingOption == null) {

                    errorMessage = getString(R.string.shipping_option_needed);
                } else if (!latestUserChangesSyncedToServer) {

                    errorMessage = getString(R.string.problem_with_account_details);
                }
                // else, we had no problem
                else {

                    errorMessage = null;
                }

                // display error message or move to payment fragment
                if (errorMessage != null) {

                    Intent messageIntent = new Intent("ShowDialog");
                    messageIntent.putExtra("Message", errorMessage);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(messageIntent);
                }
                // else, move to payment fragment
                else {

                    // update the shipping notes
                    if (shippingNotesET.getText() != null) {

                        // Realm objects may only be changed inside a write transaction, so the
                        // notes are written between begin and commit on the general Realm.
                        DataManager.getInstance().generalRealm.beginTransaction();
                        shippingAddress.setShippingNotes(shippingNotesET.getText().toString());
                        DataManager.getInstance().generalRealm.commitTransaction();
                    }

                    // move to payment fragment
                    PaymentFragment newFragment = PaymentFragment.newInstance(appuser, cartItemROs, selectedShippingOption, shippingAddress, voucherCode);
                    // The voucher code passed on is null when no voucher was accepted.
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    String newFragmentTag = newFragment.getClass().getSimpleName();
                    fragmentManager.beginTransaction().add(R.id.container, newFragment, newFragmentTag).addToBackStack(newFragmentTag).commit();

                    // As with the other child screens, the nav bar is refreshed after a delay and
                    // the Next receiver is released, so further Next presses are not handled here.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            // update nav bar
                            ((MainActivity) getActivity()).updateNavBar(null, false);
                        }
                    }, 200);

                    // pass to background
                    performOnPauseActions();
                }
            }
        }
    };

    /**
     * Applies the picker's choice by the id from ShippingOptionID, matched against the current
     * shippingOptions list; an id that is not in the list changes nothing.
     */
    private BroadcastReceiver shippingOptionSelectedReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            // get the ID
            Long optionRemoteID = intent.getLongExtra("ShippingOptionID", 0);

            // find shipping option
            for (ShippingOption shippingOption : shippingOptions) {

                if (shippingOption.getId() == optionRemoteID) {

                    // save shipping option
                    selectedShippingOption = shippingOption;

                    // update shipping option field and footer section
                    updateShippingOptionField();
                    updateFooterSection();
                    break;
                }
            }
        }
    };

    /**
     * Acts only on failures of GetVoucher; other failed requests are only logged. A missing
     * RequestName becomes Unknown, so the comparison below never runs on null.
     */
    private BroadcastReceiver webServiceFailed = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            // get request name and error
            String requestName = intent.getStringExtra("RequestName");
            if (requestName == null) requestName = "Unknown";
            String error = intent.getStringExtra("Error");

            // log
            Log.d(LOGTAG, "error broadcast received for: " + requestName);

            // voucher request?
            if (requestName.equals("GetVoucher")) {

                Intent messageIntent = new Intent("ShowDialog");
                // Server-supplied error text is shown when present, otherwise the generic
                // connection error.
                messageIntent.putExtra("Message", error == null ? getString(R.string.connection_error) : error);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(messageIntent);

                // dismiss
                if (progressDialog != null) progressDialog.dismiss();
                // Nulling the field lets showProgressDialog create a fresh dialog for the next
                // request.
                progressDialog = null;
            }
        }
    };

    /**
     * Validates a GetVoucher response and applies it to the cart, using only the first entry of
     * results. Checks run in order: withdrawn, not yet valid, expired, then already redeemed for a
     * single-use voucher; the first check that fails sets the error. A voucher that passes can
     * apply a percentage discount to eligible items and attach one promo product. These two parts
     * are handled independently, so one can succeed while the other reports an error. Any parsing
     * exception is logged and nothing more is shown.
     */
    private BroadcastReceiver webServiceSucceeded = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            // get request name
            String requestName = intent.getStringExtra("RequestName");

            // validate voucher?
            if (requestName.equals("GetVoucher")) {

                // dismiss
                if (progressDialog != null) progressDialog.dismiss();
                // The progress dialog closes before parsing, so it disappears even when the
                // response cannot be parsed.
                progressDialog = null;

                // process
                try {

                    // initialize
                    String errorMessage = null;
                    String responseString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject json = new JSONObject(responseString);
                    JSONArray resultsArray = json.getJSONArray("results");
                    // Collects the names of discounted items, each preceded by a newline; if it
                    // stays empty, no item qualified.
                    StringBuilder discountedProductNamesSB = new StringBuilder("");

                    if (resultsArray.length() > 0) {

                        // obtain fields
                        JSONObject resultObject = resultsArray.getJSONObject(0);
                        String code = resultObject.getString("code");
                        // discount is a fraction, e.g. 0.15, which the confirmation message
                        // multiplies by 100.
                        double discount = resultObject.getDouble("discount");
                        // A null promo_product becomes 0, which the promo branch below treats as
                        // no promo product.
                        long remoteIDForPromoProduct = !resultObject.isNull("promo_product") ? resultObject.getLong("promo_product") : 0;
                        boolean multiUse = resultObject.getBoolean("multi_use");
                        boolean withdrawn = resultObject.getBoolean("withdrawn");
                        Date dateRedeemed = !resultObject.isNull("redeemed_date") ? AppSupport.getInstance().dateForString(resultObject.getString("redeemed_date")) : null;
                        Date fromDate = !resultObject.isNull("valid_from_date") ? AppSupport.getInstance().dateForString(resultObject.getString("valid_from_date")) : null;
                        Date toDate = !resultObject.isNull("valid_to_date") ? AppSupport.getInstance().dateForString(resultObject.getString("valid_to_date")) : null;
                        Date currentDate = new Date();

                        // preliminary checks on the voucher: withdrawn?
                        if (withdrawn) {

                            errorMessage = getString(R.string.error_voucher_withdrawn);
                        }

                        // checks on the validity of the voucher based on specified dates
                        else if ((fromDate != null) && ((currentDate.getTime() - fromDate.getTime()) < 0)) {

                            // A negative difference means the current time is before
                            // valid_from_date, and a positive one in the next check means it is
                            // past valid_to_date; a missing date leaves that bound open.
                            errorMessage = getString(R.string.error_voucher_validitity_early);
                        } else if ((toDate != null) && ((currentDate.getTime() - toDate.getTime()) > 0)) {

                            errorMessage = getString(R.string.error_voucher_validitity_late);
                        }

                        // checks on whether or not the voucher has been redeemed, against vouchers with multi-purpose use.
                        else if ((dateRedeemed != null) && (!multiUse)) {

                            // A redeemed date blocks single-use vouchers only; multi-use vouchers
                            // pass even when redeemed.
                            errorMessage = getString(R.string.error_voucher_redeemed_already);
                        }

                        // else, voucher is good
                        else {

                            // process percentage discount
                            if (discount > 0) {

                                // obtain companies that can be involved in discount
                                ArrayList<LinkedHashMap> eligibleCompaniesArr = voucherCompaniesFromJSON(resultObject.getJSONArray("companies"));

                                // - selectively apply the discount to products and sub-products in shopping cart
                                for (Object roObject : cartItemROs) {

                                    // Every Product and SubProduct first has its voucher
                                    // percentage reset to 0, so items discounted by an earlier
                                    // voucher lose that discount unless the new voucher covers
                                    // their company too; other cart types, such as PromoProduct,
                                    // are left alone.
                                    if (roObject instanceof Product) {

                                        // set discount and composite eligible product name(s)
                                        Product product = (Product) roObject;
                                        product.setAvailableVoucherDiscountPercentage(0); // reset!
                                        if (voucherCompaniesIncludesRemoteID(eligibleCompaniesArr, product.getCompany().getId())) {

                                            discountedProductNamesSB.append("\n" + product.getName());
                                            product.setAvailableVoucherDiscountPercentage((float) discount);
                                        }
                                    } else if (roObject instanceof SubProduct) {

                                        // set discount and composite eligible product name(s)
                                        SubProduct subProduct = (SubProduct) roObject;
                                        subProduct.setAvailableVoucherDiscountPercentage(0); // reset!
                                        // Sub-products are matched through their parent product's
                                        // company, so one without a parent is never discounted.
                                        if ((subProduct.getParentProduct() != null) && voucherCompaniesIncludesRemoteID(eligibleCompaniesArr, subProduct.getParentProduct().getCompany().getId())) {

                                            discountedProductNamesSB.append("\n" + subProduct.getName());
                                            subProduct.setAvailableVoucherDiscountPercentage((float) discount);
                                        }
                                    }
                                }

                                // error if no eligible products (based on parent product's company) is in the shopping cart
                                if (discountedProductNamesSB.toString().length() <= 0) {

                                    StringBuilder companiesSB = new StringBuilder("");
                                    for (LinkedHashMap vcHM : eligibleCompaniesArr) {

                                        companiesSB.append("\n" + vcHM.get("Name"));
                                    }

                                    // The error lists every company the voucher covers, one per
                                    // line, so the user can see which items would qualify.
                                    errorMessage = getString(R.string.error_voucher_no_eligible_companies) + "\n" + companiesSB;
                                }

                                // else, voucher code seems entirely correct
                                else {

                                    // The code is stored only when at least one item received the
                                    // discount.
                                    voucherCode = code;
                                    voucherCodeET.setText(voucherCode);
                                    voucherDiscount = (float) discount;
                                }
                            }

                            // process promo product, if any
                            if (remoteIDForPromoProduct > 0) {

                                // The promo product is looked up by id in the default Realm rather
                                // than in the cart list, and it is attached only if its stock is
                                // above zero.
                                PromoProduct attachedPromoProduct = Realm.getDefaultInstance().where(PromoProduct.class).equalTo("id", remoteIDForPromoProduct).findFirst();
                                if (attachedPromoProduct != null) {

                                    if (attachedPromoProduct.getStockLevel() > 0) {

                                        // remove all other attached promo products
                                        AppSupport.getInstance().removeAllVoucherPromoProductsFromCart();

                                        // remove previous attached promo product only in code from shopping cart
                                        if (voucherPromoProductRO != null) {

                                            // The previous voucher's promo product gets quantity
                                            // zero, and every matching entry is removed from the
                                            // local cart list.
                                            voucherPromoProductRO.setQuantityInCart(0);
                                            for (int i = 0; i < cartItemROs.size(); i++) {

                                                Object cartItemRO = cartItemROs.get(i);
                                                if ((cartItemRO instanceof PromoProduct) && (((PromoProduct) cartItemRO).getId() == voucherPromoProductRO.getId())) {

                                                    cartItemROs.remove(i);
                                                    // Stepping back after a removal keeps the index on
                                                    // the element that shifted into this slot, so
                                                    // entries next to each other are not skipped.
                                                    i--;
                                                }
                                            }
                                        }

                                        // assign and add attached promo product to shopping cart
                                        voucherCode = code;
                                        voucherCodeET.setText(voucherCode);
                                        voucherPromoProductRO = attachedPromoProduct;
                                        // Quantity 1 is set on the object and also passed to
                                        // AppSupport, with AddedByVoucher metadata that marks it
                                        // as added by a voucher.
                                        voucherPromoProductRO.setQuantityInCart(1);
                                        LinkedHashMap additionalMetaData = new LinkedHashMap();
                                        additionalMetaData.put("AddedByVoucher", true);
                                        AppSupport.getInstance().updateQuantityOfItemInCart(1, voucherPromoProductRO, additionalMetaData);
                                        // Appending it to cartItemROs means the footer costs and
                                        // the payment screen include it.
                                        cartItemROs.add(voucherPromoProductRO);
                                    }

                                    // else, the promo product was out of stock
                                    else {

                                        // An out-of-stock promo product gives an error but leaves
                                        // any percentage discount applied above in place.
                                        errorMessage = getString(R.string.error_voucher_promo_product_out_of_stock);
                                    }
                                }

                                // else, the promo product was not found
                                else {

                                    errorMessage = getString(R.string.error_voucher_promo_product_not_found);
                                }
                            }
                        }
                    }

                    // else, the voucher code was not found
                    else {

                        // An empty results array means the server knows no such code.
                        errorMessage = getString(R.string.error_invalid_voucher);
                    }

                    // display error message
                    if (errorMessage != null) {

                        // Errors are shown first; a second dialog may follow when part of the
                        // voucher still applied, e.g. a discount together with an out-of-stock
                        // promo product.
                        Intent messageIntent = new Intent("ShowDialog");
                        messageIntent.putExtra("Message", errorMessage);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(messageIntent);
                    }

                    // show dialog message regarding voucher validation
                    if ((voucherDiscount > 0) || (voucherPromoProductRO != null)) {

                        String message = "";

                        if (voucherDiscount > 0) {

                            // Formats the fraction as a percentage with one decimal, so 0.15 gives
                            // 15.0%, followed by the names of the discounted items.
                            message = String.format("%.1f%% ", voucherDiscount * 100) + getString(R.string.discount_applied_to_items) + ":\n" + discountedProductNamesSB.toString();
                        }

                        if (voucherPromoProductRO != null) {

                            if (voucherDiscount > 0) {

                                // The promo wording depends on whether a percentage discount was
                                // also applied, so both parts read as one message.
                                message += "\n\n" + getString(R.string.will_also_receive_promo_product) + "\n\n" + voucherPromoProductRO.getName();
                            } else {

                                message += getString(R.string.will_receive_promo_product) + "\n\n" + voucherPromoProductRO.getName();
                            }
                        }

                        // show message
                        Intent messageIntent = new Intent("ShowDialog");
                        // The footer is refreshed only in this branch, after a discount or promo
                        // product has been applied.
                        messageIntent.putExtra("Message", message);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(messageIntent);

                        // update footer section
                        updateFooterSection();
                    }
                }

                // exception occurred
                catch (Exception e) {

                    // log
                    Log.d(LOGTAG, "Voucher exception:" + e.getLocalizedMessage());
                }
            }
        }
    };
}
