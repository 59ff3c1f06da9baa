/*
 * Tablet screen for one category: it shows the category image, a strip of native ads or a Google
 * banner, and a nested subcategory list, then adds a companies pane once a subcategory is picked.
 * onCreateView builds the views and fills nativeAds, which the pager adapter, the arrow buttons
 * and the auto-advance runnable all read. onResume registers two local broadcast receivers and,
 * with two or more native ads, starts a self-reposting 3-second advance; onPause stops the advance
 * and unregisters both receivers. A "SubcategorySelected" broadcast drives
 * updateUIForSelectedSubcategory, which animates in and creates the companies fragment on first
 * use and afterwards only passes it the new subcategory.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.Realm.Advert;
import valtetec.wischual.com.jt.Realm.Category;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;

public class SubcategoriesTabletFragment extends Fragment {

    // Static class properties
    private static final String LOGTAG = SubcategoriesTabletFragment.class.getSimpleName();

    // Properties
    public Category parentCategory;
    /**
     * Set by the selection receiver before each UI update; the delayed companies-fragment creation
     * reads this field rather than its parameter, so it uses whichever subcategory was selected
     * last when it fires.
     */
    public Subcategory selectedSubcategory;
    /**
     * Filled in onCreateView, so onResume depends on onCreateView having run. Its size picks the
     * native pager (one or more) or the Google banner (none), and only two or more turn on arrows
     * and auto-advance.
     */
    private ArrayList<Advert> nativeAds;
    /**
     * Assigned only when there is at least one native ad; otherwise it stays null.
     */
    private ViewPager nativeAdsVP;
    /**
     * Created lazily in performOnResumeActions and only with two or more ads, so it may be null
     * when onPause runs.
     */
    private Handler adsAnimationHandler;
    /**
     * Null until the delayed transaction in updateUIForSelectedSubcategory runs; once set, later
     * selections update this fragment in place.
     */
    private CompaniesFragment companiesFragment;
    /**
     * Set on the first selection and not cleared, it covers the 300 ms before companiesFragment
     * exists, so a second selection in that window doesn't restart the animations; the delayed
     * code still picks up that newer selectedSubcategory.
     */
    private boolean companiesTransitionPending;
    private FrameLayout companiesContainerFL;
    private FrameLayout subcatsContainerFL;

    // Runnables
    private Runnable adsAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // The page on screen now is the one being counted as displayed.
            final int currentAdIndex = nativeAdsVP.getCurrentItem();
            // nativeAds is only non-empty here because the runnable is posted only when it holds
            // two or more ads.
            Advert currentAd = nativeAds.get(currentAdIndex);
            Date displayDate = new Date();
            // Records MetricTypeAdImpression, the display of an ad. The click handler in the
            // adapter records MetricTypeAdView.
            DataManager.getInstance().recordMetric(DataManager.MetricTypeAdImpression, currentAd.getId(), displayDate, null);
            // Realm objects can only be changed inside a write transaction, so the display date is
            // set between begin and commit.
            DataManager.getInstance().generalRealm.beginTransaction();
            currentAd.setUserDisplayDate(displayDate);
            DataManager.getInstance().generalRealm.commitTransaction();
            // Wraps around: with 3 ads, index 0 goes to 1, 1 to 2, and 2 back to 0.
            if(currentAdIndex < nativeAds.size() - 1) {
                nativeAdsVP.setCurrentItem(currentAdIndex + 1);
            } else {
                nativeAdsVP.setCurrentItem(0);
            }
            // Reposting itself keeps the cycle going every 3 seconds until performOnPauseActions
            // removes it.
            adsAnimationHandler.postDelayed(this, 3000);
        }
    };

    // Broadcast receivers
    private BroadcastReceiver backStackPopChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String frontFragmentTag = intent.getStringExtra("TopFragmentName");
            // The activity's back stack names this screen by its simple class name. A match means
            // this screen is back on top after a pop, so auto-advance restarts. A broadcast
            // without the extra would throw here.
            if(frontFragmentTag.equals(SubcategoriesTabletFragment.class.getSimpleName())) {
                performOnResumeActions();
            }
        }
    };
    private BroadcastReceiver subcategorySelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without the extra the id is 0, and the query then simply looks for a subcategory
            // with id 0.
            long selectedSubcategoryId = intent.getLongExtra("SubcategoryROID", 0);
            ArrayList<Number> ids = new ArrayList<Number>();
            ids.add(selectedSubcategoryId);
            // The lookup takes a list of ids, so the single id is wrapped in a one-element list.
            RealmResults subcats = DataManager.getInstance().resultsForRealmQuery(null, "Subcategory", "id", ids);
            // An id with no stored subcategory leaves the screen unchanged.
            if(subcats.size() > 0) {
                selectedSubcategory = (Subcategory)subcats.get(0);
                updateUIForSelectedSubcategory(selectedSubcategory);
                ((MainActivity)getActivity()).updateNavBar(null, false);
            }
        }
    };

    /*************************************************
     * INITIALIZER(S)
     ************************************************/
    public static SubcategoriesTabletFragment newInstance(Category category) {
        // A fragment recreated by the system has no parentCategory set, which onCreateView handles
        // through the arguments below.
        SubcategoriesTabletFragment fragment = new SubcategoriesTabletFragment();
        fragment.parentCategory = category;
        // The category's id is kept in the arguments, so a fragment recreated by the system finds
        // its category again.
        Bundle args = new Bundle();
        args.putLong("categoryID", category.getId());
        fragment.setArguments(args);
        return fragment;
    }

    /*************************************************
     * FRAGMENT METHODS
     ************************************************/
    // Main
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.subcategories_tablet, container, false);

        // Null after the system recreates this fragment through its default constructor; the
        // category is then reloaded by the id saved in the arguments.
        if (this.parentCategory == null) {
            this.parentCategory = DataManager.getInstance().generalRealm.where(Category.class).equalTo("id", getArguments().getLong("categoryID")).findFirst();
        }

        // Set category image
        ImageView categoriesTabletIV = (ImageView)rootView.findViewById(R.id.subcategoriesTabletIV);
        if(this.parentCategory.getImage() != null) {
            String imageName = this.parentCategory.getImage().getImage();
            // Loads the "_thumbnail" variant of the image file name rather than the full image.
            imageName = AppSupport.getInstance().appendPostfixToFilename(imageName, "_thumbnail");
            Picasso.with(getActivity()).load(imageName).into(categoriesTabletIV);
        }

        // Set ads
        this.nativeAds = DataManager.getInstance().nativeAdsToDisplay(true);
        if(this.nativeAds.size() > 0) {
            this.nativeAdsVP = (ViewPager)rootView.findViewById(R.id.subcategoriesAdsVP);
            AdsPagerAdapter pagerAdapter = new AdsPagerAdapter(getActivity());
            this.nativeAdsVP.setAdapter(pagerAdapter);
            ImageView adsLeftIV = (ImageView)rootView.findViewById(R.id.subcategoriesAdLeftIV);
            ImageView adsRightIV = (ImageView)rootView.findViewById(R.id.subcategoriesAdRightIV);
            // With exactly one ad the arrows keep their layout visibility and no listeners are
            // attached.
            if(this.nativeAds.size() > 1) {
                // More than one ad, so display paging controls.
                adsLeftIV.setVisibility(View.VISIBLE);
                adsRightIV.setVisibility(View.VISIBLE);

                // Add click listeners for previous and next controls.
                adsLeftIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentIndex = nativeAdsVP.getCurrentItem();
                        // Stepping back from the first ad wraps to the last one, mirroring the
                        // right arrow and the auto-advance.
                        if(currentIndex == 0) {
                            nativeAdsVP.setCurrentItem(nativeAds.size() - 1);
                        } else {
                            nativeAdsVP.setCurrentItem(currentIndex - 1);
                        }
                    }
                });
                adsRightIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentIndex = nativeAdsVP.getCurrentItem();
                        if(currentIndex == nativeAds.size() - 1) {
                            nativeAdsVP.setCurrentItem(0);
                        } else {
                            nativeAdsVP.setCurrentItem(currentIndex + 1);
                        }
                    }
                });
            }
        } else {
            // Adjust the size of the ads container relative layout and load a google ad.
            RelativeLayout adRL = (RelativeLayout)rootView.findViewById(R.id.subcategoriesTabletAdsContainerRL);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)adRL.getLayoutParams();
            int currentScreenHeightDP = AppSupport.getInstance().currentScreenHeightDP();
            // Banner height follows the screen height in dp: 380 gives 32 dp, 600 gives 50 dp, and
            // 800 gives 90 dp, each converted to pixels.
            if(currentScreenHeightDP <= 400) {
                params.height = AppSupport.getInstance().pixelsForDP(32);
            } else if(currentScreenHeightDP > 400 && currentScreenHeightDP <= 720) {
                params.height = AppSupport.getInstance().pixelsForDP(50);
            } else {
                params.height = AppSupport.getInstance().pixelsForDP(90);
            }
            AdView adView = (AdView) rootView.findViewById(R.id.subcategoriesGAV);
            adView.setVisibility(AdView.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // Set companies container layout and subcategories container layout
        this.companiesContainerFL = (FrameLayout)rootView.findViewById(R.id.subcategoriesTabletCompaniesFL);
        this.subcatsContainerFL = (FrameLayout)rootView.findViewById(R.id.subcategoriesTabletSubcatsFL);

        // Add the subcategories fragment
        FragmentManager subcatsFM = getChildFragmentManager();
        SubcategoriesFragment subcatsFragment = SubcategoriesFragment.newInstance(this.parentCategory);
        String fragmentTag = subcatsFragment.getClass().getSimpleName();
        subcatsFM.beginTransaction().replace(R.id.subcategoriesTabletSubcatsFL, subcatsFragment, fragmentTag).commit();

        // Before finishing up, briefly pause then hide the background colors.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RelativeLayout mainRL = (RelativeLayout)rootView.findViewById(R.id.subcategoriesMainRL);
                mainRL.setBackgroundColor(Color.TRANSPARENT);
            }
        }, 200);
        return rootView;
    }
    @Override
    public void onPause() {
        Log.d(LOGTAG, "ON PAUSE");
        // Stopping auto-advance first means no further ad impressions are recorded while this
        // screen is paused.
        performOnPauseActions();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backStackPopChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(subcategorySelectedReceiver);
        super.onPause();
    }
    @Override
    public void onResume() {
        Log.d(LOGTAG, "ON RESUME");
        super.onResume();
        // Registering here and unregistering in onPause limits both receivers to the time this
        // screen is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backStackPopChangeReceiver, new IntentFilter("BackStackPopChange"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(subcategorySelectedReceiver, new IntentFilter("SubcategorySelected"));
        performOnResumeActions();
    }

    /*************************************************
     * PRIVATE HELPER METHODS
     *************************************************/
    private void performOnPauseActions() {
        // The handler is null when there were fewer than two ads, as no advance was ever
        // scheduled.
        if(this.adsAnimationHandler != null) {
            this.adsAnimationHandler.removeCallbacks(this.adsAnimationRunnable);
        }
    }
    /**
     * Also called from the back-stack receiver while already resumed. Any callback still queued is
     * removed first.
     */
    private void performOnResumeActions() {
        Log.d(LOGTAG, "PERFORMING ON RESUME ACTIONS");
        // The first advance happens 3 seconds after resuming, not immediately.
        if(this.nativeAds.size() > 1) {
            if(this.adsAnimationHandler == null) {
                this.adsAnimationHandler = new Handler();
            }
            this.adsAnimationHandler.removeCallbacks(this.adsAnimationRunnable);
            this.adsAnimationHandler.postDelayed(this.adsAnimationRunnable, 3000);
        }
    }
    /**
     * First call runs a one-time transition: background image and overlay fade out over 300 ms,
     * the subcategory list slides left, then the companies pane fades in and its fragment is
     * added.
     */
    private void updateUIForSelectedSubcategory(final Subcategory selectedSubcat) {
        if(this.companiesFragment == null) {
            // This is the first time a subcategory was selected.
            if(this.companiesTransitionPending) {
                return;
            }
            // Set before the animations start, so a selection arriving during them returns at the
            // check above.
            this.companiesTransitionPending = true;
            final ImageView backgroundIV = (ImageView)getView().findViewById(R.id.subcategoriesTabletIV);
            AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeAnimation.setDuration(300);
            fadeAnimation.setInterpolator(new LinearInterpolator());
            fadeAnimation.setFillAfter(true);
            backgroundIV.startAnimation(fadeAnimation);

            // Fade out overlay view
            final View backgroundOverlayV = getView().findViewById(R.id.subcategoriesTabletImageOverlayV);
            backgroundOverlayV.startAnimation(fadeAnimation);

            // Move subcategories to the left
            TranslateAnimation slideAnimation = new TranslateAnimation(0, -this.subcatsContainerFL.getLeft(), 0, 0);
            slideAnimation.setDuration(300);
            slideAnimation.setInterpolator(new DecelerateInterpolator());
            slideAnimation.setFillAfter(true);
            this.subcatsContainerFL.startAnimation(slideAnimation);

            // Fade in the companies container.
            AlphaAnimation companyFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            companyFadeInAnimation.setDuration(500);
            // The 300 ms offset makes the 500 ms fade-in begin once the fades and slide finish, so
            // the whole transition takes 800 ms.
            companyFadeInAnimation.setStartOffset(300);
            companyFadeInAnimation.setInterpolator(new LinearInterpolator());
            companyFadeInAnimation.setFillAfter(true);
            this.companiesContainerFL.startAnimation(companyFadeInAnimation);

            // Add the 'Companies' fragment.
            this.companiesContainerFL.setVisibility(View.VISIBLE);
            // The 300 ms delay matches the fade and slide durations, so the swap happens once they
            // have ended.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fm = getChildFragmentManager();
                    companiesFragment = CompaniesFragment.newInstance(selectedSubcategory, false, false, null);
                    String tag = companiesFragment.getClass().getSimpleName();
                    fm.beginTransaction().replace(R.id.subcategoriesTabletCompaniesFL, companiesFragment, tag).commit();

                    // Remove the background image views
                    ((ViewGroup)backgroundIV.getParent()).removeView(backgroundIV);
                    ((ViewGroup)backgroundOverlayV.getParent()).removeView(backgroundOverlayV);

                    // Set alignment of sub cats
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)subcatsContainerFL.getLayoutParams();
                    // Clearing the animation drops the filled-after slide offset, and the rule
                    // change below aligns the container left, where the slide ended.
                    subcatsContainerFL.clearAnimation();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                }
            }, 300);
        } else {
            // The subcategory-companies hierarchy is already in place. So just refresh the data for
            // companies fragment (no need to re-add).
            companiesFragment.updateSubcategory(selectedSubcat);
        }
    }

    /*************************************************
     * VIEW PAGER ADAPTER
     *************************************************/
    class AdsPagerAdapter extends PagerAdapter {

        /**
         * Used for Picasso image loading in instantiateItem.
         */
        Context context;
        LayoutInflater mLayoutInflater;

        /*************************************************
         * INITIALIZATION / LIFECYCLE
         *************************************************/
        public AdsPagerAdapter(Context context) {
            this.context = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /*************************************************
         * TABLE VIEW DATA SOURCE
         *************************************************/
        @Override
        public int getCount() {
            return nativeAds.size();
        }

        /*************************************************
         * VIEW PAGER ADAPTER METHODS
         *************************************************/
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page's view itself as the key, so identity comparison is
            // enough.
            return (view == (ImageView)object);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Advert ad = nativeAds.get(position);
            View itemView = mLayoutInflater.inflate(R.layout.pager_iv, container, false);
            ImageView adIV = (ImageView)itemView;
            // The ad is stored as the view's tag so the click listener can find it from the
            // clicked view alone.
            adIV.setTag(ad);

            // Set the ad image.
            String nativeImageNameString = ad.getImage() != null ? ad.getImage().getImage() : null;
            if(nativeImageNameString != null) {
                nativeImageNameString = AppSupport.getInstance().appendPostfixToFilename(nativeImageNameString, "_thumbnail");
                Picasso.with(context).load(nativeImageNameString).into(adIV);
            }
            // PagerAdapter requires each page to be added to the container here; destroyItem
            // removes it again.
            container.addView(adIV);

            // Handle the click event on the image.
            adIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Advert clickedAd = (Advert)v.getTag();
                    DataManager.getInstance().recordMetric(DataManager.MetricTypeAdView, clickedAd.getId(), new Date(), null);
                    // The click metric is recorded for every click, but a link opens only when it
                    // is non-null and non-empty.
                    if(clickedAd.getWeblink() != null && clickedAd.getWeblink().length() > 0) {
                        AppSupport.getInstance().openWebLink(getActivity(), clickedAd.getWeblink());
                    }
                }
            });
            return adIV;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView)object);
        }
    }
}
