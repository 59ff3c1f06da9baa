/*
 * Holds app-wide state in one eagerly created singleton: initialize reads fonts, preferences,
 * device traits and three serialized files from the app's storage, and later calls read those
 * shared fields. The cart is kept in cartItems as a list of maps keyed by item kind and remote ID;
 * updateQuantityOfItemInCart is the main write path, and after each update it reports the cart,
 * saves it to disk and broadcasts ReloadMenu. Pricing helpers combine model quantities and prices
 * with promo and voucher rules, and stackIsInStock records per-stack quantities that
 * weightKGForCartROItems later reads. Most remaining methods convert JSON values, strings, HTML,
 * dates and screen units, or wrap a private preferences file. Members that use the stored context
 * or screen density need initialize to have run first with an Activity.
 */
package valtetec.wischual.com.jt.Support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.EditText;

import valtetec.wischual.com.jt.R;
import valtetec.wischual.com.jt.Realm.Address;
import valtetec.wischual.com.jt.Realm.Image;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.PromoProduct;
import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Realm.StackItem;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Realm.TransactionItem;

import io.realm.RealmObject;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shares state across the whole process through the single instance in anInstance. The private
 * constructor keeps callers on getInstance, and no field is filled until initialize runs.
 */
public class AppSupport {

    /**
     * Tag for every Log call in this class, taken from the simple class name.
     */
    private static final String LOGTAG = AppSupport.class.getSimpleName();
    /**
     * Created when the class loads, so getInstance never returns null, but its fields stay null or
     * zero until initialize is called.
     */
    private static AppSupport anInstance = new AppSupport();
    /**
     * Set once by the first initialize call. It is cast to Activity for display metrics and used
     * to build dialogs, so it has to be an Activity.
     */
    private Context context;

    /**
     * Typefaces loaded from bundled font assets in initialize; they stay null before that call.
     */
    public Typeface fontSFDisplayMedium;
    public Typeface fontSFDisplayRegular;

    public Typeface fontSFTextLight;
    public Typeface fontSFTextLightItalic;
    public Typeface fontSFTextMedium;
    public Typeface fontSFTextRegular;

    /**
     * Read from the MinorPrefs file under the key CurrencySymbol on initialize, and empty when
     * nothing was stored.
     */
    public String currencySymbol;
    /**
     * True when the shorter screen side is at least 752 dp. It is worked out once in initialize,
     * so it does not change with rotation.
     */
    public boolean isTablet;
    public boolean hasGPS;
    public boolean hasTelephony;

    /**
     * Store links built in initialize; the Android one ends with this app's package name.
     */
    public String linkAndroidApp;
    public String linkiOSApp;
    public String payUWebURLString;
    /**
     * Each flag is true only when the application package name equals its own fixed package name,
     * so at most one of the two is set.
     */
    public boolean targetIsIndustry;
    public boolean targetIsFitness;

    public long availableRewardCreditRemoteID;
    public float availableRewardCreditPercentage;

    /**
     * Lazy cache for countriesArray(). It stays null until that method first runs and is then
     * reused for the life of the process.
     */
    ArrayList<LinkedHashMap> countriesArray;
    /**
     * Cart entries. Each is a map with Boolean flags IsProduct, IsSubProduct, IsPromoProduct and
     * IsStack, a Long RemoteID, an Integer Quantity, a Name, a Date DateAdded and an optional
     * UserInfoMap. The readers below unbox these values with casts, so an entry that lacks a flag
     * or holds another boxed type throws at runtime.
     */
    public ArrayList<LinkedHashMap> cartItems;
    /**
     * Loaded from the Metrics file on initialize, and an empty list when that file is missing or
     * unreadable.
     */
    public ArrayList appMetrics;

    /**
     * Reset to false by initialize; no other method in this class assigns it.
     */
    public boolean allowsShopping;
    /**
     * Screen density in dpi, taken from initialize. dpForPixels and pixelsForDP divide or multiply
     * by it, so they give meaningful values only after initialize.
     */
    private float screenDensity;
    public Location lastLocation;
    /**
     * Private preferences file named MinorPrefs, used by all the get and set preference wrappers.
     */
    SharedPreferences minorPrefs;
    /**
     * Loaded from its serialized file on initialize, and an empty map when that file is absent.
     */
    public LinkedHashMap agentDetailsMap;
    public boolean drawerIsShowingRewards;
    /**
     * File names under the app's files directory, shared by serializeObject and initialize.
     */
    public static final String SerializedFilenameAgentDetails = "SerializedFilenameAgentDetails";
    public static final String SerializedFilenameCartItems = "CartItems";
    public static final String SerializedFilenameMetrics = "Metrics";

    /**
     * Private, so anInstance remains the only instance.
     */
    private AppSupport() {

    }

    /**
     * Returns the shared instance. Callers still need initialize to have run before they use
     * members that depend on the context.
     */
    public static AppSupport getInstance() {
        return anInstance;
    }

    /**
     * Fills the shared state from the given context. Only the first call does the work: once
     * context is set, later calls return at once even if they pass a different context, so the
     * first caller decides which Activity the class holds.
     */
    public void initialize(Context aContext) {

        if (context != null) {
            return;
        }

        // Stored before the loading steps below, so the guard above makes every later call return
        // early.
        context = aContext;

        fontSFDisplayMedium = Typeface.createFromAsset(context.getAssets(), "fonts/SanFranciscoDisplay-Medium.otf");
        fontSFDisplayRegular = Typeface.createFromAsset(context.getAssets(), "fonts/SanFranciscoDisplay-Regular.otf");

        fontSFTextLight = Typeface.createFromAsset(context.getAssets(), "fonts/SanFranciscoText-Light.otf");
        fontSFTextLightItalic = Typeface.createFromAsset(context.getAssets(), "fonts/SanFranciscoText-LightItalic.otf");
        fontSFTextMedium = Typeface.createFromAsset(context.getAssets(), "fonts/SanFranciscoText-Medium.otf");
        fontSFTextRegular = Typeface.createFromAsset(context.getAssets(), "fonts/SanFranciscoText-Regular.otf");


        // Mode 0 is Context.MODE_PRIVATE.
        minorPrefs = context.getSharedPreferences("MinorPrefs", 0);

        currencySymbol = minorPrefs.getString("CurrencySymbol", "");
        allowsShopping = false;
        // Hardware feature checks are made once here and cached in public fields.
        hasGPS = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        hasTelephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        linkAndroidApp = "http://play.google.com/store/apps/details?id=" + context.getApplicationContext().getPackageName();
        linkiOSApp = "http://itunes.apple.com/app/id0000000000";
        // The payment page address can be overridden through the payment.url system property;
        // otherwise the built-in default is used.
        payUWebURLString = System.getProperty("payment.url", "https://secure.payu.co.za/rpp.do");
        targetIsFitness = context.getApplicationContext().getPackageName().equals("fitness.wischual.com.jt");
        targetIsIndustry = context.getApplicationContext().getPackageName().equals("industry.wischual.com.jt");

        // Converts the screen size to dp as pixels * 160 / dpi and takes the shorter side, so
        // orientation does not matter. For example, 1200 x 1920 px at 240 dpi gives 800 x 1280 dp;
        // the shorter side is 800, which is at least 752, so isTablet becomes true.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenDensity = displaymetrics.densityDpi;
        int dpHeight = (int)(displaymetrics.heightPixels * 160 / screenDensity);
        int dpWidth = (int)(displaymetrics.widthPixels * 160 /screenDensity);
        int dpWidthOfDevice = Math.min(dpWidth, dpHeight);

        isTablet = dpWidthOfDevice >= 752;

        // Each saved file is read only if it exists. A missing file, or one that
        // loadSerialisedClassFile cannot read, leaves the field null, and the following check
        // replaces that null with an empty container.
        File aCartItemsFile = new File(context.getFilesDir(), AppSupport.SerializedFilenameCartItems);
        if (aCartItemsFile.exists()) cartItems = (ArrayList<LinkedHashMap>) loadSerialisedClassFile(aCartItemsFile);
        if (cartItems == null) {
            cartItems = new ArrayList<>();
        }

        File aAppMetricsFile = new File(context.getFilesDir(), AppSupport.SerializedFilenameMetrics);
        if (aAppMetricsFile.exists()) appMetrics = (ArrayList) loadSerialisedClassFile(aAppMetricsFile);
        if (appMetrics == null) {
            appMetrics = new ArrayList<>();
        }

        File aAgentDetailsFile = new File(context.getFilesDir(), AppSupport.SerializedFilenameAgentDetails);
        if (aAgentDetailsFile.exists()) agentDetailsMap = (LinkedHashMap) loadSerialisedClassFile(aAgentDetailsFile);
        if (agentDetailsMap == null) {
            agentDetailsMap = new LinkedHashMap();
        }
    }

