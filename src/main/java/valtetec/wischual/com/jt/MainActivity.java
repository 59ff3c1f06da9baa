/*
 * Hosts the app's single-activity shell. Content fragments are stacked in R.id.container, and each
 * fragment's simple class name serves as both its tag and its back-stack name, which is how the
 * nav bar and back handling later recognise the top screen. onCreate initialises the singletons,
 * runs one-time cart migrations, adds the root CategoriesFragment, plays an intro overlay and may
 * open a screen named by a push notification. Fragments and services exchange local broadcasts
 * with this activity: it receives payment, push-token, dialog and web-service results, and it
 * sends nav-bar taps, searches and back-stack pops. Resuming starts a data sync, and stopping
 * uploads metrics and likes.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import valtetec.wischual.com.jt.Realm.Appuser;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;
import valtetec.wischual.com.jt.Support.RegistrationIntentService;
import valtetec.wischual.com.jt.Support.SimpleItemListFragment;
import valtetec.wischual.com.jt.Support.WebServicesManager;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * The navigation drawer fragment calls back into this activity through NavigationDrawerCallbacks,
 * passing the visible title of the chosen drawer item, which onNavigationDrawerItemSelected
 * matches against localized strings.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private static final String LOGTAG = MainActivity.class.getSimpleName();

    /**
     * Cached in onCreate. onKeyDown, navButtonLeft1Clicked and onNavigationDrawerItemSelected use
     * this field and null-check it, while onBackPressed looks the layout up again by id.
     */
    private DrawerLayout drawerLayout;
    /**
     * Set to true in onRestart; onCreate shows an intro overlay only while this is false and the
     * launch did not come from a push message.
     */
    private boolean isRestart;
    /**
     * Set by onBackPressed when the standard intro overlay is removed early; both delayed
     * runnables in showStandardIntroAnimation return at once when it is true, so they never
     * animate views of an overlay that is gone.
     */
    private boolean introAnimationCancelled;
    /**
     * True from the moment showAlertDialog builds a dialog until its OK button is tapped; only
     * webServiceFailed consults it, so repeated connection errors produce a single dialog while
     * other callers can still stack dialogs.
     */
    private boolean showingAlert;

    /**
     * Request code handed to GoogleApiAvailability.getErrorDialog when Play services are missing
     * but the user can resolve the problem.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * First-launch overlay (no stored UserID). It is non-null only while attached; the touch
     * handlers and onBackPressed remove it from its parent and null the field, and onBackPressed
     * uses non-null to mean the overlay is still showing.
     */
    RelativeLayout  introFirstRL;
    /**
     * Overlay for later launches, animated by showStandardIntroAnimation; nulled when back removes
     * it or when its fade-out ends.
     */
    RelativeLayout introOtherRL;

    /**
     * Nav bar container whose background colour updateNavBar sets from a hex string or from
     * app_main_color.
     */
    RelativeLayout navBarRL;

    /**
     * Drawer button; updateNavBar makes it visible for every screen except PaymentFragment, and
     * onKeyDown only opens the drawer from the menu key while it is visible.
     */
    ImageView navButtonLeft1;

    /**
     * Its tag ("Sort" or null) is the Function extra broadcast when tapped; updateNavBar resets it
     * to INVISIBLE, so it keeps its space in the bar.
     */
    ImageView navButtonRight1;

    /**
     * Its tag ("Location" or null) is the Function extra broadcast when tapped; updateNavBar
     * resets it to GONE, unlike navButtonRight1.
     */
    ImageView navButtonRight2;

    /**
     * Text button on the right whose tag ("Next" or "Save") is broadcast as the Function extra;
     * shown only for checkout-style screens.
     */
    TextView navButtonRightLabelTV;

    /**
     * Search field, made visible by updateNavBar only while SearchFragment is on top.
     */
    EditText navBarSearchET;

    /**
     * Segmented control shown for PromotionsFragment, FavoritesFragment, SearchFragment and
     * StacksFragment; hidden for every other screen.
     */
    SegmentedGroup navBarSegment;

    TextView navBarTV;

    /**
     * Tablet-only left title; updateNavBar clears it each time and fills it only for
     * SubcategoriesTabletFragment with a selected subcategory.
     */
    TextView navBarTabletLeftTV;

    /**
     * Tablet-only right title, filled with the selected subcategory's name in the same case as
     * navBarTabletLeftTV.
     */
    TextView navBarTabletRightTV;

    /**
     * Segment labels are rewritten by updateNavBar per screen; taps are forwarded as
     * NavSegmentButtonClicked broadcasts by the navSegment handlers.
     */
    RadioButton segmentLeftB;

    RadioButton segmentMiddleB;

    RadioButton segmentRightB;

    /**
     * On a PaymentSuccessful broadcast, returns to the screen that presented the cart.
     * popBackStack(name, 0) pops every entry above the named one and leaves that entry on top;
     * with no presenting name the drawer path resets the whole stack to the categories root.
     */
    private BroadcastReceiver paymentSuccessfulReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // return to the fragment that presented the CartFragment, or fall back to the categories

            FragmentManager fragmentManager = getFragmentManager();
            // The cart is found by its simple class name, the tag it was added under.
            CartFragment cartFragment = (CartFragment) fragmentManager.findFragmentByTag(CartFragment.class.getSimpleName());

            if(cartFragment.presentingFragmentName != null) {

                fragmentManager.popBackStack(cartFragment.presentingFragmentName, 0);

                // popBackStack only queues the pop, so the nav bar update runs 200 ms later, after
                // the pop has normally run; calledByPop true also sends BackStackPopChange to
                // listening fragments.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateNavBar(null, true);
                    }
                }, 200);
            }
            else {
                onNavigationDrawerItemSelected(getString(R.string.categories));
            }
        }
    };

    /**
     * Receives a push token in the Token extra and registers it with the server only when it
     * differs from the token saved in MinorPrefs. The saved value is written only after the server
     * confirms, in webServiceSucceeded, so a failed registration is retried on the next token
     * broadcast.
     */
    private BroadcastReceiver pushTokenObtained = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String token = intent.getStringExtra("Token");
            Log.d(LOGTAG, "token broadcast received");

            // MinorPrefs with mode 0 (MODE_PRIVATE) is the preference file this activity uses for
            // UserID, UserToken, PushToken and LastSyncDate.
            SharedPreferences preferences = getSharedPreferences("MinorPrefs", 0);
            // With no saved token the default "" never equals a real token, so the first token
            // received is always sent.
            if(!preferences.getString("PushToken", "").equals(token))
                WebServicesManager.getInstance().registerPushToken(token);
        }
    };

    /**
     * Lets any component show a modal message by broadcasting ShowDialog with a Message extra;
     * this path does not check showingAlert.
     */
    private BroadcastReceiver showDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("Message");

            showAlertDialog(message);
        }
    };

    /**
     * Only connectivity failures reach the user: an Error of exactly "NoInternet", or one
     * containing "too slow", shows the connection_error alert; every other error is just logged.
     * The "Unknown" fallback is used only in the log line.
     */
    private BroadcastReceiver webServiceFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String requestName = intent.getStringExtra("RequestName");
            if (requestName == null) {
                requestName = "Unknown";
            }
            String error = intent.getStringExtra("Error");

            Log.d(LOGTAG, "error broadcast received for: " + requestName + " error:" + error);

            if (error.equals("NoInternet") || error.contains("too slow")) {
                // don't show multiple alerts
                if (showingAlert == false) {
                    showAlertDialog(getString(R.string.connection_error));
                }
            }
        }
    };

    /**
     * Reacts to two successful requests. NewUser: the push token is requested and a local Appuser
     * row with title 1 is written to the general Realm. PushToken: the token that was posted is
     * saved so pushTokenObtained stops re-registering it. Any other request name is ignored here.
     */
    private BroadcastReceiver webServiceSucceeded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String requestName = intent.getStringExtra("RequestName");

            if (requestName.equals("NewUser")) {
                requestPushToken();

                // Realm allows createObject only inside a write transaction, so the object is
                // created between begin and commit on the shared general Realm.
                DataManager.getInstance().generalRealm.beginTransaction();
                Appuser appuserRO = DataManager.getInstance().generalRealm.createObject(Appuser.class);
                appuserRO.setTitle(1);
                DataManager.getInstance().generalRealm.commitTransaction();
            }
            else {
                if (requestName.equals("PushToken")) {
                    // PostDataMap is the request body that was sent; its "token" entry is the
                    // value the server just accepted.
                    LinkedHashMap postDataMap = (LinkedHashMap) intent.getSerializableExtra("PostDataMap");
                    Log.d(LOGTAG, "Server Push Token registration successful");

                    String token = (String) postDataMap.get("token");

                    SharedPreferences.Editor editor = getSharedPreferences("MinorPrefs", 0).edit();
                    editor.putString("PushToken", token);
                    // commit() writes synchronously, so the saved token is in place before the
                    // next PushTokenObtained broadcast is compared against it.
                    editor.commit();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOGTAG, "ON CREATE");

        super.onCreate(savedInstanceState);

        // Only one of the pushOpen* values is set per launch, chosen by the else-if chain below;
        // later code treats non-null as the signal to open that screen.
        Realm realm;
        Intent intent;
        String pushMessage = null;
        String pushOpenCompanyID = null;
        String pushOpenProductID = null;
        String pushOpenStackID = null;
        String pushOpenPromos = null;
        String pushOpenBasket = null;

        // Singletons are initialised on a fresh start, and in a new process that rebuilds this
        // activity from its saved state after the system killed the app in the background. On
        // recreation the FragmentManager restores the existing fragments, so the root fragment
        // below is not added again either.
        boolean newProcess = DataManager.getInstance().generalRealm == null;
        if (savedInstanceState == null || newProcess) {
            AppSupport.getInstance().initialize(this);
            DataManager.getInstance().initialize(this);

            // Promo products are removed from the cart on every start of the app, before the cart
            // migrations below read cartItems.
            AppSupport.getInstance().removeAllPromoProductsFromCart();
        }

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        SharedPreferences sharedPrefs = getSharedPreferences("MinorPrefs", 0);
        // A null UserID marks a device that has not been registered yet; it selects the
        // first-launch intro and skips the push token request.
        String userID = sharedPrefs.getString("UserID", null);

        // open a specific view based on push notification message
        intent = this.getIntent();
        // A push launch needs the PushMessage extra and must not come from the recents list:
        // relaunching from history replays the original intent, which would otherwise show the
        // message and open the target screen again.
        if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("PushMessage") && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {

            if (intent.getExtras().containsKey("PushOpenBasket")) {
                // Debug log only; the basket is handled at the end of the else-if chain below.
                Log.d(LOGTAG, "xxx has pushopen");
            }

            pushMessage = intent.getStringExtra("PushMessage");

            // push notification messages can contain additional data to open a specific view
            if(intent.getExtras().containsKey("PushOpenCompanyID")) {
                pushOpenCompanyID = intent.getStringExtra("PushOpenCompanyID");

            }
            else if(intent.getExtras().containsKey("PushOpenProductID")) {
                pushOpenProductID = intent.getStringExtra("PushOpenProductID");

            }
            else if(intent.getExtras().containsKey("PushOpenStackID")) {
                pushOpenStackID = intent.getStringExtra("PushOpenStackID");

            }
            else if(intent.getExtras().containsKey("PushOpenPromos")) {
                // Promotions and basket need no id; the empty string only makes the value
                // non-null, which is all the later checks test.
                pushOpenPromos = "";
            }
            else if(intent.getExtras().containsKey("PushOpenBasket")) {
                pushOpenBasket = "";
            }
        }

        // Fresh launch only. On recreation in the same process the singletons, root fragment and
        // migrations already exist, and the else-if branch below covers a rebuilt process.
        if (savedInstanceState == null) {
            // The web service manager is initialised before the stored token is assigned and
            // before the migrations, which may send the cart to the server.
            WebServicesManager.getInstance().initialize(this);

            String userToken = sharedPrefs.getString("UserToken", null);
            if (userToken != null) {
                WebServicesManager.getInstance().userToken = userToken;
            }

            // Each migration runs once per install. The preference flag is set at the end of the
            // migration itself. The stack migration runs first: it adds the type flags that
            // cmsCartItems reads when either migration sends the cart.
            boolean migrationPerformed = sharedPrefs.getBoolean("StackCartItemsMigrationPerformed", false);
            if (migrationPerformed == false) {
                performStackCartItemsMigration();
            }

            migrationPerformed = sharedPrefs.getBoolean("CartItemsMigrationPerformed", false);
            if (migrationPerformed == false) {
                performCartItemsMigration();
            }

            if (pushMessage != null) {
                this.showAlertDialog(pushMessage);
            }

            // Adding the root fragment with a back-stack entry gives a stack count of 1 at the
            // root, which onBackPressed treats as "open the drawer" instead of letting the
            // activity finish.
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = CategoriesFragment.newInstance();

            String fragmentTag = fragment.getClass().getSimpleName();

            fragmentManager.beginTransaction()
                    .add(R.id.container, fragment, fragmentTag)
                    .addToBackStack(fragmentTag)
                    .commit();

            // Intros are skipped when a push message opened the app, so its alert and target
            // screen are not covered by the overlay.
            if (isRestart == false && pushMessage == null) {
                if (userID == null) {
                    introFirstRL = (RelativeLayout) findViewById(R.id.introFirstRL);

                    // Fitness builds hide the near-me hint, matching their drawer, which shows
                    // brands in place of the near-me option.
                    if (AppSupport.getInstance().targetIsFitness == true) {
                        ImageView near_meIV = (ImageView) introFirstRL.findViewById(R.id.introNearMeIV);
                        near_meIV.setVisibility(View.GONE);

                        TextView near_meTV = (TextView) introFirstRL.findViewById(R.id.introNearMeTV);
                        near_meTV.setVisibility(View.GONE);
                    }
                    introFirstRL.setVisibility(View.VISIBLE);

                    // The first intro waits 200 ms so the overlay has normally been laid out;
                    // showFirstIntroAnimation reads the icon's getTop(), which is 0 before layout.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFirstIntroAnimation();
                        }
                    }, 200);
                }
                else {
                    introOtherRL = (RelativeLayout) findViewById(R.id.introOtherRL);
                    introOtherRL.setVisibility(View.VISIBLE);

                    // The standard intro starts after 500 ms; from then on its timing is driven by
                    // the delays inside showStandardIntroAnimation.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showStandardIntroAnimation();
                        }
                    }, 500);

                }

            }
        }
        else if (newProcess) {
            // A rebuilt process has lost the singleton state, so the web service manager is
            // initialised again and the token restored, but the migrations, root fragment and
            // intro are skipped because the restored FragmentManager already holds the screens.
            WebServicesManager.getInstance().initialize(this);
            WebServicesManager.getInstance().userToken = sharedPrefs.getString("UserToken", null);
        }

        if (userID != null) {
            // Requested on each onCreate of a registered user; pushTokenObtained only contacts the
            // server when the token changed.
            requestPushToken();
        }

        // The nav bar views are looked up inside the drawer layout and kept in fields, because
        // updateNavBar rewrites them on every screen change.
        navBarRL = (RelativeLayout) drawerLayout.findViewById(R.id.navBarRL);

        navButtonLeft1 = (ImageView) drawerLayout.findViewById(R.id.navButtonLeft1);

        navButtonRight1 = (ImageView) drawerLayout.findViewById(R.id.navButtonRight1);

        navButtonRight2 = (ImageView) drawerLayout.findViewById(R.id.navButtonRight2);

        navBarTV = (TextView) drawerLayout.findViewById(R.id.navBarTV);
        navBarTV.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
        // Initial title matches the CategoriesFragment root added above.
        navBarTV.setText(getString(R.string.categories));

        navBarTabletLeftTV = (TextView) drawerLayout.findViewById(R.id.navBarTabletLeftTV);
        navBarTabletLeftTV.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
        if (AppSupport.getInstance().isTablet == true) {
            navBarTabletLeftTV.setVisibility(View.VISIBLE);
        }

        navBarTabletRightTV = (TextView) drawerLayout.findViewById(R.id.navBarTabletRightTV);
        navBarTabletRightTV.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
        if (AppSupport.getInstance().isTablet == true) {
            navBarTabletRightTV.setVisibility(View.VISIBLE);
        }

        navButtonRightLabelTV = (TextView) drawerLayout.findViewById(R.id.navButtonRightLabelTV);
        navButtonRightLabelTV.setTypeface(AppSupport.getInstance().fontSFDisplayMedium);

        navBarSearchET = (EditText) drawerLayout.findViewById(R.id.navBarSearchET);

        navBarSegment = (SegmentedGroup) drawerLayout.findViewById(R.id.navBarSegment);

        segmentLeftB = (RadioButton) drawerLayout.findViewById(R.id.navSegmentLeftB);

        segmentMiddleB = (RadioButton) drawerLayout.findViewById(R.id.navSegmentMiddleB);

        segmentRightB = (RadioButton) drawerLayout.findViewById(R.id.navSegmentRightB);

        // Fitness builds relabel the left segment and hide the middle one; updateNavBar later
        // overwrites the left and right labels per screen, but never the middle button's
        // visibility.
        if (AppSupport.getInstance().targetIsFitness == true) {
            segmentLeftB.setText(getString(R.string.brands));
            segmentMiddleB.setVisibility(View.GONE);
        }

        // Only the keyboard's search action is handled. It returns true to consume that action and
        // false for every other action, so those keep their default behaviour.
        navBarSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchString;

                    // The search string falls back to "" when the field has no text.
                    if(navBarSearchET.getText() == null) {
                        searchString = "";
                    }
                    else {
                        searchString = navBarSearchET.getText().toString();
                    }

                    // notify fragments of the new search string
                    Intent broadcastIntent = new Intent("NavBarSearchButtonClicked");
                    broadcastIntent.putExtra("SearchText", searchString);
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(broadcastIntent);

                    if (searchString.length() > 0) {
                        WebServicesManager.getInstance().searchForString(searchString);
                    }

                    // The keyboard is hidden after a search so the results are not covered.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(navBarSearchET.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // show a specific view if it was opened via a push notification
        if(pushOpenCompanyID != null) {
            realm = Realm.getDefaultInstance();
            ArrayList<Number> companyIDs = new ArrayList<>();
            companyIDs.add(new Long(pushOpenCompanyID));
            // resultsForRealmQuery is given the Realm, the class name, the field "id" and a
            // one-element id list; only the first result is used.
            RealmResults companyROs = DataManager.getInstance().resultsForRealmQuery(realm, "Company", "id", companyIDs);

            if (companyROs.size() > 0) {
                Company companyRO = (Company) companyROs.get(0);
                showCompany(companyRO);
            }
            else {
                final String theCompanyID = pushOpenCompanyID;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The retry opens its own default Realm instance on the main thread rather
                        // than reusing the one from onCreate.
                        Realm tempRealm = Realm.getDefaultInstance();
                        ArrayList<Number> tempCompanyIDs = new ArrayList<>();
                        tempCompanyIDs.add(new Long(theCompanyID));
                        RealmResults tempCompanyROs = DataManager.getInstance().resultsForRealmQuery(tempRealm, "Company", "id", tempCompanyIDs);

                        if (tempCompanyROs.size() > 0) {
                            Company companyRO = (Company)tempCompanyROs.get(0);
                            showCompany(companyRO);
                        }
                    }
                }, 4000);    // try again once the data had time to load

            }
        }
        else if(pushOpenProductID != null) {
            // Same lookup-or-retry flow as for companies, opening a product detail screen.
            realm = Realm.getDefaultInstance();
            ArrayList<Number> productIDs = new ArrayList<>();
            productIDs.add(new Long(pushOpenProductID));
            RealmResults productROs = DataManager.getInstance().resultsForRealmQuery(realm, "Product", "id", productIDs);

            if (productROs.size() > 0) {
                Product productRO = (Product) productROs.get(0);
                showProduct(productRO);
            }
            else {
                final String theProductID = pushOpenProductID;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Realm tempRealm = Realm.getDefaultInstance();
                        ArrayList<Number> tempProductIDs = new ArrayList<>();
                        tempProductIDs.add(new Long(theProductID));
                        RealmResults tempProductROs = DataManager.getInstance().resultsForRealmQuery(tempRealm, "Product", "id", tempProductIDs);

                        if (tempProductROs.size() > 0) {
                            Product productRO = (Product) tempProductROs.get(0);
                            showProduct(productRO);
                        }
                    }
                }, 4000);    // try again once the data had time to load
            }
        }
        else if(pushOpenStackID != null) {
            // Same lookup-or-retry flow as for companies, opening a stack screen.
            realm = Realm.getDefaultInstance();
            ArrayList<Number> stackIDs = new ArrayList<>();
            stackIDs.add(new Long(pushOpenStackID));
            RealmResults stackROs = DataManager.getInstance().resultsForRealmQuery(realm, "Stack", "id", stackIDs);

            if (stackROs.size() > 0) {
                Stack stackRO = (Stack) stackROs.get(0);
                showStack(stackRO);
            }
            else {
                final String theStackID = pushOpenStackID;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Realm tempRealm = Realm.getDefaultInstance();
                        ArrayList<Number> tempStackIDs = new ArrayList<>();
                        tempStackIDs.add(new Long(theStackID));
                        RealmResults tempStackROs = DataManager.getInstance().resultsForRealmQuery(tempRealm, "Stack", "id", tempStackIDs);

                        if (tempStackROs.size() > 0) {
                            Stack stackRO = (Stack) tempStackROs.get(0);
                            showStack(stackRO);
                        }
                    }
                }, 4000);    // try again once the data had time to load
            }

        }
        else if(pushOpenPromos != null) {
            // Promotions and basket need no lookup, so they open immediately on top of the root
            // fragment.
            showPromotions();
        }
        else if(pushOpenBasket != null) {
            showBasket();
        }

        // register for broadcasts. Receivers are registered once here and released in onDestroy,
        // so broadcasts also reach this activity while it is paused or stopped, and each is
        // handled once however often the activity resumes.
        LocalBroadcastManager.getInstance(this).registerReceiver(paymentSuccessfulReceiver,
                new IntentFilter("PaymentSuccessful"));

        // Each register call below is paired with an unregister in onDestroy; a recreated activity
        // registers its own receivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushTokenObtained,
                new IntentFilter("PushTokenObtained"));

        LocalBroadcastManager.getInstance(this).registerReceiver(showDialogReceiver,
                new IntentFilter("ShowDialog"));

        LocalBroadcastManager.getInstance(this).registerReceiver(webServiceFailed,
                new IntentFilter("WebServiceFailed"));

        LocalBroadcastManager.getInstance(this).registerReceiver(webServiceSucceeded,
                new IntentFilter("WebServiceSucceeded"));
    }

    /**
     * Back handling is layered: an open drawer closes first, then a showing intro overlay is
     * removed, then the fragment stack is used. At the root (count 1) the drawer opens; above the
     * root the top fragment may veto the pop. Only with an empty stack does the default behaviour
     * finish the activity.
     */
    @Override
    public void onBackPressed() {

        Log.d(LOGTAG, "ON BACK PRESSED");

        // Looked up again by id here rather than read from the drawerLayout field.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        FragmentManager fragmentManager = getFragmentManager();

        if (drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
        }
        else if (introFirstRL != null) {
            ViewGroup parent = (ViewGroup) introFirstRL.getParent();
            parent.removeView(introFirstRL);
            introFirstRL = null;
        }
        else if (introOtherRL != null) {
            // Clearing the animation and setting the flag together make the pending intro
            // runnables return early instead of animating the detached overlay.
            introOtherRL.clearAnimation();
            introAnimationCancelled = true;
            ViewGroup parent = (ViewGroup) introOtherRL.getParent();
            parent.removeView(introOtherRL);
            introOtherRL = null;
        }
        else {
            // The root entry is never popped by back, so the user cannot leave the app this way;
            // the drawer opens instead.
            if (fragmentManager.getBackStackEntryCount() == 1) {
                // only the root fragment is left so open the navigation drawer
                drawerLayout.openDrawer(Gravity.START | Gravity.LEFT);
            }
            else if (fragmentManager.getBackStackEntryCount() > 1) {
                boolean allowFragmentToPop = true;
                // The top entry's name is the fragment's simple class name, the same string it was
                // tagged with, so it can be used for findFragmentByTag.
                FragmentManager.BackStackEntry topBackStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                String fragmentName = topBackStackEntry.getName();

                if (fragmentName.equals(AddressFragment.class.getSimpleName())) {
                    AddressFragment addressFragment = (AddressFragment) fragmentManager.findFragmentByTag(fragmentName);
                    // AddressFragment and PaymentFragment decide for themselves whether back may
                    // leave them; for any other fragment the pop always proceeds.
                    allowFragmentToPop = addressFragment.canBePopped();
                }
                else if (fragmentName.equals(PaymentFragment.class.getSimpleName())) {
                    PaymentFragment paymentFragment = (PaymentFragment) fragmentManager.findFragmentByTag(fragmentName);
                    allowFragmentToPop = paymentFragment.canDismiss;
                }

                if (allowFragmentToPop) {
                    // Unlike the 200 ms posts elsewhere, popBackStackImmediate pops synchronously,
                    // so updateNavBar can read the new top entry right away; calledByPop true also
                    // sends BackStackPopChange.
                    fragmentManager.popBackStackImmediate();
                    updateNavBar(null, true);
                }
            }
            else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Phones are held in portrait by re-requesting portrait whenever a configuration change
     * reaches the activity; tablets may rotate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (AppSupport.getInstance().isTablet == false) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(LOGTAG, "ON DESTROY");

        // Releases the receivers registered in onCreate so this instance no longer gets broadcasts
        // after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentSuccessfulReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushTokenObtained);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showDialogReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(webServiceFailed);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(webServiceSucceeded);

        super.onDestroy();
    }

    /**
     * The hardware menu key toggles the drawer and is always consumed. The drawer opens only when
     * it is closed and the left nav button is visible, so it stays shut on the payment screen,
     * where that button is hidden; otherwise it is closed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT) == false && navButtonLeft1.getVisibility() == View.VISIBLE) {

                drawerLayout.openDrawer(Gravity.LEFT);
            } else {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        Log.d(LOGTAG, "ON RESTART");

        // Read by onCreate, which skips the intro when this is true.
        isRestart = true;

        super.onRestart();
    }

    @Override
    protected void onResume() {

        Log.d(LOGTAG, "ON RESUME");

        super.onResume();

        // A sync is attempted on each resume; performSyncChecks itself returns early while a sync
        // is already in progress.
        performSyncChecks();
    }

    @Override
    protected void onStop() {

        Log.d(LOGTAG, "ON STOP");

        // The location update runs before recordMetrics, so whatever it writes into the metrics is
        // in place before they are sent; both uploads happen each time the activity stops.
        DataManager.getInstance().updateMetricsWithLastLocation();

        WebServicesManager.getInstance().recordMetrics(AppSupport.getInstance().appMetrics);

        WebServicesManager.getInstance().recordUserLikes(DataManager.getInstance().userLikesMap());

        super.onStop();
    }

    // MARK: Navigation Drawer callback

    @Override
    public void onNavigationDrawerItemSelected(String itemTitle) {

        // Replaces all content with the chosen drawer screen. The drawer closes, the whole back
        // stack is cleared, and a fragment is picked by comparing the title with the localized
        // item names. The fragment is added as the new root, and 200 ms later the nav bar is
        // updated in the app's main colour.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }

        // clear the back stack and add the selected fragment
        FragmentManager fragmentManager = getFragmentManager();
        Fragment templateFragment = null;

        // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry, including the old root,
        // synchronously, so the fragment added below becomes the only entry and back at it opens
        // the drawer.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Items are matched on their displayed text, so a title that matches none of these strings
        // leaves templateFragment null.
        if (itemTitle.equals(getString(R.string.categories))) {
            templateFragment = CategoriesFragment.newInstance();
        }
        else if (itemTitle.equals(getString(R.string.products))) {
            if (AppSupport.getInstance().isTablet == true) {
                // In these ProductsTabletFragment calls a different boolean is set per item: the
                // third for products, the fourth for services, the sixth for near me, and the
                // fifth in showPromotions. The phone calls take one extra boolean, passed as true
                // in the ninth position.
                templateFragment = ProductsTabletFragment.newInstance(null, null, true, false, false, false, false, false, null);
            }
            else {
                templateFragment = ProductsFragment.newInstance(null, null, true, false, false, false, false, false, true, null);
            }
        }
        else if (itemTitle.equals(getString(R.string.services))) {
            if (AppSupport.getInstance().isTablet == true) {
                templateFragment = ProductsTabletFragment.newInstance(null, null, false, true, false, false, false, false, null);
            }
            else {
                templateFragment = ProductsFragment.newInstance(null, null, false, true, false, false, false, false, true, null);
            }
        }
        else if (itemTitle.equals(getString(R.string.businesses)) || itemTitle.equals(getString(R.string.brands))) {
            templateFragment = CompaniesFragment.newInstance(null, false, false, null);
        }
        else if (itemTitle.equals(getString(R.string.search))) {
            templateFragment = SearchFragment.newInstance();
        }
        else if (itemTitle.equals(getString(R.string.cart))) {
            templateFragment = CartFragment.newInstance(null, null);
        }
        else if (itemTitle.equals(getString(R.string.purchases))) {
            templateFragment = TransactionsFragment.newInstance();
        }
        else if (itemTitle.equals(getString(R.string.rewards))) {
            templateFragment = RewardsFragment.newInstance();
        }
        else if (itemTitle.equals(getString(R.string.promotions))) {
            // Promotions are built by showPromotions, which adds onto the now-empty stack and
            // updates the nav bar without changing its colour, so this method returns before its
            // own add and colour update.
            showPromotions();
            return;
        }
        else if (itemTitle.equals(getString(R.string.near_me))) {
            // Without GPS the near-me screen is refused with an alert and nothing is added.
            if (AppSupport.getInstance().hasGPS == false) {
                showAlertDialog(getString(R.string.no_location_services));
                return;
            }
            else {

                if (AppSupport.getInstance().isTablet == true) {
                    templateFragment = ProductsTabletFragment.newInstance(null, null, false, false, false, true, false, false, null);
                }
                else {
                    templateFragment = ProductsFragment.newInstance(null, null, false, false, false, true, false, false, true, null);
                }
            }
        }
        else if (itemTitle.equals(getString(R.string.profile))) {
            templateFragment = AccountFragment.newInstance(false, null);
        }
        else if (itemTitle.equals(getString(R.string.favourites))) {
            templateFragment = FavoritesFragment.newInstance();
        }
        else if (itemTitle.equals(getString(R.string.settings))) {
            templateFragment = SettingsFragment.newInstance();
        }
        else if (itemTitle.equals(getString(R.string.stacks))) {
            if (AppSupport.getInstance().isTablet == true) {
                templateFragment = StacksTabletFragment.newInstance(null, null, false);
            }
            else {
                templateFragment = StacksFragment.newInstance(null, null, false);
            }
        }

        // The tag and back-stack name are the fragment's simple class name, the key used by
        // updateNavBar, onBackPressed and the receivers.
        String fragmentTag = templateFragment.getClass().getSimpleName();

        fragmentManager.beginTransaction()
                .add(R.id.container, templateFragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit();

        // commit() only schedules the transaction, so the nav bar is updated 200 ms later, once
        // the new fragment is normally the top entry.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // toHexString of an opaque ARGB colour gives eight hex digits, for example
                // 0xFF336699 becomes "ff336699", to which updateNavBar prepends '#' before
                // parsing.
                String colorHex = Integer.toHexString(getResources().getColor(R.color.app_main_color));
                updateNavBar(colorHex, false);
            }
        }, 200);
    }

    // MARK: Segmented Group actions

    public void navSegmentLeftBClicked(View view) {
        // The three segment handlers differ only in the Button extra (Left, Middle, Right). The
        // fragment on top interprets the choice; this activity keeps no segment state. Each is
        // public and takes a View, the form an android:onClick handler needs.
        Intent broadcastIntent = new Intent("NavSegmentButtonClicked");
        broadcastIntent.putExtra("Button", "Left");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    public void navSegmentMiddleBClicked(View view) {
        Intent broadcastIntent = new Intent("NavSegmentButtonClicked");
        broadcastIntent.putExtra("Button", "Middle");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    public void navSegmentRightBClicked(View view) {
        Intent broadcastIntent = new Intent("NavSegmentButtonClicked");
        broadcastIntent.putExtra("Button", "Right");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    // MARK: Custom methods

    public void navButtonLeft1Clicked(View view) {

        // Opens the drawer; the left button is hidden on the payment screen, so this is not
        // reachable there.
        if (this.drawerLayout != null) {
            this.drawerLayout.openDrawer(Gravity.LEFT);
        }

    }

    public void navButtonRight1Clicked(View view) {

        // The function comes from the view's tag, which showNavRightButtons sets to "Sort" or
        // "Location" and updateNavBar resets to null. The receiving fragment acts on it, so
        // retagging a button changes what a tap means.
        String buttonFunction = (String)view.getTag();

        Intent broadcastIntent = new Intent("NavButtonClicked");
        broadcastIntent.putExtra("Function", buttonFunction);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    public void navButtonRight2Clicked(View view) {

        String buttonFunction = (String)view.getTag();

        Intent broadcastIntent = new Intent("NavButtonClicked");
        broadcastIntent.putExtra("Function", buttonFunction);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    public void navButtonRightLabelClicked(View view) {

        // The label's tag is "Next" or "Save", set by updateNavBar for checkout, shipping and
        // address screens.
        String buttonFunction = (String)view.getTag();

        Intent broadcastIntent = new Intent("NavButtonClicked");
        broadcastIntent.putExtra("Function", buttonFunction);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * One-time migration that stamps every existing cart item with a DateAdded of the current
     * time, writes the cart back to its serialized file and, if the cart is not empty, sends it to
     * the server. An empty cart is still written and marked as migrated.
     */
    private void performCartItemsMigration() {

        ArrayList<LinkedHashMap> cartItems = AppSupport.getInstance().cartItems;
        // the cartItems objects didn't have this "DateAdded" element so set it to the current date
        // then serialize
        for (int i = 0; i < cartItems.size(); i++) {
            LinkedHashMap cartItemMap = cartItems.get(i);
            // All pre-existing items receive the same timestamp, the moment of the migration.
            cartItemMap.put("DateAdded", new Date());
        }
        AppSupport.getInstance().serializeObject(cartItems, AppSupport.SerializedFilenameCartItems);

        if (cartItems.size() > 0) {
            WebServicesManager.getInstance().recordCartItems(AppSupport.getInstance().cmsCartItems());
        }

        // The flag is set last, so a crash before this point leaves the migration to run again on
        // the next fresh start.
        AppSupport.getInstance().setBooleanPreference("CartItemsMigrationPerformed", true);
    }

    /**
     * One-time migration adding the type flags the cart code now expects. Each item must carry a
     * Boolean IsProduct, since unboxing a missing value throws. Example: {IsProduct: false} gains
     * IsSubProduct true, IsPromoProduct false and IsStack false; an item with IsProduct true gains
     * IsSubProduct false.
     */
    private void performStackCartItemsMigration() {

        ArrayList<LinkedHashMap> cartItems = AppSupport.getInstance().cartItems;
        // the cart items didn't have attributes if a product is from a Stack so add them
        for (int i = 0; i < cartItems.size(); i++) {
            LinkedHashMap cartItemMap = cartItems.get(i);


            boolean isProduct = (Boolean) cartItemMap.get("IsProduct");

            if (isProduct == false) {
                cartItemMap.put("IsSubProduct", true);
            }
            else {
                cartItemMap.put("IsSubProduct", false);
            }

            cartItemMap.put("IsPromoProduct", false);
            cartItemMap.put("IsStack", false);
        }
        // The cart is written back and then sent, so the server receives the items with the new
        // flags that cmsCartItems reads.
        AppSupport.getInstance().serializeObject(cartItems, AppSupport.SerializedFilenameCartItems);

        if (cartItems.size() > 0) {
            WebServicesManager.getInstance().recordCartItems(AppSupport.getInstance().cmsCartItems());
        }

        // Set after the write and upload; onCreate runs this migration before the DateAdded one on
        // the same fresh start.
        AppSupport.getInstance().setBooleanPreference("StackCartItemsMigrationPerformed", true);
    }

    /**
     * Chooses between registering and syncing. Without a stored UserToken a new user is
     * registered; that success broadcast later requests the push token. With a token, categories
     * and cities/states are fetched, and companies are fetched in full on a first sync or as
     * changes since LastSyncDate afterwards.
     */
    void performSyncChecks() {

        // get the userToken and lastSyncDate
        SharedPreferences sharedPrefs = getSharedPreferences("MinorPrefs", 0);
        String userToken = sharedPrefs.getString("UserToken", null);

        // getLong returns 0 when LastSyncDate is absent, and 0 is treated as never synced, so
        // lastSyncDate stays null and every company is requested.
        Long lastSyncMillis = sharedPrefs.getLong("LastSyncDate", 0);
        Date lastSyncDate = null;
        if (lastSyncMillis != 0) {
            lastSyncDate = new Date(lastSyncMillis);
        }

        if (userToken == null) {
            WebServicesManager.getInstance().registerNewUser();
        }
        else {
            // The stored token is copied into the web service manager before any request below
            // uses it.
            WebServicesManager.getInstance().userToken = userToken;

            // don't want the webservice requests to be sent again if they're already in progress
            if (DataManager.getInstance().syncInProgress == true) {
                return;
            }

            // prepareForSync runs before the requests are issued; syncInProgress, checked just
            // above, keeps a second resume from sending them again.
            DataManager.getInstance().prepareForSync();

            WebServicesManager.getInstance().getCategories();
            WebServicesManager.getInstance().getCitiesAndStates();

            // if lastSyncDate is nil then get all companies. if not then get the latest ones
            if (lastSyncDate == null) {
                WebServicesManager.getInstance().getCompanies();
            }
            else {
                WebServicesManager.getInstance().getCompanyChangesFromDate(lastSyncDate);
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                // A device that cannot resolve the error ends the activity; in both failure cases
                // the caller gets false and starts no token registration.
                Log.i(LOGTAG, "This device is not supported by Google Play.");
                finish();
            }
            return false;
        }
        return true;
    }

    void requestPushToken() {

        // The registration service is started only when Play services are usable. The token is
        // received by pushTokenObtained, the receiver registered for the PushTokenObtained
        // broadcast with a Token extra.
        if (checkPlayServices()) {
            // Start IntentService to obtain a push token
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    void showAlertDialog(String message) {

        // don't show multiple alerts
        showingAlert = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                showingAlert = false;
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    // shows the sort button and, unless hidden or without GPS, the location button
    private void showNavRightButtons(boolean hideLocationButton) {

        // The sort button is always shown. navButtonRight2 is never hidden here because
        // updateNavBar has already set it to GONE before any branch calls this method.
        Drawable buttonDrawable = ContextCompat.getDrawable(this, R.drawable.nav_icon_sort);
        navButtonRight1.setImageDrawable(buttonDrawable);
        navButtonRight1.setVisibility(View.VISIBLE);
        navButtonRight1.setTag("Sort");

        // Example: hideLocationButton true, or a device without GPS, leaves only the sort button;
        // both conditions must allow it for the location button to appear.
        if (AppSupport.getInstance().hasGPS == true && hideLocationButton == false) {
            buttonDrawable = ContextCompat.getDrawable(this, R.drawable.nav_icon_location);
            navButtonRight2.setImageDrawable(buttonDrawable);
            navButtonRight2.setVisibility(View.VISIBLE);
            navButtonRight2.setTag("Location");
        }
    }

    /**
     * Pushes the cart on top of the current stack without clearing it, then updates the nav bar
     * 200 ms after the asynchronous commit while keeping the current bar colour.
     */
    private void showBasket() {

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = CartFragment.newInstance(null, null);
        String fragmentName = fragment.getClass().getSimpleName();

        fragmentManager.beginTransaction()
                .add(R.id.container, fragment, fragmentName)
                .addToBackStack(fragmentName)
                .commit();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNavBar(null, false);
            }
        }, 200);
    }

    /**
     * Opens a company screen on top of the stack: tablets get CompanyTabletFragment and phones
     * CompanyMainFragment. Each is tagged with its own class name, so updateNavBar reads the title
     * from the matching branch.
     */
    private void showCompany(Company theCompany) {

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment;
        String fragmentName;

        if (AppSupport.getInstance().isTablet == true) {
            // open CompanyTabletFragment
            fragment = CompanyTabletFragment.newInstance(theCompany, null, null, null);
            fragmentName = fragment.getClass().getSimpleName();

            fragmentManager.beginTransaction()
                    .add(R.id.container, fragment, fragmentName)
                    .addToBackStack(fragmentName)
                    .commit();
        }
        else {
            // open CompanyMainFragment
            fragment = CompanyMainFragment.newInstance(theCompany, null, null, null);
            fragmentName = fragment.getClass().getSimpleName();

            fragmentManager.beginTransaction()
                    .add(R.id.container, fragment, fragmentName)
                    .addToBackStack(fragmentName)
                    .commit();
        }

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNavBar(null, false);
            }
        }, 200);
    }

    /**
     * Plays the first-launch intro: applies the light font to the hint labels, arms a touch
     * listener that dismisses the overlay, moves the app icon towards the top while a scale
     * animation from XML runs, and fades in the hint text.
     */
    private void showFirstIntroAnimation() {

        TextView tempTV = (TextView) findViewById(R.id.introSwipeTV);
        tempTV.setTypeface(AppSupport.getInstance().fontSFTextLight);

        tempTV = (TextView) findViewById(R.id.introMenuTV);
        tempTV.setTypeface(AppSupport.getInstance().fontSFTextLight);

        tempTV = (TextView) findViewById(R.id.introNearMeTV);
        tempTV.setTypeface(AppSupport.getInstance().fontSFTextLight);

        tempTV = (TextView) findViewById(R.id.introSortTV);
        tempTV.setTypeface(AppSupport.getInstance().fontSFTextLight);

        tempTV = (TextView) findViewById(R.id.introFavoriteTV);
        tempTV.setTypeface(AppSupport.getInstance().fontSFTextLight);

        if (AppSupport.getInstance().isTablet == true) {
            RelativeLayout tempRL = (RelativeLayout) findViewById(R.id.introFirstRL);
            // On tablets the overlay itself listens for touches, on phones its scroll view does.
            // The first touch removes the whole overlay; returning false leaves the touch
            // unconsumed.
            tempRL.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // remove the whole intro view
                    if (introFirstRL != null) {
                        ViewGroup parent = (ViewGroup) introFirstRL.getParent();
                        parent.removeView(introFirstRL);
                        introFirstRL = null;
                    }

                    return false;
                }
            });
        }
        else {
            ScrollView tempSV = (ScrollView) findViewById(R.id.introFirstSV);
            tempSV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // remove the whole intro view
                    if (introFirstRL != null) {
                        ViewGroup parent = (ViewGroup) introFirstRL.getParent();
                        parent.removeView(introFirstRL);
                        introFirstRL = null;
                    }

                    return false;
                }
            });
        }

        ImageView iconIV = (ImageView) findViewById(R.id.introFirstIconIV);
        // Read after the 200 ms delay set up in onCreate, so the icon has normally been laid out
        // and its top is a real position within the overlay.
        int startTopInt = iconIV.getTop();

        // false means each child animation keeps its own interpolator, so the XML scale and the
        // decelerating translate run side by side.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setFillAfter(true);

        // load the icon animation
        Animation scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.intro_first_icon);
        scaleAnimation.setFillAfter(true);

        animationSet.addAnimation(scaleAnimation);

        // create the translating animation
        int duration = 1400;
        // The target Y offset is -startTop + pixelsForDP(10), raising the icon to near the top of
        // its parent. Example: a top of 300 px with pixelsForDP(10) returning 30 gives -270, so
        // the icon's top ends at 30 px. The move starts after 200 ms and lasts 1400 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f - startTopInt + AppSupport.getInstance().pixelsForDP(10));
        translateAnimation.setDuration(duration);
        translateAnimation.setStartOffset(200);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        // With fill-after on the translate and on the set, the icon stays at its end position
        // after the animation instead of snapping back.
        translateAnimation.setFillAfter(true);

        animationSet.addAnimation(translateAnimation);

        // start the animation
        iconIV.startAnimation(animationSet);


        // show text labels
        Animation textAlphaAnimation = AnimationUtils.loadAnimation(this, R.anim.intro_first_text);

        RelativeLayout textRL = (RelativeLayout) findViewById(R.id.introFirstTextContainerRL);
        textRL.startAnimation(textAlphaAnimation);

        // The text container becomes visible as its fade starts; the XML animation controls how
        // quickly it appears.
        textRL.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a product detail screen on top of the stack, with the nav bar updated 200 ms after the
     * commit and the bar colour unchanged.
     */
    private void showProduct(Product product) {

        ProductDetailFragment fragment = ProductDetailFragment.newInstance(product, null, true);
        FragmentManager fragmentManager = this.getFragmentManager();
        String fragmentName = fragment.getClass().getSimpleName();

        fragmentManager.beginTransaction()
                .add(R.id.container, fragment, fragmentName)
                .addToBackStack(fragmentName)
                .commit();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNavBar(null, false);
            }
        }, 200);
    }

    /**
     * Fitness builds show PromotionsFragment, whose nav bar gets a segment control; other builds
     * show the product list with its fifth boolean set, which updateNavBar titles as promotions.
     */
    private void showPromotions() {

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment;
        String fragmentName;

        if (AppSupport.getInstance().targetIsFitness == true) {
            fragment = PromotionsFragment.newInstance();
        }
        else {
            if (AppSupport.getInstance().isTablet == true) {
                fragment = ProductsTabletFragment.newInstance(null, null, false, false, true, false, false, false, null);
            }
            else {
                fragment = ProductsFragment.newInstance(null, null, false, false, true, false, false, false, true, null);
            }
        }
        fragmentName = fragment.getClass().getSimpleName();

        fragmentManager.beginTransaction()
                .add(R.id.container, fragment, fragmentName)
                .addToBackStack(fragmentName)
                .commit();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNavBar(null, false);
            }
        }, 200);
    }

    /**
     * Opens a stack screen; updateNavBar takes the bar title from the fragment's stackRO name.
     */
    private void showStack(Stack stack) {

        Fragment fragment = StackFragment.newInstance(stack, false);
        FragmentManager fragmentManager = this.getFragmentManager();
        String fragmentName = fragment.getClass().getSimpleName();

        fragmentManager.beginTransaction()
                .add(R.id.container, fragment, fragmentName)
                .addToBackStack(fragmentName)
                .commit();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNavBar(null, false);
            }
        }, 200);
    }

    /**
     * Plays the returning-user intro as a timeline of fades in steps of 800 ms, followed by a
     * glow, a text fade and a final shrink that removes the overlay. Industry builds skip the
     * ampersand and beauty parts and so finish sooner; fitness builds hide the first logo. Two
     * delayed runnables finish the sequence unless back cancelled it.
     */
    private void showStandardIntroAnimation() {

        Animation fadeInAnimation;

        int introLoopCount;
        int animationLength = 800;

        ImageView wischualIV = (ImageView) findViewById(R.id.introOtherWischualIV);

        // Fitness starts the health logo's 800 ms fade after an 800 ms offset with no logo before
        // it. Other builds fade the first logo to 70% over 0 to 800 ms, and introLoopCount 2
        // stretches the health fade to 1600 ms.
        if (AppSupport.getInstance().targetIsFitness == true) {
            // hide the wischual logo so the health logo fades in over a single loop
            wischualIV.setVisibility(View.GONE);
            introLoopCount = 1;
        }
        else {
            // create fade in animation
            fadeInAnimation = new AlphaAnimation(0.0f, 0.7f);
            fadeInAnimation.setInterpolator(new DecelerateInterpolator());
            fadeInAnimation.setFillAfter(true);
            fadeInAnimation.setDuration(animationLength);

            wischualIV.startAnimation(fadeInAnimation);
            wischualIV.setVisibility(View.VISIBLE);
            introLoopCount = 2;
        }

        // create fade in animation
        ImageView healthIV = (ImageView) findViewById(R.id.introOtherHealthIV);
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setFillAfter(true);
        // Example for non-fitness builds: duration 2 × 800 = 1600 ms and offset 800 ms, so the
        // health logo is fully visible at 2400 ms.
        fadeInAnimation.setDuration(introLoopCount * animationLength);
        fadeInAnimation.setStartOffset(animationLength);

        healthIV.startAnimation(fadeInAnimation);
        healthIV.setVisibility(View.VISIBLE);


        // introLoopCount is reused as the step number of the next element: 3 for the ampersand,
        // giving duration 2400 ms and offset 1600 ms; industry builds set it to 2 but skip the
        // ampersand.
        if (AppSupport.getInstance().targetIsIndustry) {
            introLoopCount = 2;
        } else {
            introLoopCount = 3;
        }

        if (AppSupport.getInstance().targetIsIndustry == false) {
            // create fade in animation
            ImageView tempIV = (ImageView) findViewById(R.id.introOtherAmpersandIV);
            fadeInAnimation = new AlphaAnimation(0.0f, 0.6f);
            fadeInAnimation.setInterpolator(new DecelerateInterpolator());
            fadeInAnimation.setFillAfter(true);
            fadeInAnimation.setDuration(introLoopCount * animationLength);
            fadeInAnimation.setStartOffset((introLoopCount - 1) * animationLength);

            // In fitness builds the ampersand animation is created but not started, so the
            // ampersand stays hidden.
            if (AppSupport.getInstance().targetIsFitness == false) {
                tempIV.startAnimation(fadeInAnimation);
                tempIV.setVisibility(View.VISIBLE);
            }
        }


        if (AppSupport.getInstance().targetIsIndustry) {
            introLoopCount = 2;
        } else {
            // Step 4 for the beauty logo: duration 3200 ms and offset 2400 ms. In industry builds
            // the value 2 only feeds glowAnimationLength below.
            introLoopCount = 4;
        }

        if (AppSupport.getInstance().targetIsIndustry == false) {
            // create fade in animation
            ImageView beautyIV = (ImageView) findViewById(R.id.introOtherBeautyIV);
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setInterpolator(new DecelerateInterpolator());
            fadeInAnimation.setFillAfter(true);
            fadeInAnimation.setDuration(introLoopCount * animationLength);
            fadeInAnimation.setStartOffset((introLoopCount - 1) * animationLength);

            beautyIV.startAnimation(fadeInAnimation);
            beautyIV.setVisibility(View.VISIBLE);
        }

        // The glow starts after the last logo step: 4 × 800 = 3200 ms normally, 2 × 800 = 1600 ms
        // in industry builds.
        int glowAnimationLength = animationLength * introLoopCount;


        ImageView glowWischualIV = (ImageView) findViewById(R.id.introOtherGlowWischualIV);
        ImageView glowHealthIV = (ImageView) findViewById(R.id.introOtherGlowHealthIV);
        ImageView glowAmpersandIV = (ImageView) findViewById(R.id.introOtherGlowAmpersandIV);
        ImageView glowBeautyIV = (ImageView) findViewById(R.id.introOtherGlowBeautyIV);
        // create glow fade in animation
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(glowAnimationLength + 300);
        fadeInAnimation.setStartOffset(glowAnimationLength);

        if (AppSupport.getInstance().targetIsFitness == true) {
            glowWischualIV.setVisibility(View.GONE);
        }
        else {
            glowWischualIV.startAnimation(fadeInAnimation);
            glowWischualIV.setVisibility(View.VISIBLE);
        }

        glowHealthIV.startAnimation(fadeInAnimation);
        glowHealthIV.setVisibility(View.VISIBLE);

        // The ampersand glow appears only when the build is neither fitness nor industry, matching
        // the logos shown above.
        if (AppSupport.getInstance().targetIsFitness == false && AppSupport.getInstance().targetIsIndustry == false) {
            glowAmpersandIV.startAnimation(fadeInAnimation);
            glowAmpersandIV.setVisibility(View.VISIBLE);
        }

        if (AppSupport.getInstance().targetIsIndustry == false) {
            glowBeautyIV.startAnimation(fadeInAnimation);
            glowBeautyIV.setVisibility(View.VISIBLE);
        }

        // extra wait before the intro overlay is squashed
        int glowTextHideOffset = 1000;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // if the showing was cancelled (from back button on device), then do nothing
                if (introAnimationCancelled == true) {
                    return;
                }

                // hide the text and the glow text
                RelativeLayout textRL = (RelativeLayout) findViewById(R.id.introOtherTextContainerRL);
                RelativeLayout textGlowRL = (RelativeLayout) findViewById(R.id.introOtherTextGlowContainerRL);

                // create fade HIDE animation
                Animation fadeHideAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeHideAnimation.setInterpolator(new AccelerateInterpolator());
                fadeHideAnimation.setFillAfter(true);
                fadeHideAnimation.setDuration(animationLength);

                textGlowRL.startAnimation(fadeHideAnimation);

                textRL.startAnimation(fadeHideAnimation);

                // Attached right after the animation starts; on end it sets both containers' alpha
                // to 0 so they stay hidden even if the animation is later cleared.
                fadeHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        textGlowRL.setAlpha(0.0f);
                        textRL.setAlpha(0.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The centred icon fades in over 800 ms while the texts fade out, ready for the
                // shrink in the next runnable.
                ImageView iconIV = (ImageView) findViewById(R.id.introOtherIconIV);
                Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setInterpolator(new AccelerateInterpolator());
                fadeInAnimation.setFillAfter(true);
                fadeInAnimation.setDuration(animationLength);

                iconIV.startAnimation(fadeInAnimation);
            }
        }, glowAnimationLength + 300 + 200);    // 0.2 sec after the glow animation ends


        // squash the intro screen overlay and show the actual app screen
        final Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {

                // if the showing was cancelled (from back button on device), then do nothing
                if (introAnimationCancelled == true) {
                    return;
                }

                ImageView iconIV = (ImageView) findViewById(R.id.introOtherIconIV);
                // Scales the icon about its centre to 1% width and 10% height while the whole
                // overlay fades out over the same 800 ms.
                Animation shrinkIconAnimation = new ScaleAnimation(1.0f, 0.01f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                shrinkIconAnimation.setInterpolator(new AccelerateInterpolator());
                shrinkIconAnimation.setFillAfter(true);
                shrinkIconAnimation.setDuration(animationLength);

                iconIV.startAnimation(shrinkIconAnimation);

                Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
                fadeOutAnimation.setFillAfter(true);
                fadeOutAnimation.setDuration(animationLength);

                introOtherRL.startAnimation(fadeOutAnimation);

                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // remove the whole view
                        if (introOtherRL != null) {
                            ViewGroup parent = (ViewGroup) introOtherRL.getParent();
                            parent.removeView(introOtherRL);
                        }
                        introOtherRL = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }, glowAnimationLength + 300 + glowTextHideOffset + 1500);
    }

    /**
     * Rebuilds the nav bar for the fragment on top of the back stack. The bar colour is set first
     * if given, every control is reset to its default, and then the branch for the top entry's
     * name sets the title and extra controls. navBarTV is not reset, so a screen without a branch,
     * and SearchFragment, keep the previous title. Callers that only added a fragment pass
     * calledByPop false; back and payment return pass true.
     */
    public void updateNavBar(String colorHexString, boolean calledByPop) {

        if (colorHexString != null) {
            // the color string may or may not start with a '#' sign
            if (colorHexString.substring(0, 1).equals("#")) {
                navBarRL.setBackgroundColor(Color.parseColor(colorHexString));
            } else {
                navBarRL.setBackgroundColor(Color.parseColor("#" + colorHexString));
            }
        }

        // Defaults for every screen: drawer button visible, right icons and label hidden with null
        // tags, no segment control, no search field, and empty tablet titles. The branches below
        // only turn on what their screen needs.
        navButtonLeft1.setVisibility(View.VISIBLE);
        navButtonRight1.setVisibility(View.INVISIBLE);
        navButtonRight1.setTag(null);
        navButtonRight2.setVisibility(View.GONE);
        navButtonRight2.setTag(null);
        navBarSegment.setVisibility(View.GONE);
        navBarSearchET.setVisibility(View.GONE);
        navBarTabletLeftTV.setText("");
        navBarTabletRightTV.setText("");

        navButtonRightLabelTV.setVisibility(View.INVISIBLE);

        FragmentManager fragmentManager = this.getFragmentManager();
        int fragmentCount = fragmentManager.getBackStackEntryCount();
        // With an empty back stack the controls keep their reset state and no broadcast is sent.
        if (fragmentCount > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentCount - 1);
            String fragmentName = backStackEntry.getName();

            // when a fragment is popped, send a local broadcast so listeners know which fragment is on top
            if (calledByPop) {
                Intent broadcastIntent = new Intent("BackStackPopChange");
                broadcastIntent.putExtra("TopFragmentName", fragmentName);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }

            // An AccountFragment in checkout mode is titled checkout and offers a Next button;
            // otherwise it is titled profile.
            if (fragmentName.equals("AccountFragment")) {
                AccountFragment tempFragment = (AccountFragment) fragmentManager.findFragmentByTag(fragmentName);

                if (tempFragment.checkoutMode == true) {
                    navBarTV.setText(getString(R.string.checkout));

                    navButtonRightLabelTV.setText(getString(R.string.next));
                    navButtonRightLabelTV.setTag("Next");
                    navButtonRightLabelTV.setVisibility(View.VISIBLE);
                } else {
                    navBarTV.setText(getString(R.string.profile));
                }
            } else if (fragmentName.equals("AddressFragment")) {
                navBarTV.setText(getString(R.string.address));

                navButtonRightLabelTV.setText(getString(R.string.save));
                navButtonRightLabelTV.setTag("Save");
                navButtonRightLabelTV.setVisibility(View.VISIBLE);
            } else if (fragmentName.equals("AgentsFragment")) {
                navBarTV.setText(getString(R.string.agent));
            } else if (fragmentName.equals("CartFragment")) {
                // A CartFragment holding a transaction is titled transaction detail; one without a
                // transaction is titled cart.
                CartFragment tempFragment = (CartFragment) fragmentManager.findFragmentByTag(fragmentName);

                if (tempFragment.transaction == null) {
                    navBarTV.setText(getString(R.string.cart));
                } else {
                    navBarTV.setText(getString(R.string.transaction_detail));
                }

            } else if (fragmentName.equals("CategoriesFragment")) {
                navBarTV.setText(getString(R.string.categories));
            } else if (fragmentName.equals("FullScreenImageFragment")) {
                navBarTV.setText(getString(R.string.supplement_info));
            } else if (fragmentName.equals("PaymentFragment")) {
                navBarTV.setText(getString(R.string.payment));
                // Hiding the drawer button on the payment screen also disables the menu-key
                // shortcut in onKeyDown, which checks this visibility.
                navButtonLeft1.setVisibility(View.INVISIBLE);
            } else if (fragmentName.equals("StackFragment")) {
                StackFragment tempFragment = (StackFragment) fragmentManager.findFragmentByTag(fragmentName);
                // The title comes from the data held by the fragment, so the fragment must already
                // have its object set when this runs.
                navBarTV.setText(tempFragment.stackRO.getName());
            } else if (fragmentName.equals("SubcategoriesFragment")) {
                SubcategoriesFragment tempFragment = (SubcategoriesFragment) fragmentManager.findFragmentByTag(fragmentName);
                navBarTV.setText(tempFragment.parentCategory.getName());
            } else if (fragmentName.equals("SubcategoriesTabletFragment")) {
                SubcategoriesTabletFragment tempFragment = (SubcategoriesTabletFragment) fragmentManager.findFragmentByTag(fragmentName);

                // Without a selected subcategory the central title is used; with one the tablet
                // titles show "subcategories" and the subcategory name, and sort and location
                // become available.
                if (tempFragment.selectedSubcategory == null) {
                    navBarTV.setText(getString(R.string.subcategories));
                } else {
                    navBarTV.setText("");
                    navBarTabletLeftTV.setText(getString(R.string.subcategories));
                    navBarTabletRightTV.setText(tempFragment.selectedSubcategory.getName());

                    showNavRightButtons(false);
                }

                // The main colour is applied here even if colorHexString set another colour above.
                navBarRL.setBackgroundColor(getResources().getColor(R.color.app_main_color));
            } else if (fragmentName.equals("CompaniesFragment")) {
                // Company lists are titled brands in fitness builds and companies otherwise, with
                // sort and location buttons.
                if (AppSupport.getInstance().targetIsFitness == true) {
                    navBarTV.setText(getString(R.string.brands));
                }
                else {
                    navBarTV.setText(getString(R.string.companies));
                }
                navBarRL.setBackgroundColor(getResources().getColor(R.color.app_main_color));

                showNavRightButtons(false);

            } else if (fragmentName.equals("CompanyMainFragment")) {
                CompanyMainFragment tempFragment = (CompanyMainFragment) fragmentManager.findFragmentByTag(fragmentName);
                navBarTV.setText(tempFragment.company.getName());
            } else if (fragmentName.equals("CompanyDetailFragment")) {
                CompanyDetailFragment tempFragment = (CompanyDetailFragment) fragmentManager.findFragmentByTag(fragmentName);
                navBarTV.setText(tempFragment.company.getName());
            } else if (fragmentName.equals("CompanyTabletFragment")) {
                CompanyTabletFragment tempFragment = (CompanyTabletFragment) fragmentManager.findFragmentByTag(fragmentName);
                navBarTV.setText(tempFragment.company.getName());

                // The tablet company screen shows sort and location only while it is listing
                // products.
                if (tempFragment.showingProducts == true) {
                    showNavRightButtons(false);
                }
            } else if (fragmentName.equals("GenericInfoFragment")) {
                GenericInfoFragment tempFragment = (GenericInfoFragment) fragmentManager.findFragmentByTag(fragmentName);
                navBarTV.setText(tempFragment.title);
            } else if (fragmentName.equals("ProductsFragment")) {
                // Title priority: services, then promotions, then near me, then products. Product
                // lists pass true, so they get the sort button but never the location button.
                ProductsFragment tempFragment = (ProductsFragment) fragmentManager.findFragmentByTag(fragmentName);
                if (tempFragment.servicesOnly == true) {
                    navBarTV.setText(getString(R.string.services));
                }
                else if (tempFragment.promoItemsOnly == true) {
                    navBarTV.setText(getString(R.string.promotions));
                }
                else if (tempFragment.nearMeMode == true) {
                    navBarTV.setText(getString(R.string.near_me));
                }
                else {
                    navBarTV.setText(getString(R.string.products));
                }

                showNavRightButtons(true);
            } else if (fragmentName.equals("ProductsTabletFragment")) {
                ProductsTabletFragment tempFragment = (ProductsTabletFragment) fragmentManager.findFragmentByTag(fragmentName);
                if (tempFragment.servicesOnly == true) {
                    navBarTV.setText(getString(R.string.services));
                }
                else if (tempFragment.promoItemsOnly == true) {
                    navBarTV.setText(getString(R.string.promotions));
                }
                else if (tempFragment.nearMeMode == true) {
                    navBarTV.setText(getString(R.string.near_me));
                }
                else {
                    navBarTV.setText(getString(R.string.products));
                }

                showNavRightButtons(true);
            } else if (fragmentName.equals("ProductDetailFragment")) {
                ProductDetailFragment tempFragment = (ProductDetailFragment) fragmentManager.findFragmentByTag(fragmentName);
                navBarTV.setText(tempFragment.product.getName());
            } else if (fragmentName.equals("PromotionsFragment")) {
                // toggle() on an unchecked RadioButton checks it and does nothing when it is
                // already checked, so a newly shown screen starts on the left segment while a
                // screen reached by a pop keeps its selection.
                segmentLeftB.setText(R.string.products);
                segmentRightB.setText(R.string.stacks);
                navBarSegment.setVisibility(View.VISIBLE);
                if (calledByPop != true) {
                    // select the left segment unless returning from a popped fragment
                    segmentLeftB.toggle();
                }
                navBarTV.setText(getString(R.string.promotions));

                // Fitness builds get only the sort button here; other builds also get location
                // when the device has GPS.
                if (AppSupport.getInstance().targetIsFitness == true) {
                    showNavRightButtons(true);
                }
                else {
                    showNavRightButtons(false);
                }
            } else if (fragmentName.equals("SubProductDetailFragment")) {
                SubProductDetailFragment tempFragment = (SubProductDetailFragment) fragmentManager.findFragmentByTag(fragmentName);
                navBarTV.setText(tempFragment.subProduct.getName());
            } else if (fragmentName.equals("FavoritesFragment")) {
                // Favorites uses the same segment pattern, labelled brands and products.
                segmentLeftB.setText(R.string.brands);
                segmentRightB.setText(R.string.products);
                navBarSegment.setVisibility(View.VISIBLE);
                if (calledByPop != true) {
                    // select the left segment unless returning from a popped fragment
                    segmentLeftB.toggle();
                }
                navBarTV.setText(getString(R.string.favourites));

                if (AppSupport.getInstance().targetIsFitness == true) {
                    showNavRightButtons(true);
                }
                else {
                    showNavRightButtons(false);
                }
            } else if (fragmentName.equals("SearchFragment")) {
                segmentLeftB.setText(R.string.brands);
                segmentRightB.setText(R.string.products);
                navBarSegment.setVisibility(View.VISIBLE);
                if (calledByPop != true) {
                    // select the left segment unless returning from a popped fragment
                    segmentLeftB.toggle();
                }
                // The search screen shows the search field; searches are sent from the editor
                // listener set up in onCreate.
                navBarSearchET.setVisibility(View.VISIBLE);

                if (AppSupport.getInstance().targetIsFitness == true) {
                    showNavRightButtons(true);
                }
                else {
                    showNavRightButtons(false);
                }
            } else if (fragmentName.equals("SettingsFragment")) {
                navBarTV.setText(getString(R.string.settings));
            } else if (fragmentName.equals("ShippingOptionsFragment")) {
                navBarTV.setText(getString(R.string.shipping_options));
            } else if (fragmentName.equals("SimpleItemListFragment")) {
                SimpleItemListFragment tempFragment = (SimpleItemListFragment) fragmentManager.findFragmentByTag(fragmentName);
                // A SimpleItemListFragment supplies its own title through its tag field.
                navBarTV.setText(tempFragment.tag);
            } else if (fragmentName.equals("FAQFragment")) {
                navBarTV.setText(getString(R.string.faq));
            } else if (fragmentName.equals("ShippingFragment")) {
                // The shipping screen is titled checkout and gets a Next button tagged "Next",
                // like the account screen in checkout mode.
                navBarTV.setText(getString(R.string.checkout));

                navButtonRightLabelTV.setText(getString(R.string.next));
                navButtonRightLabelTV.setTag("Next");
                navButtonRightLabelTV.setVisibility(View.VISIBLE);
            } else if (fragmentName.equals("StacksFragment")) {
                // Stacks use the segment control for male and female without any right-side
                // buttons.
                segmentLeftB.setText(R.string.male);
                segmentRightB.setText(R.string.female);
                navBarSegment.setVisibility(View.VISIBLE);
                if (calledByPop != true) {
                    // select the left segment unless returning from a popped fragment
                    segmentLeftB.toggle();
                }
                navBarTV.setText(getString(R.string.stacks));
            } else if (fragmentName.equals("SubProductsFragment")) {
                SubProductsFragment tempFragment = (SubProductsFragment) fragmentManager.findFragmentByTag(fragmentName);
                navBarTV.setText(tempFragment.parentProduct.getName());

                showNavRightButtons(true);
            } else if (fragmentName.equals("SubProductsTabletFragment")) {
                SubProductsTabletFragment tempFragment = (SubProductsTabletFragment) fragmentManager.findFragmentByTag(fragmentName);
                // The sub-list title follows the parent product's service flag: sub services for a
                // service, sub products otherwise.
                if (tempFragment.parentProduct.isService()) {
                    navBarTV.setText(getString(R.string.sub_services));
                }
                else {
                    navBarTV.setText(getString(R.string.sub_products));
                }

                showNavRightButtons(true);
            } else if (fragmentName.equals("TransactionsFragment")) {
                navBarTV.setText(getString(R.string.purchases));
            }
        }
    }
}
