/*
 * Runs the checkout payment screen. It prices the cart, gets a processor reference, shows the
 * external payment page in a WebView, then asks the server to verify and record the order and
 * stores the result in Realm. onCreateView computes the totals. When money is due it requests a
 * reference; the PaymentsSet reply syncs the shipping address and user and loads the payment page,
 * whose return URL starts verifyPaymentStatus. When nothing is due, the ShippingAddress reply
 * starts verifyPaymentStatus directly, and the NewTransaction reply writes the local records,
 * clears the cart and broadcasts success. The cost fields, processorReference and progressDialog
 * are shared across these callbacks, and the receivers listen only between onResume and onPause.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import valtetec.wischual.com.jt.Realm.Address;
import valtetec.wischual.com.jt.Realm.Appuser;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.PromoProduct;
import valtetec.wischual.com.jt.Realm.Reward;
import valtetec.wischual.com.jt.Realm.RewardTransaction;
import valtetec.wischual.com.jt.Realm.ShippingOption;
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
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that drives one payment attempt. Its inputs are injected by newInstance, and its
 * progress is driven by broadcast replies and WebView navigation events.
 */
public class PaymentFragment extends Fragment {

    private static final String LOGTAG = "PaymentFragment";

    /**
     * Shows the external payment page; it is created in onCreateView and loaded only after the
     * PaymentsSet reply supplies a processor reference.
     */
    private WebView paymentWebV;
    /**
     * Full payment page URL, set when the page is loaded. onPageFinished compares finished URLs
     * against it to know when to hide the progress dialog.
     */
    private String payUURLString;
    private Appuser appuser;
    /**
     * Cart contents as Realm objects; each is expected to be a Product, SubProduct, Stack or
     * PromoProduct, and other types produce items with no name, price or id.
     */
    private ArrayList<RealmObject> cartItemROs;
    /**
     * At most one dialog exists at a time; every path that hides it also sets this back to null so
     * showProgressDialog can create a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until the PaymentsSet reply provides processor_reference; verifyPaymentStatus sends
     * "na-reward" in its place for zero-due orders.
     */
    private String processorReference;
    /**
     * Random UUID generated per payment request in onCreateView and sent as merchant_reference.
     */
    private String merchantReference;
    /**
     * Cart cost after reward and order credit are subtracted in onCreateView; the reduced value is
     * what gets recorded and sent as items_total.
     */
    private float itemsCost;
    private float shippingCost;
    /**
     * Set only by verifyPaymentStatus; stays -1 when no VAT rate is stored, and that -1 is both
     * sent and saved on the Transaction.
     */
    private float taxAmount;
    /**
     * Items plus shipping minus credits, possibly below zero when credit exceeds the order;
     * paymentDue is the clamped copy.
     */
    private float transactionTotal;
    /**
     * Amount covered by stored reward credit; when above zero, rejected replies are routed to
     * processUnverifiedRewardUsed instead of the generic error.
     */
    private float rewardCredit;
    /**
     * Always zero here, so it never changes the totals, but it stays part of the subtraction.
     */
    private float orderCredit;
    private ShippingOption shippingOption;
    private Address shippingAddress;
    private String voucherCode;
    /**
     * Amount to charge, never negative; zero selects the path that skips the payment page and
     * verifies straight after the address sync.
     */
    private float paymentDue;

    /**
     * Set false while payment or verification is running and true once the flow has finished,
     * failed or reached a point where leaving is allowed.
     */
    public boolean canDismiss = false;

    private BroadcastReceiver webServiceFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing request name becomes "Unknown", which matches no branch below, so such
            // failures are only logged.
            String errorWebserviceName = intent.getStringExtra("RequestName");
            if (errorWebserviceName == null) {
                errorWebserviceName = "Unknown";
            }
            String errorMessage = intent.getStringExtra("Error");

            Log.d(LOGTAG,"error broadcast received for: "+ errorWebserviceName);