    /**
     * Builds the cart payload that updateQuantityOfItemInCart reports. It makes one map per cart
     * entry with quantity, one id key chosen by the first true kind flag in the order product,
     * sub-product, promo product, stack, and date_added in whole seconds. An entry with no flag
     * set gets no id key. For example, a DateAdded of 5,999 ms since the epoch becomes 5, because
     * integer division drops the remainder.
     */
    public ArrayList<LinkedHashMap> cmsCartItems() {

        ArrayList<LinkedHashMap> returnArray = new ArrayList<>();

        // getInstance() returns this same object, so this reads the shared cart.
        ArrayList<LinkedHashMap> cachedCartItems = getInstance().cartItems;
        for (int i = 0; i < cachedCartItems.size(); i++) {
            LinkedHashMap aMap = cachedCartItems.get(i);
            Date aDate = (Date)aMap.get("DateAdded");
            // An entry saved without DateAdded is stamped with the current time in the payload
            // only; the stored entry is left unchanged.
            if (aDate == null) {
                aDate = new Date();
            }

            boolean isProduct = (boolean)aMap.get("IsProduct");
            boolean isSubproduct = (boolean)aMap.get("IsSubProduct");
            boolean isPromoproduct = (boolean)aMap.get("IsPromoProduct");
            boolean isStack = (boolean)aMap.get("IsStack");

            LinkedHashMap aCMSObject = new LinkedHashMap();
            aCMSObject.put("quantity", aMap.get("Quantity"));

            if (isProduct) {
                aCMSObject.put("product_id", aMap.get("RemoteID"));
            } else if (isSubproduct) {
                aCMSObject.put("sub_product_id", aMap.get("RemoteID"));
            } else if (isPromoproduct) {
                aCMSObject.put("promo_product_id", aMap.get("RemoteID"));
            } else if (isStack) {
                aCMSObject.put("stack_id", aMap.get("RemoteID"));
            }
            aCMSObject.put("date_added", aDate.getTime() / 1000);

            returnArray.add(aCMSObject);
        }
        return returnArray;
    }

    /**
     * Sums what the given models cost in the cart. Each adds its quantity in cart times its price
     * floored at zero, minus the promo and voucher discounts of the same model. Other types, such
     * as PromoProduct, add no price, and both discount calls return 0 for them. Example: a Product
     * with 2 in cart at price 100 and a voucher fraction of 0.1 costs 200 - 20 = 180 when no promo
     * applies.
     */
    public float costForCartROItems(ArrayList<RealmObject> realmObjects) {

        float totalCost = 0;
        for (final RealmObject aRealmObject : realmObjects) {

            double costOfRO = 0;
            long quantityInCart = 0;

            if (aRealmObject instanceof Product) {
                Product product = (Product) aRealmObject;
                quantityInCart = product.getQuantityInCart();
                // A negative price counts as zero in the line cost.
                costOfRO = Math.max(0, product.getPrice());

            } else if (aRealmObject instanceof SubProduct) {
                SubProduct subProduct = (SubProduct) aRealmObject;
                quantityInCart = subProduct.getQuantityInCart();
                costOfRO = Math.max(0, subProduct.getPrice());

            } else if (aRealmObject instanceof Stack) {
                Stack stack = (Stack) aRealmObject;
                quantityInCart = stack.getQuantityInCart();
                costOfRO = Math.max(0, stack.getPrice());

            }

            double totalCostForROInCart = quantityInCart * costOfRO;
            // Both discounts are amounts for the whole line, not per unit, so they are subtracted
            // after multiplying.
            totalCostForROInCart -= getInstance().promoDiscountForCartItem(aRealmObject);
            totalCostForROInCart -= getInstance().voucherDiscountForCartItem(aRealmObject);

            // The running total is kept as a float, so each addition rounds to float precision.
            totalCost = (float)(totalCost + totalCostForROInCart);
        }

        return totalCost;
    }

    /**
     * Adds up Quantity over every cart entry whose kind flag matches the item's type and whose
     * RemoteID equals the item's id; several matching entries are summed. An object of any other
     * type leaves every flag false and returns 0.
     */
    public int countOfItemInCart(Object item) {

        long itemRemoteID = 0L;
        Product product = null;
        SubProduct subProduct = null;
        PromoProduct promoProduct = null;
        Stack stack = null;

        if (item instanceof Product) {
            product = (Product) item;
            itemRemoteID = product.getId();
        } else if (item instanceof SubProduct) {
            subProduct = (SubProduct) item;
            itemRemoteID = subProduct.getId();
        } else if (item instanceof Stack) {
            stack = (Stack) item;
            itemRemoteID = stack.getId();
        } else if (item instanceof PromoProduct) {
            promoProduct = (PromoProduct) item;
            itemRemoteID = promoProduct.getId();
        }

        // At most one of these flags can be true, because the instanceof chain above sets at most
        // one model.
        boolean productFlag = product != null;
        boolean subproductFlag = subProduct != null;
        boolean stackFlag = stack != null;
        boolean promoproductFlag = promoProduct != null;

        int returnValue = 0;
        for (int i = 0; i < cartItems.size(); i++) {

            LinkedHashMap aMap = cartItems.get(i);

            int quantity = (int) aMap.get("Quantity");
            boolean isProduct = (boolean)aMap.get("IsProduct");
            boolean isSubproduct = (boolean)aMap.get("IsSubProduct");
            boolean isStack = (boolean)aMap.get("IsStack");
            boolean isPromoproduct = (boolean)aMap.get("IsPromoProduct");
            long remoteID = (long)aMap.get("RemoteID");

            boolean ridFlag = remoteID == itemRemoteID;

            boolean conditionA = productFlag && isProduct && ridFlag;
            boolean conditionB = subproductFlag && isSubproduct && ridFlag;
            boolean conditionC = stackFlag && isStack && ridFlag;
            boolean conditionD = promoproductFlag && isPromoproduct && ridFlag;

            if (conditionA) {
                returnValue += quantity;
            } else if (conditionB) {
                returnValue += quantity;
            } else if (conditionC) {
                returnValue += quantity;
            } else if (conditionD) {
                returnValue += quantity;
            }

        }

        return returnValue;
    }

    /**
     * Counts total units across all cart entries, not the number of distinct entries; an empty
     * cart gives 0. Each entry is written to the debug log as it is read.
     */
    public int countOfItemsInCart() {

        int returnValue = 0;
        for (int i = 0; i < cartItems.size(); i++) {

            LinkedHashMap aMap = cartItems.get(i);
            Log.d(LOGTAG, "zzz:" + aMap.toString());
            int quantity = (int)aMap.get("Quantity");
            returnValue += quantity;
        }

        return returnValue;
    }

