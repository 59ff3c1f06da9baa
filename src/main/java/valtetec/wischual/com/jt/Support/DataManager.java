/*
 * Keeps a local Realm database in step with a remote web service, and answers small queries over
 * that data for the app: liked ids, available rewards, adverts to show and queued usage metrics.
 * Two local broadcast receivers collect paged JSON responses for each request type. After the last
 * page, the list goes to a background AsyncSyncTask, which writes it to Realm through
 * splitDataArray and syncRemoteArray. Each task's completion calls syncCompleteForEntity, which
 * requests or starts the next stage: categories, cities and states gate companies, companies gate
 * products, and products gate sub-products. The chain ends with deletions, rebuilt inverse links
 * and a stored sync time. initialize must run first, and prepareForSync resets the shared stage
 * flags.
 */
package valtetec.wischual.com.jt.Support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import valtetec.wischual.com.jt.R;
import valtetec.wischual.com.jt.Realm.Address;
import valtetec.wischual.com.jt.Realm.Advert;
import valtetec.wischual.com.jt.Realm.Category;
import valtetec.wischual.com.jt.Realm.City;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Email;
import valtetec.wischual.com.jt.Realm.FAQ;
import valtetec.wischual.com.jt.Realm.Image;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.PromoProduct;
import valtetec.wischual.com.jt.Realm.Reward;
import valtetec.wischual.com.jt.Realm.RewardTransaction;
import valtetec.wischual.com.jt.Realm.ShippingOption;
import valtetec.wischual.com.jt.Realm.ShippingOptionRange;
import valtetec.wischual.com.jt.Realm.Social;
import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Realm.StackItem;
import valtetec.wischual.com.jt.Realm.State;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Realm.Telephone;
import valtetec.wischual.com.jt.Realm.Video;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmMigration;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmSchema;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single eager instance holds all sync state in plain fields with no locking. Stages are ordered
 * by the chain itself: each next stage is started from a receiver or from onPostExecute, and both
 * run on the main thread. The Realm writes themselves run on AsyncTask pool threads and add ids to
 * the withdrawn lists while they run.
 */
public class DataManager {
    private static final String LOGTAG = "DataManager";

    /**
     * Stage flags set in syncCompleteForEntity once an entity's rows are committed. The start
     * methods test combinations of them; for example, companies are written only when categories,
     * cities and states are all stored and the company download is complete. prepareForSync clears
     * all of them.
     */
    private boolean categoriesSyncComplete;
    private boolean citiesSyncComplete;
    private boolean statesSyncComplete;
    private boolean companiesSyncComplete;
    private boolean productsSyncComplete;
    /**
     * Set when the final page of a download arrives, meaning its next link is empty. A stage needs
     * both its own download and the write of the stage before it, and whichever of the two
     * finishes second starts it.
     */
    private boolean companiesDownloadComplete;
    private boolean productsDownloadComplete;
    private boolean subProductsDownloadComplete;
    /**
     * Guards that make startCompaniesSync, startProductsSync and startSubProductsSync run at most
     * once per chain, because more than one completion path can find the same gate open. Only
     * prepareForSync clears them, so a chain that is not reset cannot start those writes again.
     */
    private boolean companiesSyncInProgress;
    private boolean productsSyncInProgress;
    private boolean subProductsSyncInProgress;
    /**
     * syncStart is stamped when the NewUser request succeeds and syncEnd when the Advert write
     * finishes. Their difference is logged in whole seconds, so 95,400 ms is logged as 95.
     */
    private Date syncStart;
    private Date syncEnd;

    /**
     * Downloaded records, one LinkedHashMap per JSON object, gathered across pages; a page whose
     * previous link is empty starts a fresh list. Lists are set to null once their stage no longer
     * needs them. The inverse-link step reads productResults and subProductResults, so those two
     * are kept until that step has finished.
     */
    private ArrayList categoriesResults;
    private ArrayList citiesResults;
    private ArrayList statesResults;
    private ArrayList companiesResults;
    private ArrayList productResults;
    private ArrayList subProductResults;
    private ArrayList shippingOptionsResults;
    private ArrayList adsResults;
    /**
     * Each entry describes one server-side deletion. processDeletedItems tests the is_company,
     * is_product and is_sub_product flags, in that order, and takes item_id for the first flag
     * that is true.
     */
    private ArrayList<LinkedHashMap> deletedItemsResults;
    private ArrayList faqResults;
    /**
     * Ids of records that arrived withdrawn or inactive and so were not written. These lists are
     * recreated when categories finish, which always happens before any company, product or
     * sub-product write, and processDeletedItems removes any stored rows with these ids on a
     * change sync.
     */
    private ArrayList withdrawnInactiveCompanyIDsToDelete;
    private ArrayList withdrawnProductIDsToDelete;
    private ArrayList withdrawnSubProductIDsToDelete;
    /**
     * Companies that lost a product in processDeletedItems. establishSelectedInverseRelationships
     * recomputes their subcategory lists, so a subcategory stops listing a company once none of
     * its remaining products are in that subcategory.
     */
    private ArrayList deletedProductsCompanyIDs;
    /**
     * Cache for nativeAdsToDisplay, rebuilt from Realm only when it is null or a refresh is asked
     * for.
     */
    private ArrayList<Advert> nativeAds;
    /**
     * Built once by migrateRealmDB and reused on later configureRealm calls, so repeated
     * initialize calls configure Realm with the same migration object.
     */
    private RealmMigration realmMigration;

    /**
     * Null means the next chain is a first, full sync: downloads request all records, and
     * full-sync deletion removes stored rows absent from them. Otherwise only changes since this
     * time and a list of deletions are requested. It is saved as LastSyncDate when the chain
     * finishes.
     */
    private Date lastSyncDate;

    /**
     * Set by initialize and used for shared preferences, local broadcasts and string resources.
     * While it is still null, the call to initialize is the first one, which is the only call that
     * registers the receivers.
     */
    private Context context;

    private static DataManager ourInstance = new DataManager();
    /**
     * Default Realm opened on the thread that calls initialize. resultsForRealmQuery falls back to
     * it when given a null Realm, so the public helpers that pass null must run on that thread.
     * The background sync code opens and closes its own Realm instead, because a Realm instance is
     * bound to the thread that opened it.
     */
    public Realm generalRealm;
    /**
     * True from the first category page until the inverse-link step finishes; while it is true,
     * another first category page is dropped so a second chain cannot start over a running one.
     */
    public boolean syncInProgress;

    /**
     * Metric types as the app uses them. recordMetric stores the type minus 5000, so
     * MetricTypeCompanyView (5007) is saved as 7. updateMetricsWithLastLocation adds 5000 back
     * when it reads stored entries.
     */
    public static final int MetricTypeAdImpression = 5000;
    public static final int MetricTypeAdView = 5001;
    public static final int MetricTypeAddressTap = 5002;
    public static final int MetricTypeTelephoneTap = 5003;
    public static final int MetricTypeEmailTap = 5004;
    public static final int MetricTypeSocialTap = 5005;
    public static final int MetricTypeAppLaunch = 5006;
    public static final int MetricTypeCompanyView = 5007;
    public static final int MetricTypeProductView = 5008;
    public static final int MetricTypeSubcategoryView = 5009;
    public static final int MetricTypeLastLocation = 5010;
    public static final int MetricTypeSubProductView = 5011;
    public static final int MetricTypeStackView = 5012;


    /**
     * Returns the instance created when the class loads; initialize must have been called before
     * any method that touches context, preferences or generalRealm.
     */
    public static DataManager getInstance() {
        return ourInstance;
    }

    private DataManager() {
    }

    /**
     * Can be called more than once. Receivers are registered only on the first call, so they are
     * never registered twice. Every call, however, replaces the context, reapplies the Realm
     * configuration, reopens generalRealm on the calling thread and reloads lastSyncDate from
     * preferences.
     */
    public void initialize(Context context) {
        if (this.context == null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(webServiceFailed,
                    new IntentFilter("WebServiceFailed"));
            LocalBroadcastManager.getInstance(context).registerReceiver(webServiceSucceeded,
                    new IntentFilter("WebServiceSucceeded"));
        }

        this.context = context;
        // configureRealm sets the default configuration, including schema version and migration,
        // that the next line opens with, so it has to come first.
        configureRealm();
        generalRealm = Realm.getDefaultInstance();

        SharedPreferences sharedPreferences = context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
        // The stored value is in milliseconds, as written with Date.getTime(). A value of 0 means
        // no sync has finished, and the next sync is then treated as a first, full sync.
        Long lastSyncTimeMillis = sharedPreferences.getLong("LastSyncDate", 0);

        if (lastSyncTimeMillis == 0) {
            lastSyncDate = null;
        }
        else {
            lastSyncDate = new Date(lastSyncTimeMillis);
        }
    }

    /**
     * Realm compares schema version 5 with the version stored in the file and calls the migration
     * when the file is older. A schema change needs a higher number here and a matching oldVersion
     * block in migrateRealmDB.
     */
    private void configureRealm() {
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder(context)
                .schemaVersion(5)
                .migration(migrateRealmDB())
                .build();
        Realm.setDefaultConfiguration(realmConfiguration);
    }

    /**
     * The steps are cumulative: each block runs when the stored version is below its number. A
     * file at version 3 runs the blocks for 4 and 5, in that order, and a file at version 1 runs
     * all four. The migration object is created once and then returned from the cached field.
     */
    private RealmMigration migrateRealmDB() {
        if (realmMigration != null) {
            return realmMigration;
        }

        realmMigration = new RealmMigration() {
            @Override
            public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                RealmSchema schema = realm.getSchema();

                // Version 2 adds ordering data. A schema must exist before another field can point
                // at it, so ShippingOption and TransactionItem are created first. The links that
                // need Transaction are added further down, once Transaction exists.
                if (oldVersion < 2) {
                    RealmObjectSchema shippingOptionSchema = schema.create("ShippingOption")
                            .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                            .addField("title", String.class)
                            .addField("detail", String.class)
                            .addField("countryCode", String.class)
                            .addField("city", String.class)
                            .addField("state", String.class)
                            .addField("withdrawn", boolean.class)
                            .addField("price", double.class);

                    RealmObjectSchema transactionItemSchema = schema.create("TransactionItem")
                            .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                            .addField("price", double.class)
                            .addField("quantity", long.class)
                            .addField("itemCompanyName", String.class)
                            .addField("itemRemoteID", long.class)
                            .addField("itemIsProduct", boolean.class)
                            .addField("itemName", String.class)
                            .addRealmObjectField("product", schema.get("Product"))
                            .addRealmObjectField("subProduct", schema.get("SubProduct"));

                    RealmObjectSchema transactionSchema = schema.create("Transaction")
                            .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                            .addField("cancelled", boolean.class)
                            .addField("createdDate", Date.class)
                            .addField("dispatchedDate", Date.class)
                            .addField("processorReference", String.class)
                            .addField("itemsTotal", double.class)
                            .addField("shippingTotal", double.class)
                            .addField("taxTotal", double.class)
                            .addField("transactionTotal", double.class)
                            .addField("currencySymbol", String.class)
                            .addField("summary", String.class)
                            .addField("notes", String.class)
                            .addRealmObjectField("shippingAddress", schema.get("Address"))
                            .addRealmObjectField("shippingOption", shippingOptionSchema)
                            .addRealmListField("items", transactionItemSchema);

                    // Address and Appuser are looked up with get rather than created, so both must
                    // already be in the stored schema. Appuser's list of addresses is added after
                    // Address gains its link to Appuser, because the two point at each other.
                    schema.get("Address")
                            .addField("shippingCity", String.class)
                            .addField("shippingNotes", String.class)
                            .addField("appuserDeleted", boolean.class)
                            .addField("shippingState", String.class)
                            .addRealmObjectField("appuser", schema.get("Appuser"))
                            .addRealmListField("transactions", transactionSchema);

                    schema.get("Appuser").addRealmListField("addresses", schema.get("Address"));

                    schema.get("Product")
                            .addField("outOfStock", boolean.class)
                            .addRealmListField("transactionItems", transactionItemSchema);

                    schema.get("SubProduct")
                            .addField("isService", boolean.class)
                            .addField("outOfStock", boolean.class)
                            .addRealmListField("transactionItems", transactionItemSchema);

                    // Closes the two-way link between TransactionItem and Transaction, which could
                    // not be declared when TransactionItem was created.
                    transactionItemSchema
                            .addRealmObjectField("transaction", transactionSchema);

                    shippingOptionSchema
                            .addRealmListField("transactions", transactionSchema);
                }

                // The stock field is named stock_level with an underscore in the schema, matching
                // the setStock_level setter used when products and sub-products are written.
                if (oldVersion < 3) {
                    schema.get("Image").addField("supplementary", boolean.class);

                    schema.get("Product").addField("stock_level", int.class);

                    schema.get("SubProduct").addField("stock_level", int.class);

                    // RewardTransaction is created without its reward link. Reward is then created
                    // inline with its list of RewardTransaction and linked back, because each type
                    // refers to the other.
                    RealmObjectSchema rewardTransactionSchema = schema.create("RewardTransaction")
                            .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                            .addField("pointsEarned", long.class)
                            .addField("pointsEarnedRedemptionDate", Date.class)
                            .addField("pointsRedeemed", long.class)
                            .addRealmObjectField("transaction", schema.get("Transaction"))
                            .addField("transactionDate", Date.class);

                    rewardTransactionSchema.addRealmObjectField("reward",
                            schema.create("Reward")
                                    .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                                    .addField("overview", String.class)
                                    .addField("pointPurchaseThreshold", double.class)
                                    .addField("pointsRequired", long.class)
                                    .addField("rewardValueAmount", double.class)
                                    .addField("rewardValuePercentage", double.class)
                                    .addField("termsConditions", String.class)
                                    .addField("withdrawn", boolean.class)
                                    .addRealmListField("rewardTransactions", rewardTransactionSchema));
                }

                // Adds old-price and promotion fields to both product kinds, discount fields to
                // TransactionItem and a free-shipping threshold to ShippingOption.
                if (oldVersion < 4) {
                    schema.get("Product")
                            .addField("priceOld", double.class)
                            .addField("promoEligibleDiscount", double.class)
                            .addField("promoEligibleUnits", int.class)
                            .addField("promoMinUnits", int.class)
                            .addField("supplementInfo", String.class)
                            .addField("promoDesc", String.class);

                    schema.get("SubProduct")
                            .addField("priceOld", double.class)
                            .addField("promoEligibleDiscount", double.class)
                            .addField("promoEligibleUnits", int.class)
                            .addField("promoMinUnits", int.class)
                            .addField("supplementInfo", String.class)
                            .addField("promoDesc", String.class);

                    schema.get("TransactionItem")
                            .addField("discount", double.class)
                            .addField("discountDesc", String.class);

                    schema.get("ShippingOption")
                            .addField("freeThreshold", double.class);
                }

                if (oldVersion < 5) {
                    // StackItem is created before Stack and PromoProduct exist, so its links to
                    // those two types are added further down, after both have been created.
                    RealmObjectSchema stackItemSchema = schema.create("StackItem")
                            .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                            .addField("quantity", int.class)
                            .addRealmObjectField("selectedSubProduct", schema.get("SubProduct"))
                            .addRealmObjectField("product", schema.get("Product"))
                            .addRealmObjectField("subProduct", schema.get("SubProduct"));

                    RealmObjectSchema stackSchema = schema.create("Stack")
                            .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                            .addField("gender", int.class)
                            .addField("name", String.class)
                            .addField("overview", String.class)
                            .addField("price", double.class)
                            .addField("promoDesc", String.class)
                            .addField("promoEligibleDiscount", double.class)
                            .addField("promoEligibleUnits", int.class)
                            .addField("promoFromDate", Date.class)
                            .addField("promoMinUnits", int.class)
                            .addField("promoToDate", Date.class)
                            .addField("summaryInfo", String.class)
                            .addField("withdrawn", boolean.class)
                            .addRealmObjectField("image", schema.get("Image"))
                            .addRealmListField("transactionItems", schema.get("TransactionItem"))
                            .addRealmListField("stackItems", stackItemSchema)
                            .addRealmListField("subcategories", schema.get("Subcategory"));

                    // PromoProduct points to lists of Product, SubProduct, StackItem and
                    // TransactionItem; the matching promoProduct links on Product, SubProduct and
                    // TransactionItem are added further down.
                    RealmObjectSchema promoProductSchema = schema.create("PromoProduct")
                            .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                            .addField("name", String.class)
                            .addField("overview", String.class)
                            .addField("price", double.class)
                            .addField("stockLevel", int.class)
                            .addField("withdrawn", boolean.class)
                            .addRealmObjectField("image", schema.get("Image"))
                            .addRealmListField("products", schema.get("Product"))
                            .addRealmListField("stackItems", stackItemSchema)
                            .addRealmListField("subProducts", schema.get("SubProduct"))
                            .addRealmListField("transactionItems", schema.get("TransactionItem"));


                    stackItemSchema
                            .addRealmObjectField("stack", stackSchema)
                            .addRealmObjectField("promoProduct", promoProductSchema);

                    // ShippingOptionRange points at ShippingOption, and ShippingOption then gets
                    // its list of ranges, again following the rule that a referenced schema must
                    // exist first.
                    RealmObjectSchema shippingOptionRangeSchema = schema.create("ShippingOptionRange")
                            .addField("id", long.class, FieldAttribute.PRIMARY_KEY)
                            .addField("freeThreshold", double.class)
                            .addField("fromKg", double.class)
                            .addField("toKg", double.class)
                            .addField("price", double.class)
                            .addRealmObjectField("shippingOption", schema.get("ShippingOption"));

                    schema.get("ShippingOption")
                            .addRealmListField("shippingOptionRanges", shippingOptionRangeSchema);

                    // Category gains display fields and a list of overview images; Image gets the
                    // matching categoryOverview link at the end of this block.
                    schema.get("Category")
                            .addField("company", long.class)
                            .addField("overview", String.class)
                            .addField("showMode", int.class)
                            .addField("sortOrder", int.class)
                            .addRealmListField("overviewImages", schema.get("Image"));

                    schema.get("Subcategory")
                            .addRealmListField("stacks", stackSchema);

                    schema.get("Company")
                            .addRealmListField("associatedStackMOs", stackSchema)
                            .addField("sortOrder", int.class);

                    schema.get("Product")
                            .addField("sortOrder", int.class)
                            .addField("weightKg", double.class)
                            .addRealmObjectField("promoProduct", promoProductSchema)
                            .addRealmListField("stackItems", stackItemSchema);

                    schema.get("SubProduct")
                            .addField("sortOrder", int.class)
                            .addField("weightKg", double.class)
                            .addRealmObjectField("promoProduct", promoProductSchema)
                            .addRealmListField("stackItems", stackItemSchema);

                    schema.get("TransactionItem")
                            .addRealmObjectField("promoProduct", promoProductSchema)
                            .addRealmObjectField("stack", stackSchema)
                            .addField("userInfoJSON", String.class);

                    schema.get("Image")
                            .addRealmObjectField("categoryOverview", schema.get("Category"))
                            .addRealmObjectField("promoProduct", promoProductSchema)
                            .addRealmObjectField("stack", stackSchema);
                }
            }
        };

