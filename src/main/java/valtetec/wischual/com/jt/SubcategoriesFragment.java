/*
 * Lists the subcategories of one category and, on phones, shows an ad strip above the list.
 * Tapping a subcategory opens its companies. For a subcategory named "stacks", it first rebuilds
 * each company's list of associated stacks inside a Realm transaction and gathers the ids of
 * companies whose products fall under this category. On tablets the choice is broadcast; on phones
 * a CompaniesFragment is pushed. When more than one native ad exists, a Handler chain turns the ad
 * pager every 3000 ms, recording an impression each time. onPause stops that chain, and onResume
 * or a matching back-stack broadcast restarts it.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.Realm.Advert;
import valtetec.wischual.com.jt.Realm.Category;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Realm.StackItem;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.RealmBaseAdapter;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class SubcategoriesFragment extends Fragment {

    private static final String LOGTAG = "SubcategoriesFragment";
    /**
     * Set directly by newInstance, but null when the system recreates the fragment. onCreateView
     * then looks it up again from the "categoryID" argument.
     */
    public Category parentCategory;

    /**
     * Assigned only on phones with at least one native ad. The arrow listeners and the rotation
     * runnable read it, and rotation only starts when there is more than one ad, so it is set
     * whenever they run.
     */
    ViewPager nativeAdsVP;

    /**
     * Created lazily the first time performOnResumeActions sees more than one ad. It stays null
     * otherwise, which is why performOnPauseActions checks it.
     */
    private Handler adsAnimationHandler;

    /**
     * Shared by the pager adapter, the arrow listeners and the rotation runnable. onCreateView
     * resets it to an empty list first, so on tablets, or with no ads, the size checks in
     * performOnResumeActions find nothing to rotate.
     */
    private ArrayList<Advert> nativeAds;

    /**
     * Sets parentCategory on the new instance and keeps its id in the arguments, so a fragment
     * recreated by the system finds its category again.
     */
    public static SubcategoriesFragment newInstance(Category category) {
        SubcategoriesFragment subcategoriesFragment = new SubcategoriesFragment();
        subcategoriesFragment.parentCategory = category;
        Bundle args = new Bundle();
        args.putLong("categoryID", category.getId());
        subcategoriesFragment.setArguments(args);
        return subcategoriesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs the Realm lookup only after recreation, when newInstance did not set the field.
        if (parentCategory == null) {
            parentCategory = DataManager.getInstance().generalRealm.where(Category.class).equalTo("id", getArguments().getLong("categoryID")).findFirst();
        }

        View mainView = inflater.inflate(R.layout.subcategories, container, false);

        // Turns the category's subcategory list into a query result, then sorts it by name. The
        // adapter and the click handler below both use this same results object, so a clicked list
        // position maps to the subcategory shown at that row.
        ArrayList<Long> subcategoryIDs = DataManager.getInstance().idValuesForRealmObjects(parentCategory.getSubcategories(), null);
        final RealmResults<Subcategory> subcategories = DataManager.getInstance().resultsForRealmQuery(null, "Subcategory", "id", subcategoryIDs);
        subcategories.sort("name");

        nativeAds = new ArrayList<>();

        // On tablets the ad container is not made visible and nativeAds stays empty, so neither
        // the pager nor the banner is set up.
        if (AppSupport.getInstance().isTablet == false) {

            RelativeLayout subcategoriesAdsRL = (RelativeLayout)mainView.findViewById(R.id.subcategoriesAdsContainerRL);
            subcategoriesAdsRL.setVisibility(View.VISIBLE);

            nativeAds = DataManager.getInstance().nativeAdsToDisplay(true);
            if (nativeAds.size() > 0) {

                nativeAdsVP = (ViewPager)mainView.findViewById(R.id.subcategoriesAdsVP);

                AdsPagerAdapter adsPagerAdapter = new AdsPagerAdapter(getActivity());
                nativeAdsVP.setAdapter(adsPagerAdapter);

                ImageView nativeAdLeftIV = (ImageView)mainView.findViewById(R.id.subcategoriesAdLeftIV);
                ImageView nativeAdRightIV = (ImageView)mainView.findViewById(R.id.subcategoriesAdRightIV);

                // Arrows appear only when there is something to page to. Both arrows wrap around:
                // with 3 ads, left from page 0 goes to page 2, and right from page 2 goes to page
                // 0.
                if (nativeAds.size() > 1) {

                    nativeAdLeftIV.setVisibility(View.VISIBLE);
                    nativeAdRightIV.setVisibility(View.VISIBLE);

                    nativeAdLeftIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            int index = nativeAdsVP.getCurrentItem();
                            if (index == 0) {
                                nativeAdsVP.setCurrentItem(nativeAds.size() - 1);
                            } else {
                                nativeAdsVP.setCurrentItem(index - 1);
                            }
                        }
                    });

                    nativeAdRightIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            int index = nativeAdsVP.getCurrentItem();
                            if (index == nativeAds.size() - 1) {
                                nativeAdsVP.setCurrentItem(0);
                            } else {
                                nativeAdsVP.setCurrentItem(index + 1);
                            }
                        }
                    });
                }
            } else {

                // With no native ads, a banner AdView is shown instead, and the container height
                // follows screen height in dp. For example, 400 dp gives 32 dp, 600 dp gives 50
                // dp, and 800 dp gives 90 dp.
                RelativeLayout.LayoutParams subcategoriesAdsContainerRLParams = (RelativeLayout.LayoutParams)subcategoriesAdsRL.getLayoutParams();
                int screenHeightDP = AppSupport.getInstance().currentScreenHeightDP();
                if (screenHeightDP <= 400) {
                    subcategoriesAdsContainerRLParams.height = AppSupport.getInstance().pixelsForDP(32);
                }
                else if ((screenHeightDP > 400) && (screenHeightDP <= 720)) {
                    subcategoriesAdsContainerRLParams.height = AppSupport.getInstance().pixelsForDP(50);
                }
                else {
                    subcategoriesAdsContainerRLParams.height = AppSupport.getInstance().pixelsForDP(90);
                }

                AdView adView = (AdView)mainView.findViewById(R.id.subcategoriesGAV);
                adView.setVisibility(View.VISIBLE);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }

        ListView lv = (ListView)mainView.findViewById(R.id.subcategoriesLV);
        SubcategoriesAdapter subcategoriesAdapter = new SubcategoriesAdapter(getActivity(), subcategories, false);
        lv.setAdapter(subcategoriesAdapter);
        // Records a view metric, works out which companies to show, and then either shows a "no
        // companies" dialog or navigates. The nav bar update at the end runs only when navigation
        // happened.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Subcategory subcategory = subcategories.get(position);
                DataManager.getInstance().recordMetric(DataManager.MetricTypeSubcategoryView, subcategory.getId(), new Date(), null);

                HashSet<Long> companyROIDs = null;

                boolean displayStacks = false;
                // The comparison ignores case, so "Stacks" or "STACKS" also takes this path.
                if (subcategory.getName().equalsIgnoreCase("stacks") == true) {
                    displayStacks = true;

                    Log.d(LOGTAG, "aaa0");

                    // One transaction wraps every write below: clearing associations, back-linking
                    // stack items and adding stacks to companies. It is committed once the whole
                    // rebuild finishes.
                    DataManager.getInstance().generalRealm.beginTransaction();

                    // Clears every company's stack associations so the lists are rebuilt from
                    // scratch on each tap. Without this, stacks added on an earlier tap would
                    // remain.
                    RealmResults<Company> associatedCompanyMOs = DataManager.getInstance().generalRealm.where(Company.class).findAll();
                    for (int i = 0; i < associatedCompanyMOs.size(); i++) {

                        (associatedCompanyMOs.get(i)).setAssociatedStackMOs(null);
                    }

                    companyROIDs = new HashSet<>();

                    RealmResults<Stack> stacks = DataManager.getInstance().generalRealm.where(Stack.class).findAll();

                    ArrayList<StackItem> stackItems = new ArrayList<>();
                    // Points each stack item back to its owning stack, because the loop further
                    // down reads stackItem.getStack() to decide which stack to attach to a
                    // company.
                    for (int i = 0; i < stacks.size(); i++) {

                        Stack stack = stacks.get(i);

                        RealmList<StackItem> associatedStackItemMOs = stack.getStackItems();
                        for (int j = 0; j < associatedStackItemMOs.size(); j++) {

                            StackItem stackItem = associatedStackItemMOs.get(j);
                            stackItem.setStack(stack);
                        }

                        stackItems.addAll(stack.getStackItems());
                    }

                    for (StackItem stackItem : stackItems) {

                        // Hides the outer sorted results within this loop body only. It holds the
                        // subcategories of the item's product, or of its sub-product's parent
                        // product.
                        RealmList<Subcategory> subcategories = null;

                        // A direct product takes precedence, and the sub-product's parent is used
                        // only when there is no product. Items with neither are skipped.
                        if (stackItem.getProduct() != null) {

                            subcategories = stackItem.getProduct().getSubcategories();
                        }
                        else if ((stackItem.getSubProduct() != null) && (stackItem.getSubProduct().getParentProduct() != null)) {

                            subcategories = stackItem.getSubProduct().getParentProduct().getSubcategories();
                        }

                        if (subcategories == null) {
                            continue;
                        }

                        for (Subcategory subcategory1 : subcategories) {

                            if (subcategory1.getParent() == null) {
                                continue;
                            }

                            // Only subcategories whose parent is the category shown here count. An
                            // item whose product sits only in other categories adds no company.
                            boolean belongsInDisplayedCategory = subcategory1.getParent().getId() == parentCategory.getId();
                            if (belongsInDisplayedCategory == false) {
                                continue;
                            }

                            Company associatedCompany = null;
                            // A product without a company falls through to the sub-product's
                            // parent product. If that path also yields no company, this
                            // subcategory is skipped.
                            if ((stackItem.getProduct() != null) && (stackItem.getProduct().getCompany() != null)) {

                                associatedCompany = stackItem.getProduct().getCompany();
                            }
                            else if ((stackItem.getSubProduct() != null) && (stackItem.getSubProduct().getParentProduct() != null) && (stackItem.getSubProduct().getParentProduct().getCompany() != null)) {

                                associatedCompany = stackItem.getSubProduct().getParentProduct().getCompany();
                            }

                            if (associatedCompany == null) {
                                continue;
                            }

                            // A HashSet keeps each company id once, even when several stack items
                            // or subcategories lead to the same company.
                            companyROIDs.add(associatedCompany.getId());

                            // A linear scan by id keeps each stack at most once per company. For
                            // example, two items from stack 7 that both reach company 3 add stack
                            // 7 to company 3 only once.
                            boolean stackMOAlreadyInAssociationList = false;

                            RealmList<Stack> associatedStackMOs = associatedCompany.getAssociatedStackMOs();
                            for (Stack stack1 : associatedStackMOs) {

                                if (stack1.getId() == stackItem.getStack().getId()) {
                                    stackMOAlreadyInAssociationList = true;
                                    break;
                                }
                            }
                            if (stackMOAlreadyInAssociationList == false) {

                                associatedCompany.getAssociatedStackMOs().add(stackItem.getStack());
                            }
                        }
                    }

                    DataManager.getInstance().generalRealm.commitTransaction();
                }

                // When displayStacks is true, companyROIDs was created above, so it is non-null
                // here. In the empty case a dialog request is broadcast, and the return skips both
                // navigation and the delayed nav bar update.
                if (((displayStacks == false) && (subcategory.getCompanies().size() == 0)) || ((displayStacks == true) && (companyROIDs.size() == 0))) {

                    String noCompaniesForStackMessage = getString(R.string.no_companies);

                    Intent requestShowDialogIntent = new Intent("ShowDialog");
                    requestShowDialogIntent.putExtra("Message", noCompaniesForStackMessage);

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(requestShowDialogIntent);

                    return;
                }

                // The receiver can tell the two cases apart by the extra's key: "CompanyROIDs"
                // carries a list of ids, and "SubcategoryROID" carries a single id.
                if (AppSupport.getInstance().isTablet == true) {

                    Intent subcategorySelectedIntent = new Intent("SubcategorySelected");
                    if (displayStacks == true) {
                        subcategorySelectedIntent.putExtra("CompanyROIDs", new ArrayList<Long>(companyROIDs));
                    }
                    else {
                        subcategorySelectedIntent.putExtra("SubcategoryROID", subcategory.getId());
                    }
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(subcategorySelectedIntent);

                } else {

                    // Uses add rather than replace, so this fragment stays under the new one. The
                    // simple class name serves as both the tag and the back-stack entry name.
                    FragmentManager fragmentManager = getFragmentManager();
                    Fragment fragment;
                    if (displayStacks == true) {

                        fragment = CompaniesFragment.newInstance(null, false, false, new ArrayList<Number>(companyROIDs));
                    }
                    else {

                        fragment = CompaniesFragment.newInstance(subcategory, false, false, null);
                    }
                    String fragmentName = fragment.getClass().getSimpleName();
                    fragmentManager.beginTransaction()
                            .add(R.id.container, fragment, fragmentName)
                            .addToBackStack(fragmentName)
                            .commit();
                }

                // Posted on a new Handler 200 ms later rather than called directly. The cast
                // assumes the host activity is MainActivity.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)getActivity()).updateNavBar(null, false);
                    }
                }, 200);
            }
        });

        return mainView;
    }

    /**
     * Built with automaticUpdate set to false. Each row keeps a ViewHolder in its tag, so
     * findViewById and text styling run only when a row view is first inflated.
     */
    private class SubcategoriesAdapter extends RealmBaseAdapter<Subcategory> implements ListAdapter {
        public SubcategoriesAdapter(Context context, RealmResults<Subcategory> realmResults, boolean automaticUpdate) {
            super(context, realmResults, automaticUpdate);
        }

        private class ViewHolder {
            ImageView imageIV;
            TextView nameTV;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.subcategories_row, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.imageIV = (ImageView)convertView.findViewById(R.id.subcategoriesRowIV);
                viewHolder.nameTV = (TextView)convertView.findViewById(R.id.subcategoriesRowTV);
                viewHolder.nameTV.setTypeface(AppSupport.getInstance().fontSFDisplayMedium);
                viewHolder.nameTV.setShadowLayer(6, 0, 0, Color.argb(165,0,0,0));

                // On tablets the name is set to a 22 dp size, converted to pixels and applied with
                // COMPLEX_UNIT_PX.
                if (AppSupport.getInstance().isTablet) {

                    viewHolder.nameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(22));
                }

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Row data comes from the adapter's own results, which are the same sorted results the
            // click handler indexes.
            Subcategory subcategory = realmResults.get(position);

            viewHolder.nameTV.setText(subcategory.getName());

            // Clearing first stops a recycled row from showing the previous subcategory's image
            // while Picasso loads, or when this subcategory has no image.
            viewHolder.imageIV.setImageDrawable(null);

            if ((subcategory.getImage() != null) && (subcategory.getImage().getImage() != null)) {

                // Loads the "_thumbnail" variant of the stored image path, not the image path
                // itself.
                String thumbnailSubpathWithFileExtension = AppSupport.getInstance().appendPostfixToFilename(subcategory.getImage().getImage(), "_thumbnail");
                Picasso.with(getActivity()).load(thumbnailSubpathWithFileExtension).into(viewHolder.imageIV);
            }

            return convertView;
        }

        public RealmResults<Subcategory> getRealmResults() {
            return realmResults;
        }

    }

    /**
     * Pages are built from nativeAds on demand. Each page object is the ImageView itself, so
     * isViewFromObject compares identity and destroyItem removes the same view it was given.
     */
    class AdsPagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater mLayoutInflater;

        public AdsPagerAdapter(Context context) {
            this.context = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return nativeAds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((ImageView) object);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {

            final Advert advert = nativeAds.get(position);

            ImageView mImageView = (ImageView) mLayoutInflater.inflate(R.layout.pager_iv, container, false);
            // The Advert is stored on the view so the click listener can read it back from the
            // tapped view.
            mImageView.setTag(advert);

            String advertImageSubpath = null;
            if (advert.getImage() != null) {
                advertImageSubpath = advert.getImage().getImage();
            }

            if (advertImageSubpath != null) {

                String advertThumbnailSubpathWithFileExtension = AppSupport.getInstance().appendPostfixToFilename(advertImageSubpath, "_thumbnail");
                Picasso.with(context).load(advertThumbnailSubpathWithFileExtension).into(mImageView);
            }

            container.addView(mImageView);

            mImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Advert advert = (Advert) v.getTag();

                    // A view metric is recorded on every tap, but a link is opened only when the
                    // ad has a non-empty weblink.
                    DataManager.getInstance().recordMetric(DataManager.MetricTypeAdView, advert.getId(), new Date(), null);

                    if (advert.getWeblink() != null && advert.getWeblink().length() > 0) {

                        AppSupport.getInstance().openWebLink(getActivity(), advert.getWeblink());
                    }
                }
            });

            return mImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }
    }

    // Broadcast receivers

    private BroadcastReceiver backStackPopChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Registered only between onResume and onPause. A broadcast naming this class as the
            // top fragment restarts rotation through performOnResumeActions, and any other name is
            // ignored.
            String topFragmentName = intent.getStringExtra("TopFragmentName");
            if (topFragmentName.equals(SubcategoriesFragment.class.getSimpleName())) {
                performOnResumeActions();
            }
        }
    };

    /**
     * Each run records an impression for the page currently shown and stores the display date in a
     * transaction. It then advances with wrap-around, so with 3 ads index 2 goes to 0, and reposts
     * itself after 3000 ms. The chain continues until removeCallbacks cancels it.
     */
    private Runnable adsAnimationRunnable = new Runnable() {

        @Override
        public void run() {

            int currentItemIndex = nativeAdsVP.getCurrentItem();

            Advert advert = nativeAds.get(currentItemIndex);

            Date currentDate = new Date();
            DataManager.getInstance().recordMetric(DataManager.MetricTypeAdImpression, advert.getId(), currentDate, null);

            DataManager.getInstance().generalRealm.beginTransaction();
            advert.setUserDisplayDate(currentDate);
            DataManager.getInstance().generalRealm.commitTransaction();

            if (currentItemIndex < nativeAds.size() - 1) {

                nativeAdsVP.setCurrentItem(currentItemIndex + 1);

            } else {
                nativeAdsVP.setCurrentItem(0);
            }

            adsAnimationHandler.postDelayed(this, 3000);
        }
    };

    @Override
    public void onPause() {

        Log.d(LOGTAG, "ON PAUSE");

        // Stops the ad rotation before the receiver is unregistered and before super.onPause runs.
        performOnPauseActions();

        // Pairs with the registration in onResume, so back-stack broadcasts are handled only while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backStackPopChangeReceiver);

        super.onPause();
    }

    @Override
    public void onResume() {

        Log.d(LOGTAG, "ON RESUME");

        super.onResume();

        // The receiver is registered before rotation starts, so a broadcast arriving later reuses
        // the same handler and runnable.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backStackPopChangeReceiver, new IntentFilter("BackStackPopChange"));

        performOnResumeActions();
    }

    private void performOnPauseActions() {

        // The handler is null when this fragment never had more than one ad, and then there is
        // nothing to cancel.
        if (adsAnimationHandler != null) {

            adsAnimationHandler.removeCallbacks(adsAnimationRunnable);
        }
    }

    private void performOnResumeActions() {

        Log.d(LOGTAG, "PERFORMING ON RESUME ACTIONS");

        // With zero ads, or a single ad, there is nothing to page to, and on tablets nativeAds is
        // always empty.
        if (nativeAds.size() > 1) {

            if (adsAnimationHandler == null) {
                adsAnimationHandler = new Handler();
            }

            // Every call posts a new runnable, including calls from the back-stack receiver. Any
            // earlier post still pending is removed first, so only one chain runs.
            adsAnimationHandler.removeCallbacks(adsAnimationRunnable);
            adsAnimationHandler.postDelayed(adsAnimationRunnable, 3000);
        }
    }
}