    /**
     * Works out the promo saving for one cart line as an amount of money. The promo is live only
     * when both dates are set and now lies strictly between them. Each full group of promoMinUnits
     * earns promoEligibleUnits at promoEligibleDiscount percent off, capped at 100 percent,
     * applied to the price left after the voucher fraction. Example: 7 in cart, groups of 3, 1
     * eligible unit, 50 percent, price 100 and voucher 0.1 give 7 / 3 = 2 deals, and 2 * 1 * 0.5 *
     * 90 = 90.
     */
    public float promoDiscountForCartItem(Object item) {

        Date now = new Date();
        long nowTimeInMillis = now.getTime();

        double promoEligibleDiscount = 0;

        int quantityInCart = 0;
        int promoMinUnits = 0;
        int promoEligibleUnits = 0;
        boolean isPromoActive = false;
        float availableVoucherDiscountPercentage = 0;
        double price = 0;

        // Product and SubProduct read the same fields. A Stack has no voucher, so its fraction
        // stays 0. Any other type leaves every input at zero, and the checks below then return 0.
        if (item instanceof Product) {

            Product product = (Product) item;

            if (product.getPromoFromDate() != null && product.getPromoToDate() != null) {

                long promoFromTimeInMillis = product.getPromoFromDate().getTime();
                long promoToTimeInMillis = product.getPromoToDate().getTime();

                if (promoFromTimeInMillis < nowTimeInMillis && promoToTimeInMillis > nowTimeInMillis) {
                    isPromoActive = true;
                }
            } else {
                isPromoActive = false;
            }

            quantityInCart = product.getQuantityInCart();
            price = product.getPrice();
            promoEligibleDiscount = product.getPromoEligibleDiscount();
            promoMinUnits = product.getPromoMinUnits();
            promoEligibleUnits = product.getPromoEligibleUnits();
            availableVoucherDiscountPercentage = product.getAvailableVoucherDiscountPercentage();

        } else if (item instanceof SubProduct) {

            SubProduct subproduct = (SubProduct) item;

            if (subproduct.getPromoFromDate() != null && subproduct.getPromoToDate() != null) {

                long promoFromTimeInMillis = subproduct.getPromoFromDate().getTime();
                long promoToTimeInMillis = subproduct.getPromoToDate().getTime();

                if (promoFromTimeInMillis < nowTimeInMillis && promoToTimeInMillis > nowTimeInMillis) {
                    isPromoActive = true;
                }
            } else {
                isPromoActive = false;
            }

            quantityInCart = subproduct.getQuantityInCart();
            price = subproduct.getPrice();
            promoEligibleDiscount = subproduct.getPromoEligibleDiscount();
            promoMinUnits = subproduct.getPromoMinUnits();
            promoEligibleUnits = subproduct.getPromoEligibleUnits();
            availableVoucherDiscountPercentage = subproduct.getAvailableVoucherDiscountPercentage();

        } else if (item instanceof Stack) {

            Stack stack = (Stack) item;

            if (stack.getPromoFromDate() != null && stack.getPromoToDate() != null) {

                long promoFromTimeInMillis = stack.getPromoFromDate().getTime();
                long promoToTimeInMillis = stack.getPromoToDate().getTime();

                if (promoFromTimeInMillis < nowTimeInMillis && promoToTimeInMillis > nowTimeInMillis) {
                    isPromoActive = true;
                }
            } else {
                isPromoActive = false;
            }

            quantityInCart = stack.getQuantityInCart();
            price = stack.getPrice();
            promoEligibleDiscount = stack.getPromoEligibleDiscount();
            promoMinUnits = stack.getPromoMinUnits();
            promoEligibleUnits = stack.getPromoEligibleUnits();
            availableVoucherDiscountPercentage = 0;
        }

        boolean conditionA = promoEligibleDiscount > 0;
        boolean conditionB = isPromoActive;
        boolean conditionC = quantityInCart >= promoMinUnits;
        // promoMinUnits > 0 also keeps the division below from dividing by zero.
        boolean conditionD = promoMinUnits > 0;

        float promoDiscount = 0;
        if (conditionA && conditionB && conditionC && conditionD) {
            // Integer division counts only complete groups, so 5 in cart with groups of 3 is one
            // deal.
            int numberOfDeals = quantityInCart / promoMinUnits;
            // Math.min caps the fraction at 1, so the saving per eligible unit never exceeds that
            // unit's voucher-reduced price.
            promoDiscount = (float) (numberOfDeals * promoEligibleUnits * Math.min(promoEligibleDiscount / 100, 1) * (price * (1 - availableVoucherDiscountPercentage)));
        }

        return promoDiscount;
    }

    /**
     * Returns the promo product that a Product or SubProduct earns by its cart quantity, after
     * adding the earned count to that promo product's quantityInCart. It returns null when no
     * promo applies; a Stack always gives null. The rules match promoDiscountForCartItem, except
     * that a linked promo product is required instead of a discount. Example: 5 in cart, groups of
     * 2 and 1 eligible unit add 2. The count is added to the existing quantity, so repeated calls
     * accumulate unless removeAllPromoProductsFromCart resets it in between.
     */
    public PromoProduct promoProductForCartItem(RealmObject item) {

        Date now = new Date();
        long nowTimeInMillis = now.getTime();

        PromoProduct promoProduct = null;
        int quantityInCart = 0;
        int promoMinUnits = 0;
        int promoEligibleUnits = 0;
        boolean isPromoActive = false;

        if (item instanceof Product) {

            Product product = (Product) item;
            if (product.getPromoFromDate() != null && product.getPromoToDate() != null) {

                long promoFromTimeInMillis = product.getPromoFromDate().getTime();
                long promoToTimeInMillis = product.getPromoToDate().getTime();

                if (promoFromTimeInMillis < nowTimeInMillis && promoToTimeInMillis > nowTimeInMillis) {
                    isPromoActive = true;
                }

            } else {
                isPromoActive = false;
            }

            promoProduct = product.getPromoProduct();
            quantityInCart = product.getQuantityInCart();
            promoMinUnits = product.getPromoMinUnits();
            promoEligibleUnits = product.getPromoEligibleUnits();

        } else if (item instanceof SubProduct) {

            SubProduct subproduct = (SubProduct) item;
            if (subproduct.getPromoFromDate() != null && subproduct.getPromoToDate() != null) {

                long promoFromTimeInMillis = subproduct.getPromoFromDate().getTime();
                long promoToTimeInMillis = subproduct.getPromoToDate().getTime();

                if (promoFromTimeInMillis < nowTimeInMillis && promoToTimeInMillis > nowTimeInMillis) {
                    isPromoActive = true;
                }

            } else {
                isPromoActive = false;
            }

            promoProduct = subproduct.getPromoProduct();
            quantityInCart = subproduct.getQuantityInCart();
            promoMinUnits = subproduct.getPromoMinUnits();
            promoEligibleUnits = subproduct.getPromoEligibleUnits();
        }

        boolean conditionA = promoProduct != null;
        boolean conditionB = isPromoActive;
        boolean conditionC = quantityInCart >= promoMinUnits;
        boolean conditionD = promoMinUnits > 0;

        if (conditionA && conditionB && conditionC && conditionD) {
            int numberOfDeals = quantityInCart / promoMinUnits;
            int promoProductQuantity = numberOfDeals * promoEligibleUnits;
            // A promoEligibleUnits of 0 earns no units, so null is returned and the promo product
            // is left untouched.
            if (promoProductQuantity > 0) {
                int oldQuantity = promoProduct.getQuantityInCart();
                promoProduct.setQuantityInCart(oldQuantity + promoProductQuantity);
                return promoProduct;
            }
        }

        return null;
    }

    /**
     * Drops every promo entry from the cart and saves the cart. It then sets quantityInCart to 0
     * on each PromoProduct that DataManager returns for the PromoProduct class, clearing the
     * counts that promoProductForCartItem adds to. Unlike updateQuantityOfItemInCart, it neither
     * reports to the web service nor broadcasts ReloadMenu.
     */
    public void removeAllPromoProductsFromCart() {

        for (int i = 0; i < cartItems.size(); i++) {
            LinkedHashMap aMap = cartItems.get(i);
            // Boolean.TRUE.equals treats a missing flag as false instead of throwing on unboxing.
            boolean isPromoproduct = Boolean.TRUE.equals(aMap.get("IsPromoProduct"));
            if (isPromoproduct) {
                Log.d(LOGTAG, "WILL DELETE PROMO FROM CART");
                cartItems.remove(i);
                // Steps back after the removal so that the entry which shifted into slot i is
                // checked too.
                i--;
            }
        }
        getInstance().serializeObject(cartItems, AppSupport.SerializedFilenameCartItems);

        RealmResults promoProducts = DataManager.getInstance().resultsForRealmQuery(null, "PromoProduct", null, null);
        for (int i = 0; i < promoProducts.size(); i++) {
            PromoProduct promoProduct = (PromoProduct) promoProducts.get(i);
            promoProduct.setQuantityInCart(0);
        }
    }

    /**
     * Undoes voucher-added promo units. For each promo entry whose UserInfoMap has AddedByVoucher
     * set to true, one unit is taken off, and an entry with a quantity of 1 or less is removed.
     * Example: a quantity of 3 becomes 2 and loses its UserInfoMap, so a second call no longer
     * treats it as voucher-added. The cart is saved afterwards but not reported or broadcast.
     */
    public void removeAllVoucherPromoProductsFromCart() {

        for (int i = 0; i < cartItems.size(); i++) {
            LinkedHashMap aMap = cartItems.get(i);
            LinkedHashMap userInfoMap = (LinkedHashMap)aMap.get("UserInfoMap");
            // Here the flag is unboxed directly, so every cart entry needs IsPromoProduct.
            boolean isPromoproduct = (boolean)aMap.get("IsPromoProduct");
            if (isPromoproduct && userInfoMap != null) {
                int quantity = (int)aMap.get("Quantity");
                boolean addedByVoucher = userInfoMap.containsKey("AddedByVoucher") && (boolean)userInfoMap.get("AddedByVoucher");
                if (addedByVoucher) {
                    if (quantity > 1) {
                        quantity--;
                        aMap.put("Quantity", quantity);
                        aMap.remove("UserInfoMap");

                    } else {
                        cartItems.remove(i);
                        // Steps back so the entry that is now at index i is not skipped.
                        i--;
                    }
                }
            }
        }
        getInstance().serializeObject(cartItems, AppSupport.SerializedFilenameCartItems);
    }