            // Failures of these two requests close the screen. An address sync failure closes it
            // only for a zero-due order, and user sync failures are only logged.
            if (errorWebserviceName.equals("PaymentsSet") || errorWebserviceName.equals("NewTransaction")) {
                showErrorAndDismiss();
            } else if (errorWebserviceName.equals("ShippingAddress") && paymentDue == 0) {
                showErrorAndDismiss();
            }
        }
    };

    private BroadcastReceiver webServiceSucceeded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Empty arrays as defaults let the reward loops below run zero times when the reply
            // lacks those keys or fails to parse; redeemedRewardTransaction stays null in that
            // case.
            JSONArray earnedRewardTrans = new JSONArray();
            JSONArray redeemedRewardTrans = new JSONArray();
            JSONObject redeemedRewardTransaction = null;

            String webserviceName = intent.getStringExtra("RequestName");

            // Final step: the server verified and recorded the order, so it is mirrored locally
            // before the cart is cleared.
            if (webserviceName.equals("NewTransaction")) {
                try {
                    String decodedResponseAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject responseJSONObject = new JSONObject(decodedResponseAsString);

                    boolean success = responseJSONObject.has("success") ? responseJSONObject.getBoolean("success") : false;
                    // A reply without a "success" key is treated as a failure, and
                    // processUnverifiedRewardUsed is called when reward credit was applied.
                    if (!success) { //must be USED Rewards problem
                        if (rewardCredit > 0) {
                            processUnverifiedRewardUsed(responseJSONObject);
                        } else {
                            showErrorAndDismiss();
                        }
                        return;
                    }

                    if (responseJSONObject.has("earned_points_reward_transactions")) {
                        earnedRewardTrans = responseJSONObject.getJSONArray("earned_points_reward_transactions");
                    }
                    if (responseJSONObject.has("redeemed_points_reward_transactions")) {
                        redeemedRewardTrans = responseJSONObject.getJSONArray("redeemed_points_reward_transactions");
                    }
                    if (responseJSONObject.has("redeemed_reward_transaction")) {
                        redeemedRewardTransaction = responseJSONObject.getJSONObject("redeemed_reward_transaction");
                    }
                } catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }

                // Reward credit is consumed by this order, so the shared credit state is cleared
                // both before and after the Realm write.
                AppSupport.getInstance().availableRewardCreditPercentage = 0;
                AppSupport.getInstance().availableRewardCreditRemoteID = 0;

                // Every createObject and list edit up to commitTransaction needs this open Realm
                // write transaction; all of it is committed together.
                DataManager.getInstance().generalRealm.beginTransaction();

                Transaction tx = DataManager.getInstance().generalRealm.createObject(Transaction.class);
                tx.setCreatedDate(new Date());
                tx.setProcessorReference(processorReference);
                tx.setItemsTotal(itemsCost);
                tx.setShippingTotal(shippingCost);
                tx.setTaxTotal(taxAmount);
                tx.setTransactionTotal(transactionTotal);

                // Relationships are set on both sides, on the Transaction and in the related
                // object's transactions list, so each can be navigated from the other.
                tx.setShippingAddress(shippingAddress);
                shippingAddress.getTransactions().add(tx);
                tx.setShippingOption(shippingOption);
                shippingOption.getTransactions().add(tx);
                tx.setCurrencySymbol(AppSupport.getInstance().currencySymbol);

                String summary = "";

                // Builds one TransactionItem per cart object in cart order, copying price, id,
                // name, quantity and the discount text that verifyPaymentStatus stored on the cart
                // object.
                for (int i=0; i<cartItemROs.size(); i++) {
                    RealmObject cartItemRO = cartItemROs.get(i);

                    TransactionItem txItem = DataManager.getInstance().generalRealm.createObject(TransactionItem.class);
                    txItem.setTransaction(tx);
                    tx.getItems().add(txItem);

                    // The stored discount is the sum of the promo and voucher amounts that
                    // AppSupport computes for this cart object, the same sum sent to the server as
                    // discount.
                    float promoDiscount = AppSupport.getInstance().promoDiscountForCartItem(cartItemRO);
                    float voucherDiscount = AppSupport.getInstance().voucherDiscountForCartItem(cartItemRO);
                    txItem.setDiscount(promoDiscount + voucherDiscount);

                    if (cartItemRO instanceof Product) {
                        Product p = (Product) cartItemRO;
                        txItem.setPrice(p.getPrice());
                        txItem.setItemRemoteID(p.getId());
                        txItem.setItemName(p.getName());
                        txItem.setQuantity(p.getQuantityInCart());
                        String companyName = "";
                        if (p.getCompany() != null && p.getCompany().getName() != null) {
                            companyName = p.getCompany().getName();
                        }
                        txItem.setItemCompanyName(companyName);
                        txItem.setProduct(p);
                        p.getTransactionItems().add(txItem);
                        txItem.setDiscountDesc(p.getDiscountDesc());
                    } else if (cartItemRO instanceof SubProduct) {
                        SubProduct p = (SubProduct) cartItemRO;
                        txItem.setPrice(p.getPrice());
                        txItem.setItemRemoteID(p.getId());
                        txItem.setItemName(p.getName());
                        txItem.setQuantity(p.getQuantityInCart());
                        String companyName = "";
                        // Each link in the parent and company chain is checked, so a sub-product
                        // without a parent or company is saved with an empty company name.
                        if (p.getParentProduct() != null && p.getParentProduct().getCompany() != null &&
                                p.getParentProduct().getCompany().getName() != null) {
                            companyName = p.getParentProduct().getCompany().getName();
                        }
                        txItem.setItemCompanyName(companyName);
                        txItem.setSubProduct(p);
                        p.getTransactionItems().add(txItem);
                        txItem.setDiscountDesc(p.getDiscountDesc());
                    } else if (cartItemRO instanceof Stack) {
                        Stack p = (Stack) cartItemRO;
                        txItem.setPrice(p.getPrice());
                        txItem.setItemRemoteID(p.getId());
                        txItem.setItemName(p.getName());
                        txItem.setQuantity(p.getQuantityInCart());
                        txItem.setItemCompanyName("");
                        txItem.setStack(p);
                        txItem.setDiscountDesc(p.getDiscountDesc());
                        p.getTransactionItems().add(txItem);

                        //Attach the user input map of the matching cart entry as well
                        for (LinkedHashMap cartItem : AppSupport.getInstance().cartItems) {
                            if ((Boolean) cartItem.get("IsStack")) {
                                if (((Long) cartItem.get("RemoteID")).longValue() == p.getId()) {
                                    if (cartItem.get("UserInfoMap") != null) {
                                        LinkedHashMap userInfoMap = (LinkedHashMap) cartItem.get("UserInfoMap");
                                        JSONObject userInfoJSONObject = new JSONObject(userInfoMap);
                                        if (userInfoJSONObject != null) {
                                            txItem.setUserInfoJSON(userInfoJSONObject.toString());
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (cartItemRO instanceof PromoProduct) {
                        PromoProduct p = (PromoProduct) cartItemRO;
                        // Promo items are always recorded at price zero, the same value
                        // verifyPaymentStatus sends for them.
                        txItem.setPrice(0);
                        txItem.setItemRemoteID(p.getId());
                        txItem.setItemName(p.getName());
                        txItem.setQuantity(p.getQuantityInCart());
                        txItem.setItemCompanyName("");
                        txItem.setPromoProduct(p);
                        p.getTransactionItems().add(txItem);
                    }

                    // Builds a newline-separated list with no trailing newline; for example, two
                    // items give "2 x Mug\n1 x Cap".
                    summary += String.valueOf(txItem.getQuantity()) + " x " + txItem.getItemName();
                    if (i < cartItemROs.size()-1) {
                        summary += "\n";
                    }
                }

                tx.setSummary(summary);

                //Earned rewards:
                Reward reward = null;
                // Shared by the earned and redeemed sections so that all new reward transactions
                // for this order land in one Reward's list.
                RealmList<RewardTransaction> rewardTransactions = null;

                for (int i=0; i<earnedRewardTrans.length(); i++) {
                    try {
                        JSONObject earnedRewardTransaction = earnedRewardTrans.getJSONObject(i);

                        // The Reward is looked up once, from the first earned entry whose Reward
                        // is stored locally, and every later earned entry is attached to it.
                        if (reward == null) {
                            // Earned entries whose Reward is not stored locally are skipped until
                            // one is found; after that, later entries are attached to the same
                            // Reward without checking their own reward id.
                            reward = rewardForRemoteID(earnedRewardTransaction.getLong("reward"));
                            if (reward == null) {
                                continue;
                            }
                            rewardTransactions = reward.getRewardTransactions();
                        }

                        RewardTransaction realmRewardTrans = DataManager.getInstance().generalRealm.createObject(RewardTransaction.class);
                        realmRewardTrans.setTransactionDate(new Date());

                        // The server's ids are stored as-is, which lets the redeemed section and
                        // processUnverifiedRewardUsed later find these records by id.
                        realmRewardTrans.setId(earnedRewardTransaction.getLong("id"));
                        realmRewardTrans.setPointsEarned(earnedRewardTransaction.getLong("points_earned"));
                        realmRewardTrans.setReward(reward);
                        realmRewardTrans.setTransaction(tx);
                        rewardTransactions.add(realmRewardTrans);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //Redeemed:
                if (rewardCredit > 0) {
                    try {
                        RewardTransaction redeemedRealmRewardTrans = DataManager.getInstance().generalRealm.createObject(RewardTransaction.class);
                        redeemedRealmRewardTrans.setTransactionDate(new Date());
                        redeemedRealmRewardTrans.setId(redeemedRewardTransaction.getLong("id"));
                        redeemedRealmRewardTrans.setPointsRedeemed(redeemedRewardTransaction.getLong("points_redeemed"));
                        // Falls back to the redeemed entry's Reward only when no earned entry set
                        // one.
                        if (reward == null) {
                            reward = rewardForRemoteID(redeemedRewardTransaction.getLong("reward"));
                        }
                        redeemedRealmRewardTrans.setReward(reward);
                        redeemedRealmRewardTrans.setTransaction(tx);

                        if (rewardTransactions == null) {
                            rewardTransactions = reward.getRewardTransactions();
                        }
                        rewardTransactions.add(redeemedRealmRewardTrans);

                        //now mark USED earned reward transactions
                        ArrayList usedRewardIds = new ArrayList();
                        for (int i=0; i<redeemedRewardTrans.length(); i++) {
                            JSONObject usedRewardTran = redeemedRewardTrans.getJSONObject(i);
                            usedRewardIds.add(usedRewardTran.getLong("id"));
                        }
                        RealmResults usedEarnedRewards = DataManager.getInstance().resultsForRealmQuery(null, "RewardTransaction", "id", usedRewardIds);
                        Date redemptionDate = new Date();
                        for (int i=0; i<usedEarnedRewards.size(); i++) {
                            RewardTransaction usedRewardTransaction = (RewardTransaction)usedEarnedRewards.get(i);
                            usedRewardTransaction.setPointsEarnedRedemptionDate(redemptionDate);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                DataManager.getInstance().generalRealm.commitTransaction();

                // Empties the shared cart and writes the empty list out under the cart-items
                // filename, so the old cart is not loaded again.
                AppSupport.getInstance().cartItems = new ArrayList<LinkedHashMap>();
                AppSupport.getInstance().serializeObject(AppSupport.getInstance().cartItems, AppSupport.SerializedFilenameCartItems);

                AppSupport.getInstance().availableRewardCreditPercentage = 0;
                AppSupport.getInstance().availableRewardCreditRemoteID = 0;

                canDismiss = true;

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

                // Three broadcasts follow: a message dialog that includes the earned-reward count
                // when any were earned, a menu reload, and PaymentSuccessful.
                Intent showDialog = new Intent("ShowDialog");
                if (earnedRewardTrans.length() > 0) {
                    showDialog.putExtra("Message", PaymentFragment.this.getString(R.string.payment_received_rewards_earned) + ": " + String.valueOf(earnedRewardTrans.length()));
                } else {
                    showDialog.putExtra("Message", PaymentFragment.this.getString(R.string.payment_received));
                }
                LocalBroadcastManager.getInstance(PaymentFragment.this.getActivity()).sendBroadcast(showDialog);

                Intent reloadMenu = new Intent("ReloadMenu");
                LocalBroadcastManager.getInstance(context).sendBroadcast(reloadMenu);

                Intent paySucceeded = new Intent("PaymentSuccessful");
                LocalBroadcastManager.getInstance(PaymentFragment.this.getActivity()).sendBroadcast(paySucceeded);

                return;
            }

            // Reply to the reference request: with a processor reference, the payment page can be
            // shown.
            if (webserviceName.equals("PaymentsSet")) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

                try {
                    String decodedResponseAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject responseJSONObject = new JSONObject(decodedResponseAsString);

                    // Unlike NewTransaction, a missing or false success flag is tolerated here
                    // unless reward credit was applied; without credit, only the presence of
                    // processor_reference decides.
                    if (rewardCredit > 0 && !(responseJSONObject.has("success") && responseJSONObject.getBoolean("success"))) { //must be USED Rewards problem
                        processUnverifiedRewardUsed(responseJSONObject);
                        return;
                    }

                    if (responseJSONObject.has("processor_reference")) {
                        processorReference = responseJSONObject.getString("processor_reference");
                    }
                } catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }

                // No reference means there is nothing to load in the payment page, so the attempt
                // ends with an error.
                if (processorReference == null) {
                    showErrorAndDismiss();
                    return;
                }

                canDismiss = true;

                // The address and, when the last profile changes have not been synced, the user
                // info are pushed before payment so the later verification can send a server-side
                // address_id.
                updateServerShippingAddress();

                SharedPreferences preferences = context.getSharedPreferences(
                        "MinorPrefs", Context.MODE_PRIVATE);
                boolean appUserSyncedSuccessfully = preferences.getBoolean("LatestUserChangesSyncedToServer", false);
                if (!appUserSyncedSuccessfully) {
                    updateServerUserInfo();
                }

                // Stays visible until onPageFinished sees payUURLString, i.e. until the payment
                // page has loaded.
                showProgressDialog();

                payUURLString = AppSupport.getInstance().payUWebURLString + "?PayUReference=" + processorReference;
                paymentWebV.loadUrl(payUURLString);

                return;
            }

            // Reply to the address sync: adopts the server id and, for zero-due orders, moves
            // straight to verification.
            if (webserviceName.equals("ShippingAddress")) {
                Long addressRemoteID = null;

                try {
                    String decodedResponseAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject responseJSONObject = new JSONObject(decodedResponseAsString);

                    if (responseJSONObject.has("id")) {
                        addressRemoteID = responseJSONObject.getLong("id");
                    }
                } catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }

                if (addressRemoteID != null) {
                    // Only an address still carrying id 999999 takes the server's id; an address
                    // that already had a real id keeps it.
                    if (shippingAddress.getId() == 999999) { //temp ID we used
                        DataManager.getInstance().generalRealm.beginTransaction();
                        shippingAddress.setId(addressRemoteID);
                        DataManager.getInstance().generalRealm.commitTransaction();
                    }
                }

                // Zero-due orders never show the payment page, so this reply is their trigger for
                // verification; it comes after the id update so address_id can be included.
                if (paymentDue == 0) {
                    verifyPaymentStatus();
                }

                return;
            }
        }
    };

    /**
     * Stores the checkout inputs directly on the new instance. onCreateView and the reply handlers
     * use cartItemROs, shippingOption and shippingAddress without null checks, so callers must
     * supply them.
     */
    public static PaymentFragment newInstance(Appuser appuser, ArrayList<RealmObject> cartItemROs, ShippingOption chosenShippingOption,
                                              Address shippingAddress, String voucherCode) {
        PaymentFragment frag = new PaymentFragment();
        frag.appuser = appuser;
        frag.cartItemROs = cartItemROs;
        frag.shippingOption = chosenShippingOption;
        frag.shippingAddress = shippingAddress;
        frag.voucherCode = voucherCode;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payment, container, false);

        paymentWebV = (WebView) rootView.findViewById(R.id.paymentWebV);
        // JavaScript is enabled so the external payment page can run its scripts.
        paymentWebV.getSettings().setJavaScriptEnabled(true);

        paymentWebV.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Matching is done on the lowercased URL. The first match wins, so a return URL is
                // handled before the other patterns are tested.
                String cleanedURL = url.toLowerCase();
                if (cleanedURL.contains("google.com/return")) {
                    // The payment page returned to the success URL: blocks leaving, shows progress
                    // and starts server verification, then blanks the WebView so the return page
                    // is not shown.
                    canDismiss = false;
                    showProgressDialog();
                    verifyPaymentStatus();
                    paymentWebV.loadUrl("about:blank"); //reset to blank
                } else if (cleanedURL.contains("secure3d")) {
                    canDismiss = false;
                } else if (cleanedURL.contains("google.com/fail") || cleanedURL.contains("timeout")) {
                    showErrorAndDismiss();
                } else if (cleanedURL.contains("PayUReference") && !cleanedURL.contains("rpp.do")) {
                    showProgressDialog();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(LOGTAG, "Page finished loading: " + url);

                // Only the payment page's own load hides the dialog; other pages, such as the
                // blank page loaded after return, leave it as it is.
                if (url.contains(payUURLString)) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(LOGTAG, "Webview error: " + description);
                // A load error only makes the screen dismissable; it does not end the attempt or
                // show a message.
                canDismiss = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // Worked example: items 200, shipping 50 and a credit fraction of 0.1 give rewardCredit
        // 20, itemsCost 180, transactionTotal 230 and paymentDue 230.
        itemsCost = AppSupport.getInstance().costForCartROItems(cartItemROs);
        rewardCredit = 0;
        orderCredit = 0;

        shippingCost = shippingOption.getCalculatedCostForItemsInCart();
        transactionTotal = shippingCost + itemsCost;

        if (AppSupport.getInstance().availableRewardCreditPercentage > 0) {
            // The stored percentage is used directly as a multiplier, so 0.1 credits a tenth of
            // the items, and shipping is never credited.
            rewardCredit = itemsCost * AppSupport.getInstance().availableRewardCreditPercentage;
        }

        itemsCost -= (rewardCredit + orderCredit);
        transactionTotal -= (rewardCredit + orderCredit);
        // A credit larger than the order, such as items 100 at fraction 1.0 with shipping 0, gives
        // paymentDue 0 and takes the no-payment path.
        paymentDue = Math.max(0, transactionTotal);

        if (paymentDue > 0) {
            LinkedHashMap infoMap = new LinkedHashMap();

            // A fresh reference for each fragment creation; it is sent only with the reference
            // request.
            merchantReference = UUID.randomUUID().toString();
            infoMap.put("merchant_reference", merchantReference);
            infoMap.put("transaction_total", transactionTotal);
            infoMap.put("shipping_cost", shippingCost);
            infoMap.put("items_cost", itemsCost);
            infoMap.put("reward_credit", rewardCredit);
            if (rewardCredit > 0) {
                // The credit id is included only when credit was applied, mirroring
                // verifyPaymentStatus.
                infoMap.put("reward_credit_id", AppSupport.getInstance().availableRewardCreditRemoteID);
            }
            // The currency code is fixed here regardless of currencySymbol.
            infoMap.put("currency_code", "ZAR");

            // The reply arrives through the success or failure receivers as PaymentsSet; until
            // then the user sees the waiting message broadcast below.
            WebServicesManager.getInstance().getPAYUTransactionReferenceWithInfoMap(infoMap);

            Intent showDialog = new Intent("ShowDialog");
            showDialog.putExtra("Message", getString(R.string.info_wait_payment_confirmation));
            LocalBroadcastManager.getInstance(PaymentFragment.this.getActivity()).sendBroadcast(showDialog);
        } else {
            // No payment needed: sync the address now; its ShippingAddress reply starts
            // verification.
            updateServerShippingAddress();

            SharedPreferences preferences = this.getActivity().getSharedPreferences(
                    "MinorPrefs", Context.MODE_PRIVATE);
            boolean appUserSyncedSuccessfully = preferences.getBoolean("LatestUserChangesSyncedToServer", false);
            if (!appUserSyncedSuccessfully) {
                updateServerUserInfo();
            }

            showProgressDialog();
        }

        return rootView;
    }



    @Override
    public void onPause() {
        // Receivers are registered only while resumed, so replies that arrive while paused are not
        // handled by this fragment.
        LocalBroadcastManager.getInstance(PaymentFragment.this.getActivity()).
                unregisterReceiver(webServiceFailed);
        LocalBroadcastManager.getInstance(PaymentFragment.this.getActivity()).
                unregisterReceiver(webServiceSucceeded);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(PaymentFragment.this.getActivity()).
                registerReceiver(webServiceFailed, new IntentFilter("WebServiceFailed"));
        LocalBroadcastManager.getInstance(PaymentFragment.this.getActivity()).
                registerReceiver(webServiceSucceeded, new IntentFilter("WebServiceSucceeded"));
    }

    /**
     * Handles the server rejecting reward usage. It drops the stored credit and treats only the
     * listed available_reward_transactions as unused, marking every other stored RewardTransaction
     * as redeemed now and clearing the date on the listed ones. For example, stored ids 4, 5 and 7
     * with 4 and 7 listed leave 5 redeemed and 4 and 7 usable.
     */
    private void processUnverifiedRewardUsed(JSONObject unverifiedRewardUsed) {
        AppSupport.getInstance().availableRewardCreditPercentage = 0;
        AppSupport.getInstance().availableRewardCreditRemoteID = 0;

        ArrayList validRewardIds = new ArrayList();
        try {
            // If the key is missing or the list fails to parse, validRewardIds stays empty and
            // every stored reward transaction gets a redemption date.
            JSONArray unverifiedRewardArray = unverifiedRewardUsed.getJSONArray("available_reward_transactions");
            for (int i=0; i<unverifiedRewardArray.length(); i++) {
                JSONObject unverifiedReward = unverifiedRewardArray.getJSONObject(i);
                validRewardIds.add(unverifiedReward.getLong("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Date redemptionDate = new Date();
        // Fetches all stored RewardTransactions before opening the write, then updates each one
        // inside a single Realm transaction.
        RealmResults rewardTransactions = DataManager.getInstance().resultsForRealmQuery(null, "RewardTransaction", null, null);
        DataManager.getInstance().generalRealm.beginTransaction();
        for (int i=0; i<rewardTransactions.size(); i++) {
            RewardTransaction rewardTransaction = (RewardTransaction)rewardTransactions.get(i);
            int index = validRewardIds.indexOf(rewardTransaction.getId());
            if (index < 0) { //it's not valid
                rewardTransaction.setPointsEarnedRedemptionDate(redemptionDate);
            } else {
                rewardTransaction.setPointsEarnedRedemptionDate(null);
            }
        }
        DataManager.getInstance().generalRealm.commitTransaction();

        Intent showDialog = new Intent("ShowDialog");
        showDialog.putExtra("Message", PaymentFragment.this.getString(R.string.problem_verifying_reward));
        LocalBroadcastManager.getInstance(PaymentFragment.this.getActivity()).sendBroadcast(showDialog);

        // canDismiss must be true before going back, so the screen is allowed to close.
        canDismiss = true;
        ((MainActivity) this.getActivity()).onBackPressed();
    }

    /**
     * Returns null when no Reward has the id.
     */
    private Reward rewardForRemoteID(Long remoteID) {
        ArrayList rewardRemoteIds = new ArrayList();
        // The query helper takes a list of ids, so the single id is wrapped in a one-element list;
        // if several match, the first is returned.
        rewardRemoteIds.add(new Long(remoteID));
        RealmResults rewards = DataManager.getInstance().resultsForRealmQuery(null, "Reward", "id", rewardRemoteIds);
        if (rewards.size() > 0) {
            return (Reward)rewards.first();
        }
        return null;
    }

    /**
     * Common failure exit: hides any progress, shows the processing-error message and navigates
     * back. The host activity must be a MainActivity for the cast to succeed.
     */
    private void showErrorAndDismiss() {
        canDismiss = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        Intent showDialog = new Intent("ShowDialog");
        showDialog.putExtra("Message", PaymentFragment.this.getString(R.string.payment_processing_error));
        LocalBroadcastManager.getInstance(PaymentFragment.this.getActivity()).sendBroadcast(showDialog);

        ((MainActivity) PaymentFragment.this.getActivity()).onBackPressed();
    }

    /**
     * Reuses an existing dialog instead of stacking a second one. The dialog cannot be cancelled
     * by the user, so only code paths that dismiss it remove it.
     */
    private void showProgressDialog() {
        if (progressDialog != null) {
            return;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Sends only the address fields that are set, plus remoteID, which may still be 999999. The
     * ShippingAddress reply then supplies the real id.
     */
    private void updateServerShippingAddress() {
        LinkedHashMap addressMap = new LinkedHashMap();
        addressMap.put("remoteID", shippingAddress.getId());

        if (shippingAddress.getCountryCode() != null) {
            addressMap.put("country", shippingAddress.getCountryCode());
        }
        if (shippingAddress.getDetail() != null) {
            addressMap.put("detail", shippingAddress.getDetail());
        }
        if (shippingAddress.getPostCode() != null) {
            addressMap.put("post_code", shippingAddress.getPostCode());
        }
        if (shippingAddress.getShippingCity() != null) {
            addressMap.put("shipping_city", shippingAddress.getShippingCity());
        }
        if (shippingAddress.getShippingState() != null) {
            addressMap.put("shipping_state", shippingAddress.getShippingState());
        }
        if (shippingAddress.getShippingNotes() != null) {
            addressMap.put("shipping_notes", shippingAddress.getShippingNotes());
        }

        //Have to add current authenticated user
        SharedPreferences prefs = this.getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
        // The user id comes from preferences and is an empty string when none is stored.
        String userID = prefs.getString("UserID", "");
        addressMap.put("appuser", userID);

        WebServicesManager.getInstance().performShippingAddressRequestWithAddressMap(addressMap);
    }

    /**
     * Title is always sent. Missing names and telephone are sent as empty strings, and alt_email
     * is added only when an email exists and is not empty.
     */
    private void updateServerUserInfo() {
        LinkedHashMap userInfoMap = new LinkedHashMap();
        userInfoMap.put("title", this.appuser.getTitle());
        userInfoMap.put("first_name", this.appuser.getName() != null ? this.appuser.getName() : "");
        userInfoMap.put("last_name", this.appuser.getSurname() != null ? this.appuser.getSurname() : "");
        if (this.appuser.getEmail() != null && this.appuser.getEmail().length() > 0) {
            userInfoMap.put("alt_email", this.appuser.getEmail());
        }
        userInfoMap.put("telephone", this.appuser.getTelephone() != null ? this.appuser.getTelephone() : "");

        WebServicesManager.getInstance().updateUserInfo(userInfoMap);
    }

    /**
     * Builds the full order, with totals, tax, shipping option and one map per cart item (stacks
     * include their component items), and asks the server to verify and record it; the
     * NewTransaction reply finishes the flow. It also writes each item's discount text onto the
     * cart object for that handler to copy.
     */
    private void verifyPaymentStatus() {
        LinkedHashMap transactionMap = new LinkedHashMap();

        if (this.processorReference != null) {
            transactionMap.put("processor_reference", processorReference);
        } else {
            transactionMap.put("processor_reference", "na-reward");
        }
        // The address id is sent only after the sync has replaced 999999; otherwise the server
        // receives no address_id.
        if (this.shippingAddress.getId() != 999999) { //temp ID means no server address
            transactionMap.put("address_id", shippingAddress.getId());
        }
        transactionMap.put("reward_credit", this.rewardCredit);
        if (rewardCredit > 0) {
            transactionMap.put("reward_credit_id", AppSupport.getInstance().availableRewardCreditRemoteID);
        }
        if (voucherCode != null) {
            transactionMap.put("voucher_code", this.voucherCode);
        }

        String currencySymbol = AppSupport.getInstance().currencySymbol;
        transactionMap.put("currency_symbol", currencySymbol);
        transactionMap.put("items_total", itemsCost);
        transactionMap.put("shipping_total", shippingCost);
        transactionMap.put("transaction_total", transactionTotal);

        SharedPreferences preferences = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
        // Tax is extracted from the tax-inclusive total, so with VAT 15 and a total of 230 the
        // proportion is 15/115 and taxAmount is 30. With no stored rate it stays -1.
        float vatRate = preferences.getFloat("VATRate", -1);
        taxAmount = -1;
        if (vatRate >= 0) {
            float divisor = 100 + vatRate;
            float proportion = vatRate / divisor;
            taxAmount = proportion * transactionTotal;
        }

        transactionMap.put("tax_total", taxAmount);
        transactionMap.put("shipping_option_id", this.shippingOption.getId());
        transactionMap.put("shipping_option_title", this.shippingOption.getTitle());

        ArrayList transactionItems = new ArrayList();
        // The list is put into the map before it is filled; items added later still appear because
        // the map holds the same list.
        transactionMap.put("transaction_items", transactionItems);

        for (RealmObject ro : cartItemROs) {
            LinkedHashMap transactionItemMap = new LinkedHashMap();

            float promoDiscount = AppSupport.getInstance().promoDiscountForCartItem(ro);
            transactionItemMap.put("discount_promo", promoDiscount);
            float voucherDiscount = AppSupport.getInstance().voucherDiscountForCartItem(ro);
            transactionItemMap.put("discount_voucher", voucherDiscount);
            float totalDiscount = promoDiscount + voucherDiscount;
            transactionItemMap.put("discount", totalDiscount);
            // An empty default that the Product, SubProduct and Stack branches overwrite;
            // PromoProduct items keep it.
            transactionItemMap.put("discount_desc", "");

            if (ro instanceof Product) {
                Product p = (Product) ro;

                transactionItemMap.put("product_id", p.getId());
                transactionItemMap.put("item_name", p.getName());
                transactionItemMap.put("item_company_name", p.getCompany() != null && p.getCompany().getName() != null ? p.getCompany().getName() : "");
                transactionItemMap.put("price", p.getPrice());
                transactionItemMap.put("quantity", p.getQuantityInCart());

                // Example with symbol R: promo "Summer" at 5 and voucher ABC at 2.5 give "(Summer
                // - R5.00) (Voucher ABC - R2.50)". The promo part needs a non-empty promo
                // description, and the voucher part needs a voucher code.
                String discountDesc = "";
                if (promoDiscount > 0 && p.getPromoDesc() != null && p.getPromoDesc().length() > 0) {
                    discountDesc = "(" + p.getPromoDesc() + " - " + currencySymbol + String.format("%.2f", promoDiscount) + ")";
                }
                if (voucherDiscount > 0 && this.voucherCode != null) {
                    if (discountDesc.length() > 0) {
                        discountDesc = discountDesc + " ";
                    }
                    discountDesc += "(Voucher " + this.voucherCode + " - " + currencySymbol + String.format("%.2f", voucherDiscount) + ")";
                }
                transactionItemMap.put("discount_desc", discountDesc);

                // Saved on the cart object so the NewTransaction handler can copy the same text
                // into the TransactionItem.
                p.setDiscountDesc(discountDesc);
            } else if (ro instanceof SubProduct) {
                SubProduct p = (SubProduct) ro;

                transactionItemMap.put("sub_product_id", p.getId());
                transactionItemMap.put("item_name", p.getName());
                transactionItemMap.put("item_company_name", p.getParentProduct() != null && p.getParentProduct().getCompany() != null
                        && p.getParentProduct().getCompany().getName() != null ? p.getParentProduct().getCompany().getName() : "");
                transactionItemMap.put("price", p.getPrice());
                transactionItemMap.put("quantity", p.getQuantityInCart());

                String discountDesc = "";
                if (promoDiscount > 0 && p.getPromoDesc() != null && p.getPromoDesc().length() > 0) {
                    discountDesc = "(" + p.getPromoDesc() + " - " + currencySymbol + String.format("%.2f", promoDiscount) + ")";
                }
                if (voucherDiscount > 0 && this.voucherCode != null) {
                    if (discountDesc.length() > 0) {
                        discountDesc = discountDesc + " ";
                    }
                    discountDesc += "(Voucher " + this.voucherCode + " - " + currencySymbol + String.format("%.2f", voucherDiscount) + ")";
                }
                transactionItemMap.put("discount_desc", discountDesc);

                p.setDiscountDesc(discountDesc);
            } else if (ro instanceof PromoProduct) {
                PromoProduct p = (PromoProduct) ro;
                transactionItemMap.put("promo_product_id", p.getId());
                transactionItemMap.put("item_name", p.getName());
                transactionItemMap.put("item_company_name", "");
                // Promo items are sent at price zero, regardless of any price they carry.
                transactionItemMap.put("price", 0);
                transactionItemMap.put("quantity", p.getQuantityInCart());
            } else if (ro instanceof Stack) {
                Stack p = (Stack) ro;

                transactionItemMap.put("stack_id", p.getId());
                transactionItemMap.put("item_name", p.getName());
                transactionItemMap.put("item_company_name", "");
                transactionItemMap.put("price", p.getPrice());
                transactionItemMap.put("quantity", p.getQuantityInCart());

                // Stacks get only the promo part of the description; a voucher discount still
                // counts in discount but is not described.
                String discountDesc = "";
                if (promoDiscount > 0 && p.getPromoDesc() != null && p.getPromoDesc().length() > 0) {
                    discountDesc = "(" + p.getPromoDesc() + " - " + currencySymbol + String.format("%.2f", promoDiscount) + ")";
                }
                transactionItemMap.put("discount_desc", discountDesc);

                p.setDiscountDesc(discountDesc);

                ArrayList stackItems = new ArrayList();
                transactionItemMap.put("stack_items", stackItems);

                // Each stack component is sent with its quantity and the ids of what it refers to,
                // checked in the order product, sub-product, promo product.
                for (StackItem stackItem : p.getStackItems()) {
                    LinkedHashMap stackItemInfoMap = new LinkedHashMap();
                    stackItemInfoMap.put("quantity", stackItem.getQuantity());
                    stackItems.add(stackItemInfoMap);

                    if (stackItem.getProduct() != null) {
                        Product product = stackItem.getProduct();

                        // For a product with variants, only the selected sub-product is described;
                        // if none is selected, the entry carries just the quantity.
                        if (product.getSubProducts().size() > 0) {
                            if (stackItem.getSelectedSubProduct() != null) {
                                SubProduct subProduct = stackItem.getSelectedSubProduct();

                                stackItemInfoMap.put("sub_product_id", subProduct.getId());
                                stackItemInfoMap.put("item_name", subProduct.getName());
                                stackItemInfoMap.put("item_company_name", subProduct.getParentProduct() != null
                                        && subProduct.getParentProduct().getCompany() != null
                                        && subProduct.getParentProduct().getCompany().getName() != null
                                            ? subProduct.getParentProduct().getCompany().getName() : "");
                            }
                        } else {
                            stackItemInfoMap.put("product_id", product.getId());
                            stackItemInfoMap.put("item_name", product.getName());
                            stackItemInfoMap.put("item_company_name", product.getCompany() != null && product.getCompany().getName() != null ? product.getCompany().getName() : "");
                        }
                    } else if (stackItem.getSubProduct() != null) {
                        SubProduct subProduct = stackItem.getSubProduct();

                        stackItemInfoMap.put("sub_product_id", subProduct.getId());
                        stackItemInfoMap.put("item_name", subProduct.getName());
                        stackItemInfoMap.put("item_company_name", subProduct.getParentProduct() != null
                                && subProduct.getParentProduct().getCompany() != null
                                && subProduct.getParentProduct().getCompany().getName() != null
                                    ? subProduct.getParentProduct().getCompany().getName() : "");
                    } else if (stackItem.getPromoProduct() != null) {
                        stackItemInfoMap.put("promo_product_id", stackItem.getPromoProduct().getId());
                        stackItemInfoMap.put("item_name", stackItem.getPromoProduct().getName());
                        stackItemInfoMap.put("item_company_name", "");
                    }
                }
            }

            transactionItems.add(transactionItemMap);
        }

        // Progress is shown and leaving is blocked before the request, because the NewTransaction
        // reply is what finishes or fails the attempt.
        showProgressDialog();
        canDismiss = false;
        WebServicesManager.getInstance().verifyAndRecordTransactionWithInfoMap(transactionMap);
    }

}