        return realmMigration;
    }

    /**
     * Only one failure is acted on: a User request whose error text contains "this email already
     * exists" triggers a ShowDialog broadcast carrying the email_taken string. For other failures,
     * only the request name is logged.
     */
    private BroadcastReceiver webServiceFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestName = intent.getStringExtra("RequestName");
            // A broadcast without RequestName is logged as Unknown.
            if (requestName == null) {requestName = "Unknown";}
            String error = intent.getStringExtra("Error");

            Log.d(LOGTAG, "error broadcast received for: " + requestName);

            if (error.equals("NoInternet")) {

            }
            if (requestName.equals("User")) {
                if (error.contains("this email already exists")) {

                    Intent dialogIntent = new Intent("ShowDialog");
                    dialogIntent.putExtra("Message", context.getString(R.string.email_taken));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(dialogIntent);

                }

            }
        }
    };

    /**
     * Dispatches each successful response by its RequestName extra. The paged branches share one
     * pattern: parse the page, reset the list if the previous link is empty, append the records,
     * and then either request the next link or start the stage. The next link is requested under
     * the same request name, so its reply comes back to this same branch. A JSON error is caught
     * and logged, which stops that stage's chain.
     */
    private BroadcastReceiver webServiceSucceeded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestName = intent.getStringExtra("RequestName");

            // Starts a sync chain with three downloads in flight at once. Their replies arrive in
            // any order, and the stage flags decide when company writing can begin.
            if (requestName.equals("NewUser")) {
                WebServicesManager.getInstance().getCategories();
                WebServicesManager.getInstance().getCitiesAndStates();
                WebServicesManager.getInstance().getCompanies();
                syncStart = new Date();
            }

            else if (requestName.equals("Adverts")) {
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObject = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    // previous and next are the page links in the response; the paging tests below
                    // treat an empty string as "no link".
                    String previous = AppSupport.getInstance().stringFromJSONObject(jsonObject, "previous");
                    String next = AppSupport.getInstance().stringFromJSONObject(jsonObject, "next");

                    // With three pages, page one has an empty previous and gets a new list. Pages
                    // one and two carry a next link, which is requested. Page three has an empty
                    // next, so the write starts with the records of all three pages.
                    if (previous.length() == 0) { // first time so initialize
                        adsResults = new ArrayList();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        adsResults.add(linkedHashMap);
                    }

                    if (next.length() > 0) {
                        WebServicesManager.getInstance().getPaginatedData(next, "Adverts");
                    }
                    else { // do sync
                        // Advert is a full-sync entity, so stored adverts whose ids are missing
                        // from the download are deleted. An empty download writes and deletes
                        // nothing, because syncRemoteArray returns early.
                        ArrayList fullSyncEntityNames = new ArrayList();
                        fullSyncEntityNames.add("Advert");

                        AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                        asyncSyncTask.dataArray = adsResults;
                        asyncSyncTask.syncEntityName = "Advert";
                        asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;
                        // The pool executor lets this write run alongside other sync tasks;
                        // completion comes back through onPostExecute.
                        asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("Categories")) {
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObject = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    String previous = AppSupport.getInstance().stringFromJSONObject(jsonObject, "previous");
                    String next = AppSupport.getInstance().stringFromJSONObject(jsonObject, "next");

                    if (previous.length() == 0) { // first time so initialize
                        // A first category page that arrives while a sync is running is dropped,
                        // so a second chain does not start on top of it. Later pages are kept.
                        if (syncInProgress) {
                            return;
                        } // ensure we do not restart sync if it has already started

                        // Marks the chain as running; only the EstablishInverseRelationships
                        // completion clears the flag.
                        syncInProgress = true;
                        categoriesResults = new ArrayList();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        categoriesResults.add(linkedHashMap);
                    }

                    if (next.length() > 0) {
                        WebServicesManager.getInstance().getPaginatedData(next, "Categories");
                    }
                    else { // do sync

                        // Relationship keys normally become entity names by case conversion and by
                        // dropping one final 's'. That cannot produce Subcategory from
                        // "subcategories" or Image from "overview_images", so both keys are mapped
                        // here.
                        ArrayList customKeyMappings = new ArrayList();
                        LinkedHashMap customKey = new LinkedHashMap();
                        customKey.put("RelationshipKey", "subcategories");
                        customKey.put("EntityName", "Subcategory");
                        customKeyMappings.add(customKey);

                        customKey = new LinkedHashMap();
                        customKey.put("RelationshipKey", "overview_images");
                        customKey.put("EntityName", "Image");
                        customKeyMappings.add(customKey);

                        // Both names are full-sync. A stored category or subcategory missing from
                        // the download is deleted. Subcategories are compared against the merged
                        // group of nested subcategories gathered from every downloaded category.
                        ArrayList fullSyncEntityNames = new ArrayList();
                        fullSyncEntityNames.add("Category");
                        fullSyncEntityNames.add("Subcategory");

                        AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                        asyncSyncTask.dataArray = categoriesResults;
                        asyncSyncTask.syncEntityName = "Category";
                        asyncSyncTask.customKeyMappings = customKeyMappings;
                        asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;
                        asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("CitiesStates")) {
                try {
                    // This response is not paged. It is a plain JSON array, and an element holding
                    // "city" or one holding "state" starts its own full sync. City and State are
                    // therefore written by two tasks that may run at the same time and finish in
                    // either order.
                    citiesResults = new ArrayList();
                    statesResults = new ArrayList();

                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONArray jsonArray = new JSONArray(responseContentAsString);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        if (object.has("city")) {
                            JSONArray citiesJSONArray = object.getJSONArray("city");

                            for (int j = 0; j < citiesJSONArray.length(); j++) {
                                JSONObject city = citiesJSONArray.getJSONObject(j);
                                LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(city);
                                citiesResults.add(linkedHashMap);
                            }

                            ArrayList fullSyncEntityNames = new ArrayList();
                            fullSyncEntityNames.add("City");

                            AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                            asyncSyncTask.dataArray = citiesResults;
                            asyncSyncTask.syncEntityName = "City";
                            asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;
                            asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else if (object.has("state")) {
                            JSONArray statesJSONArray = object.getJSONArray("state");

                            for (int j = 0; j < statesJSONArray.length(); j++) {
                                JSONObject state = statesJSONArray.getJSONObject(j);
                                LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(state);
                                statesResults.add(linkedHashMap);
                            }

                            ArrayList fullSyncEntityNames = new ArrayList();
                            fullSyncEntityNames.add("State");

                            AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                            asyncSyncTask.dataArray = statesResults;
                            asyncSyncTask.syncEntityName = "State";
                            asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;
                            asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
                catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("Companies")) {
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObject = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    String previous = AppSupport.getInstance().stringFromJSONObject(jsonObject, "previous");
                    String next = AppSupport.getInstance().stringFromJSONObject(jsonObject, "next");

                    if (previous.length() == 0) { // first time so initialize
                        companiesResults = new ArrayList();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        companiesResults.add(linkedHashMap);
                    }

                    if (next.length() > 0) {
                        WebServicesManager.getInstance().getPaginatedData(next, "Companies");
                    }
                    else { // do sync
                        companiesDownloadComplete = true;
                        // Companies are written only after categories, cities and states are
                        // stored, because on a first sync an address's city and state are resolved
                        // by id among stored City and State rows. The last of the four to finish
                        // starts the write.
                        if (companiesDownloadComplete && categoriesSyncComplete && citiesSyncComplete && statesSyncComplete) {
                            startCompaniesSync();
                        }
                    }
                }
                catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("CompanyChanges")) { // subsequent sync
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObject = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    String previous = AppSupport.getInstance().stringFromJSONObject(jsonObject, "previous");
                    String next = AppSupport.getInstance().stringFromJSONObject(jsonObject, "next");

                    if (previous.length() == 0) { // first time so initialize
                        companiesResults = new ArrayList();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        companiesResults.add(linkedHashMap);
                    }

                    if (next.length() > 0) {
                        WebServicesManager.getInstance().getPaginatedData(next, "CompanyChanges");
                    }
                    else { // do sync
                        companiesDownloadComplete = true;
                        // The incremental counterpart of Companies: it fills the same list and
                        // passes the same gate, so a change download reaches startCompaniesSync in
                        // the same way.
                        if (companiesDownloadComplete && categoriesSyncComplete && citiesSyncComplete && statesSyncComplete) {
                            startCompaniesSync();
                        }
                    }
                }
                catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("DeletedItems")) { // subsequent sync
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObject = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    String previous = AppSupport.getInstance().stringFromJSONObject(jsonObject, "previous");
                    String next = AppSupport.getInstance().stringFromJSONObject(jsonObject, "next");

                    if (previous.length() == 0) { // first time so initialize
                        deletedItemsResults = new ArrayList();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        deletedItemsResults.add(linkedHashMap);
                    }

                    if (next.length() > 0) {
                        WebServicesManager.getInstance().getPaginatedData(next, "DeletedItems");
                    }
                    else { // do sync
                        // The deleted-item records are read from deletedItemsResults directly
                        // rather than passed in. The task runs in processDeletedItems mode, and
                        // its completion leads to the inverse-link step.
                        AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                        asyncSyncTask.syncEntityName = "DeletedItems";
                        asyncSyncTask.processDeletedItems = true;
                        asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("FAQ")) {
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObject = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    String previous = AppSupport.getInstance().stringFromJSONObject(jsonObject, "previous");
                    String next = AppSupport.getInstance().stringFromJSONObject(jsonObject, "next");

                    if (previous.length() == 0) { // first time so initialize
                        faqResults = new ArrayList();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        faqResults.add(linkedHashMap);
                    }

                    if (next.length() > 0) {
                        WebServicesManager.getInstance().getPaginatedData(next, "FAQ");
                    }
                    else { // do sync
                        // FAQ is written as a full sync on its own; syncCompleteForEntity has no
                        // branch for it, so nothing follows its completion.
                        ArrayList fullSyncEntityNames = new ArrayList();
                        fullSyncEntityNames.add("FAQ");

                        AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                        asyncSyncTask.dataArray = faqResults;
                        asyncSyncTask.syncEntityName = "FAQ";
                        asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;
                        asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("Metrics")) {
                // The queued metrics were accepted, so the list is replaced with an empty one, and
                // the empty list is saved too, keeping the stored copy in step with memory.
                AppSupport.getInstance().appMetrics = new ArrayList(); // always clear artifacts after successful server post
                AppSupport.getInstance().serializeObject(AppSupport.getInstance().appMetrics, "Metrics");
            }

            else if (requestName.equals("ProductChanges")) { // subsequent sync
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObject = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    String previous = AppSupport.getInstance().stringFromJSONObject(jsonObject, "previous");
                    String next = AppSupport.getInstance().stringFromJSONObject(jsonObject, "next");

                    if (previous.length() == 0) { // first time so initialize array
                        productResults = new ArrayList();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        productResults.add(linkedHashMap);
                    }

                    if (next.length() > 0) {
                        WebServicesManager.getInstance().getPaginatedData(next, "ProductChanges");
                    } else { // do sync
                        productsDownloadComplete = true;
                        // Products are written only after companies, because each product's
                        // company is resolved by id among stored Company rows. A product whose
                        // company is not found gets a null company, and processDeletedItems
                        // removes such products on a change sync.
                        if (companiesSyncComplete && productsDownloadComplete) {
                            startProductsSync();
                        }
                    }
                } catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("Products")) {
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObject = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    String previous = AppSupport.getInstance().stringFromJSONObject(jsonObject, "previous");
                    String next = AppSupport.getInstance().stringFromJSONObject(jsonObject, "next");

                    if (previous.length() == 0) { // first time so initialize array
                        productResults = new ArrayList();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        productResults.add(linkedHashMap);
                    }

                    if (next.length() > 0) {
                        WebServicesManager.getInstance().getPaginatedData(next, "Products");
                    } else { // do sync
                        // Same gate as ProductChanges: whichever of this download and the company
                        // write finishes second starts the product write.
                        productsDownloadComplete = true;
                        if (companiesSyncComplete && productsDownloadComplete) {
                            startProductsSync();
                        }
                    }
                } catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("PromoProducts")) {
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObj = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObj.getJSONArray("results");

                    // Read from a single response, with no paging. The three id relationships make
                    // splitDataArray leave these keys alone. syncRemoteArray then resolves their
                    // numbers, whether single ids or lists of ids, to stored Product, SubProduct
                    // and StackItem rows instead of treating them as nested records.
                    ArrayList promoProductArray = new ArrayList();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap customObject = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        promoProductArray.add(customObject);
                    }

                    ArrayList fullSyncEntityNames = new ArrayList();
                    fullSyncEntityNames.add("PromoProduct");

                    ArrayList idRelationships = new ArrayList();
                    LinkedHashMap idRelationship = new LinkedHashMap();
                    idRelationship.put("RelationshipKey", "products");
                    idRelationship.put("EntityName", "PromoProduct");
                    idRelationships.add(idRelationship);

                    idRelationship = new LinkedHashMap();
                    idRelationship.put("RelationshipKey", "sub_products");
                    idRelationship.put("EntityName", "PromoProduct");
                    idRelationships.add(idRelationship);

                    idRelationship = new LinkedHashMap();
                    idRelationship.put("RelationshipKey", "stack_items");
                    idRelationship.put("EntityName", "PromoProduct");
                    idRelationships.add(idRelationship);

                    AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                    asyncSyncTask.dataArray = promoProductArray;
                    asyncSyncTask.syncEntityName = "PromoProduct";
                    asyncSyncTask.idRelationships = idRelationships;
                    asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;
                    asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }

            }

            else if (requestName.equals("Rewards")) {
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObj = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObj.getJSONArray("results");

                    // A single-page response written as a full sync. Its completion runs the
                    // inverse-link step on a first sync, or fetches the deletions since
                    // lastSyncDate otherwise.
                    ArrayList rewardsArray = new ArrayList();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap customObject = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        rewardsArray.add(customObject);
                    }

                    ArrayList fullSyncEntityNames = new ArrayList();
                    fullSyncEntityNames.add("Reward");

                    AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                    asyncSyncTask.dataArray = rewardsArray;
                    asyncSyncTask.syncEntityName = "Reward";
                    asyncSyncTask.customKeyMappings = null;
                    asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;
                    asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }

            }

            else if (requestName.equals("ShippingOptions")) {
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObject = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    String previous = AppSupport.getInstance().stringFromJSONObject(jsonObject, "previous");
                    String next = AppSupport.getInstance().stringFromJSONObject(jsonObject, "next");

                    if (previous.length() == 0) { // first time so initialize
                        // Shipping options sync apart from the main chain; their completion stores
                        // LastShippingOptionsUpdateDate and frees this list.
                        shippingOptionsResults = new ArrayList();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        shippingOptionsResults.add(linkedHashMap);
                    }

                    if (next.length() > 0) {
                        WebServicesManager.getInstance().getPaginatedData(next, "ShippingOptions");
                    }
                    else { // do sync

                        ArrayList fullSyncEntityNames = new ArrayList();
                        fullSyncEntityNames.add("ShippingOption");

                        AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                        asyncSyncTask.dataArray = shippingOptionsResults;
                        asyncSyncTask.syncEntityName = "ShippingOption";
                        asyncSyncTask.customKeyMappings = null;
                        asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;
                        asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("Stacks")) {
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObj = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObj.getJSONArray("results");

                    ArrayList stacksArray = new ArrayList();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap customObject = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        stacksArray.add(customObject);
                    }

                    ArrayList fullSyncEntityNames = new ArrayList();
                    fullSyncEntityNames.add("Stack");

                    // Stack records carry subcategory ids and stack items whose product and
                    // sub_product fields are ids. The mapping names the Subcategory entity for
                    // that key, and the three id relationships make those numbers resolve against
                    // stored rows. Other nested objects, such as the stack items themselves,
                    // become their own entity groups.
                    ArrayList customKeyMappings = new ArrayList();
                    LinkedHashMap customKeyMapping = new LinkedHashMap();
                    customKeyMapping.put("RelationshipKey", "subcategories");
                    customKeyMapping.put("EntityName", "Subcategory");
                    customKeyMappings.add(customKeyMapping);

                    ArrayList idRelationships = new ArrayList();
                    LinkedHashMap idRelationship = new LinkedHashMap();
                    idRelationship.put("RelationshipKey", "product");
                    idRelationship.put("EntityName", "StackItem");
                    idRelationships.add(idRelationship);

                    idRelationship = new LinkedHashMap();
                    idRelationship.put("RelationshipKey", "sub_product");
                    idRelationship.put("EntityName", "StackItem");
                    idRelationships.add(idRelationship);

                    idRelationship = new LinkedHashMap();
                    idRelationship.put("RelationshipKey", "subcategories");
                    idRelationship.put("EntityName", "Stack");
                    idRelationships.add(idRelationship);

                    AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                    asyncSyncTask.dataArray = stacksArray;
                    asyncSyncTask.syncEntityName = "Stack";
                    asyncSyncTask.customKeyMappings = customKeyMappings;
                    asyncSyncTask.idRelationships = idRelationships;
                    asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;
                    asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("SubProductChanges")) {
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObject = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    String previous = AppSupport.getInstance().stringFromJSONObject(jsonObject, "previous");
                    String next = AppSupport.getInstance().stringFromJSONObject(jsonObject, "next");

                    if (previous.length() == 0) { // first time so initialize array
                        subProductResults = new ArrayList();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        subProductResults.add(linkedHashMap);
                    }

                    if (next.length() > 0) {
                        WebServicesManager.getInstance().getPaginatedData(next, "SubProductChanges");
                    } else { // do sync
                        subProductsDownloadComplete = true;
                        // Sub-products wait for the product write, because their parent_product
                        // ids are resolved among stored Product rows.
                        if (subProductsDownloadComplete && productsSyncComplete) {
                            startSubProductsSync();
                        }
                    }
                } catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("SubProducts")) {
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObject = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    String previous = AppSupport.getInstance().stringFromJSONObject(jsonObject, "previous");
                    String next = AppSupport.getInstance().stringFromJSONObject(jsonObject, "next");

                    if (previous.length() == 0) { // first time so initialize array
                        subProductResults = new ArrayList();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap linkedHashMap = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        subProductResults.add(linkedHashMap);
                    }

                    if (next.length() > 0) {
                        WebServicesManager.getInstance().getPaginatedData(next, "SubProducts");
                    } else { // do sync
                        subProductsDownloadComplete = true;
                        if (subProductsDownloadComplete && productsSyncComplete) {
                            startSubProductsSync();
                        }
                    }
                } catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("System")) {
                try {
                    String responseContentAsString = intent.getStringExtra("ResponseContentAsString");
                    JSONObject jsonObj = new JSONObject(responseContentAsString);
                    JSONArray jsonArray = jsonObj.getJSONArray("results");

                    ArrayList sysArray = new ArrayList();
                    // -10 marks that no vat_rate record was seen, so a response without one leaves
                    // the stored VATRate unchanged. A vat_rate value that is not a number makes
                    // Float.valueOf throw, and the catch below then skips the rest of this branch,
                    // including the System write.
                    float vatRate = -10f;
                    String currencySymbol = null;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        LinkedHashMap customObject = AppSupport.getInstance().linkedHashMapFromJSONObject(object);
                        sysArray.add(customObject);

                        // System records are key/value pairs. Only currency_symbol and vat_rate
                        // are read here, while every record is still passed to the System write.
                        String key = (String) customObject.get("key");
                        if (key != null && key.equals("currency_symbol")) {
                            currencySymbol = (String) customObject.get("value");
                        }
                        else if (key != null && key.equals("vat_rate")) {
                            vatRate = Float.valueOf((String) customObject.get("value"));
                        }
                    }

                    SharedPreferences.Editor sharedPreferencesEditor = context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE).edit();
                    if (vatRate != -10f) {sharedPreferencesEditor.putFloat("VATRate", vatRate);}
                    if (currencySymbol != null) {sharedPreferencesEditor.putString("CurrencySymbol", currencySymbol);}
                    // commit writes synchronously, so both values are saved before the System
                    // write is started.
                    sharedPreferencesEditor.commit();

                    if (currencySymbol != null) {
                        AppSupport.getInstance().currencySymbol = currencySymbol;
                    }

                    ArrayList fullSyncEntityNames = new ArrayList();
                    fullSyncEntityNames.add("System");

                    AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                    asyncSyncTask.dataArray = sysArray;
                    asyncSyncTask.syncEntityName = "System";
                    asyncSyncTask.customKeyMappings = null;
                    asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;
                    asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                    e.printStackTrace();
                }
            }

            else if (requestName.equals("User")) {
                // Records that the server holds the latest user changes.
                SharedPreferences.Editor editor = context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE).edit();
                editor.putBoolean("LatestUserChangesSyncedToServer", true);
                editor.commit();
            }
        }
    };

    /**
     * Derives the entity name for a relationship key in three steps: case conversion, removal of
     * one trailing 's', and then an override from the first customKeyMappings entry with the same
     * RelationshipKey. For example, "addresses" would lose only its final letter, so
     * startCompaniesSync maps it to Address.
     */
    private String entityNameForRelationship(String relationshipKey, ArrayList<LinkedHashMap> customKeyMappings) {
        String entityName = AppSupport.getInstance().upperCamelCaseForString(relationshipKey);

        // Only one 's' is removed, so a key ending in "ies" or "sses" needs a mapping to reach its
        // singular entity name.
        if (entityName.substring(entityName.length()-1).equals("s")) {
            entityName = entityName.substring(0, entityName.length() - 1); // removes 's' at end to change to singular form
        }

        // check if customKeyMappings includes entity for key
        if (customKeyMappings != null) {
            // Every mapping entry must hold a RelationshipKey, since it is compared with equals.
            for (LinkedHashMap keyMappingMap: customKeyMappings) {
                if (keyMappingMap.get("RelationshipKey").equals(relationshipKey)) {
                    entityName = (String) keyMappingMap.get("EntityName");
                    break;
                }
            }
        }

        return entityName;
    }

    /**
     * Flattens nested JSON into groups by entity. In each record, a list value is a to-many
     * relationship and a map value a to-one; each related object joins the group named for its
     * entity. Lists are recursed into, so deeper objects also end up in this top-level group list.
     * Names come back as dotted paths: a company whose "addresses" hold "city" maps yields
     * "addresses" and "addresses.city". Map values are grouped but not searched further.
     */
    private LinkedHashMap splitDataArray(ArrayList<LinkedHashMap> dataArray, String dataArrayEntityName,
                                         ArrayList<LinkedHashMap> customKeyMappings,
                                         ArrayList ignoredKeys,
                                         ArrayList<LinkedHashMap> idRelationships) {
        HashSet<String> relationshipNames = new HashSet();
        ArrayList<LinkedHashMap> groupedRelatedObjects = new ArrayList();
        ArrayList keysToIgnore = new ArrayList();

        // establish all relationships except for id relationships
        if (idRelationships != null) {
            for (LinkedHashMap idRelationship: idRelationships) {
                if (idRelationship.get("EntityName").equals(dataArrayEntityName)) {
                    keysToIgnore.add((String) idRelationship.get("RelationshipKey"));
                }
            }
        }

        for (LinkedHashMap linkedHashMap : dataArray) {
            Iterator it = linkedHashMap.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();

                // ignoredKeys applies at every depth, while keysToIgnore holds only the
                // id-relationship keys of this level's entity and is rebuilt by each recursive
                // call.
                if (ignoredKeys != null && ignoredKeys.indexOf(key) != -1) {continue;}
                if (keysToIgnore != null && keysToIgnore.indexOf(key) != -1) {continue;}

                Object value = linkedHashMap.get(key);

                // A list value is treated as nested records, so every element must be a map; the
                // loop below casts each one to LinkedHashMap.
                if (value instanceof ArrayList) {
                    relationshipNames.add(key);

                    String entityNameOfObject = entityNameForRelationship(key, customKeyMappings);

                    // Groups are found by a linear search on EntityName, so two keys that map to
                    // the same entity share one group.
                    LinkedHashMap groupedEntityMap = null;
                    Iterator groupedEntityIt = groupedRelatedObjects.iterator();
                    while (groupedEntityIt.hasNext()) {
                        LinkedHashMap possibleEntityGroupMap = (LinkedHashMap) groupedEntityIt.next();
                        if (((String)possibleEntityGroupMap.get("EntityName")).equals(entityNameOfObject)) {
                            groupedEntityMap = possibleEntityGroupMap;
                            break;
                        }
                    }

                    if (groupedEntityMap == null) {
                        groupedEntityMap = new LinkedHashMap();
                        groupedEntityMap.put("EntityName", entityNameOfObject);
                        groupedEntityMap.put("Objects", new ArrayList());
                        groupedRelatedObjects.add(groupedEntityMap);
                    }

                    ArrayList entityObjectsArray = (ArrayList) groupedEntityMap.get("Objects");
                    ArrayList relatedObjectsArray = (ArrayList) value;

                    for (LinkedHashMap map : (ArrayList<LinkedHashMap>) relatedObjectsArray) {
                        entityObjectsArray.add(map);
                    }

                    // Recursing with the child's entity name means that entity's own id
                    // relationships are skipped, and returns its deeper groups and relationship
                    // names for merging here.
                    LinkedHashMap splitMap = splitDataArray(relatedObjectsArray, entityNameOfObject, customKeyMappings, ignoredKeys, idRelationships);

                    for (String relationshipName : (ArrayList<String>) splitMap.get("RelationshipNames")) {
                        relationshipNames.add(key + "." + relationshipName);
                    }

                    ArrayList splitObjectsMap = (ArrayList) splitMap.get("GroupedRelationshipEntities");

                    // Child groups are merged into this level's groups by entity name. Objects are
                    // appended without removing duplicates, so a record reached through two
                    // parents appears twice in its group.
                    for (LinkedHashMap splitEntityGroupedMap : (ArrayList<LinkedHashMap>) splitObjectsMap) {
                        String splitObjectsEntityName = (String) splitEntityGroupedMap.get("EntityName");

                        LinkedHashMap groupedSplitObjectsMap = null;
                        Iterator groupedSplitObjectsIt = groupedRelatedObjects.iterator();
                        while (groupedSplitObjectsIt.hasNext()) {
                            LinkedHashMap possibleGroupedSplitObjectsMap = (LinkedHashMap) groupedSplitObjectsIt.next();
                            if (((String) possibleGroupedSplitObjectsMap.get("EntityName")).equals(splitObjectsEntityName)) {
                                groupedSplitObjectsMap = possibleGroupedSplitObjectsMap;
                                break;
                            }
                        }

                        if (groupedSplitObjectsMap == null) {
                            groupedSplitObjectsMap = new LinkedHashMap();
                            groupedSplitObjectsMap.put("EntityName", splitObjectsEntityName);
                            groupedSplitObjectsMap.put("Objects", new ArrayList());
                            groupedRelatedObjects.add(groupedSplitObjectsMap);
                        }

                        ArrayList toBeAddedToGroupedSplitObjectsMap = (ArrayList) splitEntityGroupedMap.get("Objects");
                        ArrayList currentGroupedSplitObjectsMap = (ArrayList) groupedSplitObjectsMap.get("Objects");

                        currentGroupedSplitObjectsMap.addAll(toBeAddedToGroupedSplitObjectsMap);
                    }
                }
                else if (value instanceof LinkedHashMap) {
                    // A single nested object is recorded and grouped but not recursed into, so
                    // objects nested inside it are not split out.
                    relationshipNames.add(key);

                    String entityNameOfObject = entityNameForRelationship(key, customKeyMappings);

                    LinkedHashMap groupedEntityMap = null;
                    Iterator groupedEntityIt = groupedRelatedObjects.iterator();
                    while (groupedEntityIt.hasNext()) {
                        LinkedHashMap possibleEntityGroupMap = (LinkedHashMap) groupedEntityIt.next();
                        if (((String)possibleEntityGroupMap.get("EntityName")).equals(entityNameOfObject)) {
                            groupedEntityMap = possibleEntityGroupMap;
                            break;
                        }
                    }

                    if (groupedEntityMap == null) {
                        groupedEntityMap = new LinkedHashMap();
                        groupedEntityMap.put("EntityName", entityNameOfObject);
                        groupedEntityMap.put("Objects", new ArrayList());
                        groupedRelatedObjects.add(groupedEntityMap);
                    }

                    ArrayList entityObjectsArray = (ArrayList) groupedEntityMap.get("Objects");
                    LinkedHashMap relatedObjectsMap = (LinkedHashMap) value;
                    entityObjectsArray.add(relatedObjectsMap);
                }
            }
        }

        // RelationshipNames comes from a HashSet, so its order is not fixed; only the depth
        // grouping done later imposes an order.
        LinkedHashMap returnMap = new LinkedHashMap();
        returnMap.put("RelationshipNames",new ArrayList<String>(relationshipNames));
        returnMap.put("GroupedRelationshipEntities", groupedRelatedObjects);
        return returnMap;
    }

    /**
     * Buckets dotted relationship paths by depth. Each entry keeps the last part as
     * RelationshipKey and, below the top level, the part before it as ParentRelationshipKey.
     * Example: ["emails", "addresses", "addresses.city"] gives [[{emails}, {addresses}], [{city,
     * parent addresses}]]; flattened, this becomes [{emails}, {addresses}, {city}], shallowest
     * first, with input order kept within each depth.
     */
    private ArrayList groupDottedStringsInArrayByDepth(ArrayList<String> dottedStrings, boolean flattenToSingleLevel) {
        ArrayList returnArray = new ArrayList();

        int maxLevel = 0;
        int components;

        for (String dottedString : dottedStrings) {
            // Depth is the number of parts minus one, so "a" is 0 and "a.b.c" is 2. An empty input
            // leaves maxLevel at 0 and still yields one empty bucket.
            components = AppSupport.getInstance().componentsSeparatedByString(dottedString, ".").size();
            maxLevel = Math.max(maxLevel, components-1);
        }

        for (int i=0; i<maxLevel+1; i++) {
            returnArray.add(new ArrayList());
        }

        ArrayList stringComponents;
        ArrayList groupedItem;

        for (String dottedString : dottedStrings) {
            stringComponents = AppSupport.getInstance().componentsSeparatedByString(dottedString, ".");

            components = stringComponents.size();
            // Bucket index equals depth, so a path with two parts goes into bucket 1.
            groupedItem = (ArrayList) returnArray.get(components-1);
            LinkedHashMap groupedItemDicts;
            if (components == 1) {
                groupedItemDicts = new LinkedHashMap();
                groupedItemDicts.put("RelationshipKey", stringComponents.get(components-1));
                groupedItem.add(groupedItemDicts);
            }
            else {
                groupedItemDicts = new LinkedHashMap();
                groupedItemDicts.put("RelationshipKey", stringComponents.get(components-1));
                groupedItemDicts.put("ParentRelationshipKey", stringComponents.get(components-2));
                groupedItem.add(groupedItemDicts);
            }
        }

        // Flattening keeps the shallowest-first order, which syncRemoteArray relies on when it
        // consumes the list from the end.
        if (flattenToSingleLevel) {
            ArrayList returnArrayFlatten = new ArrayList();
            ArrayList levelArray;
            for (Object level : returnArray) {
                levelArray = (ArrayList)level;
                for (Object levelItem : levelArray) {
                    returnArrayFlatten.add(levelItem);
                }
            }

            return returnArrayFlatten;
        }

        return returnArray;
    }

    /**
     * Runs on the main thread after each AsyncSyncTask and decides what follows a finished write.
     * The main chain is Category with City and State, then Company, Product and SubProduct.
     * Fitness targets continue with Stack, PromoProduct and Reward. A change sync then runs
     * DeletedItems; EstablishInverseRelationships follows, and then Advert and System when they
     * are stale. FAQ has no branch here.
     */
    private void syncCompleteForEntity(String syncEntityName) {
        Log.d(LOGTAG, "SYNC COMPLETE for: " + syncEntityName);
        // Adverts close the chain: the ads update time is saved, the import duration is logged,
        // and system info is requested if it was never fetched or was last fetched more than a day
        // ago.
        if (syncEntityName.equals("Advert")) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            Date timeNow = new Date();
            editor.putLong("LastAdsUpdateDate", timeNow.getTime());
            editor.commit();

            syncEnd = new Date();

            // syncStart may still be null when no NewUser success preceded this ads sync. Setting
            // it to now makes the logged duration 0.
            if (syncStart == null) {
                syncStart = new Date();
            }

            long timeDiff = syncEnd.getTime() - syncStart.getTime();

            long lastSystemInfoUpdate = sharedPreferences.getLong("LastSystemInfoUpdateDate", -1);
            if (lastSystemInfoUpdate == -1) { // first time
                WebServicesManager.getInstance().getSystemInfo();
            }
            else {
                Date lastSystemInfoDate = new Date(lastSystemInfoUpdate);
                long msSinceSystemInfoUpdate = timeNow.getTime() - lastSystemInfoDate.getTime();

                // A last update 90,000,000 ms ago exceeds 86,400,000 ms and triggers a fetch; one
                // 80,000,000 ms ago does not.
                if (msSinceSystemInfoUpdate > 86400000) { // one day

                    WebServicesManager.getInstance().getSystemInfo();
                }
            }

            Log.d(LOGTAG, "TOTAL IMPORT TOOK: " + String.valueOf(timeDiff / 1000));
        }
        else if (syncEntityName.equals("Category")) {
            // The withdrawn and deleted-product company id lists are created here because every
            // company, product and sub-product write starts only after categories finish, and
            // those writes add to the lists.
            withdrawnInactiveCompanyIDsToDelete = new ArrayList();
            withdrawnProductIDsToDelete = new ArrayList();
            withdrawnSubProductIDsToDelete = new ArrayList();
            deletedProductsCompanyIDs = new ArrayList();

            // The category records are no longer needed once their rows are stored.
            categoriesResults = null;
            categoriesSyncComplete = true;
            if (companiesDownloadComplete && categoriesSyncComplete && citiesSyncComplete && statesSyncComplete) {
                startCompaniesSync();
            }
            Intent intent = new Intent("CategoriesSyncComplete");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        else if (syncEntityName.equals("City")) {
            // Cities and states complete separately. Whichever finishes second sees both flags
            // set, frees both lists and tests the company gate.
            citiesSyncComplete = true;
            if (citiesSyncComplete && statesSyncComplete) {
                citiesResults = null;
                statesResults = null;
                if (companiesDownloadComplete && categoriesSyncComplete && citiesSyncComplete && statesSyncComplete) {
                    startCompaniesSync();
                }
            }
        }
        else if (syncEntityName.equals("State")) {
            statesSyncComplete = true;
            if (citiesSyncComplete && statesSyncComplete) {
                citiesResults = null;
                statesResults = null;
                if (companiesDownloadComplete && categoriesSyncComplete && citiesSyncComplete && statesSyncComplete) {
                    startCompaniesSync();
                }
            }
        }
        else if (syncEntityName.equals("Company")) {
            // Product writing also needs the product download, which startCompaniesSync requested
            // before the company write began.
            companiesSyncComplete = true;
            if (companiesSyncComplete && productsDownloadComplete) {
                startProductsSync();
            }
        }
        else if (syncEntityName.equals("DeletedItems")) {
            // After deletions are applied, the inverse links are rebuilt by a separate task, whose
            // completion ends the data chain.
            AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
            asyncSyncTask.establishSelectedInverseRelationships = true;
            asyncSyncTask.syncEntityName = "EstablishInverseRelationships";
            asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if (syncEntityName.equals("EstablishInverseRelationships")) {
            // End of the data chain. The remaining lists are freed, and the finish time is stored
            // as LastSyncDate so the next chain downloads only changes. syncInProgress is cleared
            // before ads are fetched, if they are missing or more than a day old.
            productResults = null;
            subProductResults = null;
            companiesResults = null;
            deletedItemsResults = null;

            SharedPreferences sharedPreferences = context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Date timeNow = new Date();
            editor.putLong("LastSyncDate", timeNow.getTime());
            lastSyncDate = timeNow;
            editor.commit();
            syncInProgress = false;

            long lastAdsUpdate = sharedPreferences.getLong("LastAdsUpdateDate", -1);
            if (lastAdsUpdate == -1) { // first time
                WebServicesManager.getInstance().getAds();
            }
            else {
                Date lastAdsDate = new Date(lastAdsUpdate);
                long timeDiff = timeNow.getTime() - lastAdsDate.getTime();

                if (timeDiff > 86400000) { // one day

                    WebServicesManager.getInstance().getAds();
                }
            }
        }
        else if (syncEntityName.equals("Product")) {
            productsSyncComplete = true;
            if (subProductsDownloadComplete && productsSyncComplete) {
                startSubProductsSync();
            }
        }
        else if (syncEntityName.equals("PromoProduct")) {
            WebServicesManager.getInstance().getRewards();
        }
        else if (syncEntityName.equals("Reward")) {
            Intent intent = new Intent("RewardsSyncComplete");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // On a first sync nothing was stored beforehand, so no deletions are fetched and the
            // inverse-link step runs at once. Otherwise deletions since lastSyncDate are fetched,
            // and processing them leads to the same step.
            if (lastSyncDate == null) {
                AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                asyncSyncTask.establishSelectedInverseRelationships = true;
                asyncSyncTask.syncEntityName = "EstablishInverseRelationships";
                asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                // lastSyncDate still holds the previous chain's finish time here, because the new
                // one is stored only after the inverse links are rebuilt.
                WebServicesManager.getInstance().getDeletedItemsFromDate(lastSyncDate);
            }
        }
        else if (syncEntityName.equals("ShippingOption")) {
            SharedPreferences.Editor editor = context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE).edit();
            Date timeNow = new Date();
            editor.putLong("LastShippingOptionsUpdateDate", timeNow.getTime());
            editor.commit();

            // The shipping option records are freed once their rows and update time are stored.
            shippingOptionsResults = null;
        }
        else if (syncEntityName.equals("Stack")) {
            WebServicesManager.getInstance().getPromoProducts();
        }
        else if (syncEntityName.equals("SubProduct")) {
            // Fitness targets continue through stacks, promo products and rewards before
            // deletions. Other targets go straight to deletions or, on a first sync, to the
            // inverse-link step. The broadcast below is sent in both cases.
            if (AppSupport.getInstance().targetIsFitness) {
                WebServicesManager.getInstance().getStacks();
            }
            else {
                if (lastSyncDate == null) {
                    AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
                    asyncSyncTask.establishSelectedInverseRelationships = true;
                    asyncSyncTask.syncEntityName = "EstablishInverseRelationships";
                    asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    WebServicesManager.getInstance().getDeletedItemsFromDate(lastSyncDate);
                }
            }

            Intent intent = new Intent("ProductsSubProductsSyncComplete");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        else if (syncEntityName.equals("System")) {
            SharedPreferences.Editor editor = context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE).edit();
            Date timeNow = new Date();
            editor.putLong("LastSystemInfoUpdateDate", timeNow.getTime());
            editor.commit();
        }
    }

    /**
     * Background worker for one sync step, configured through its public fields before
     * executeOnExecutor. It runs one of three modes: rebuilding inverse links, applying deletions,
     * or writing dataArray. onPostExecute runs on the main thread and passes syncEntityName to
     * syncCompleteForEntity, which is why the two special modes carry the names DeletedItems and
     * EstablishInverseRelationships.
     */
    private class AsyncSyncTask extends AsyncTask<String, Void, Boolean> {
        public ArrayList dataArray = null;
        public String syncEntityName = null;
        public ArrayList<LinkedHashMap> customKeyMappings = null;
        public ArrayList<LinkedHashMap> idRelationships = null; // LinkedHashMap with keys: RelationshipKey, EntityName
        public ArrayList ignoredKeys = null;
        public ArrayList<String> fullSyncEntityNames = null; // local records missing from the remote data are deleted for these entities
        public boolean establishSelectedInverseRelationships;
        public boolean processDeletedItems;

        @Override
        protected Boolean doInBackground(String... args) {
            // The inverse-link mode is tested first, so a task with both mode flags set only
            // rebuilds links.
            if (establishSelectedInverseRelationships) {
                establishSelectedInverseRelationships();
                return true;
            }
            else if (processDeletedItems) {
                processDeletedItems();
                return true;
            }

            // The result is always true, and onPostExecute continues the chain whatever was
            // written, including when dataArray was empty.
            syncRemoteArray(dataArray, syncEntityName, ignoredKeys, customKeyMappings, idRelationships, fullSyncEntityNames);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            syncCompleteForEntity(syncEntityName);
        }
    }

    /**
     * Writes one entity's downloaded records, and every nested entity found in them, into Realm on
     * the calling background thread. Relationship paths are ordered shallowest first and consumed
     * from the end. The deepest entities are therefore written first, so their rows already sit in
     * groupedRelatedObjects under DBRecords when a parent looks them up. The top-level entity sits
     * at index 0 and is written last. Each entity gets its own write transaction.
     */
    private void syncRemoteArray(ArrayList dataArray, String syncEntityName, ArrayList ignoredKeys, ArrayList<LinkedHashMap> customKeyMappings,
                                 ArrayList<LinkedHashMap> idRelationships, ArrayList<String> fullSyncEntityNames) {

        // Null or empty input writes nothing and deletes nothing, so an empty full-sync download
        // never wipes stored rows; the caller's completion still runs.
        if (dataArray == null || dataArray.size() == 0) {
            return;
        }

        // This Realm belongs to the background thread and is closed once every level is written.
        Realm realm = Realm.getDefaultInstance();

        LinkedHashMap splitResults = splitDataArray(dataArray, syncEntityName, customKeyMappings, ignoredKeys, idRelationships);
        ArrayList relationshipsAlreadyConsidered = (ArrayList) splitResults.get("RelationshipNames");
        ArrayList orderedRelationships = groupDottedStringsInArrayByDepth(relationshipsAlreadyConsidered, true); // shallowest first; processed from the end so deepest relationships go first

        LinkedHashMap orderedRelationshipMap = new LinkedHashMap();
        // The top-level entity is pushed as a lower-camel relationship key so that
        // entityNameForRelationship turns it back into the entity name like any other key.
        orderedRelationshipMap.put("RelationshipKey", AppSupport.getInstance().lowerCamelCaseForString(syncEntityName));
        orderedRelationships.add(0, orderedRelationshipMap);

        // A copy of the group list, so groups added for id relationships do not change
        // splitResults. The group maps themselves are shared, and each gains a DBRecords list as
        // its level is processed.
        ArrayList groupedRelatedObjects = new ArrayList((ArrayList) splitResults.get("GroupedRelationshipEntities"));
        ArrayList entitiesAlreadyConsidered = new ArrayList();

        while (orderedRelationships.size() > 0) {
            LinkedHashMap dictAtTop = (LinkedHashMap) orderedRelationships.get(orderedRelationships.size()-1);

            String entity = entityNameForRelationship((String)dictAtTop.get("RelationshipKey"), customKeyMappings);
            // An entity is written once even when several paths reach it, because its group
            // already merges the objects from all of them.
            if (entitiesAlreadyConsidered.indexOf(entity) != -1) {
                orderedRelationships.remove(orderedRelationships.size() - 1);
                continue;
            }

            entitiesAlreadyConsidered.add(entity);

            // Full-sync applies only to entities named in fullSyncEntityNames; nested entities not
            // named there are only created or updated.
            boolean entityInFullSyncArrayNames = (fullSyncEntityNames != null && fullSyncEntityNames.indexOf(entity) != -1);


            ArrayList dbArray = new ArrayList();
            ArrayList objectsArray;
            // Only the top-level entry remains, so its objects are the input list; its rows are
            // not added to any group.
            if (orderedRelationships.size() == 1) { // top level
                objectsArray = dataArray;
            }
            else {
                objectsArray = null;

                Iterator objectsIt = groupedRelatedObjects.iterator();
                while (objectsIt.hasNext()) {
                    LinkedHashMap objGroupMap = (LinkedHashMap) objectsIt.next();
                    // The group receives this level's dbArray as DBRecords: stored rows are added
                    // now, and newly created rows are added during the write.
                    if (objGroupMap.get("EntityName").equals(entity)) {
                        objectsArray = (ArrayList) objGroupMap.get("Objects");
                        objGroupMap.put("DBRecords", dbArray);
                    }
                }
            }

            ArrayList knownDbIDs;
            // A change sync loads only the stored rows whose ids were downloaded. A full sync, or
            // an empty object list, passes null, which loads every stored row of the entity so
            // missing ones can be found and deleted.
            if (objectsArray.size() > 0 && !entityInFullSyncArrayNames) {
                knownDbIDs = AppSupport.getInstance().valueForKey(objectsArray, "id");
            }
            else {
                knownDbIDs = null;
            }

            // The ids of the loaded rows are read once here for the full-sync comparison, and
            // again per record during the write.
            RealmResults realmResults = resultsForRealmQuery(realm, entity, "id", knownDbIDs);
            ArrayList idValuesForRealmObjects = idValuesForRealmObjects(realmResults, null);
            if (realmResults.size() > 0) {
                dbArray.addAll(realmResults);
            }

            // Example: stored ids 1, 2 and 3 with downloaded ids 2, 3 and 4 mark 1 for deletion,
            // and 4 is created further down. After the delete, invalid rows are removed from
            // dbArray so later lookups never return a deleted object.
            if (entityInFullSyncArrayNames) {
                ArrayList objectIds = AppSupport.getInstance().valueForKey(objectsArray, "id");
                boolean elementNotInRemoteArray;
                ArrayList recordsToRemove = new ArrayList();

                for (int z=0; z<idValuesForRealmObjects.size(); z++) {
                    Long idValue = (Long) idValuesForRealmObjects.get(z);

                    elementNotInRemoteArray = true;

                    for (int i=0; i<objectIds.size(); i++) {
                        // Downloaded ids may be any Number type, so both sides are compared as
                        // longs.
                        long idValue2 = ((Number)objectIds.get(i)).longValue();

                        if (idValue2 == idValue) {
                            elementNotInRemoteArray = false;
                            break;
                        }
                    }

                    if (elementNotInRemoteArray) {
                        recordsToRemove.add(idValue);
                    }
                }

                if (recordsToRemove.size() > 0) {
                    RealmResults toDelete = resultsForRealmQuery(realm, entity, "id", recordsToRemove);
                    realm.beginTransaction();
                    toDelete.clear();
                    realm.commitTransaction();
                    for (int d = dbArray.size() - 1; d >= 0; d--) {
                        if (!((RealmObject) dbArray.get(d)).isValid()) {
                            dbArray.remove(d);
                        }
                    }
                }
            }

            // find ids for ID keys; place in groupedRelatedObjects after applying to dbArray, etc.
            ArrayList keysFromObjectsToConvertToRelatedObject = new ArrayList();
            // Id relationships for this entity: every referenced id, single or in a list, is
            // gathered without duplicates, the target's stored rows with those ids are fetched,
            // and a lookup-only group holding just DBRecords is added. Example: products with
            // subcategories [4, 7] and [7] and company 12 fetch Subcategory rows 4 and 7 and
            // Company row 12.
            if (idRelationships != null) {
                for (LinkedHashMap idRelationship: idRelationships) {
                    if (idRelationship.get("EntityName").equals(entity)) {
                        keysFromObjectsToConvertToRelatedObject.add(idRelationship.get("RelationshipKey"));
                    }
                }
            }

            String key; Object value;
            for (String keyIDString: (ArrayList<String>)keysFromObjectsToConvertToRelatedObject) {
                HashSet toBeAddedToGroupedDictObjectsArray = new HashSet();
                for (LinkedHashMap objectDict: (ArrayList<LinkedHashMap>)objectsArray) {
                    Iterator objectIt = objectDict.keySet().iterator();
                    while (objectIt.hasNext()) {
                        key = (String) objectIt.next();
                        if (key.equals(keyIDString)) {
                            value = objectDict.get(key);
                            if (value instanceof Number) {
                                // The set drops repeated ids, but an Integer and a Long of the
                                // same value count as different entries; the query below matches
                                // either one.
                                toBeAddedToGroupedDictObjectsArray.add((Number) value); // to avoid duplicates in set
                            }
                            else if (value instanceof ArrayList) {
                                ArrayList<Number> arrayList = (ArrayList<Number>) value;
                                toBeAddedToGroupedDictObjectsArray.addAll(arrayList);
                            }
                        }
                    }
                }
                // A key with no ids adds no group, so references under it resolve to nothing.
                if (toBeAddedToGroupedDictObjectsArray.size() > 0) {
                    String objectEntity = entityNameForRelationship(keyIDString, customKeyMappings);
                    // The target entity comes from the key and the mappings, for example
                    // "subcategories" to Subcategory and "company" to Company.
                    RealmResults relatedResults = resultsForRealmQuery(realm, objectEntity, "id", new ArrayList<Number>(toBeAddedToGroupedDictObjectsArray));

                    ArrayList realmObjectResults = new ArrayList();
                    realmObjectResults.addAll(relatedResults);
                    LinkedHashMap placeHolderGroupedMap = new LinkedHashMap();
                    placeHolderGroupedMap.put("EntityName", objectEntity);
                    placeHolderGroupedMap.put("DBRecords", realmObjectResults);
                    groupedRelatedObjects.add(placeHolderGroupedMap);
                }
            }

            // All creates and updates for this entity are committed together at the end of the
            // level.
            realm.beginTransaction();

            Class realmEntityClass = realmClassForEntityName(entity);

            boolean isCompanyEntity = entity.equals("Company");
            boolean isProductEntity = entity.equals("Product");
            boolean isSubProductEntity = entity.equals("SubProduct");

            for (LinkedHashMap objectDict : (ArrayList<LinkedHashMap>) objectsArray) {
                // Withdrawn or inactive companies and withdrawn products and sub-products are not
                // written; their ids are kept for processDeletedItems. These records must carry
                // the active and withdrawn flags as booleans, because a missing flag fails the
                // unboxing.
                if (isCompanyEntity) {
                    if (!(Boolean)objectDict.get("active") || (Boolean)objectDict.get("withdrawn")) {
                        withdrawnInactiveCompanyIDsToDelete.add(objectDict.get("id"));
                        continue;
                    }
                }
                else if (isProductEntity) {
                    if ((Boolean)objectDict.get("withdrawn")) {
                        withdrawnProductIDsToDelete.add(objectDict.get("id"));
                        continue;
                    }
                }
                else if (isSubProductEntity) {
                    if ((Boolean)objectDict.get("withdrawn")) {
                        withdrawnSubProductIDsToDelete.add(objectDict.get("id"));
                        continue;
                    }
                }

                // Every record needs a numeric id. Stored rows are matched by id, with the id list
                // rebuilt from realmResults for each record; a miss creates a new row, which is
                // appended to dbArray so later parents can find it.
                Number idValueNumber = (Number)objectDict.get("id");
                Long idValue = new Long(idValueNumber.longValue());

                idValuesForRealmObjects = idValuesForRealmObjects(realmResults, null);
                int indexForID = idValuesForRealmObjects.indexOf(idValue);
                RealmObject dbObject;
                if (indexForID == -1) {
                    Log.d(LOGTAG, realmEntityClass.getName());
                    // createObject makes an empty row; the setters below then fill it, including
                    // its id.
                    dbObject = realm.createObject(realmEntityClass);
                    dbArray.add(dbObject);
                }
                else {
                    dbObject = (RealmObject) realmResults.get(indexForID);
                }

                // Companies, images, products and sub-products are written with explicit setters.
                // Each related list is rebuilt from ids looked up in groupedRelatedObjects, and
                // ids that are not found are dropped. A key that is absent, or holds something
                // other than a list, sets the relationship to null.
                if (entity.equals("Company")) {

                    Company company = (Company)dbObject;
                    company.setActive(AppSupport.getInstance().boolValueForObject(objectDict.get("active")));
                    company.setCreatedDate(AppSupport.getInstance().dateForString((String) objectDict.get("created_date")));
                    company.setId(AppSupport.getInstance().longValueForObject(objectDict.get("id")));
                    company.setModifiedDate(AppSupport.getInstance().dateForString((String) objectDict.get("modified_date")));
                    company.setName((String) objectDict.get("name"));
                    company.setSortOrder(AppSupport.getInstance().integerValueForObject(objectDict.get("sort_order")));
                    company.setOnlineOnly(AppSupport.getInstance().boolValueForObject(objectDict.get("online_only")));
                    company.setOverview((String) objectDict.get("overview"));
                    company.setWeblink((String) objectDict.get("weblink"));

                    if ((objectDict.get("addresses") instanceof ArrayList)) {
                        ArrayList addressArray = (ArrayList) objectDict.get("addresses");
                        RealmObject realmObject; Number idNumericValue;
                        RealmList addressArrayObjects = new RealmList();
                        for (LinkedHashMap addressDict: (ArrayList<LinkedHashMap>)addressArray) {
                            idNumericValue = (Number) addressDict.get("id");
                            // Addresses were written earlier in this run, since deeper entities go
                            // first, so their rows are already in the Address group's DBRecords.
                            realmObject = realmObjectForEntityWithParams("Address",idNumericValue, groupedRelatedObjects);
                            if (realmObject != null) {
                                addressArrayObjects.add(realmObject);
                            }
                        }
                        company.setAddresses(addressArrayObjects);
                    }
                    else {
                        // The list is replaced rather than merged, so addresses no longer sent are
                        // unlinked from the company.
                        company.setAddresses(null);
                    }

                    if ((objectDict.get("emails") instanceof ArrayList)) {
                        ArrayList emailArray = (ArrayList) objectDict.get("emails");
                        RealmObject realmObject; Number idNumericValue;
                        RealmList emailArrayObjects = new RealmList();
                        for (LinkedHashMap emailDict: (ArrayList<LinkedHashMap>)emailArray) {
                            idNumericValue = (Number) emailDict.get("id");
                            realmObject = realmObjectForEntityWithParams("Email",idNumericValue, groupedRelatedObjects);
                            if (realmObject != null) {
                                emailArrayObjects.add(realmObject);
                            }
                        }
                        company.setEmails(emailArrayObjects);
                    }
                    else {
                        company.setEmails(null);
                    }

                    if ((objectDict.get("images") instanceof ArrayList)) {
                        ArrayList imageArray = (ArrayList) objectDict.get("images");
                        RealmObject realmObject; Number idNumericValue;
                        RealmList imageArrayObjects = new RealmList();
                        for (LinkedHashMap imageDict: (ArrayList<LinkedHashMap>)imageArray) {
                            idNumericValue = (Number) imageDict.get("id");
                            realmObject = realmObjectForEntityWithParams("Image",idNumericValue, groupedRelatedObjects);
                            if (realmObject != null) {
                                imageArrayObjects.add(realmObject);
                            }
                        }
                        company.setImages(imageArrayObjects);
                    }
                    else {
                        company.setImages(null);
                    }

                    if ((objectDict.get("socials") instanceof ArrayList)) {
                        ArrayList socialArray = (ArrayList) objectDict.get("socials");
                        RealmObject realmObject; Number idNumericValue;
                        RealmList socialArrayObjects = new RealmList();
                        for (LinkedHashMap socialDict: (ArrayList<LinkedHashMap>)socialArray) {
                            idNumericValue = (Number) socialDict.get("id");
                            realmObject = realmObjectForEntityWithParams("Social",idNumericValue, groupedRelatedObjects);
                            if (realmObject != null) {
                                socialArrayObjects.add(realmObject);
                            }
                        }
                        company.setSocials(socialArrayObjects);
                    }
                    else {
                        company.setSocials(null);
                    }

                    if ((objectDict.get("telephones") instanceof ArrayList)) {
                        ArrayList telephoneArray = (ArrayList) objectDict.get("telephones");
                        RealmObject realmObject; Number idNumericValue;
                        RealmList telephoneArrayObjects = new RealmList();
                        for (LinkedHashMap telephoneDict: (ArrayList<LinkedHashMap>)telephoneArray) {
                            idNumericValue = (Number) telephoneDict.get("id");
                            realmObject = realmObjectForEntityWithParams("Telephone", idNumericValue, groupedRelatedObjects);
                            if (realmObject != null) {
                                telephoneArrayObjects.add(realmObject);
                            }
                        }
                        company.setTelephones(telephoneArrayObjects);
                    }
                    else {
                        company.setTelephones(null);
                    }

                    if ((objectDict.get("videos") instanceof ArrayList)) {
                        ArrayList videoArray = (ArrayList) objectDict.get("videos");
                        RealmObject realmObject; Number idNumericValue;
                        RealmList videoArrayObjects = new RealmList();
                        for (LinkedHashMap videoDict: (ArrayList<LinkedHashMap>)videoArray) {
                            idNumericValue = (Number) videoDict.get("id");
                            realmObject = realmObjectForEntityWithParams("Video",idNumericValue, groupedRelatedObjects);
                            if (realmObject != null) {
                                videoArrayObjects.add(realmObject);
                            }
                        }
                        company.setVideos(videoArrayObjects);
                    }
                    else {
                        company.setVideos(null);
                    }
                }

                else if (entity.equals("Image")) {
                    Image image = (Image)dbObject;
                    // Images hold only plain fields, so they are written without relationship
                    // lookups.
                    image.setDetailText((String) objectDict.get("detail_text"));
                    image.setHeight(AppSupport.getInstance().floatValueForObject(objectDict.get("height")));
                    image.setId(AppSupport.getInstance().longValueForObject(objectDict.get("id")));
                    image.setImage((String) objectDict.get("image"));
                    image.setOverlayText((String) objectDict.get("overlay_text"));
                    image.setSortGroup((String) objectDict.get("sort_group"));
                    image.setSortGroupIndex(AppSupport.getInstance().integerValueForObject(objectDict.get("sort_group_index")));
                    image.setSortIndex(AppSupport.getInstance().integerValueForObject(objectDict.get("sort_index")));
                    image.setWidth(AppSupport.getInstance().floatValueForObject(objectDict.get("width")));
                    image.setSupplementary(AppSupport.getInstance().boolValueForObject(objectDict.get("supplementary")));
                }

                else if (entity.equals("Product")) {
                    Product product = (Product)dbObject;
                    product.setCreatedDate(AppSupport.getInstance().dateForString((String) objectDict.get("created_date")));
                    product.setId(AppSupport.getInstance().longValueForObject(objectDict.get("id")));
                    // Numbers and flags go through the conversion helpers, while strings are cast
                    // directly, so a string field must hold a string or null.
                    product.setIsService(AppSupport.getInstance().boolValueForObject(objectDict.get("is_service")));
                    product.setModifiedDate(AppSupport.getInstance().dateForString((String) objectDict.get("modified_date")));
                    product.setName((String) objectDict.get("name"));
                    product.setOverview((String) objectDict.get("overview"));
                    product.setPrice(AppSupport.getInstance().doubleValueForObject(objectDict.get("price")));
                    product.setPriceOld(AppSupport.getInstance().doubleValueForObject(objectDict.get("price_old")));
                    product.setPromoFromDate(AppSupport.getInstance().dateForString((String) objectDict.get("promo_from_date")));
                    product.setPromoToDate(AppSupport.getInstance().dateForString((String) objectDict.get("promo_to_date")));
                    product.setPromoEligibleDiscount(AppSupport.getInstance().doubleValueForObject(objectDict.get("promo_eligible_discount")));
                    product.setPromoEligibleUnits(AppSupport.getInstance().integerValueForObject(objectDict.get("promo_eligible_units")));
                    product.setPromoMinUnits(AppSupport.getInstance().integerValueForObject(objectDict.get("promo_min_units")));
                    product.setPromoDesc((String) objectDict.get("promo_desc"));
                    product.setSupplementInfo((String) objectDict.get("supplement_info"));
                    product.setWeblink((String) objectDict.get("weblink"));
                    product.setOutOfStock(AppSupport.getInstance().boolValueForObject(objectDict.get("out_of_stock")));
                    product.setStock_level(AppSupport.getInstance().integerValueForObject(objectDict.get("stock_level")));
                    product.setSortOrder(AppSupport.getInstance().integerValueForObject(objectDict.get("sort_order")));
                    // The weight goes through doubleValueForObject, so fractional weights are
                    // kept.
                    product.setWeightKg(AppSupport.getInstance().doubleValueForObject(objectDict.get("weight_kg")));

                    if ((objectDict.get("company") instanceof Number)) {
                        Number idNumericValue = (Number) objectDict.get("company");
                        RealmObject realmObject = realmObjectForEntityWithParams("Company",idNumericValue, groupedRelatedObjects);

                        // The company comes from the lookup-only group for the company id
                        // relationship. An unknown id leaves the product with a null company,
                        // which processDeletedItems treats as an orphan on a change sync.
                        product.setCompany((Company)realmObject);
                    }
                    else {
                        product.setCompany(null);
                    }

                    if ((objectDict.get("images") instanceof ArrayList)) {
                        ArrayList imageArray = (ArrayList) objectDict.get("images");
                        RealmObject realmObject; Number idNumericValue;
                        RealmList imageArrayObjects = new RealmList();
                        for (LinkedHashMap imageDict: (ArrayList<LinkedHashMap>)imageArray) {
                            idNumericValue = (Number) imageDict.get("id");
                            realmObject = realmObjectForEntityWithParams("Image",idNumericValue, groupedRelatedObjects);
                            if (realmObject != null) {
                                imageArrayObjects.add(realmObject);
                            }
                        }
                        product.setImages(imageArrayObjects);
                    }
                    else {
                        product.setImages(null);
                    }

                    if ((objectDict.get("subcategories") instanceof ArrayList)) {
                        ArrayList subcategoryIDArray = (ArrayList) objectDict.get("subcategories");
                        RealmObject realmObject;
                        RealmList subcategoryIDArrayObjects = new RealmList();
                        // Subcategories arrive here as plain ids, not objects, matching the id
                        // relationship set in startProductsSync.
                        for (Number subcategoryID: (ArrayList<Number>)subcategoryIDArray) {
                            realmObject = realmObjectForEntityWithParams("Subcategory",subcategoryID, groupedRelatedObjects);
                            if (realmObject != null) {
                                subcategoryIDArrayObjects.add(realmObject);
                            }
                        }
                        product.setSubcategories(subcategoryIDArrayObjects);
                    }
                    else {
                        product.setSubcategories(null);
                    }

                    if ((objectDict.get("videos") instanceof ArrayList)) {
                        ArrayList videoArray = (ArrayList) objectDict.get("videos");
                        RealmObject realmObject; Number idNumericValue;
                        RealmList videoArrayObjects = new RealmList();
                        for (LinkedHashMap videoDict: (ArrayList<LinkedHashMap>)videoArray) {
                            idNumericValue = (Number) videoDict.get("id");
                            realmObject = realmObjectForEntityWithParams("Video",idNumericValue, groupedRelatedObjects);
                            if (realmObject != null) {
                                videoArrayObjects.add(realmObject);
                            }
                        }
                        product.setVideos(videoArrayObjects);
                    }
                    else {
                        product.setVideos(null);
                    }
                }

                else if (entity.equals("SubProduct")) {
                    SubProduct subproduct = (SubProduct)dbObject;
                    subproduct.setCreatedDate(AppSupport.getInstance().dateForString((String) objectDict.get("created_date")));
                    subproduct.setId(AppSupport.getInstance().longValueForObject(objectDict.get("id")));
                    subproduct.setModifiedDate(AppSupport.getInstance().dateForString((String) objectDict.get("modified_date")));
                    subproduct.setName((String) objectDict.get("name"));
                    subproduct.setOverview((String) objectDict.get("overview"));
                    subproduct.setPrice(AppSupport.getInstance().doubleValueForObject(objectDict.get("price")));
                    subproduct.setPriceOld(AppSupport.getInstance().doubleValueForObject(objectDict.get("price_old")));
                    subproduct.setPromoFromDate(AppSupport.getInstance().dateForString((String) objectDict.get("promo_from_date")));
                    subproduct.setPromoToDate(AppSupport.getInstance().dateForString((String) objectDict.get("promo_to_date")));
                    subproduct.setPromoEligibleDiscount(AppSupport.getInstance().doubleValueForObject(objectDict.get("promo_eligible_discount")));
                    subproduct.setPromoEligibleUnits(AppSupport.getInstance().integerValueForObject(objectDict.get("promo_eligible_units")));
                    subproduct.setPromoMinUnits(AppSupport.getInstance().integerValueForObject(objectDict.get("promo_min_units")));
                    subproduct.setPromoDesc((String) objectDict.get("promo_desc"));
                    subproduct.setSupplementInfo((String) objectDict.get("supplement_info"));
                    subproduct.setWeblink((String) objectDict.get("weblink"));
                    subproduct.setOutOfStock(AppSupport.getInstance().boolValueForObject(objectDict.get("out_of_stock")));
                    subproduct.setStock_level(AppSupport.getInstance().integerValueForObject(objectDict.get("stock_level")));
                    subproduct.setSortOrder(AppSupport.getInstance().integerValueForObject(objectDict.get("sort_order")));
                    subproduct.setWeightKg(AppSupport.getInstance().doubleValueForObject(objectDict.get("weight_kg")));

                    if ((objectDict.get("parent_product") instanceof Number)) {
                        Number idNumericValue = (Number) objectDict.get("parent_product");
                        RealmObject realmObject = realmObjectForEntityWithParams("Product",idNumericValue, groupedRelatedObjects);

                        // An unknown parent id leaves the parent product null, and
                        // processDeletedItems removes such sub-products as orphans on a change
                        // sync.
                        subproduct.setParentProduct((Product)realmObject);
                    }
                    else {
                        subproduct.setParentProduct(null);
                    }

                    if ((objectDict.get("images") instanceof ArrayList)) {
                        ArrayList imageArray = (ArrayList) objectDict.get("images");
                        RealmObject realmObject; Number idNumericValue;
                        RealmList imageArrayObjects = new RealmList();
                        for (LinkedHashMap imageDict: (ArrayList<LinkedHashMap>)imageArray) {
                            idNumericValue = (Number) imageDict.get("id");
                            realmObject = realmObjectForEntityWithParams("Image",idNumericValue, groupedRelatedObjects);
                            if (realmObject != null) {
                                imageArrayObjects.add(realmObject);
                            }
                        }
                        subproduct.setImages(imageArrayObjects);
                    }
                    else {
                        subproduct.setImages(null);
                    }

                    if ((objectDict.get("videos") instanceof ArrayList)) {
                        ArrayList videoArray = (ArrayList) objectDict.get("videos");
                        RealmObject realmObject; Number idNumericValue;
                        RealmList videoArrayObjects = new RealmList();
                        for (LinkedHashMap videoDict: (ArrayList<LinkedHashMap>)videoArray) {
                            idNumericValue = (Number) videoDict.get("id");
                            realmObject = realmObjectForEntityWithParams("Video",idNumericValue, groupedRelatedObjects);
                            if (realmObject != null) {
                                videoArrayObjects.add(realmObject);
                            }
                        }
                        subproduct.setVideos(videoArrayObjects);
                    }
                    else {
                        subproduct.setVideos(null);
                    }
                }

                else {
                    Iterator insideIt = objectDict.keySet().iterator();
                    String camelCaseKey;
                    while (insideIt.hasNext()) {
                        key = (String)insideIt.next();
                        value = objectDict.get(key);

                        camelCaseKey = AppSupport.getInstance().lowerCamelCaseForString(key);

                        boolean ignoreKey = false;
                        // An id-relationship key may hold a plain number, which must be looked up
                        // as a related row rather than stored as a value.
                        if (keysFromObjectsToConvertToRelatedObject.indexOf(key) != -1) {
                            ignoreKey = true;
                        }

                        // A list becomes a set of related rows found by id, whether its elements
                        // are maps with an id or bare ids. Elements of any other kind, and ids
                        // that are not found, are left out, and the set does not keep the JSON
                        // order.
                        if (value instanceof ArrayList) {
                            HashSet setOfObjects = new HashSet();
                            ArrayList arrayOfValues = (ArrayList) value;
                            Object possibleIDValueObject;
                            String possibleRelatedEntity = entityNameForRelationship(key, customKeyMappings);
                            RealmObject relatedObject;
                            for (Object objInArray : arrayOfValues) {
                                possibleIDValueObject = null;
                                if (objInArray instanceof LinkedHashMap) {
                                    possibleIDValueObject = ((LinkedHashMap) objInArray).get("id");

                                }
                                else if (objInArray instanceof Number) {
                                    possibleIDValueObject = objInArray;
                                }
                                // A null id, from an element that is neither a map nor a number,
                                // makes the lookup return null, so that element is skipped.
                                relatedObject = realmObjectForEntityWithParams(possibleRelatedEntity,(Number)possibleIDValueObject,groupedRelatedObjects);
                                if (relatedObject != null) {
                                    setOfObjects.add(relatedObject);
                                }
                            }

                            setValueForRealmObjectKey(entity, dbObject, camelCaseKey, setOfObjects);
                        }
                        else if (value instanceof LinkedHashMap || ignoreKey) {
                            // A nested map supplies its own id, while an id-relationship key
                            // supplies the number itself.
                            Number idnumber;
                            if (value instanceof LinkedHashMap) {
                                idnumber = (Number)((LinkedHashMap)value).get("id");
                            }
                            else {
                                idnumber = (Number)value;
                            }

                            RealmObject realmObject = realmObjectForEntityWithParams(entityNameForRelationship(key, customKeyMappings), idnumber, groupedRelatedObjects);
                            if (realmObject != null) {
                                setValueForRealmObjectKey(entity, dbObject, camelCaseKey, realmObject);
                            }
                            else { // could not find object in remote array
                                if (entity.equals("Product") && camelCaseKey.equals("company")) {
                                    withdrawnProductIDsToDelete.add(objectDict.get("id"));
                                }
                            }
                        }
                        else {
                            // A JSON null is passed to the setter as null, clearing that field.
                            if (value == null) {
                                setValueForRealmObjectKey(entity, dbObject, camelCaseKey, null);
                            }
                            else {
                                // Any key whose camel form contains "date" or "Date", such as
                                // "created_date", is parsed from a string with dateForString
                                // before it is set, so such values must be strings.
                                if (camelCaseKey.contains("date") || camelCaseKey.contains("Date")) { // change date string to date for realm
                                    Date dateValue = AppSupport.getInstance().dateForString((String) value);
                                    setValueForRealmObjectKey(entity, dbObject, camelCaseKey, dateValue);
                                }
                                else {
                                    // Other plain values are passed through unchanged, so their
                                    // Java type must suit the setter's parameter.
                                    setValueForRealmObjectKey(entity, dbObject, camelCaseKey, value);
                                }
                            }
                        }
                    }
                }
            }

            realm.commitTransaction();

            // Pops the entry just handled; the loop ends after the top-level entity.
            orderedRelationships.remove(orderedRelationships.size()-1);
        }

        realm.close();
    }

    /**
     * Starts the product write, at most once per chain. It first requests the sub-product download
     * so that download runs alongside the write. On a first sync Product is full-sync, so stored
     * products absent from the download are removed; on a change sync only downloaded products are
     * created or updated.
     */
    private void startProductsSync() {
        if (productsSyncInProgress) {return;}
        productsSyncInProgress = true;

        if (lastSyncDate != null) {
            WebServicesManager.getInstance().getSubProductChangesFromDate(lastSyncDate);

        }
        else {
            WebServicesManager.getInstance().getSubProducts();
        }
        Log.d(LOGTAG, "Will start product import");

        ArrayList customKeyMappings = new ArrayList();
        LinkedHashMap customKey;

        customKey = new LinkedHashMap();
        customKey.put("RelationshipKey", "subcategories");
        customKey.put("EntityName", "Subcategory");
        customKeyMappings.add(customKey);

        ArrayList idRelationships = new ArrayList();
        LinkedHashMap idRelationship = new LinkedHashMap();
        // Both subcategories and company hold ids on product records, so both are resolved among
        // stored rows instead of being split out as nested objects.
        idRelationship.put("RelationshipKey", "subcategories");
        idRelationship.put("EntityName", "Product");
        idRelationships.add(idRelationship);

        idRelationship = new LinkedHashMap();
        idRelationship.put("RelationshipKey", "company");
        idRelationship.put("EntityName", "Product");
        idRelationships.add(idRelationship);

        AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
        asyncSyncTask.dataArray = productResults;
        asyncSyncTask.syncEntityName = "Product";
        asyncSyncTask.customKeyMappings = customKeyMappings;
        asyncSyncTask.idRelationships = idRelationships;

        if (lastSyncDate == null) {
            ArrayList fullSyncEntityNames = new ArrayList();
            fullSyncEntityNames.add("Product");
            asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;
        }

        asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes sub-products, at most once per chain. parent_product is mapped to Product and treated
     * as an id, resolved among stored products; on a first sync SubProduct is also full-sync.
     */
    private void startSubProductsSync() {
        if (subProductsSyncInProgress) {return;}
        subProductsSyncInProgress = true;

        Log.d(LOGTAG, "Will start subproduct import");

        ArrayList customKeyMappings = new ArrayList();
        LinkedHashMap customKey;

        customKey = new LinkedHashMap();
        customKey.put("RelationshipKey", "parent_product");
        customKey.put("EntityName", "Product");
        customKeyMappings.add(customKey);

        ArrayList idRelationships = new ArrayList();
        LinkedHashMap idRelationship = new LinkedHashMap();
        idRelationship.put("RelationshipKey", "parent_product");
        idRelationship.put("EntityName", "SubProduct");
        idRelationships.add(idRelationship);

        AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
        asyncSyncTask.dataArray = subProductResults;
        asyncSyncTask.syncEntityName = "SubProduct";
        asyncSyncTask.customKeyMappings = customKeyMappings;
        asyncSyncTask.idRelationships = idRelationships;

        if (lastSyncDate == null) {
            ArrayList fullSyncEntityNames = new ArrayList();
            fullSyncEntityNames.add("SubProduct");
            asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;
        }

        asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the company write, at most once per chain. It first requests products or product
     * changes, so they download while companies are written.
     */
    private void startCompaniesSync() {
        if (companiesSyncInProgress) {return;}
        companiesSyncInProgress = true;

        if (lastSyncDate != null) {
            WebServicesManager.getInstance().getProductChangesFromDate(lastSyncDate);

        }
        else {
            WebServicesManager.getInstance().getProducts();
        }

        // Without this mapping, "addresses" would resolve to a name that is not an entity.
        ArrayList customKeyMappings = new ArrayList();
        LinkedHashMap customKey = new LinkedHashMap();
        customKey.put("RelationshipKey", "addresses");
        customKey.put("EntityName", "Address");
        customKeyMappings.add(customKey);

        AsyncSyncTask asyncSyncTask = new AsyncSyncTask();
        asyncSyncTask.dataArray = companiesResults;
        asyncSyncTask.syncEntityName = "Company";
        asyncSyncTask.customKeyMappings = customKeyMappings;

        // Only on a first sync is Company full-sync, and only then are an address's city and state
        // read as ids of stored rows.
        if (lastSyncDate == null) {
            ArrayList fullSyncEntityNames = new ArrayList();
            fullSyncEntityNames.add("Company");
            asyncSyncTask.fullSyncEntityNames = fullSyncEntityNames;

            ArrayList idRelationships = new ArrayList();
            LinkedHashMap idRelationship = new LinkedHashMap();
            idRelationship.put("RelationshipKey", "city");
            idRelationship.put("EntityName", "Address");
            idRelationships.add(idRelationship);

            idRelationship = new LinkedHashMap();
            idRelationship.put("RelationshipKey", "state");
            idRelationship.put("EntityName", "Address");
            idRelationships.add(idRelationship);

            asyncSyncTask.idRelationships = idRelationships;
        }

        asyncSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finds a row by id among the DBRecords of every group whose EntityName matches, including
     * lookup-only groups, and returns the first match. A null id or no match gives null. Each
     * known type's id is read with its own getter.
     */
    private RealmObject realmObjectForEntityWithParams(String entity, Number idNumber, ArrayList<LinkedHashMap> groupedRelatedObjects) {
        if (idNumber == null) {return null;}

        Long idValue = new Long(idNumber.longValue());

        Iterator it = groupedRelatedObjects.iterator();
        while (it.hasNext()) {
            LinkedHashMap groupedEntity = (LinkedHashMap) it.next();
            String possibleEntity = (String) groupedEntity.get("EntityName");

            if (possibleEntity.equals(entity)) {
                ArrayList possibleRealmArray = (ArrayList) groupedEntity.get("DBRecords");

                int realmCount = possibleRealmArray.size();
                for (int i=0; i<realmCount; i++) {
                    Object obj = possibleRealmArray.get(i);

                    Long idOfResultsRealmObject;
                    if (obj instanceof Address) {
                        idOfResultsRealmObject = new Long(((Address)obj).getId());
                    }
                    else if (obj instanceof Advert) {
                        idOfResultsRealmObject = new Long(((Advert)obj).getId());
                    }
                    else if (obj instanceof Category) {
                        idOfResultsRealmObject = new Long(((Category)obj).getId());
                    }
                    else if (obj instanceof City) {
                        idOfResultsRealmObject = new Long(((City)obj).getId());
                    }
                    else if (obj instanceof Company) {
                        idOfResultsRealmObject = new Long(((Company)obj).getId());
                    }
                    else if (obj instanceof Email) {
                        idOfResultsRealmObject = new Long(((Email)obj).getId());
                    }
                    else if (obj instanceof FAQ) {
                        idOfResultsRealmObject = new Long(((FAQ)obj).getId());
                    }
                    else if (obj instanceof Image) {
                        idOfResultsRealmObject = new Long(((Image)obj).getId());
                    }
                    else if (obj instanceof Product) {
                        idOfResultsRealmObject = new Long(((Product)obj).getId());
                    }
                    else if (obj instanceof PromoProduct) {
                        idOfResultsRealmObject = new Long(((PromoProduct)obj).getId());
                    }
                    else if (obj instanceof Reward) {
                        idOfResultsRealmObject = new Long(((Reward)obj).getId());
                    }
                    else if (obj instanceof RewardTransaction) {
                        idOfResultsRealmObject = new Long(((RewardTransaction)obj).getId());
                    }
                    else if (obj instanceof ShippingOption) {
                        idOfResultsRealmObject = new Long(((ShippingOption)obj).getId());
                    }
                    else if (obj instanceof ShippingOptionRange) {
                        idOfResultsRealmObject = new Long(((ShippingOptionRange)obj).getId());
                    }
                    else if (obj instanceof Social) {
                        idOfResultsRealmObject = new Long(((Social)obj).getId());
                    }
                    else if (obj instanceof State) {
                        idOfResultsRealmObject = new Long(((State)obj).getId());
                    }
                    else if (obj instanceof Subcategory) {
                        idOfResultsRealmObject = new Long(((Subcategory)obj).getId());
                    }
                    else if (obj instanceof SubProduct) {
                        idOfResultsRealmObject = new Long(((SubProduct)obj).getId());
                    }
                    else if (obj instanceof Stack) {
                        idOfResultsRealmObject = new Long(((Stack)obj).getId());
                    }
                    else if (obj instanceof StackItem) {
                        idOfResultsRealmObject = new Long(((StackItem)obj).getId());
                    }
                    else if (obj instanceof valtetec.wischual.com.jt.Realm.System) {
                        idOfResultsRealmObject = new Long(((valtetec.wischual.com.jt.Realm.System)obj).getId());
                    }
                    else if (obj instanceof Telephone) {
                        idOfResultsRealmObject = new Long(((Telephone)obj).getId());
                    }
                    else if (obj instanceof Video) {
                        idOfResultsRealmObject = new Long(((Video)obj).getId());
                    }
                    else {
                        // For a type outside the list above, idValuesForRealmObjects is asked for
                        // the id of that single object.
                        ArrayList idValues = idValuesForRealmObjects(null, (RealmObject) obj);

                        if (idValues.size() == 0) {continue;}

                        idOfResultsRealmObject = (Long) idValues.get(0);
                    }

                    // Comparing the boxed Long with a primitive long unboxes it, so ids compare by
                    // value.
                    if (idOfResultsRealmObject == idValue.longValue()) {
                        return (RealmObject) obj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the id of realmTypeObject alone when one is given; otherwise it returns the id of
     * every element of realmResultsArray. The type is detected once, from that first object, so
     * all elements must share its type. Null or empty input gives an empty list, and an object of
     * a type not listed gets 0 as its id.
     */
    public ArrayList idValuesForRealmObjects(AbstractList realmResultsArray, RealmObject realmTypeObject) {
        ArrayList<Long> values = new ArrayList<Long>();

        boolean realmTypeAddress = false;
        boolean realmTypeAdvert = false;
        boolean realmTypeCategory = false;
        boolean realmTypeCity = false;
        boolean realmTypeCompany = false;
        boolean realmTypeEmail = false;
        boolean realmTypeFAQ = false;
        boolean realmTypeImage = false;
        boolean realmTypeProduct = false;
        boolean realmTypePromoProduct = false;
        boolean realmTypeReward = false;
        boolean realmTypeRewardTransaction = false;
        boolean realmTypeShippingOption = false;
        boolean realmTypeShippingOptionRange = false;
        boolean realmTypeSocial = false;
        boolean realmTypeState = false;
        boolean realmTypeStack = false;
        boolean realmTypeStackItem = false;
        boolean realmTypeSubcategory = false;
        boolean realmTypeSubProduct = false;
        boolean realmTypeSystem = false;
        boolean realmTypeTelephone = false;
        boolean realmTypeVideo = false;

        Object detectTypeObj = null;
        if (realmTypeObject != null) {
            detectTypeObj = realmTypeObject;
        }
        else if (realmResultsArray != null && realmResultsArray.size() != 0) {
            detectTypeObj = realmResultsArray.get(0);
        }
        else {
            return values;
        }

        if (detectTypeObj instanceof Address) {realmTypeAddress = true;}
        else if (detectTypeObj instanceof Advert) {realmTypeAdvert = true;}
        else if (detectTypeObj instanceof Category) {realmTypeCategory = true;}
        else if (detectTypeObj instanceof City) {realmTypeCity = true;}
        else if (detectTypeObj instanceof Company) {realmTypeCompany = true;}
        else if (detectTypeObj instanceof Email) {realmTypeEmail = true;}
        else if (detectTypeObj instanceof FAQ) {realmTypeFAQ = true;}
        else if (detectTypeObj instanceof Image) {realmTypeImage = true;}
        else if (detectTypeObj instanceof Product) {realmTypeProduct = true;}
        else if (detectTypeObj instanceof PromoProduct) {realmTypePromoProduct = true;}
        else if (detectTypeObj instanceof Reward) {realmTypeReward = true;}
        else if (detectTypeObj instanceof RewardTransaction) {realmTypeRewardTransaction = true;}
        else if (detectTypeObj instanceof ShippingOption) {realmTypeShippingOption = true;}
        else if (detectTypeObj instanceof ShippingOptionRange) {realmTypeShippingOptionRange = true;}
        else if (detectTypeObj instanceof Social) {realmTypeSocial = true;}
        else if (detectTypeObj instanceof State) {realmTypeState = true;}
        else if (detectTypeObj instanceof Stack) {realmTypeStack = true;}
        else if (detectTypeObj instanceof StackItem) {realmTypeStackItem = true;}
        else if (detectTypeObj instanceof Subcategory) {realmTypeSubcategory = true;}
        else if (detectTypeObj instanceof SubProduct) {realmTypeSubProduct = true;}
        else if (detectTypeObj instanceof valtetec.wischual.com.jt.Realm.System) {realmTypeSystem = true;}
        else if (detectTypeObj instanceof Telephone) {realmTypeTelephone = true;}
        else if (detectTypeObj instanceof Video) {realmTypeVideo = true;}

        // Copies the input into a plain list so one loop serves both call forms.
        ArrayList realmResultsArray2 = new ArrayList();
        if (realmTypeObject != null) {
            realmResultsArray2.add(realmTypeObject);
        }
        else {
            realmResultsArray2.addAll(realmResultsArray);
        }

        Iterator it = realmResultsArray2.iterator();
        Long idLong;
        while (it.hasNext()) {
            Object resultsObj = it.next();
            idLong = new Long(0);

            if (realmTypeAddress) {idLong = ((Address)resultsObj).getId();}
            else if (realmTypeAdvert) { idLong = ((Advert)resultsObj).getId();}
            else if (realmTypeCategory) { idLong = ((Category)resultsObj).getId();}
            else if (realmTypeCity) { idLong = ((City)resultsObj).getId();}
            else if (realmTypeCompany) { idLong = ((Company)resultsObj).getId();}
            else if (realmTypeEmail) { idLong = ((Email)resultsObj).getId();}
            else if (realmTypeFAQ) { idLong = ((FAQ)resultsObj).getId();}
            else if (realmTypeImage) { idLong = ((Image)resultsObj).getId();}
            else if (realmTypeProduct) { idLong = ((Product)resultsObj).getId();}
            else if (realmTypePromoProduct) { idLong = ((PromoProduct)resultsObj).getId();}
            else if (realmTypeReward) { idLong = ((Reward)resultsObj).getId();}
            else if (realmTypeRewardTransaction) { idLong = ((RewardTransaction)resultsObj).getId();}
            else if (realmTypeShippingOption) { idLong = ((ShippingOption)resultsObj).getId();}
            else if (realmTypeShippingOptionRange) { idLong = ((ShippingOptionRange)resultsObj).getId();}
            else if (realmTypeSocial) { idLong = ((Social)resultsObj).getId();}
            else if (realmTypeState) { idLong = ((State)resultsObj).getId();}
            else if (realmTypeStack) { idLong = ((Stack)resultsObj).getId();}
            else if (realmTypeStackItem) { idLong = ((StackItem)resultsObj).getId();}
            else if (realmTypeSubcategory) { idLong = ((Subcategory)resultsObj).getId();}
            else if (realmTypeSubProduct) { idLong = ((SubProduct)resultsObj).getId();}
            else if (realmTypeSystem) { idLong = ((valtetec.wischual.com.jt.Realm.System)resultsObj).getId();}
            else if (realmTypeTelephone) { idLong = ((Telephone)resultsObj).getId();}
            else if (realmTypeVideo) { idLong = ((Video)resultsObj).getId();}

            values.add(new Long(idLong));
        }

        return values;
    }

    /**
     * Applies deletions in one transaction on its own Realm. Ids come from three sources: the
     * server's deleted-item records, the withdrawn lists filled during writing, and orphans,
     * meaning products with no company and sub-products with no parent. Deleting a product also
     * deletes its sub-products. Deleting a company also deletes its products and their
     * sub-products.
     */
    private void processDeletedItems() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        ArrayList companyIDs = new ArrayList();
        ArrayList productIDs = new ArrayList();
        ArrayList subProductIDs = new ArrayList();

        // The flags are tested in order, so an entry with is_company true counts as a company
        // whatever the other flags say. Each entry must hold, as booleans, every flag it reaches.
        for (LinkedHashMap linkedHashMap : deletedItemsResults) {
            if ((Boolean)linkedHashMap.get("is_company")) {
                companyIDs.add((Number) linkedHashMap.get("item_id"));
            }
            else if ((Boolean)linkedHashMap.get("is_product")) {
                productIDs.add((Number) linkedHashMap.get("item_id"));
            }
            else if ((Boolean)linkedHashMap.get("is_sub_product")) {
                subProductIDs.add((Number) linkedHashMap.get("item_id"));
            }
        }

        // Withdrawn ids are merged with server deletions, so a withdrawn record that is already
        // stored is removed along with them.
        companyIDs.addAll(withdrawnInactiveCompanyIDsToDelete);
        productIDs.addAll(withdrawnProductIDsToDelete);
        subProductIDs.addAll(withdrawnSubProductIDsToDelete);

        // search for any other orphaned records
        Product product = null;
        // Orphans include products whose company id could not be resolved while writing, which
        // left the link null.
        RealmResults<Product> productRealmResults = DataManager.getInstance().resultsForRealmQuery(realm, "Product", null, null);
        for (int i=0; i<productRealmResults.size(); i++) {
            product = productRealmResults.get(i);
            if (product.getCompany() == null) {
                productIDs.add(new Long(product.getId()));
            }
        }

        SubProduct subProduct = null;
        RealmResults<SubProduct> subProductRealmResults = DataManager.getInstance().resultsForRealmQuery(realm, "SubProduct", null, null);
        for (int i=0; i<subProductRealmResults.size(); i++) {
            subProduct = subProductRealmResults.get(i);
            if (subProduct.getParentProduct() == null) {
                subProductIDs.add(new Long(subProduct.getId()));
            }
        }

        if (productIDs.size() > 0) {
            // Company ids are read before the products are deleted, because the rows cannot be
            // read after clear.
            RealmResults products = resultsForRealmQuery(realm, "Product", "id", productIDs);

            for (int i=0; i<products.size(); i++) {
                product = (Product) products.get(i);
                if (product.getCompany() != null) {
                    deletedProductsCompanyIDs.add(new Long(product.getCompany().getId())); // so we can remove its relationship to the deleted product (from entity side)
                }
            }

            ArrayList subProductsToDeleteIDs = new ArrayList();
            Iterator productsIt = products.iterator();

            while (productsIt.hasNext()) {
                Product aProduct = (Product) productsIt.next();

                // The sub-product list is the inverse link built by
                // establishSelectedInverseRelationships; a product whose list is null contributes
                // nothing.
                RealmList relatedSubProductsList = aProduct.getSubProducts();
                if (relatedSubProductsList == null) {relatedSubProductsList = new RealmList();}
                Iterator relSubProdIt = relatedSubProductsList.iterator();
                while (relSubProdIt.hasNext()) {
                    SubProduct aSubProduct = (SubProduct) relSubProdIt.next();
                    subProductsToDeleteIDs.add(new Long(aSubProduct.getId()));
                }
            }
            products.clear();

            // An empty id list becomes a query for id -1 in resultsForRealmQuery, so it deletes
            // nothing rather than everything.
            RealmResults subproductsToDelete = resultsForRealmQuery(realm, "SubProduct", "id", subProductsToDeleteIDs);
            subproductsToDelete.clear(); // delete the subproducts of the deleted products
        }

        if (subProductIDs.size() > 0) {
            RealmResults subProducts = resultsForRealmQuery(realm, "SubProduct", "id", subProductIDs);
            subProducts.clear();
        }

        if (companyIDs.size() > 0) {
            // Each company's products and their sub-products are gathered before the companies are
            // deleted, and are then removed by id.
            RealmResults companies = resultsForRealmQuery(realm, "Company", "id", companyIDs);

            // check for deletion of related products + subproducts
            ArrayList productIDsToDelete = new ArrayList();
            ArrayList subProductIDsToDelete = new ArrayList();

            Iterator companiesIt = companies.iterator();
            while (companiesIt.hasNext()) {
                Company aCompany = (Company) companiesIt.next();

                RealmList relatedProducts = aCompany.getProducts();
                if (relatedProducts == null) {relatedProducts = new RealmList();}
                Iterator relProdIt = relatedProducts.iterator();
                while (relProdIt.hasNext()) {
                    Product aProduct = (Product) relProdIt.next();
                    productIDsToDelete.add(new Long(aProduct.getId()));

                    RealmList relatedSubProducts = aProduct.getSubProducts();
                    if (relatedSubProducts == null) {relatedSubProducts = new RealmList();}
                    Iterator relSubProdIt = relatedSubProducts.iterator();
                    while (relSubProdIt.hasNext()) {
                        SubProduct aSubProduct = (SubProduct) relSubProdIt.next();
                        subProductIDsToDelete.add(new Long(aSubProduct.getId()));
                    }
                }
            }
            companies.clear(); // delete originally passed companies

            RealmResults productsToDelete = resultsForRealmQuery(realm, "Product", "id", productIDsToDelete);
            productsToDelete.clear(); // delete the products of the deleted companies

            RealmResults subProductsToDelete = resultsForRealmQuery(realm, "SubProduct", "id", subProductIDsToDelete);
            subProductsToDelete.clear(); // delete the subproducts of those products
        }

        // Nothing is written until this single commit, so every deletion in this pass is committed
        // together.
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Orders adverts newest first by userDisplayDate, then by createdDate when those are equal. A
     * missing date counts as 0, so undated adverts sort last. Example: a shown at time 10 and b at
     * time 20 give 1, which places b before a.
     */
    private class descendingDateComparator implements Comparator<Advert>
    {
        public int compare(Advert a, Advert b)
        {
            long oneDateLong = 0;
            Date userDisplayDate = a.getUserDisplayDate();
            if (userDisplayDate != null) {oneDateLong = userDisplayDate.getTime(); }

            long bDateLong = 0;
            Date userDisplayDate2 = b.getUserDisplayDate();
            if (userDisplayDate2 != null) {bDateLong = userDisplayDate2.getTime(); }

            int result = 0;

            if(oneDateLong > bDateLong){result = -1;}
            else if(oneDateLong < bDateLong){result = 1;}

            // Equal display dates, including two missing ones, fall back to creation dates
            // compared the same way.
            if (result == 0) {
                long oneDateLong2 = 0;
                Date createdDate = a.getCreatedDate();
                long bDateLong2 = 0;

                if (createdDate != null) {oneDateLong2 = createdDate.getTime();}
                Date createdDate2 = b.getCreatedDate();

                if (createdDate2 != null) {bDateLong2 = createdDate2.getTime(); }
                if(oneDateLong2 > bDateLong2){result = -1;}
                else if(oneDateLong2 < bDateLong2){result = 1;}
            }

            return result;
        }
    }

    /**
     * Returns the first non-withdrawn reward, in stored order, whose unredeemed earned points
     * reach pointsRequired, or null when none do. A transaction counts when it has no redemption
     * date and has earned more than 0. Example: 40 unredeemed and 30 redeemed points against 50
     * required sum to 40, so that reward is skipped. The query goes through generalRealm.
     */
    public Reward rewardAvailableForRedemption() {
        Reward reward;
        RewardTransaction rewardTransaction;
        RealmList<RewardTransaction> rewardTransactionRealmList;
        RealmResults<Reward> rewardRealmResults = DataManager.getInstance().resultsForRealmQuery(null, "Reward", null, null);

        for (int i=0; i<rewardRealmResults.size(); i++) {
            reward = rewardRealmResults.get(i);
            if (reward.isWithdrawn()) {continue;}

            rewardTransactionRealmList = reward.getRewardTransactions();
            int pointsUpForRedemption = 0;

            // check if there are enough points for redemption
            for (int j=0; j<rewardTransactionRealmList.size(); j++) {
                rewardTransaction = rewardTransactionRealmList.get(j);

                if (rewardTransaction.getPointsEarnedRedemptionDate() == null && rewardTransaction.getPointsEarned() > 0) {
                    // points not yet redeemed
                    pointsUpForRedemption += rewardTransaction.getPointsEarned();
                }
            }

            if (pointsUpForRedemption >= reward.getPointsRequired()) {
                return reward;
            }
        }

        return null;
    }

    /**
     * Appends one metric and saves the whole list. The type is stored minus 5000, and dates are
     * whole seconds since the epoch, so 1,234,567 ms becomes 1234. A null date means now, and
     * end_date is added only when one is given.
     */
    public void recordMetric(int metricType, long objectID, Date date, Date endDate) {
        if (date == null) {
            date = new Date();
        }

        LinkedHashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.put("type", new Integer(metricType-5000));
        linkedHashMap.put("platform", "Android");
        linkedHashMap.put("object_id", new Long(objectID));
        linkedHashMap.put("date", new Long(date.getTime()/1000));

        if (endDate != null) {
            linkedHashMap.put("end_date", new Long(endDate.getTime()/1000));
        }

        AppSupport.getInstance().appMetrics.add(linkedHashMap);
        AppSupport.getInstance().serializeObject(AppSupport.getInstance().appMetrics, "Metrics");
    }

    /**
     * Keeps a single location metric: existing ones are removed, then a fresh one with type 10 and
     * the current coordinates is added and saved. It does nothing without a last location. Every
     * queued metric must store its type as an Integer, as recordMetric does.
     */
    public void updateMetricsWithLastLocation() {
        if (AppSupport.getInstance().lastLocation == null) {return;}

        ArrayList metrics = AppSupport.getInstance().appMetrics;

        for (int i=0; i<metrics.size(); i++) {
            LinkedHashMap metric = (LinkedHashMap)metrics.get(i);
            int metricType = ((Integer)metric.get("type")).intValue()+5000;

            if (metricType == MetricTypeLastLocation) {
                metrics.remove(i);
                // Stepping back after a removal checks the entry that moved into this index.
                i--;
            }
        }

        Date date = new Date();

        LinkedHashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.put("type", new Integer(10));
        linkedHashMap.put("date", new Long(date.getTime()/1000));
        linkedHashMap.put("lat", new Double(AppSupport.getInstance().lastLocation.getLatitude()));
        linkedHashMap.put("lon", new Double(AppSupport.getInstance().lastLocation.getLongitude()));

        AppSupport.getInstance().appMetrics.add(linkedHashMap);
        AppSupport.getInstance().serializeObject(AppSupport.getInstance().appMetrics, "Metrics");
    }

    /**
     * Returns the cached adverts unless none are cached or a refresh is asked for. A rebuild drops
     * adverts whose toDate lies in the past, so every advert needs a toDate. The list is sorted on
     * every call, newest first by the comparator above.
     */
    public ArrayList<Advert> nativeAdsToDisplay(boolean refreshAds) {
        if (nativeAds == null || refreshAds) {
            nativeAds = new ArrayList();
            RealmResults advertRealmResults = DataManager.getInstance().resultsForRealmQuery(null, "Advert", null, null);

            Date nowDate = new Date();
            Advert advert;

            for (int i=0; i<advertRealmResults.size(); i++) {
                advert = (Advert)advertRealmResults.get(i);

                if (advert.getToDate().getTime() < nowDate.getTime()) {continue;}

                nativeAds.add(advert);
            }
        }

        Collections.sort(nativeAds, new descendingDateComparator());
        return nativeAds;
    }

    /**
     * Builds a query on entityName with one equalTo per value, joined by or(): ids [3, 8] give
     * idKey == 3 or idKey == 8. Null values return every row. idKey may be a link path such as
     * "products.id", which matches parents with any listed child. A null Realm means generalRealm.
     */
    public RealmResults resultsForRealmQuery(Realm realm, String entityName, String idKey, ArrayList<? extends Number> values) {
        Class realmClass = realmClassForEntityName(entityName);
        RealmQuery query;
        if (realm == null) {
            query = generalRealm.where(realmClass);
        }
        else {
            query = realm.where(realmClass);
        }

        if (values != null) {
            // Copied so that adding -1 leaves the caller's list unchanged; since -1 matches no row
            // unless one has that id, an empty list selects nothing.
            ArrayList valuesClone = new ArrayList(values);
            if (values.size() == 0) {
                valuesClone.add(new Long(-1));
            }

            Number idNumber;
            for (int i=0; i<valuesClone.size(); i++) {
                if (i != 0) {
                    query = query.or();
                }

                idNumber = (Number) valuesClone.get(i);
                query = query.equalTo(idKey, new Long(idNumber.longValue()));
            }
        }

        return query.findAll();
    }

    /**
     * Entity names are simple class names in the Realm model package, so "System" resolves to that
     * package's System class rather than java.lang.System. An unknown name is logged and returns
     * null.
     */
    private Class realmClassForEntityName(String entityName) {
        Class realmClass = null;
        try {
            context.getPackageName();

            realmClass = Class.forName("valtetec.wischual.com.jt.Realm." + entityName);
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.d(LOGTAG, "Could not get realm class: " + e.toString());
            return null;
        }
        return realmClass;
    }

    /**
     * Returns the first declared method, in name order as Android lists them, whose name contains
     * keyPart. "setPrice" is therefore found before "setPriceOld".
     */
    private Method methodForRealmObject(String entity, String keyPart) {
        Class realmObjectClass = realmClassForEntityName(entity);

        Method method = null;
        Method[] methods = realmObjectClass.getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));

        for (Method method1 : methods) {
            method = method1;

            // A name containing keyPart anywhere matches. The search returns null only when no
            // declared method contains it, and setValueForRealmObjectKey then skips the key.
            if (!method.getName().contains(keyPart)) {
                method = null;continue;
            }
            else {
                break;
            }
        }

        return method;
    }

    /**
     * Calls the setter named after the key, wrapping a HashSet of related rows in a new RealmList
     * first. Illegal-access and invocation exceptions are printed and the field is left unchanged,
     * so one failing setter does not stop the rest of the record.
     */
    private void setValueForRealmObjectKey(String entity, RealmObject object, String camelCaseKey, Object value) {
        Method method = methodForRealmObject(entity, "set" + AppSupport.getInstance().upperCamelCaseForString(camelCaseKey));

        if (method == null) {return;}

        try {
            if (value instanceof HashSet) {
                RealmList array = new RealmList();
                array.addAll((HashSet)value);
                method.invoke(object, array);
            }
            else {
                method.invoke(object, value);
            }
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the stage flags, in-progress guards and download lists before a new chain.
     * syncInProgress, shippingOptionsResults and the withdrawn id lists are left as they are; the
     * withdrawn lists are recreated when categories finish.
     */
    public void prepareForSync() {
        companiesSyncInProgress = false;
        productsSyncInProgress = false;
        subProductsSyncInProgress = false;

        categoriesSyncComplete = false;
        citiesSyncComplete = false;
        statesSyncComplete = false;
        companiesSyncComplete = false;
        productsSyncComplete = false;

        companiesDownloadComplete = false;
        productsDownloadComplete = false;
        subProductsDownloadComplete = false;

        categoriesResults = null;
        citiesResults = null;
        statesResults = null;
        companiesResults = null;
        productResults = null;
        subProductResults = null;
        adsResults = null;
        deletedItemsResults = null;
        faqResults = null;
    }

    /**
     * Collects the ids of liked companies, products, sub-products and subcategories through
     * generalRealm, under the keys shown; a type with nothing liked gives an empty list.
     */
    public LinkedHashMap userLikesMap() {
        LinkedHashMap linkedHashMap = new LinkedHashMap();

        RealmResults companiesLiked = generalRealm.where(Company.class).equalTo("liked", true).findAll();
        linkedHashMap.put("liked_company_ids", idValuesForRealmObjects(companiesLiked, null));

        RealmResults productsLiked = generalRealm.where(Product.class).equalTo("liked", true).findAll();
        linkedHashMap.put("liked_product_ids", idValuesForRealmObjects(productsLiked, null));

        RealmResults subProductsLiked = generalRealm.where(SubProduct.class).equalTo("liked", true).findAll();
        linkedHashMap.put("liked_sub_product_ids", idValuesForRealmObjects(subProductsLiked, null));

        RealmResults subcategoriesLiked = generalRealm.where(Subcategory.class).equalTo("liked", true).findAll();
        linkedHashMap.put("liked_subcategory_ids", idValuesForRealmObjects(subcategoriesLiked, null));

        return linkedHashMap;
    }

    /**
     * Fills the links the download does not provide in both directions: Subcategory.parent from
     * category lists, company products and subcategories from product data, product sub-products
     * from parent links, and promoProduct on items from promo product lists. A first sync rebuilds
     * these in full, while a change sync adjusts only around the downloaded product and
     * sub-product ids. Each part runs in its own transaction.
     */
    private void establishSelectedInverseRelationships() {
        Product product;
        Company company;
        Subcategory subcategory;


        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // Null values select every category, and each subcategory listed gets that category as
        // parent.
        RealmResults categoriesQuery = resultsForRealmQuery(realm, "Category", "id", null);
        Category category;
        RealmList<Subcategory> subcategoriesList;
        for (int i=0; i<categoriesQuery.size(); i++) {
            category = (Category) categoriesQuery.get(i);
            subcategoriesList = category.getSubcategories();
            for (int j=0; j<subcategoriesList.size(); j++) {
                subcategory = subcategoriesList.get(j);
                subcategory.setParent(category);
            }
        }
        realm.commitTransaction();

        // First sync: for every company, all products are scanned for the ones it owns, and their
        // subcategories are gathered without repeats; each newly gathered subcategory also gets
        // the company added to its companies. The work grows with companies times products.
        if (lastSyncDate == null) { // first sync; no subsequent changes
            realm.beginTransaction();
            RealmResults companiesQuery = resultsForRealmQuery(realm, "Company", "id", null);
            RealmResults productQueryResults = resultsForRealmQuery(realm, "Product", "id", null);

            for (int i=0; i<companiesQuery.size(); i++) {
                company = (Company)companiesQuery.get(i);
                Long companyIDLong = company.getId();

                RealmList companyProductsList = new RealmList();
                RealmList companySubcategoriesList = new RealmList();

                for (int j=0; j<productQueryResults.size(); j++) {
                    product = (Product) productQueryResults.get(j);

                    // A product whose company could not be resolved holds a null company and is
                    // skipped here.
                    if (product.getCompany() != null && Long.valueOf(product.getCompany().getId()).equals(companyIDLong)) { // product relates to company in view
                        companyProductsList.add(product);

                        RealmList productSubcategoriesList = product.getSubcategories();
                        if (productSubcategoriesList == null) {productSubcategoriesList = new RealmList();}

                        for (int z=0; z<productSubcategoriesList.size(); z++) {
                            subcategory = (Subcategory) productSubcategoriesList.get(z);

                            boolean addSubcategory = true;
                            Iterator companySubcategoriesIt = companySubcategoriesList.iterator();
                            while (companySubcategoriesIt.hasNext()) {
                                Subcategory companySubcategory = (Subcategory) companySubcategoriesIt.next();

                                // Subcategories are compared by id rather than by object.
                                if (Long.valueOf(companySubcategory.getId()).equals(subcategory.getId())) {
                                    addSubcategory = false;break;
                                }

                            }

                            if (addSubcategory) {
                                companySubcategoriesList.add(subcategory);
                                subcategory.getCompanies().add(company);
                            }
                        }
                    }
                }

                company.setProducts(companyProductsList);
                company.setSubcategories(companySubcategoriesList);
            }
            realm.commitTransaction();
        }
        else {
            // Change sync, step one: each changed product is added to its company's product list
            // unless it is already there, creating the list when it is null.
            realm.beginTransaction();
            ArrayList changedProductIDs = AppSupport.getInstance().valueForKey(productResults, "id");
            RealmResults productsToBeLinked = resultsForRealmQuery(realm, "Product", "id", changedProductIDs);
            for (int i=0; i<productsToBeLinked.size(); i++) {
                product = (Product) productsToBeLinked.get(i);
                Long productIDLong = product.getId();
                boolean productExistsInRelationshipMO;
                Company productCompany = product.getCompany();

                if (productCompany == null) {
                    continue; // product will be deleted anyway
                }
                RealmList relatedProductsArray = productCompany.getProducts();
                if (relatedProductsArray == null) {relatedProductsArray = new RealmList();productCompany.setProducts(relatedProductsArray);}

                productExistsInRelationshipMO = false;
                Iterator relatedProductsIt = relatedProductsArray.iterator();
                while (relatedProductsIt.hasNext()) {
                    Product relatedProductsMO = (Product) relatedProductsIt.next();
                    if (productIDLong.equals(relatedProductsMO.getId())) {
                        productExistsInRelationshipMO = true;
                        break;
                    }
                }

                if (!productExistsInRelationshipMO) {
                    relatedProductsArray.add(product);
                }
            }
            realm.commitTransaction();

            realm.beginTransaction();
            // Step two: companies holding any changed product drop products whose company is now a
            // different one. The results are copied because the loop edits the very product lists
            // this link query depends on.
            RealmResults companiesWhoseProductNeedsUpdating = resultsForRealmQuery(realm, "Company", "products.id", changedProductIDs);
            ArrayList companiesWhoseProductNeedsUpdatingArray = new ArrayList();
            companiesWhoseProductNeedsUpdatingArray.addAll(companiesWhoseProductNeedsUpdating); // copy
            for (int i=0; i<companiesWhoseProductNeedsUpdatingArray.size(); i++) {
                company = (Company)companiesWhoseProductNeedsUpdatingArray.get(i);
                Long companyIDLong = company.getId();

                RealmList companyProductsArray = company.getProducts();
                if (companyProductsArray == null) {companyProductsArray = new RealmList();}

                for (int j=0; j<companyProductsArray.size(); j++) {
                    product = (Product) companyProductsArray.get(j);
                    Long productCompanyIDLong = product.getCompany().getId();

                    if (!productCompanyIDLong.equals(companyIDLong)) {
                        // Stepping back after a removal checks the entry that moved into this
                        // index.
                        companyProductsArray.remove(j);j--;
                    }
                }
            }
            realm.commitTransaction();

            realm.beginTransaction();
            // Step three covers these companies plus those that lost a deleted product. Each
            // company's subcategories are recomputed from its current products and compared with
            // the old set. Example: old {A, B} and new {B, C} remove the company from A's
            // companies and add it to C's.
            RealmResults deletedProductsCompanies = resultsForRealmQuery(realm, "Company", "id", deletedProductsCompanyIDs); // so we can remove its relationship to the deleted product (from entity side)
            companiesWhoseProductNeedsUpdatingArray.addAll(deletedProductsCompanies);

            for (int i=0; i<companiesWhoseProductNeedsUpdatingArray.size(); i++) {
                company = (Company)companiesWhoseProductNeedsUpdatingArray.get(i);
                RealmList companySubcategoriesArray = company.getSubcategories();
                // The old subcategories are copied before setSubcategories replaces the list, so
                // they can be compared afterwards.
                ArrayList companySubcategoriesArrayArray = new ArrayList();

                if (companySubcategoriesArray != null) {
                    for (Object subcategoryObj: companySubcategoriesArray) {
                        companySubcategoriesArrayArray.add((Subcategory)subcategoryObj);
                    }
                }

                RealmList subcategoriesForCurrentCompanyArray = new RealmList();
                RealmList companyProductsArray = company.getProducts();
                Iterator productsIt = companyProductsArray.iterator();
                while (productsIt.hasNext()) {
                    product = (Product) productsIt.next();
                    RealmList productSubcategoriesArray = product.getSubcategories();

                    Iterator productSubcategoriesIt = productSubcategoriesArray.iterator();
                    while (productSubcategoriesIt.hasNext()) {
                        subcategory = (Subcategory) productSubcategoriesIt.next();

                        boolean shouldAddCategory = true;
                        Iterator subcategoriesForCurrentCompanyArrayIt = subcategoriesForCurrentCompanyArray.iterator();
                        while (subcategoriesForCurrentCompanyArrayIt.hasNext()) {
                            Subcategory aSubcategoryInArray = (Subcategory) subcategoriesForCurrentCompanyArrayIt.next();
                            if (Long.valueOf(aSubcategoryInArray.getId()).equals(subcategory.getId())) {
                                shouldAddCategory = false;break;
                            }
                        }

                        if (shouldAddCategory) {
                            subcategoriesForCurrentCompanyArray.add(subcategory);
                        }
                    }
                }
                company.setSubcategories(subcategoriesForCurrentCompanyArray);


                ArrayList removeFromRelatedSubcategories = new ArrayList();

                Iterator companySubcategoriesArrayArrayIt = companySubcategoriesArrayArray.iterator();
                while (companySubcategoriesArrayArrayIt.hasNext()) {
                    Subcategory aSubcategoryInArray = (Subcategory) companySubcategoriesArrayArrayIt.next();

                    boolean isRemovedSubcategory = true;
                    Iterator subcategoriesForCurrentCompanyArrayIt = subcategoriesForCurrentCompanyArray.iterator();
                    while (subcategoriesForCurrentCompanyArrayIt.hasNext()) {
                        Subcategory aSubcategoryInArray2 = (Subcategory) subcategoriesForCurrentCompanyArrayIt.next();

                        if (aSubcategoryInArray2.getId() == aSubcategoryInArray.getId()) {
                            isRemovedSubcategory = false;break;
                        }
                    }

                    if (isRemovedSubcategory) {
                        removeFromRelatedSubcategories.add(aSubcategoryInArray);
                    }
                }

                for (int z=0; z<removeFromRelatedSubcategories.size(); z++) {
                    subcategory = (Subcategory)removeFromRelatedSubcategories.get(z);
                    RealmList relatedCompaniesArray = subcategory.getCompanies();
                    if (relatedCompaniesArray != null) {
                        for (int j=0; j<relatedCompaniesArray.size(); j++) {
                            Company companyMO = (Company) relatedCompaniesArray.get(j);

                            if (companyMO.getId() == company.getId()) {
                                relatedCompaniesArray.remove(j);j--;
                            }
                        }
                    }
                }

                ArrayList addToRelatedSubcategories = new ArrayList();

                Iterator subcategoriesForCurrentCompanyArrayIt = subcategoriesForCurrentCompanyArray.iterator();
                while (subcategoriesForCurrentCompanyArrayIt.hasNext()) {
                    Subcategory aSubcategoryInArray = (Subcategory) subcategoriesForCurrentCompanyArrayIt.next();

                    boolean isAddedSubcategory = true;
                    Iterator companySubcategoriesArrayArrayIt2 = companySubcategoriesArrayArray.iterator();
                    while (companySubcategoriesArrayArrayIt2.hasNext()) {
                        Subcategory aSubcategoryInArray2 = (Subcategory) companySubcategoriesArrayArrayIt2.next();

                        if (aSubcategoryInArray.getId() == aSubcategoryInArray2.getId()) {
                            isAddedSubcategory = false;break;
                        }
                    }

                    if (isAddedSubcategory) {
                        addToRelatedSubcategories.add(aSubcategoryInArray);
                    }
                }

                for (int z=0; z<addToRelatedSubcategories.size(); z++) {
                    subcategory = (Subcategory)addToRelatedSubcategories.get(z);
                    RealmList relatedCompaniesArray = subcategory.getCompanies();

                    boolean companyIsNotLinked = true;
                    if (relatedCompaniesArray != null) {
                        for (int j=0; j<relatedCompaniesArray.size(); j++) {
                            Company companyMO = (Company) relatedCompaniesArray.get(j);

                            if (companyMO.getId() == company.getId()) {
                                companyIsNotLinked = false;break;
                            }
                        }
                    }

                    // A subcategory with no companies list gets a new one before the company is
                    // added.
                    if (companyIsNotLinked && relatedCompaniesArray == null) {
                        relatedCompaniesArray = new RealmList();
                        subcategory.setCompanies(relatedCompaniesArray);
                    }

                    if (companyIsNotLinked) {
                        subcategory.getCompanies().add(company);
                    }
                }
            }

            realm.commitTransaction();
        }

        // First sync: each product's sub-product list is rebuilt from every sub-product whose
        // parent has its id; the work grows with products times sub-products.
        if (lastSyncDate == null) { // first sync; no subsequent changes
            realm.beginTransaction();
            RealmResults subProductQueryResults = resultsForRealmQuery(realm, "SubProduct", "id", null);
            RealmResults productQueryResults = resultsForRealmQuery(realm, "Product", null, null);

            for (int i=0; i<productQueryResults.size(); i++) {
                product = (Product) productQueryResults.get(i);
                Long productIDLong = product.getId();

                RealmList productSubProductsList = new RealmList();

                for (int j=0; j<subProductQueryResults.size(); j++) {
                    SubProduct subProduct = (SubProduct) subProductQueryResults.get(j);

                    if (subProduct.getParentProduct() != null && Long.valueOf(subProduct.getParentProduct().getId()).equals(productIDLong)) {
                        productSubProductsList.add(subProduct);
                    }
                }

                product.setSubProducts(productSubProductsList);
            }
            realm.commitTransaction();
        }
        else {
            // Change sync: each changed sub-product that has a parent is added to that parent's
            // list unless it is already there.
            realm.beginTransaction();
            ArrayList changedSubProductIDs = AppSupport.getInstance().valueForKey(subProductResults, "id");
            RealmResults subProductsToBeLinked = resultsForRealmQuery(realm, "SubProduct", "id", changedSubProductIDs);
            for (int i=0; i<subProductsToBeLinked.size(); i++) {
                SubProduct subProduct = (SubProduct) subProductsToBeLinked.get(i);
                Long subProductIDLong = subProduct.getId();
                boolean subProductExistsInRelationshipMO;
                Product subProductParentProduct = subProduct.getParentProduct();

                if (subProductParentProduct != null) {
                    RealmList relatedSubProductsArray = subProductParentProduct.getSubProducts();
                    if (relatedSubProductsArray == null) {relatedSubProductsArray = new RealmList();subProductParentProduct.setSubProducts(relatedSubProductsArray);}

                    subProductExistsInRelationshipMO = false;
                    Iterator relatedSubProductsIt = relatedSubProductsArray.iterator();
                    while (relatedSubProductsIt.hasNext()) {
                        SubProduct relatedSubProductsMO = (SubProduct) relatedSubProductsIt.next();
                        if (subProductIDLong.equals(relatedSubProductsMO.getId())) {
                            subProductExistsInRelationshipMO = true;
                            break;
                        }
                    }

                    if (!subProductExistsInRelationshipMO) {
                        relatedSubProductsArray.add(subProduct);
                    }
                }
            }
            realm.commitTransaction();

            realm.beginTransaction();
            // Parents holding any changed sub-product drop entries whose parent is now another
            // product; the copy keeps the set of parents fixed while their lists are edited.
            RealmResults productsWhoseSubProductNeedsUpdating = resultsForRealmQuery(realm, "Product", "subProducts.id", changedSubProductIDs);
            ArrayList productsWhoseSubProductNeedsUpdatingArray = new ArrayList();
            productsWhoseSubProductNeedsUpdatingArray.addAll(productsWhoseSubProductNeedsUpdating); // copy
            for (int i=0; i<productsWhoseSubProductNeedsUpdatingArray.size(); i++) {
                product = (Product)productsWhoseSubProductNeedsUpdatingArray.get(i);
                Long productIDLong = product.getId();

                RealmList productSubProductsArray = product.getSubProducts();
                if (productSubProductsArray == null) {productSubProductsArray = new RealmList();}

                for (int j=0; j<productSubProductsArray.size(); j++) {
                    SubProduct subProduct = (SubProduct) productSubProductsArray.get(j);
                    Long parentProductID = subProduct.getParentProduct().getId();

                    if (!parentProductID.equals(productIDLong)) {
                        productSubProductsArray.remove(j);j--;
                    }
                }
            }

            realm.commitTransaction();
        }

        // Runs in both sync modes: every promo product's products, sub-products and stack items
        // get promoProduct set back to it. A row listed by two promo products ends up pointing at
        // the one processed last.
        RealmResults repeatablePromoProductResults = resultsForRealmQuery(realm, "PromoProduct", null, null);
        realm.beginTransaction();
        for (int i=0; i<repeatablePromoProductResults.size(); i++) {
            PromoProduct promoProduct = (PromoProduct) repeatablePromoProductResults.get(i);

            for (int j=0; j<promoProduct.getProducts().size(); j++) {
                Product productInList = promoProduct.getProducts().get(j);
                productInList.setPromoProduct(promoProduct);
            }

            for (int j=0; j<promoProduct.getSubProducts().size(); j++) {
                SubProduct subProductInList = promoProduct.getSubProducts().get(j);
                subProductInList.setPromoProduct(promoProduct);
            }

            for (int j=0; j<promoProduct.getStackItems().size(); j++) {
                StackItem stackItemInList = promoProduct.getStackItems().get(j);
                stackItemInList.setPromoProduct(promoProduct);
            }
        }
        realm.commitTransaction();

        // Closes this thread's Realm after every part has been committed.
        realm.close();
    }
}