    /**
     * Chooses the image with the lowest sort group index, breaking ties by the lowest sort index,
     * and sets it only when the product has no primary image yet. The strict comparisons keep the
     * first image met on a full tie. Example: images with (group, index) of (1,5), (0,3) and (0,1)
     * give (0,1). Because both minimums start at 10000, an image whose group index is above 10000
     * is never picked, and a product with no images is left unchanged.
     */
    public void setPrimaryImageForProduct(Product aProduct) {

        if (aProduct.getPrimaryImage() == null) {
            int minGroupIndex = 10000;
            int minImageIndex = 10000;
            Image minImage = null;

            for (Image anImage : aProduct.getImages()) {

                if (anImage.getSortGroupIndex() < minGroupIndex) {
                    minGroupIndex = anImage.getSortGroupIndex();
                    minImageIndex = anImage.getSortIndex();
                    minImage = anImage;
                } else if (anImage.getSortGroupIndex() == minGroupIndex) {
                    if (anImage.getSortIndex() < minImageIndex) {
                        minImageIndex = anImage.getSortIndex();
                        minImage = anImage;
                    }
                }
            }

            if (minImage != null) {
                aProduct.setPrimaryImage(minImage);
            }
        }
    }

    /**
     * Uses the same selection as setPrimaryImageForProduct, applied to a sub-product's images.
     */
    public void setPrimaryImageForSubProduct(SubProduct aSubProduct) {

        if (aSubProduct.getPrimaryImage() == null) {
            int minGroupIndex = 10000;
            int minImageIndex = 10000;
            Image minImage = null;

            for (Image anImage : aSubProduct.getImages()) {

                if (anImage.getSortGroupIndex() < minGroupIndex) {
                    minGroupIndex = anImage.getSortGroupIndex();
                    minImageIndex = anImage.getSortIndex();
                    minImage = anImage;
                } else if (anImage.getSortGroupIndex() == minGroupIndex) {
                    if (anImage.getSortIndex() < minImageIndex) {
                        minImageIndex = anImage.getSortIndex();
                        minImage = anImage;
                    }
                }
            }

            if (minImage != null) {
                aSubProduct.setPrimaryImage(minImage);
            }
        }
    }

    /**
     * Checks whether there is enough stock to supply this stack at its current cart count, or one
     * stack if it is not in the cart yet. Each stack item needs its quantity times that count. The
     * stack is in stock only if every item is, and an empty stack counts as in stock. The method
     * also writes quantityInCartForStack, which weightKGForCartROItems reads, and keeps looping
     * past a failing item so that later items get their counts too.
     */
    public boolean stackIsInStock(Stack aStack, @Nullable LinkedHashMap selectedSubProductDict) {

        boolean itemIsInStock = true;
        int aQuantityInCart = Math.max(1, getInstance().countOfItemInCart(aStack));

        for (StackItem aStackItem : aStack.getStackItems()) {

            boolean stackItemIsInStock = false;
            // Example: an item with quantity 2, in a stack that has 3 in the cart, needs 6 units.
            int numberOfUnitsRequired = aStackItem.getQuantity() * aQuantityInCart;

            Product aProduct = aStackItem.getProduct();
            if (aProduct != null) {
                if (aStackItem.getProduct().getSubProducts().size() > 0) {

                    // With a selection map, the key is the stack item id as a String and the value
                    // must be a Long sub-product id; the cast throws if the key is missing. Only
                    // the selected sub-product's stock counts.
                    if (selectedSubProductDict != null) {
                        long selectedSubProductID = (long) selectedSubProductDict.get(String.valueOf(aStackItem.getId()));
                        for (SubProduct aSubProduct : aStackItem.getProduct().getSubProducts()) {
                            if (aSubProduct.getId() == selectedSubProductID) {
                                aSubProduct.setQuantityInCartForStack(numberOfUnitsRequired);
                                if (aSubProduct.getStock_level() >= numberOfUnitsRequired) {
                                    stackItemIsInStock = true;
                                }
                            }
                        }

                    } else {

                        // Without a selection, the item is in stock when any single sub-product
                        // covers all the units. No quantity is recorded, because no sub-product is
                        // chosen.
                        boolean stackItemHasSomeSubProductInStock = false;
                        for (SubProduct aSubProduct : aStackItem.getProduct().getSubProducts()) {
                            if (aSubProduct.getStock_level() >= numberOfUnitsRequired) {
                                stackItemHasSomeSubProductInStock = true;
                            }
                        }
                        stackItemIsInStock = stackItemHasSomeSubProductInStock;
                    }

                } else {
                    aStackItem.getProduct().setQuantityInCartForStack(numberOfUnitsRequired);

                    stackItemIsInStock = aStackItem.getProduct().getStock_level() >= numberOfUnitsRequired;
                }

            } else {
                SubProduct aSubProduct = aStackItem.getSubProduct();
                if (aSubProduct != null) {
                    aStackItem.getSubProduct().setQuantityInCartForStack(numberOfUnitsRequired);

                    stackItemIsInStock = aStackItem.getSubProduct().getStock_level() >= numberOfUnitsRequired;
                    if (aStackItem.getSubProduct().getStock_level() < numberOfUnitsRequired) {
                        Log.d(LOGTAG, "NOOOOOOO");
                    }
                } else {
                    PromoProduct aPromoProduct = aStackItem.getPromoProduct();
                    if (aPromoProduct != null) {
                        aStackItem.getPromoProduct().setQuantityInCartForStack(numberOfUnitsRequired);

                        stackItemIsInStock = aStackItem.getPromoProduct().getStockLevel() >= numberOfUnitsRequired;
                    }
                }
            }

            itemIsInStock = itemIsInStock && stackItemIsInStock;
        }

        return itemIsInStock;
    }

