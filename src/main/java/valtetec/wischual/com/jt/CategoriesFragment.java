/*
 * Builds a scrolling grid of category tiles from the Realm Category records, sorted by sortOrder,
 * and sends taps to the matching detail fragment. onCreateView loads the categories and builds the
 * grid with refreshUI, which uses two columns on a phone and three on a tablet; a local
 * "CategoriesSyncComplete" broadcast rebuilds the grid when the category count changes. Once the
 * root layout has finished, updateMaxOffsetAndScrollPositions computes the largest scroll offset
 * and scrolls the counter-moving column to its end. onTouch records which column the finger is on,
 * and onScrollChanged uses that to drive the other columns. onClick reads the Category stored in a
 * row's tag and opens subcategories, an overview or a company.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.Realm.Category;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Image;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.UsableScrollView;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * Serves as the click listener for every tile row, the scroll listener for every column and the
 * touch listener that identifies the column being dragged.
 */
public class CategoriesFragment extends Fragment implements View.OnClickListener,
        UsableScrollView.OnScrollListener, View.OnTouchListener {

    private static final String LOGTAG = "CategoriesFragment";

    // A new instance is returned
    public static CategoriesFragment newInstance() {
        return new CategoriesFragment();
    }

    /**
     * Sorted query result that both refreshUI and the sync receiver read; tile i in the grid is
     * categories.get(i).
     */
    private RealmResults<Category> categories;

    /**
     * Each column is a RelativeLayout inside its own UsableScrollView. The middle pair is set only
     * on a tablet and stays null on a phone, which refreshUI and the scroll code rely on.
     */
    private RelativeLayout leftRL;
    private UsableScrollView leftSV;
    private RelativeLayout middleRL;
    private UsableScrollView middleSV;
    private RelativeLayout rightRL;
    private UsableScrollView rightSV;

    /**
     * Content height of the right column minus its visible height, for example 2000 - 1200 = 800.
     * onScrollChanged mirrors scroll positions as maxContentOffset - y so that opposite columns
     * move in opposite directions.
     */
    private int maxContentOffset;
    /**
     * Category count at the last build, so the sync receiver can skip rebuilds when the count has
     * not changed.
     */
    private int lastCategoriesCount;
    /**
     * Last column touched. It stays null until the first touch, and until then onScrollChanged
     * treats scrolls as coming from the right column.
     */
    private UsableScrollView draggingSV;
    private boolean rootLayoutHasCompleted;     // False until root view layout has completed

    private BroadcastReceiver categoriesSyncComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A sync that changes records but keeps the same number of categories does not rebuild
            // the grid.
            if (categories.size() != lastCategoriesCount) {
                // Only refresh UI if categories have changed
                lastCategoriesCount = categories.size();
                refreshUI();
            }
        }
    };

    // Default constructor
    public CategoriesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root is inflated without attaching it to the container, because the fragment
        // framework attaches the returned view itself.
        final View rootView = inflater.inflate(R.layout.categories, container, false);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener removes itself on its first call, so the offset setup runs once,
                // when column heights are first known. Later rebuilds use the delayed path at the
                // end of refreshUI.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateMaxOffsetAndScrollPositions();
                rootLayoutHasCompleted = true;
            }
        });

        // The left and right columns exist on both layouts and always get scroll and touch
        // listeners.
        leftRL = (RelativeLayout) rootView.findViewById(R.id.categoriesLeftRL);
        rightRL = (RelativeLayout) rootView.findViewById(R.id.categoriesRightRL);
        leftSV = (UsableScrollView) rootView.findViewById(R.id.categoriesLeftSV);
        leftSV.setOnScrollListener(this);
        leftSV.setOnTouchListener(this);
        rightSV = (UsableScrollView) rootView.findViewById(R.id.categoriesRightSV);
        rightSV.setOnScrollListener(this);
        rightSV.setOnTouchListener(this);

        // The middle column is looked up only on a tablet. On a phone middleRL and middleSV stay
        // null and every three-column branch is skipped.
        if (AppSupport.getInstance().isTablet) {
            // If tablet, show a third column
            middleRL = (RelativeLayout) rootView.findViewById(R.id.categoriesMiddleRL);
            middleSV = (UsableScrollView) rootView.findViewById(R.id.categoriesMiddleSV);
            middleSV.setOnScrollListener(this);
            middleSV.setOnTouchListener(this);
        }
        
        // The sorted results are taken before the Realm instance is closed, and the count is
        // recorded before the first build so the receiver compares against it.
        Realm realm = Realm.getDefaultInstance();
        categories = realm.where(Category.class).findAllSorted("sortOrder");
        realm.close();
        lastCategoriesCount = categories.size();
        refreshUI();

        // Listen for broadcasts
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver registered here is unregistered in onDetach.
        manager.registerReceiver(categoriesSyncComplete, new IntentFilter("CategoriesSyncComplete"));

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Log.d(LOGTAG, "CONFIG CHANGED");
        // Handle orientation change from portrait to landscape and vice versa
        super.onConfigurationChanged(newConfig);
        // Only tablets re-align after rotation. The 200 ms delay lets the new layout pass finish
        // so the scroll view heights it reads are current.
        if (AppSupport.getInstance().isTablet) {
            // Update offsets after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateMaxOffsetAndScrollPositions();      // Update offset
                }
            }, 200);
        }
    }

    @Override
    public void onPause() {
        // onPause and onResume only log and defer to the framework.
        Log.d(LOGTAG, "ON PAUSE");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(LOGTAG, "ON RESUME");
        super.onResume();
    }

    /**
     * Stops the sync broadcasts from reaching this fragment once it leaves its activity.
     */
    @Override
    public void onDetach() {

        // Stop listening for broadcasts
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(categoriesSyncComplete);

        super.onDetach();
    }

    /**
     * Looks up the Company whose "id" field equals the category's company value, using a
     * short-lived default Realm instance.
     */
    private Company companyROForRemoteID(long remoteID) {

        Realm realm = Realm.getDefaultInstance();
        Company companyRO = realm.where(Company.class).equalTo("id", remoteID).findFirst();
        realm.close();

        return companyRO;
    }

    /**
     * Rebuilds every column from scratch. Each category becomes a row container holding an image
     * and a name, and empty placeholder rows pad the columns to equal length. Rows are chained
     * vertically within a column with BELOW rules on the previous row's id in that column.
     */
    private void refreshUI() {

        // With no categories the method returns before clearing, so any tiles already shown stay
        // in place.
        if (categories.size() == 0) {
            return;
        }

        // Remove any existing views
        leftRL.removeAllViews();
        if (middleRL != null) {
            middleRL.removeAllViews();
        }
        rightRL.removeAllViews();

        // The first category's image sets the aspect ratio for every tile. If it has no image, the
        // columns are left empty because they were cleared just above.
        Image image = categories.get(0).getImage();
        if (image == null) {
            return;
        }
        // Tile height is itemWidth / aspectRatio, so every tile keeps the first image's
        // proportions.
        float aspectRatio = image.getWidth() / image.getHeight();

        if (AppSupport.getInstance().isTablet) {
            // Show in 3 columns on tablet
            int totalWidth = AppSupport.getInstance().pixelsForDP(752);
            int gap = AppSupport.getInstance().pixelsForDP(10);
            int itemWidth = (totalWidth - gap * 4) / 3;
            int itemHeight = (int) (itemWidth / aspectRatio);
            int rowWidth = (totalWidth / 3);
            int rowHeight = itemHeight + gap;

            // If 1 or 2 left over, add dummy entries for calc
            int count = categories.size();
            if (count % 3 != 0) {
                count++;
            }
            if (count % 3 != 0) {
                count++;
            }

            // Tiles fill column by column rather than row by row. Indices 0 to perColumn-1 go
            // left, the next perColumn go to the middle and the rest go right.
            int perColumn = count / 3;
            RelativeLayout whichColumn = leftRL;
            int leftLastId = 0;
            int middleLastId = 0;
            int rightLastId = 0;
            for (int _i = 0; _i < count; _i++) {

                Category categoryRO = null;
                if (_i < categories.size()) {
                    categoryRO = categories.get(_i);
                }

                // With perColumn 3, index 3 switches to the middle and index 6 to the right;
                // perColumn * 2 is checked second, so they never clash.
                if (_i == perColumn) {
                    whichColumn = middleRL;
                } else if (_i == perColumn * 2) {
                    whichColumn = rightRL;
                }

                // Init layout parameters
                RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(rowWidth, rowHeight);
                // The first row of each column has no BELOW rule and sits at the top. Each later
                // row is placed under the last row id recorded for that column.
                if (whichColumn == leftRL) {
                    if (leftLastId > 0) {
                        rowParams.addRule(RelativeLayout.BELOW, leftLastId);
                    }
                } else if (whichColumn == middleRL) {
                    if (middleLastId > 0) {
                        rowParams.addRule(RelativeLayout.BELOW, middleLastId);
                    }
                } else if (rightLastId > 0) {
                    rowParams.addRule(RelativeLayout.BELOW, rightLastId);
                }

                // Create and add relative layout (with gap for shadow)
                RelativeLayout rowRL = new RelativeLayout(getActivity());
                // Left and middle rows use id 100 + i and right rows use 1000 + i. Since i differs
                // for every row, each BELOW rule finds a single row in its own column.
                if (whichColumn == leftRL) {
                    leftLastId = 100 + _i;
                    rowRL.setId(leftLastId);
                } else if (whichColumn == middleRL) {
                    middleLastId = 100 + _i;
                    rowRL.setId(middleLastId);
                } else {
                    rightLastId = 1000 + _i;
                    rowRL.setId(rightLastId);
                }
                rowRL.setLayoutParams(rowParams);
                // Placeholder rows get no tag, so onClick returns early for them even though they
                // have a click listener.
                if (categoryRO != null) {
                    rowRL.setTag(categoryRO);   // Set category as RO object
                }
                rowRL.setOnClickListener(this);
                rowRL.setClipChildren(false);
                whichColumn.addView(rowRL);

                // Placeholder rows only reserve space so that every column ends at the same
                // height.
                if (categoryRO == null) {
                    continue;   // If dummy item, will create empty space
                }

                // Init image layout params
                RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                // Set item margins manually as left/center/right
                if (whichColumn == leftRL) {
                    itemParams.setMargins(gap, gap / 2, 0, 0);
                } else if (whichColumn == middleRL) {
                    itemParams.setMargins(gap / 2, gap / 2, 0, 0);
                } else {
                    itemParams.setMargins(gap / 2, gap / 2, 0, 0);
                }

                ImageView itemIV = new ImageView(getActivity());
                itemIV.setLayoutParams(itemParams);
                itemIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Image ids start at 10000, so they stay apart from row ids for the grid sizes
                // this code builds; the name label aligns to this id.
                int imageId = 10000 + _i;
                itemIV.setId(imageId);
                rowRL.addView(itemIV);      // Add to relative layout

                // Load picture
                if (categoryRO.getImage() != null) {
                    String photoName = categoryRO.getImage().getImage();
                    // Picasso loads the thumbnail variant, made by adding "_thumbnail" to the
                    // stored image file name.
                    photoName = AppSupport.getInstance().appendPostfixToFilename(photoName, "_thumbnail");

                    Picasso.with(getActivity()).load(photoName).into(itemIV);
                }

                // Add name on top (setup params)
                RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                nameParams.setMargins(gap / 2, 0, gap, (int) (gap / 1.5));
                nameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                nameParams.addRule(RelativeLayout.ALIGN_LEFT, imageId);

                TextView nameTV = new TextView(getActivity());
                nameTV.setLayoutParams(nameParams);
                nameTV.setTextColor(Color.WHITE);
                nameTV.setTypeface(AppSupport.getInstance().fontSFDisplayMedium);
                int fontSize = AppSupport.getInstance().pixelsForDP(22);
                nameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                // A semi-transparent black shadow keeps the white text readable over bright
                // images.
                nameTV.setShadowLayer(6, 0, 0, Color.argb(165, 0, 0, 0));
                nameTV.setText(categoryRO.getName());
                rowRL.addView(nameTV);
            }

        } else {
            // Find device width
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The phone grid uses the full screen width. For example, with 1080 px and a 30 px
            // gap, itemWidth is (1080 - 90) / 2 = 495 and rowWidth is 540.
            int totalWidth = displayMetrics.widthPixels;
            int gap = AppSupport.getInstance().pixelsForDP(10);
            int itemWidth = (totalWidth - gap * 3) / 2;
            int itemHeight = (int) (itemWidth / aspectRatio);
            int rowWidth = (totalWidth / 2);
            int rowHeight = itemHeight + gap;

            // If 1 left over, add dummy entry
            // Show in 2 columns on phone
            int count = categories.size();
            if (count % 2 != 0) {
                count++;
            }

            RelativeLayout whichColumn = leftRL;
            int leftLastId = 0;
            int rightLastId = 0;
            for (int _i = 0; _i < count; _i++) {

                Category categoryRO = null;
                if (_i < categories.size()) {
                    categoryRO = categories.get(_i);
                }

                // Because count is even, count / 2 splits the tiles evenly between the two
                // columns.
                if (_i < count / 2) {
                    whichColumn = leftRL;
                } else {
                    whichColumn = rightRL;
                }

                // Init layout parameters
                RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(rowWidth, rowHeight);
                // Same chaining as the tablet path: each row is placed below the last row added to
                // its own column.
                if (whichColumn == leftRL) {
                    if (leftLastId > 0) {
                        rowParams.addRule(RelativeLayout.BELOW, leftLastId);
                    }
                } else if (rightLastId > 0) {
                    rowParams.addRule(RelativeLayout.BELOW, rightLastId);
                }

                // Create and add relative layout (with gap for shadow)
                RelativeLayout rowRL = new RelativeLayout(getActivity());
                // Left rows use 100 + i and right rows 1000 + i, matching the ids the BELOW rules
                // refer to.
                if (whichColumn == leftRL) {
                    leftLastId = 100 + _i;
                    rowRL.setId(leftLastId);
                } else {
                    rightLastId = 1000 + _i;
                    rowRL.setId(rightLastId);
                }
                rowRL.setLayoutParams(rowParams);
                if (categoryRO != null) {
                    rowRL.setTag(categoryRO);   // Set category as RO object
                }
                rowRL.setOnClickListener(this);
                rowRL.setClipChildren(false);
                whichColumn.addView(rowRL);

                if (categoryRO == null) {
                    continue;   // If dummy item, will create empty space
                }

                // Init shadow layout params
                RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(itemWidth + AppSupport.getInstance().pixelsForDP(10), itemHeight + AppSupport.getInstance().pixelsForDP(8));
                // Set item margins manually as left/right
                if (whichColumn == leftRL) {
                    shadowParams.setMargins(gap - AppSupport.getInstance().pixelsForDP(5), gap / 2 - AppSupport.getInstance().pixelsForDP(4), 0, 0);
                } else {
                    shadowParams.setMargins(gap / 2 - AppSupport.getInstance().pixelsForDP(5), gap / 2 - AppSupport.getInstance().pixelsForDP(4), 0, 0);
                }

                // The shadow view is added before the image, so the image is drawn on top of it.
                View shadowView = new View(getActivity());
                shadowView.setLayoutParams(shadowParams);
                shadowView.setBackgroundResource(R.drawable.shadow_background_portrait);
                rowRL.addView(shadowView);

                // Init image layout params
                RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                // Set item margins manually as left/right
                if (whichColumn == leftRL) {
                    // As on the tablet, the outer edge gets a full gap and the inner edge half a
                    // gap.
                    itemParams.setMargins(gap, gap / 2, 0, 0);
                } else {
                    itemParams.setMargins(gap / 2, gap / 2, 0, 0);
                }

                ImageView itemIV = new ImageView(getActivity());
                itemIV.setLayoutParams(itemParams);
                itemIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int imageId = 10000 + _i;
                itemIV.setId(imageId);
                rowRL.addView(itemIV);      // Add to relative layout

                // Load picture
                if (categoryRO.getImage() != null) {
                    String photoName = categoryRO.getImage().getImage();
                    photoName = AppSupport.getInstance().appendPostfixToFilename(photoName, "_thumbnail");

                    Picasso.with(getActivity()).load(photoName).into(itemIV);
                }

                // Add name on top (setup params)
                RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                nameParams.setMargins(gap / 2, 0, gap, (int) (gap / 1.5));
                nameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                nameParams.addRule(RelativeLayout.ALIGN_LEFT, imageId);

                TextView nameTV = new TextView(getActivity());
                nameTV.setLayoutParams(nameParams);
                nameTV.setTextColor(Color.WHITE);
                nameTV.setTypeface(AppSupport.getInstance().fontSFDisplayMedium);
                // Phone names use 20 dp text against 22 dp on the tablet.
                int fontSize = AppSupport.getInstance().pixelsForDP(20);
                nameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                nameTV.setShadowLayer(6, 0, 0, Color.argb(165, 0, 0, 0));
                nameTV.setText(categoryRO.getName());
                rowRL.addView(nameTV);
            }
        }

        // Handle if root layout has already completed
        if (rootLayoutHasCompleted) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateMaxOffsetAndScrollPositions();      // Update offset
                }
            }, 200);
        }
    }

    /**
     * maxContentOffset comes from the right column's first child height minus the right column's
     * measured height. Nothing happens while the right column has no content.
     */
    private void updateMaxOffsetAndScrollPositions() {

        if (rightSV.getChildCount() > 0)
        {
            // Find largest offset
            maxContentOffset = rightSV.getChildAt(0).getHeight() - rightSV.getMeasuredHeight();

            // Moves the column that scrolls against the others to its end. On a tablet that is the
            // middle column; on a phone it is the right one. The columns then start in the
            // mirrored positions that onScrollChanged keeps.
            if (AppSupport.getInstance().isTablet)
                middleSV.scrollTo(0, maxContentOffset);
            else
                rightSV.scrollTo(0, maxContentOffset);
        }
    }

    /**
     * Tile taps open a fragment chosen by the category's show mode. Each screen is added over
     * R.id.container with its class name as tag and back-stack name, so the back button returns
     * here.
     */
    @Override
    public void onClick(View v) {

        Category categoryRO = (Category) v.getTag();
        // Placeholder rows carry no tag and do nothing when tapped.
        if (categoryRO == null) {
            return;
        }

        // Show mode 0: subcategory list
        if (categoryRO.getShowMode() == 0) {
            // Mode 0 opens the subcategory list (tablet or phone version) only when there is at
            // least one subcategory. Otherwise it asks for a message dialog.
            RealmList<Subcategory> subcategoryROs = categoryRO.getSubcategories();
            if (subcategoryROs != null && subcategoryROs.size() > 0) {
                FragmentManager manager = getActivity().getFragmentManager();
                if (AppSupport.getInstance().isTablet) {
                    // Show on tablet
                    SubcategoriesTabletFragment subcategoriesTabletFragment = SubcategoriesTabletFragment.newInstance(categoryRO);
                    String mTag = subcategoriesTabletFragment.getClass().getSimpleName();
                    manager.beginTransaction().add(R.id.container, subcategoriesTabletFragment, mTag)
                            .addToBackStack(mTag)
                            .commit();
                } else {
                    // Show on phone
                    SubcategoriesFragment subcategoriesFragment = SubcategoriesFragment.newInstance(categoryRO);
                    String mTag = subcategoriesFragment.getClass().getSimpleName();
                    manager.beginTransaction().add(R.id.container, subcategoriesFragment, mTag)
                            .addToBackStack(mTag)
                            .commit();
                }

                // Update navigation bar after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The 200 ms delay lets the committed transaction run before the
                        // activity's navigation bar is updated.
                        MainActivity mainActivity = (MainActivity) getActivity();
                        // Update navigation bar
                        mainActivity.updateNavBar(null, false);
                    }
                }, 200);

            } else {      // end-if subcategories count > 0
                // No subcategories exist
                String message = getString(R.string.no_subcategories);
                // The "ShowDialog" broadcast carries the text under the "Message" extra.
                Intent intent = new Intent("ShowDialog");
                intent.putExtra("Message", message);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        } else if (categoryRO.getShowMode() == 1) {
            // Show category overview
            Company companyRO = companyROForRemoteID(categoryRO.getCompany());

            // Map overview list of images as string list
            ArrayList<String> imageNames = new ArrayList<String>();
            // Mode 1 passes the overview image file names, with the category name, the overview
            // text and the category's company, to GenericInfoFragment.
            for (Image imageRO : categoryRO.getOverviewImages()) {
                imageNames.add(imageRO.getImage());
            }
            GenericInfoFragment genericInfoFragment = GenericInfoFragment.newInstance(imageNames, categoryRO.getName(), categoryRO.getOverview(), null, companyRO);

            // This branch uses the fragment's own manager; the other branches go through the
            // activity's.
            FragmentManager manager = getFragmentManager();
            String mTag = genericInfoFragment.getClass().getSimpleName();
            manager.beginTransaction().add(R.id.container, genericInfoFragment, mTag)
                    .addToBackStack(mTag)
                    .commit();

            // Update navigation bar after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Update navigation bar
                    mainActivity.updateNavBar(null, false);
                }
            }, 200);

        } else if (categoryRO.getShowMode() == 2) {
            // Show company directly
            Company companyRO = companyROForRemoteID(categoryRO.getCompany());

            // Mode 2 opens the category's company directly, in the tablet or phone company screen.
            // Show modes other than 0, 1 and 2 do nothing.
            FragmentManager manager = getActivity().getFragmentManager();
            if (AppSupport.getInstance().isTablet) {
                // Show on tablet
                CompanyTabletFragment companyTabletFragment = CompanyTabletFragment.newInstance(companyRO, null, null, null);
                String mTag = companyTabletFragment.getClass().getSimpleName();
                manager.beginTransaction().add(R.id.container, companyTabletFragment, mTag)
                        .addToBackStack(mTag)
                        .commit();
            } else {
                // Show on phone
                CompanyMainFragment companyMainFragment = CompanyMainFragment.newInstance(companyRO, null, null, null);
                String mTag = companyMainFragment.getClass().getSimpleName();
                manager.beginTransaction().add(R.id.container, companyMainFragment, mTag)
                        .addToBackStack(mTag)
                        .commit();
            }

            // Update navigation bar after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Update navigation bar
                    mainActivity.updateNavBar(null, false);
                }
            }, 200);
        }
    }

    /**
     * Mirrors the dragged column onto the others. Each callback, including those caused by these
     * scrollTo calls, is recomputed from draggingSV, so the follower columns settle on the same
     * values. For example, with maxContentOffset 800 and the left column at 300, the opposite
     * column goes to 500.
     */
    @Override
    public void onScrollChanged(UsableScrollView scrollView, int x, int y, int oldx, int oldy) {

        // On a tablet, left and right move together and the middle moves the other way. On a
        // phone, the two columns move opposite each other.
        if (AppSupport.getInstance().isTablet) {
            // If 3 columns, scroll the other columns along with the dragged one
            if (draggingSV == leftSV)
            {
                // Update offset
                int offsetY = maxContentOffset - leftSV.getScrollY();

                // Move thumbnails up
                middleSV.scrollTo(0, offsetY);
                // The right column copies the left column's position exactly.
                rightSV.scrollTo(0, leftSV.getScrollY());
            } else if (draggingSV == middleSV)
            {
                // Dragging the middle column sends both outer columns to the mirrored offset.
                int offsetY = maxContentOffset - middleSV.getScrollY();
                // Move thumbnails up
                leftSV.scrollTo(0, offsetY);
                rightSV.scrollTo(0, offsetY);
            } else {
                // Update offset
                int offsetY = maxContentOffset - rightSV.getScrollY();
                // Move thumbnails up
                middleSV.scrollTo(0, offsetY);
                // Like the left-column branch: the left copies the right and the middle mirrors
                // it. A null draggingSV also lands here.
                leftSV.scrollTo(0, rightSV.getScrollY());
            }
        } else {
            // On a phone, any drag not on the left column is treated as a drag on the right one.
            if (draggingSV == leftSV)
            {
                // Update offset
                int offsetY = maxContentOffset - leftSV.getScrollY();

                // Move thumbnails up
                rightSV.scrollTo(0, offsetY);
            } else {
                // Update offset
                int offsetY = maxContentOffset - rightSV.getScrollY();

                // Move thumbnails up
                leftSV.scrollTo(0, offsetY);
            }
        }
    }

    /**
     * Records the touched column as the source of the scroll mirroring.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        draggingSV = (UsableScrollView)v;
        // Returning false lets the scroll view handle the touch, so scrolling works normally.
        return false;
    }
}