    /**
     * Sets the cart quantity for one item. It adds an entry when the item is new, removes the
     * entry when the quantity is 0, and clamps negative quantities to 0. Items are matched by kind
     * flag and RemoteID. Every call that gets past the early returns then reports the cart through
     * WebServicesManager, saves it to disk and sends a ReloadMenu local broadcast, in that order.
     */
    public void updateQuantityOfItemInCart(int aQuantity, Object obj, @Nullable LinkedHashMap aUserInfoMap) {

        if (obj == null) {
            return;
        }

        if (aQuantity < 0) {
            aQuantity = 0;
        }

        TransactionItem transactionItem = null;
        Product product = null;
        SubProduct subProduct = null;
        PromoProduct promoProduct = null;
        Stack stack = null;

        // A TransactionItem stands for whichever product, sub-product or stack it links to, with
        // the id and name taken from the transaction item itself; it never counts as a promo
        // product.
        if (obj instanceof TransactionItem) {
            transactionItem = (TransactionItem) obj;
        } else if (obj instanceof Product) {
            product = (Product) obj;
        } else if (obj instanceof SubProduct) {
            subProduct = (SubProduct) obj;
        } else if (obj instanceof PromoProduct) {
            promoProduct = (PromoProduct) obj;
        } else if (obj instanceof Stack) {
            stack = (Stack) obj;
        }

        long itemRemoteID = 0L;
        String itemName = null;
        boolean isProduct = false;
        boolean isSubProduct = false;
        boolean isStack = false;
        boolean isPromoProduct = false;

        if (transactionItem != null) {
            isProduct = transactionItem.getProduct() != null;
            isSubProduct = transactionItem.getSubProduct() != null;
            isStack = transactionItem.getStack() != null;
            // A transaction item with none of the three links returns without touching the cart.
            if (!isProduct && !isSubProduct && !isStack) {
                return;
            }

            itemRemoteID = transactionItem.getItemRemoteID();
            itemName = transactionItem.getItemName();

        } else if (product != null) {
            itemRemoteID = product.getId();
            itemName = product.getName();

            isProduct = true;

        } else if (subProduct != null) {
            itemRemoteID = subProduct.getId();
            itemName = subProduct.getName();

            isSubProduct = true;

        } else if (promoProduct != null) {
            itemRemoteID = promoProduct.getId();
            itemName = promoProduct.getName();

            isPromoProduct = true;

        } else if (stack != null) {
            itemRemoteID = stack.getId();
            itemName = stack.getName();

            isStack = true;
        }

        // Only the first matching entry is updated; the loop breaks once it is found, so any later
        // duplicates keep their values.
        boolean isFound = false;
        for (int i = 0; i < cartItems.size(); i++) {

            LinkedHashMap aMap = cartItems.get(i);

            boolean ridFlag = (long)aMap.get("RemoteID") == itemRemoteID;
            boolean isAProduct = (boolean)aMap.get("IsProduct");
            boolean isASubProduct = (boolean)aMap.get("IsSubProduct");
            boolean isAStack = (boolean)aMap.get("IsStack");
            boolean isAPromoProduct = (boolean)aMap.get("IsPromoProduct");

            boolean conditionA = isProduct && isAProduct && ridFlag;
            boolean conditionB = isSubProduct && isASubProduct && ridFlag;
            boolean conditionC = isPromoProduct && isAPromoProduct && ridFlag;
            boolean conditionD = isStack && isAStack && ridFlag;

            if (conditionA || conditionB || conditionC || conditionD) {
                isFound = true;
            }

            if (isFound) {
                aMap.put("Quantity", aQuantity);
                // A null user info map keeps any map already on the entry rather than clearing it.
                if (aUserInfoMap != null) {
                    aMap.put("UserInfoMap", aUserInfoMap);
                }

                // Removing at index i is safe here because the loop breaks right after.
                if (aQuantity == 0) {
                    cartItems.remove(i);
                }
                break;
            }
        }

        // A zero quantity for an item that is not in the cart adds nothing, but the report, save
        // and broadcast below still run.
        if (!isFound && aQuantity > 0) {
            LinkedHashMap newCartItem = new LinkedHashMap();
            newCartItem.put("IsProduct", isProduct);
            newCartItem.put("IsSubProduct", isSubProduct);
            newCartItem.put("IsPromoProduct", isPromoProduct);
            newCartItem.put("IsStack", isStack);
            newCartItem.put("RemoteID", itemRemoteID);
            newCartItem.put("Quantity", aQuantity);
            newCartItem.put("Name", itemName);
            newCartItem.put("DateAdded", new Date());
            if (aUserInfoMap != null) {
                newCartItem.put("UserInfoMap", aUserInfoMap);
            }
            cartItems.add(newCartItem);
        }

        WebServicesManager.getInstance().recordCartItems(cmsCartItems());
        getInstance().serializeObject(cartItems, AppSupport.SerializedFilenameCartItems);

        Intent intent = new Intent("ReloadMenu");
        // The broadcast uses the stored context, so initialize must have run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Works out the voucher saving for a whole Product or SubProduct line as quantity times price
     * times the voucher fraction. Example: 3 in cart at 50 with a fraction of 0.2 gives 30. A
     * fraction of zero or below, and any other type, give 0.
     */
    public float voucherDiscountForCartItem(RealmObject item) {

        float voucherDiscount = 0;
        if (item instanceof Product) {
            Product product = (Product) item;
            float voucherPercentage = product.getAvailableVoucherDiscountPercentage();
            if (voucherPercentage > 0) {
                voucherDiscount = (float)(product.getQuantityInCart() * product.getPrice() * product.getAvailableVoucherDiscountPercentage());
            }
        } else if (item instanceof SubProduct) {
            SubProduct aSubProduct = (SubProduct) item;
            float voucherPercentage = aSubProduct.getAvailableVoucherDiscountPercentage();
            if (voucherPercentage > 0) {
                voucherDiscount = (float)(aSubProduct.getQuantityInCart() * aSubProduct.getPrice() * aSubProduct.getAvailableVoucherDiscountPercentage());
            }
        }

        return voucherDiscount;
    }

    /**
     * Totals the cart weight in kilograms. Products and sub-products count their own weight times
     * their quantity in cart. A stack adds, for each of its items, the weight times the
     * quantityInCartForStack that stackIsInStock last wrote. That quantity already includes the
     * stack count, so stackIsInStock needs to run first for the figures to be current.
     */
    public float weightKGForCartROItems(ArrayList<RealmObject> realmObjects) {

        float weightKG = 0;
        for (final RealmObject aRealmObject : realmObjects) {

            long quantityInCart;
            if (aRealmObject instanceof Product) {
                Product product = (Product) aRealmObject;
                quantityInCart = product.getQuantityInCart();
                weightKG += (product.getWeightKg() * quantityInCart);

            } else if (aRealmObject instanceof SubProduct) {
                SubProduct subProduct = (SubProduct) aRealmObject;
                quantityInCart = subProduct.getQuantityInCart();
                weightKG += (subProduct.getWeightKg() * quantityInCart);

            } else if (aRealmObject instanceof Stack) {
                Stack stack = (Stack) aRealmObject;
                for (StackItem stackItem : stack.getStackItems()) {
                    if (stackItem.getProduct() != null) {
                        Product aProduct = stackItem.getProduct();
                        // For a product with sub-products, only the selected sub-product is
                        // weighed; with no selection the item adds nothing.
                        if (aProduct.getSubProducts().size() > 0) {
                            SubProduct sp = stackItem.getSelectedSubProduct();
                            if (sp != null) {
                                weightKG += (stackItem.getSelectedSubProduct().getWeightKg() * stackItem.getSelectedSubProduct().getQuantityInCartForStack());
                            }

                        } else {
                            weightKG += (aProduct.getWeightKg() * aProduct.getQuantityInCartForStack());
                        }

                    } else if (stackItem.getSubProduct() != null) {
                        SubProduct aSubProduct = stackItem.getSubProduct();
                        weightKG += (aSubProduct.getWeightKg() * aSubProduct.getQuantityInCartForStack());
                    }
                }
            }
        }

        return weightKG;
    }

    /**
     * Joins detail, suburb, city, post code and state one per line, skipping parts that are null
     * or empty, then drops the final newline. A null address, or one with no parts, gives an empty
     * string.
     */
    public String descriptionForShippingAddress(Address address) {

        if (address == null) {
            return "";
        }

        String label = "";
        if (address.getDetail() != null && address.getDetail().length() > 0) {
            label += address.getDetail() + "\n";
        }
        if (address.getSuburb() != null && address.getSuburb().length() > 0) {
            label += address.getSuburb() + "\n";
        }
        if (address.getShippingCity() != null && address.getShippingCity().length() > 0) {
            label += address.getShippingCity() + "\n";
        }
        if (address.getPostCode() != null && address.getPostCode().length() > 0) {
            label += address.getPostCode() + "\n";
        }
        if (address.getShippingState() != null && address.getShippingState().length() > 0) {
            label += address.getShippingState() + "\n";
        }
        if (label.length() > 0) {
            label = label.substring(0, label.length() - 1);
        }
        return label;
    }

    /**
     * Turns a fragment of HTML or plain text into a full HTML page for display. It strips line
     * breaks, shifts every pixel font size by desiredFontPoint - 14 and drops an empty first
     * paragraph. It then wraps the result in a body that uses the given size, the given color and
     * a font loaded from fontPathName.
     */
    public String displayFormattedHTML(@Nullable String originalStr, int desiredFontPoint, int desiredColor, @Nullable String fontPathName) {

        String htmlString = originalStr;
        htmlString = htmlString.replace("\n", "");
        htmlString = htmlString.replace("\r", "");
        htmlString = htmlString.replace("\u2028", "");
        // Non-breaking space entities become plain spaces, and sizes such as 12.0pt become 12px so
        // that the font-size pass below finds them.
        htmlString = htmlString.replace("&nbsp;", " ");
        htmlString = htmlString.replace(".0pt", "px");

        // Text that does not start with <p is wrapped in a paragraph built from the unmodified
        // input, so the replacements above do not apply to it, and its newlines become <br/> tags.
        // Input shorter than two characters is left as it is.
        if (originalStr.length() >= 2) {
            String firstLetters = originalStr.substring(0, 2);
            if (!firstLetters.equals("<p")) {
                htmlString = "<p>" + originalStr + "</p>";
                htmlString = htmlString.replace("\n", "<br/>");
            }
        }

        // CALCULATE FONTSIZE:
        String searchString = "font-size";
        // Adds desiredFontPoint - 14 to each font-size value given in px, so 14 is the base size.
        // The end index simplifies to pxIndex and the start index skips the colon, so the text
        // between them must be a bare integer; a space after the colon makes Integer.valueOf
        // throw. Example: font-size:12px with a desired size of 16 becomes font-size:14px.
        int searchIndex = htmlString.indexOf(searchString);
        while (searchIndex != -1) {

            // Check for 'px' in 'font-size'
            int pxIndex = htmlString.indexOf("px", searchIndex);
            if (pxIndex != -1) {
                int startIndex = searchIndex + searchString.length() + 1;
                int endIndex = pxIndex - searchIndex - searchString.length() - 1 + startIndex;
                String substring = htmlString.substring(startIndex, endIndex);
                int intFontSize = Integer.valueOf(substring);
                intFontSize += (desiredFontPoint - 14);
                htmlString = htmlString.substring(0, startIndex) + String.valueOf(intFontSize) + htmlString.substring(endIndex, htmlString.length());
            }
            // Searching from one past the match moves on to the next font-size even after the
            // number has been rewritten.
            searchIndex = htmlString.indexOf(searchString, searchIndex + 1);
        }

        // CALCULATE STYLED RGB COLOR:
        int alpha = Color.alpha(desiredColor);
        // Android packs the color as ARGB; the alpha byte is scaled to the 0 to 1 range that CSS
        // rgba expects. Example: 0x80FF0000 gives rgba(255,0,0,0.5019608).
        int red = Color.red(desiredColor);
        int green = Color.green(desiredColor);
        int blue = Color.blue(desiredColor);
        float alphaFloat = alpha/255F;
        String rgbaString = ("rgba("+String.valueOf(red) + "," + String.valueOf(green) + "," + String.valueOf(blue) + "," +String.valueOf(alphaFloat) + ")");

        // When the first paragraph holds only spaces, everything from the first <p up to the end
        // of the first </p> is replaced by a single <br/>. Example: <p> </p><p>Hi</p> becomes
        // <br/><p>Hi</p>.
        boolean htmlHasTextInFirstPar = getInstance().htmlHasTextInFirstPar(htmlString);
        int indexOfFirstPar = htmlString.indexOf("</p>");
        if (!htmlHasTextInFirstPar && indexOfFirstPar >= 0) {
            htmlString = htmlString.substring(0, htmlString.indexOf("<p")) + "<br/>" + htmlString.substring(indexOfFirstPar + 4, htmlString.length());
        }

        // The font is declared under the name TheFont with fontPathName as its source, and the
        // body applies it with the base size and the rgba color. A null fontPathName is written
        // into the url as the text null.
        String htmlCode = "<html><style type=\"text/css\">\n" +
                "@font-face {\n" +
                "font-family:TheFont;\n" +
                "src: url(\"" + fontPathName + "\");\n" +
                "}</style>" +
                "<head><meta http-equiv='Content-Type' content='text/html' charset='UTF-8'></head>" +
                "<body style=\"margin:0;padding:0;font-size:" + String.valueOf(desiredFontPoint) + "px;color:" + rgbaString + ";font-family:TheFont;\">" + htmlString + "</body></html>";

        return htmlCode;
    }

    /**
     * Returns true only when the text of the first <p> element, as parsed by Jsoup, has a
     * character other than a plain space. No paragraphs, or an empty or all-space first paragraph,
     * give false.
     */
    public boolean htmlHasTextInFirstPar(@Nullable String html) {

        Document doc = Jsoup.parse(html);
        Elements paragraphs = doc.getElementsByTag("p");

        boolean foundNonSpace = false;
        if (paragraphs.size() > 0) {
            Element firstParagraph = paragraphs.get(0);
            String firstParagraphString = firstParagraph.text();
            if (firstParagraphString.length() > 0) {
                int i = 0;
                for (i = 0; i < firstParagraphString.length(); i++) {
                    String substr = firstParagraphString.substring(i, i + 1);
                    if (!substr.equals(" ")) {
                        foundNonSpace = true;
                        break;
                    }
                }
            }
        }
        return foundNonSpace;
    }

    /**
     * Collects the value under aKey from each map, in order. It is all or nothing: if any map has
     * no value, or a null value, for the key, the result is an empty list. A null list also gives
     * an empty list.
     */
    public ArrayList valueForKey(ArrayList<LinkedHashMap>arrayOfMaps, String aKey) {

        ArrayList returnArray = new ArrayList();
        if (arrayOfMaps == null) {
            return returnArray;
        }

        for (LinkedHashMap aMap : arrayOfMaps) {
            Object retval = aMap.get(aKey);
            if (retval == null) {
                returnArray = new ArrayList<>();
                break;
            } else {
                returnArray.add(aMap.get(aKey));
            }
        }
        return returnArray;
    }

    /**
     * Reads one Java-serialized object from the file. Any exception, such as a missing file, a
     * corrupt stream or a class that no longer matches, is printed and becomes null; callers cast
     * the result themselves.
     */
    public Object loadSerialisedClassFile(File serialisedFile) {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(serialisedFile));
            return in.readObject();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the object with Java serialization to the named file in the app's files directory,
     * replacing the earlier contents. The whole object graph must be Serializable. Failures,
     * including NotSerializableException, are IOExceptions and are only printed. The stored
     * context is used, so initialize must run first.
     */
    public void serializeObject(Object objectToSerialise, String filename) {

        try {
            File serialisedFile = new File(context.getFilesDir(), filename);
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(serialisedFile));
            out.writeObject(objectToSerialise);
            out.flush();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a list once and caches it in countriesArray: one map per ISO country, with
     * CountryName in the default display locale and CountryCode. Later calls return the same list,
     * so the names keep the locale that was current on the first call. The sort goes through
     * countriesArray() again, which returns the field at once because it is already set.
     */
    public ArrayList<LinkedHashMap> countriesArray() {

        if (countriesArray != null) {
            return countriesArray;
        }

        countriesArray = new ArrayList();
        String[] countryCodes = Locale.getISOCountries();
        for (String countryCode : countryCodes) {
            // A Locale with an empty language and only a country code is enough for getCountry and
            // getDisplayCountry.
            Locale countryLocale = new Locale("", countryCode);
            if (countryLocale.getCountry() != null && countryLocale.getDisplayCountry() != null) {
                LinkedHashMap aMap = new LinkedHashMap();
                aMap.put("CountryName", countryLocale.getDisplayCountry());
                aMap.put("CountryCode", countryLocale.getCountry());
                countriesArray.add(aMap);
            }
        }

        // Sort array by country name:
        Collections.sort(countriesArray(), new Comparator<LinkedHashMap>() {
            // Plain String.compareTo orders by UTF-16 code units, so case matters and a name
            // starting with an accented letter such as Å sorts after Z.
            public int compare(LinkedHashMap one, LinkedHashMap other) {
                String name1 = (String)one.get("CountryName");
                String name2 = (String)other.get("CountryName");
                return name1.compareTo(name2);
            }
        });
        return countriesArray;
    }

    /**
     * Looks up the display name for a code, uppercasing the input before comparing, so us finds
     * US. A null or unknown code gives an empty string.
     */
    public String countryNameForCountryCode(String aCountryCode) {

        String name = "";
        if (aCountryCode == null) {
            return "";
        }

        for (LinkedHashMap aMap : countriesArray()) {
            if (aMap.get("CountryCode").equals(aCountryCode.toUpperCase())) {
                name = (String) aMap.get("CountryName");
                break;
            }
        }

        return name;
    }

    /**
     * Gets the current screen height in dp from live display metrics, so unlike isTablet it
     * follows rotation. It needs the stored context to be an Activity and screenDensity to be set
     * by initialize.
     */
    public int currentScreenHeightDP() {

        Activity activity = (Activity)context;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return getInstance().dpForPixels(displaymetrics.heightPixels);
    }

    /**
     * Width counterpart of currentScreenHeightDP.
     */
    public int currentScreenWidthDP() {

        Activity activity = (Activity)context;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return getInstance().dpForPixels(displaymetrics.widthPixels);
    }

    /**
     * dp = px * 160 / dpi, truncated toward zero. Example: 1080 px at 480 dpi is 360 dp.
     */
    public int dpForPixels(int pixels) {
        return (int)((float)pixels * 160 / screenDensity);
    }

    /**
     * Matches, ignoring case: one or more word characters, dots or hyphens; an @; one or more
     * labels that each end in a dot; then a final part of 2 to 4 letters. A final part of 5
     * letters, or one containing a digit, fails. The pattern is compiled on every call.
     */
    public static boolean isValidEmail(String target) {

        Pattern emailPattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        return emailPattern.matcher(target).matches();
    }

    /**
     * Inverse of dpForPixels: px = dp * dpi / 160, truncated toward zero. Example: 360 dp at 480
     * dpi is 1080 px.
     */
    public int pixelsForDP(int dp) {
        return (int)((float)dp * screenDensity / 160.f);
    }

    /**
     * Returns a fixed list of nine region names for the code ZA and an empty list for any other
     * code. The match is case-sensitive, and the code must not be null.
     */
    public ArrayList<String> statesForCountryCode(String aCountryCode) {

        ArrayList<String> returnArray = new ArrayList<>();
        if (aCountryCode.equals("ZA")) {
            returnArray.add("Eastern Cape");
            returnArray.add("Free State");
            returnArray.add("Gauteng");
            returnArray.add("KwaZulu-Natal");
            returnArray.add("Limpopo");
            returnArray.add("Mpumalanga");
            returnArray.add("Northern Cape");
            returnArray.add("North West");
            returnArray.add("Western Cape");
        }
        return returnArray;
    }

    /**
     * Returns the field's text, or null when the field or its text is null; an empty field gives
     * an empty string, not null.
     */
    public static String stringForEditText(EditText aText) {

        String string = null;
        if (aText != null && aText.getText() != null) {
            string = aText.getText().toString();
        }
        return string;
    }

    /**
     * Accepts a new fix only if it has a non-negative accuracy, is not older than the current
     * location and is not older than lastClearedDate; equal times pass both checks. A null current
     * location or a null cleared date skips that check. Example: a fix 5 s older than the current
     * one is rejected.
     */
    public boolean isValidLocation(Location aNewLocation, Location aCurrentLocation, Date lastClearedDate) {

        if (aNewLocation == null) {
            return false;
        }

        if (!aNewLocation.hasAccuracy() || aNewLocation.getAccuracy() < 0) {
            return false;
        }

        // With no current location there is nothing to compare against, so only the cleared-date
        // check remains.
        if (aCurrentLocation == null) {
        } else {
            // Ensure new location is after that last stored one:
            long deltaT = aNewLocation.getTime() - aCurrentLocation.getTime();
            if (deltaT < 0) {
                return false;
            }
        }

        if (lastClearedDate == null) {
            return true;
        }

        // Ensure new location is after last cleared date:
        long newLocationTimeInMillis = aNewLocation.getTime();
        long lastClearedDateInMillis = lastClearedDate.getTime();
        if (newLocationTimeInMillis < lastClearedDateInMillis) {
            return false;
        }

        return true;
    }

    /**
     * Shows a yes or no dialog on the stored context. Yes opens the system location settings and
     * No only dismisses the dialog. The dialog needs the stored context to be a live Activity.
     */
    public void promptToEnableGPS() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.enable_gps));
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent gpsOptionsIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(gpsOptionsIntent);
                    }
                });
        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Wrappers over MinorPrefs that return false, 0 or null for missing keys. A key that was saved
     * with another type makes the getter throw ClassCastException.
     */
    public boolean getBooleanPreference(String key) {
        return minorPrefs.getBoolean(key, false);
    }

    public int getIntPreference(String key) {
        return minorPrefs.getInt(key, 0);
    }

    public String getStringPreference(String key) {
        return minorPrefs.getString(key, null);
    }

    /**
     * The setters and remove use commit, which writes to disk synchronously on the calling thread
     * before it returns.
     */
    public void removePreference(String key) {
        SharedPreferences.Editor editor = minorPrefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public void setBooleanPreference(String key, boolean isChecked) {
        SharedPreferences.Editor editor = minorPrefs.edit();
        editor.putBoolean(key, isChecked);
        editor.commit();
    }

    public void setIntPreference(String key, int number) {
        SharedPreferences.Editor editor = minorPrefs.edit();
        editor.putInt(key, number);
        editor.commit();
    }

    public void setStringPreference(String key, String value) {
        SharedPreferences.Editor editor = minorPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Builds a fresh list of the 26 capital letters A to Z followed by #, in that order. Each call
     * makes a new list, so callers may change it.
     */
    public ArrayList<String> localAlphabet() {

        ArrayList<String> alphabet = new ArrayList<>();

        Collections.addAll(alphabet, new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"});

        return alphabet;
    }

    public String appendPostfixToFilename(String filename, String postFix) {
        int lastPeriod = filename.lastIndexOf(".");
        if (lastPeriod == -1) {
            return filename;
        }

        String baseName = filename.substring(0, lastPeriod);
        String extension = filename.substring(lastPeriod, filename.length());

        return baseName + postFix + extension;
    }

    /**
     * Splits on separator. It drops an empty first piece before a leading separator and an empty
     * last piece after a trailing one, but keeps empty pieces between two separators. Each piece
     * starts one character past the previous separator, so only single-character separators split
     * cleanly. Example: a,b,,c gives a, b, an empty piece and c, while ,a, gives just a. A string
     * with no separator gives a one-item list holding the whole string.
     */
    public ArrayList<String> componentsSeparatedByString(String theString, String separator) {

        ArrayList<String> returnArray = new ArrayList<>();

        int firstToken = theString.indexOf(separator);
        if (firstToken == -1) {
            returnArray.add(theString);
            return returnArray;
        }

        int offset = -1;
        while (firstToken != -1) {
            if (firstToken != 0) {
                String substring = theString.substring(offset + 1, firstToken);
                returnArray.add(substring);
            }
            // A separator in the last position ends the loop without adding the empty piece after
            // it.
            if (firstToken == (theString.length()) - 1) {
                offset = firstToken;
                break;
            }
            offset = firstToken;
            firstToken = theString.indexOf(separator, firstToken + 1);
        }

        // Reached when no separators are left; this adds the text after the last separator.
        if (firstToken == -1) {
            String substring = theString.substring(offset + 1, theString.length());
            returnArray.add(substring);
        }

        return returnArray;
    }

    /**
     * Tests for a substring while ignoring case. It scans start positions from the last possible
     * one down to 0 and skips any position whose character matches neither case of the search
     * string's first character. It then confirms with regionMatches, ignoring case. An empty
     * search string is always found. A search string longer than str makes max negative, so the
     * loop is skipped and the result is false.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        int len = searchStr.length();
        if (len == 0) {
            return true;
        }
        int max = str.length() - len;

        char up = Character.toUpperCase(searchStr.charAt(0));
        char down = Character.toLowerCase(searchStr.charAt(0));

        for (int i = max; i >= 0; i--) {
            char ch = str.charAt(i);

            if (  (ch != up) && (ch != down) ) continue;
            if (str.regionMatches(true, i, searchStr, 0, len)) return true;
        }
        return false;
    }

    /**
     * Lowers the first character, then replaces each underscore that has a character after it with
     * that character in upper case; the other letters keep their case. Example: Item_remote_id
     * gives itemRemoteId, while FIRST_NAME gives fIRSTNAME. Null gives an empty string, and a
     * final underscore is kept.
     */
    public String lowerCamelCaseForString(String upperSnakeCaseString) {

        String value = upperSnakeCaseString == null ? "" : upperSnakeCaseString;

        if (value.length() > 0) {
            String firstLetter = value.substring(0, 1).toLowerCase();
            value = firstLetter + value.substring(1);
        }

        int index = value.indexOf("_");
        while (index != -1 && index != value.length() - 1) {
            String substr = value.substring(index + 1, index + 2);
            String uppercase = substr.toUpperCase();
            value = value.substring(0, index) + uppercase + value.substring(index + 2, value.length());
            index = value.indexOf("_");
        }

        return value;
    }

    /**
     * Uses the same underscore handling as lowerCamelCaseForString but raises the first character,
     * so item_remote_id gives ItemRemoteId.
     */
    public String upperCamelCaseForString(String lowerSnakeCaseString) {

        String value = lowerSnakeCaseString == null ? "" : lowerSnakeCaseString;

        if (value.length() > 0) {
            String firstLetter = value.substring(0, 1).toUpperCase();
            value = firstLetter + value.substring(1);
        }

        int index = value.indexOf("_");
        while (index != -1 && index != value.length() - 1) {
            String substr = value.substring(index + 1, index + 2);
            String uppercase = substr.toUpperCase();
            value = value.substring(0, index) + uppercase + value.substring(index + 2, value.length());
            index = value.indexOf("_");
        }

        return value;
    }

    /**
     * Converts loosely to a Boolean. A Boolean is returned as it is; a String is true only for
     * true in any case; a number is true only when it equals exactly 1, so 2 or 0.5 give false.
     * Null and other types give false.
     */
    public Boolean boolValueForObject(Object anObject) {

        Boolean boolValue = false;
        if (anObject instanceof Boolean) {
            boolValue = (Boolean) anObject;
        } else if (anObject instanceof String) {
            boolValue = Boolean.valueOf((String)anObject);
        } else if (anObject instanceof Double) {
            boolValue = (Double)anObject == 1;
        } else if (anObject instanceof Float) {
            boolValue = (Float)anObject == 1;
        } else if (anObject instanceof Integer) {
            boolValue = (Integer)anObject == 1;
        } else if (anObject instanceof Long) {
            boolValue = (Long) anObject == 1;
        }
        return boolValue;
    }

    /**
     * Reads fields at fixed positions of a string laid out as year-month-day hour:minute:second:
     * characters 0-3 are the year, 5-6 the month, 8-9 the day, 11-12 the hour, 14-15 the minute
     * and 17-18 the second. The separators are not checked. Null, or a string shorter than 19
     * characters, gives the current time; digits that fail to parse throw NumberFormatException.
     */
    public Date dateForString(String dateStr) {

        Date date = null;
        if (dateStr != null && dateStr.length() >= 19) {
            Calendar calendar = Calendar.getInstance();
            // The fields are taken as wall-clock time in one fixed time zone, not the device's
            // zone.
            calendar.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));
            calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dateStr.substring(8, 10)));
            // Calendar months count from 0, hence the minus one.
            calendar.set(Calendar.MONTH, Integer.valueOf(dateStr.substring(5, 7)) - 1);
            calendar.set(Calendar.YEAR, Integer.valueOf(dateStr.substring(0, 4)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(dateStr.substring(11, 13)));
            calendar.set(Calendar.MINUTE, Integer.valueOf(dateStr.substring(14, 16)));
            calendar.set(Calendar.SECOND, Integer.valueOf(dateStr.substring(17, 19)));
            date = new Date(calendar.getTimeInMillis());
        }

        if (date == null) {
            date = new Date();
        }

        return date;
    }

    /**
     * Returns the value under key as a Double, converting strings, floats, booleans (as 1 or 0)
     * and integers. A missing key or any other type gives 0.0. Only JSONException is caught, so a
     * string that is not a number throws NumberFormatException.
     */
    public Double doubleFromJSONObject(JSONObject jsonObj, String key) {

        Double returnValue = 0.0;
        if (jsonObj.has(key)) {
            try {
                Object value = jsonObj.get(key);
                if (value instanceof Double) {
                    returnValue = (Double)(value);
                } else if (value instanceof String) {
                    returnValue = Double.valueOf((String)value);
                } else if (value instanceof Float) {
                    returnValue = Double.valueOf((Float)value);
                } else if (value instanceof Boolean) {
                    returnValue = (Boolean)value ? (double)1 : 0;
                } else if (value instanceof Integer) {
                    returnValue = Double.valueOf((Integer)value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }

    /**
     * Applies the same conversions as doubleFromJSONObject to a bare object, and also converts
     * Long; null gives 0.0.
     */
    public Double doubleValueForObject(Object anObject) {

        Double returnValue = 0.0;
        if (anObject instanceof Double) {
            returnValue = (Double)(anObject);
        } else if (anObject instanceof String) {
            returnValue = Double.valueOf((String)anObject);
        } else if (anObject instanceof Float) {
            returnValue = Double.valueOf((Float)anObject);
        } else if (anObject instanceof Boolean) {
            returnValue = (Boolean)anObject ? (double)1 : 0;
        } else if (anObject instanceof Long) {
            returnValue = Double.valueOf((Long)anObject);
        } else if (anObject instanceof Integer) {
            returnValue = Double.valueOf((Integer)anObject);
        }
        return returnValue;
    }

    /**
     * Float version of doubleFromJSONObject; a Double is narrowed with floatValue, which drops
     * precision beyond what a float holds.
     */
    public Float floatFromJSONObject(JSONObject jsonObj, String key) {

        Float returnValue = (float) 0;
        if (jsonObj.has(key)) {
            try {
                Object value = jsonObj.get(key);
                if (value instanceof Float) {
                    returnValue = (Float)(value);
                } else if (value instanceof String) {
                    returnValue = Float.valueOf((String)value);
                } else if (value instanceof Double) {
                    returnValue = ((Double)value).floatValue();
                } else if (value instanceof Boolean) {
                    returnValue = (Boolean)value ? 1.0f : (float) 0;
                } else if (value instanceof Integer) {
                    returnValue = (float)(Integer)value;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }

    /**
     * Float conversion of a bare object, including Long; null or any unlisted type gives 0.
     */
    public Float floatValueForObject(Object anObject) {

        Float returnValue = (float) 0;
        if (anObject instanceof Float) {
            returnValue = (Float)(anObject);
        } else if (anObject instanceof String) {
            returnValue = Float.valueOf((String)anObject);
        } else if (anObject instanceof Double) {
            returnValue = ((Double)anObject).floatValue();
        } else if (anObject instanceof Boolean) {
            returnValue = (Boolean)anObject ? 1.0f : (float) 0;
        } else if (anObject instanceof Long) {
            returnValue = ((Long)anObject).floatValue();
        } else if (anObject instanceof Integer) {
            returnValue = (float)(Integer)anObject;
        }
        return returnValue;
    }

    /**
     * Copies a JSONObject into a LinkedHashMap. JSON null becomes Java null, nested objects become
     * nested maps, and arrays become ArrayLists whose object elements are converted too. Array
     * elements that are not objects, including inner arrays and JSON null, are kept as org.json
     * returns them. A value of an unlisted type leaves its key out.
     */
    public LinkedHashMap linkedHashMapFromJSONObject(JSONObject jsonObj) {

        LinkedHashMap returnMap = new LinkedHashMap();

        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = jsonObj.get(key);

                // Checked after get, so a JSON null is stored as a real null instead of the
                // JSONObject.NULL marker.
                if (jsonObj.isNull(key)) {
                    returnMap.put(key, null);
                    continue;
                }

                if (value instanceof String) {
                    returnMap.put(key, (String) value);
                    continue;
                }

                if (value instanceof Boolean) {
                    returnMap.put(key, (boolean)value);
                    continue;
                }

                if (value instanceof Double) {
                    returnMap.put(key, (Double)value);
                    continue;
                }

                if (value instanceof Integer) {
                    returnMap.put(key, (int)value);
                    continue;
                }

                if (value instanceof Long) {
                    returnMap.put(key, (Long) value);
                    continue;
                }

                if (value instanceof Float) {
                    returnMap.put(key, (Float)value);
                    continue;
                }

                if (value instanceof Date) {
                    returnMap.put(key, (Date)value);
                    continue;
                }

                if (value instanceof JSONObject) {
                    // Nested objects are converted by recursion, so deeply nested input uses one
                    // stack frame per level.
                    returnMap.put(key, getInstance().linkedHashMapFromJSONObject((JSONObject)value));
                    continue;
                }

                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray)value;

                    ArrayList<Object> tempArray = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        Object retVal = array.get(i);
                        if (retVal instanceof JSONObject) {
                            LinkedHashMap map = getInstance().linkedHashMapFromJSONObject((JSONObject)retVal);
                            tempArray.add(map);

                        } else {
                            tempArray.add(retVal);
                        }
                    }
                    returnMap.put(key, tempArray);
                    continue;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnMap;
    }

    /**
     * Integer version of the JSON readers: floats and doubles are truncated toward zero, so 2.9
     * gives 2 and -2.9 gives -2. A missing key or any other type gives 0, and a non-numeric string
     * throws NumberFormatException.
     */
    public Integer integerFromJSONObject(JSONObject jsonObj, String key) {

        Integer returnValue = 0;
        if (jsonObj.has(key)) {
            try {
                Object value = jsonObj.get(key);
                if (value instanceof Integer) {
                    returnValue = (Integer)value;
                } else if (value instanceof String) {
                    returnValue = Integer.valueOf((String)value);
                } else if (value instanceof Float) {
                    returnValue = ((Float)value).intValue();
                } else if (value instanceof Boolean) {
                    returnValue = ((Boolean)value ? 1 : 0);
                } else if (value instanceof Double) {
                    returnValue = ((Double)value).intValue();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }

    /**
     * Works like integerFromJSONObject on a bare object. A Long outside the int range wraps,
     * because intValue keeps only the low 32 bits, so 4294967297 gives 1.
     */
    public Integer integerValueForObject(Object anObject) {

        Integer returnValue = 0;
        if (anObject instanceof Integer) {
            returnValue = (Integer)anObject;
        } else if (anObject instanceof String) {
            returnValue = Integer.valueOf((String)anObject);
        } else if (anObject instanceof Double) {
            returnValue = ((Double)anObject).intValue();
        } else if (anObject instanceof Float) {
            returnValue = ((Float)anObject).intValue();
        } else if (anObject instanceof Boolean) {
            returnValue = ((Boolean)anObject ? 1 : 0);
        } else if (anObject instanceof Long) {
            returnValue = ((Long)anObject).intValue();
        }

        return returnValue;
    }

    /**
     * Long conversion of a bare object; doubles and floats are truncated toward zero, and null or
     * any other type gives 0.
     */
    public Long longValueForObject(Object anObject) {

        Long returnValue = (long) 0;
        if (anObject instanceof Long) {
            returnValue = (Long)(anObject);
        } else if (anObject instanceof String) {
            returnValue = Long.valueOf((String)anObject);
        } else if (anObject instanceof Double) {
            returnValue = ((Double)anObject).longValue();
        } else if (anObject instanceof Float) {
            returnValue = ((Float)anObject).longValue();
        } else if (anObject instanceof Boolean) {
            returnValue = (Boolean)anObject ? 1L : (long) 0;
        } else if (anObject instanceof Integer) {
            returnValue = ((Integer)anObject).longValue();
        }
        return returnValue;
    }

    /**
     * Returns strings as they are, and integers, floats and booleans in their String.valueOf form,
     * such as 3 or true. A missing key, JSON null or any other type gives an empty string, so the
     * result is never null.
     */
    public String stringFromJSONObject(JSONObject jsonObj, String key) {

        String returnString = null;
        if (jsonObj.has(key)) {
            try {
                Object value = jsonObj.get(key);
                if (value instanceof String) {
                    returnString = (String)(value);
                } else if (value instanceof Integer) {
                    returnString = String.valueOf(value);
                } else if (value instanceof Float) {
                    returnString = String.valueOf(value);
                } else if (value instanceof Boolean) {
                    returnString = String.valueOf(value);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (returnString == null) {
            returnString = "";
        }
        return returnString;
    }

    /**
     * Opens a stored web link in whichever app handles it. A link that no app opens, such as one
     * without a scheme, is only logged.
     */
    public void openWebLink(Context context, String weblink) {
        // Uses the context passed in rather than the stored one, so this works even before
        // initialize has run.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "No activity to open web link", e);
        }
    }
}
