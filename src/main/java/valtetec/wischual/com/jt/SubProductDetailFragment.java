/*
 * Shows the detail screen for one sub-product as a scrolling column of media pagers, text sections
 * and action buttons. onCreateView restores the sub-product from the Realm by id when the fragment
 * was re-created through the empty constructor. It then groups the non-supplementary images and
 * the videos by sort group, sorts them, picks a primary image if none is set, and calls layoutUI.
 * layoutUI clears and rebuilds the whole column, and on tablets it runs again on configuration
 * changes. The first media group becomes a pager at the top and the remaining groups follow the
 * buttons, each with a web view showing the current item's detail text. onPause blanks every pager
 * web view, and onDestroy records a view metric once the screen has been open for at least 8
 * seconds.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.Realm.Image;
import valtetec.wischual.com.jt.Realm.PromoProduct;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Realm.Video;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.CustomTypefaceSpan;
import valtetec.wischual.com.jt.Support.DataManager;
import valtetec.wischual.com.jt.Support.FullScreenImageFragment;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;

public class SubProductDetailFragment extends Fragment {

    /**
     * Hex color string, with or without a leading '#'; layoutUI adds the '#' in place, so later
     * uses such as updateNavBar and the company fragments get the prefixed form. When null, the
     * app main color is used and the tablet back button is hidden.
     */
    private String subcategoryParentColor;
    private static final String LOGTAG = SubProductDetailFragment.class.getSimpleName();
    /**
     * Set directly by newInstance; it is null only when the system re-creates the fragment, in
     * which case onCreateView reloads it by the id stored in the arguments.
     */
    public SubProduct subProduct;
    private boolean showSupplierDetailsButton;
    /**
     * The three margins are pixel values converted from 2 dp, 16 dp and 16 dp in onCreateView,
     * before layoutUI reads them.
     */
    private int bottomMargin;
    private int topMargin;
    private int horizontalMargin;
    /**
     * Each entry is a map with "SortGroupIndex" (an Integer) and "MediaItems" (an ArrayList of
     * Image and Video objects). After onCreateView the list is sorted by ascending group index,
     * and each group's items are sorted by sort index.
     */
    private ArrayList<LinkedHashMap> imageAndVideoMaps;
    /**
     * Both pager sizes are rewritten by every mediaPagerRL call and read later by
     * ProductPagerAdapter.instantiateItem, which uses them to size the image it loads.
     */
    private float viewPagerWidthPixels;
    private float viewPagerHeightPixels;
    /**
     * Kept from onCreateView so that mediaPagerRL can inflate the pager layout during later
     * rebuilds.
     */
    LayoutInflater inflater;
    /**
     * Both cart buttons are created only when shopping is allowed and the price section is shown;
     * the two update methods below dereference them.
     */
    private Button viewCartB;
    private Button addToCartB;
    /**
     * Every pager page's web view is appended here in instantiateItem, so that onPause can blank
     * them all. The list is replaced only in onCreateView and is never trimmed when pages are
     * destroyed.
     */
    private ArrayList<WebView> webViews;
    /**
     * Stays false until a section after the overview is added; while it is false, headerTextView
     * drops 16 dp from the header's top margin. Nothing shown resets it to false, so later
     * layoutUI runs see true.
     */
    boolean marginAdjustedForOverviewWV;
    /**
     * Time of the last configuration change, or of view creation, that onConfigurationChanged
     * compares against to throttle rebuilds.
     */
    private Date lastConfigChangedDate;
    /**
     * Compared with the destroy time in onDestroy to decide whether a view metric is recorded.
     */
    private Date startDate; // time fragment opened

    /**
     * Used by the system when it re-creates the fragment, which leaves the fields empty;
     * onCreateView then falls back to the arguments Bundle.
     */
    public SubProductDetailFragment() {
// Required empty public constructor
    }


    /**
     * Arguments are stored in fields, and the sub-product's id, the color and the flag in a Bundle
     * too, so a fragment that the system re-creates through the empty constructor gets them back.
     */
    public static SubProductDetailFragment newInstance(SubProduct subProduct, String subcategoryParentColor, boolean showSupplierDetailsButton) {
        SubProductDetailFragment fragment = new SubProductDetailFragment();

        fragment.subProduct = subProduct;
        fragment.showSupplierDetailsButton = showSupplierDetailsButton;

        fragment.subcategoryParentColor = subcategoryParentColor;

        Bundle args = new Bundle();
        // The key names here must match the ones onCreateView reads; subProduct must be non-null
        // because its id is read at this point.
        args.putLong("subProductID", subProduct.getId());
        args.putString("subcategoryParentColor", subcategoryParentColor);
        args.putBoolean("showSupplierDetailsButton", showSupplierDetailsButton);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // subProduct is null only after re-creation. The id stored by newInstance is looked up
        // again in the general Realm, and the color and flag are restored along with it.
        if (subProduct == null) {
            subProduct = DataManager.getInstance().generalRealm.where(SubProduct.class).equalTo("id", getArguments().getLong("subProductID")).findFirst();
            subcategoryParentColor = getArguments().getString("subcategoryParentColor");
            showSupplierDetailsButton = getArguments().getBoolean("showSupplierDetailsButton");
        }
        // Reset each time the view is created, so the 8-second metric threshold in onDestroy
        // counts from the latest view creation.
        startDate = new Date();

        this.inflater = inflater;
        // Starting the throttle clock here means a configuration change within 1 second of view
        // creation does not rebuild the layout.
        lastConfigChangedDate = new Date();
        // A fresh list for each view creation, filled as the pager pages are instantiated.
        webViews = new ArrayList<WebView>();
// Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.product_detail, container, false);

        // Converted once here because detailTextView, headerTextView, layoutUI and mediaPagerRL
        // all use these pixel values.
        bottomMargin = AppSupport.getInstance().pixelsForDP(2);
        horizontalMargin = AppSupport.getInstance().pixelsForDP(16);
        topMargin = AppSupport.getInstance().pixelsForDP(16);

// Sort images and videos
        imageAndVideoMaps = new ArrayList<>();

// Sort images.  Exclude supplementary images.
        RealmList<Image> images = subProduct.getImages();

        // Supplementary images are kept out of the pagers and stored on the sub-product instead.
        // When several are flagged, the last one in the list is the one kept.
        ArrayList<Image> tempImageArray = new ArrayList<>();
        for(Image tempImage : images) {
            if(tempImage.isSupplementary()) {
                subProduct.setSupplementaryImage(tempImage);
            }
            else {
                tempImageArray.add(tempImage);
            }
        }

        // Groups are created in the order their index is first seen and are sorted afterwards. For
        // example, images with group indexes 2, 0, 2 give the groups [2: first and third, 0:
        // second].
        for(Image img : tempImageArray) {
            int sgi = img.getSortGroupIndex();

            LinkedHashMap imgAndVideoMapAdded = null;
            for(LinkedHashMap imgAndVideoMap :  imageAndVideoMaps) {
                // The map holds autoboxed Integer values, so the int is boxed and compared with
                // equals; a missing key gives null and never matches.
                if(Integer.valueOf(sgi).equals(imgAndVideoMap.get("SortGroupIndex"))) {
                    imgAndVideoMapAdded = imgAndVideoMap;
                    break;
                }
            }

            if(imgAndVideoMapAdded == null) {
                imgAndVideoMapAdded = new LinkedHashMap();
                imgAndVideoMapAdded.put("SortGroupIndex", sgi);
                ArrayList mediaItems = new ArrayList();
                imgAndVideoMapAdded.put("MediaItems", mediaItems);
                imageAndVideoMaps.add(imgAndVideoMapAdded);
            }

            ArrayList mediaItems = (ArrayList) imgAndVideoMapAdded.get("MediaItems");
            mediaItems.add(img);
        }


// Add videos, creating new groups as required
        RealmList<Video> videos = subProduct.getVideos();

        // Videos are copied into a plain list before grouping, in the same way as the images.
        ArrayList<Video> tempVideoArray = new ArrayList<>();
        for(Video tempVideo : videos) {
            tempVideoArray.add(tempVideo);
            }




        for(Video vid : tempVideoArray) {
            int sgi = vid.getSortGroupIndex();

            LinkedHashMap imgAndVideoMapAdded = null;
            for(LinkedHashMap imgAndVideoMap :  imageAndVideoMaps) {
                // A video joins an existing image group with the same sort group index.
                if(Integer.valueOf(sgi).equals(imgAndVideoMap.get("SortGroupIndex"))) {
                    imgAndVideoMapAdded = imgAndVideoMap;
                    break;
                }
            }

            // A video whose group index matches no image group starts a new group of its own,
            // which is then ordered with the rest by the group sort below.
            if(imgAndVideoMapAdded == null) {
                imgAndVideoMapAdded = new LinkedHashMap();
                imgAndVideoMapAdded.put("SortGroupIndex", sgi);
                ArrayList mediaItems = new ArrayList();
                imgAndVideoMapAdded.put("MediaItems", mediaItems);
                imageAndVideoMaps.add(imgAndVideoMapAdded);
            }

            ArrayList mediaItems = (ArrayList) imgAndVideoMapAdded.get("MediaItems");
            mediaItems.add(vid);
        }

// Sort images and videos in groups
        for(int i = 0; i < imageAndVideoMaps.size(); i++) {
            LinkedHashMap imageAndVideoMap = imageAndVideoMaps.get(i);
            ArrayList mediaItems = (ArrayList) imageAndVideoMap.get("MediaItems");
            // Items in a group are ordered by their own sort index, and anything that is neither
            // an Image nor a Video counts as 0. Collections.sort is stable, so at equal sort
            // indexes images stay ahead of videos, because images were added first.
            Collections.sort(mediaItems, new Comparator() {
                public int compare(Object o1, Object o2) {
                    int s1;
                    int s2;
                    if(o1 instanceof Video || o1 instanceof Image) {
                        if(o1 instanceof Video) {
                            s1 = ((Video) o1).getSortIndex();
                        }
                        else {
                            s1 = ((Image) o1).getSortIndex();
                        }
                    } else {
                        s1 = 0;
                    }

                    if(o2 instanceof Video || o2 instanceof Image) {
                        if(o2 instanceof Video) {
                            s2 = ((Video) o2).getSortIndex();
                        }
                        else {
                            s2 = ((Image) o2).getSortIndex();
                        }
                    } else {
                        s2 = 0;
                    }

                    // The sign is returned through comparisons rather than by subtracting s2 from
                    // s1, so extreme int values cannot overflow the result.
                    if(s1 > s2) {
                        return 1;
                    } else if(s1 < s2) {
                        return -1;
                    } else {
                        return 0;
                    }

                }
            });


        }

// Sort groups
        Collections.sort(imageAndVideoMaps, new Comparator<LinkedHashMap>() {
            // The boxed SortGroupIndex values are unboxed for the comparison, so the list ends up
            // in ascending group order, and index 0 becomes the top pager in layoutUI.
            public int compare(LinkedHashMap s1, LinkedHashMap s2) {
                if((Integer) s1.get("SortGroupIndex") > (Integer) s2.get("SortGroupIndex")) {
                    return 1;
                }
                else if((Integer) s1.get("SortGroupIndex") < (Integer) s2.get("SortGroupIndex")) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
        });

// Get primary image, if not already set, by lowest sort index
        if(subProduct.getPrimaryImage() == null) {
            // Both trackers start at 10000, so an image whose group index is 10000 or more is
            // never chosen. Example: images with (group, sort) values (1,3), (0,5) and (0,2) move
            // the choice to (1,3), then (0,5) on the lower group, then (0,2) on the lower sort
            // within the same group.
            int primarySortRowIndex = 10000;
            int primarySortIndex = 10000;
            Image lowestSortImage = null;

            for(Image img : tempImageArray) {
                if (img.getSortGroupIndex() < primarySortRowIndex) {
                    lowestSortImage = img;
                    primarySortRowIndex = img.getSortGroupIndex();
                    primarySortIndex = img.getSortIndex();

                } else if (img.getSortGroupIndex() == primarySortRowIndex && img.getSortIndex() < primarySortIndex) {
                    lowestSortImage = img;
                    primarySortIndex = img.getSortIndex();
                }
            }

            // When there are no non-supplementary images, lowestSortImage stays null and the
            // primary image is left unset, so the share text omits the image.
            if(lowestSortImage != null) {
                subProduct.setPrimaryImage(lowestSortImage);
            }
        }



// Back button on tablet
        ImageView backIV = (ImageView) v.findViewById(R.id.productDetailBackIV);
        // On a tablet with a category color, tapping the back image sends a local
        // "ProductDetailBackClicked" broadcast for any registered receiver to handle; in every
        // other case the image is removed from the layout.
        if(AppSupport.getInstance().isTablet && subcategoryParentColor != null) {
            backIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("ProductDetailBackClicked");
                    LocalBroadcastManager.getInstance(SubProductDetailFragment.this.getActivity()).sendBroadcast(intent);
                }
            });
        }
        else {
            backIV.setVisibility(View.GONE);
        }

        // Must run after the media groups are built, because layoutUI reads imageAndVideoMaps to
        // create the pagers.
        layoutUI(v);

        return v;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout is rebuilt only on tablets, and only when more than 1000 ms have passed since
        // the previous change. The timestamp is updated even when the rebuild is skipped, so a
        // burst of changes each less than 1 second apart triggers no rebuild; for example, a
        // change 0.5 s after creation is skipped and the next, 2 s later, rebuilds.
        if (AppSupport.getInstance().isTablet) {
            Date d = new Date();
            if(d.getTime() - lastConfigChangedDate.getTime() > 1000) {
                layoutUI(getView());
            }
            lastConfigChangedDate = d;
        }
    }


    @Override
    public void onDestroy() {
        Log.d(LOGTAG, "ON DESTROY");
        Date d = new Date();
        // A metric is recorded only when at least 8000 ms have passed since startDate. For
        // example, a screen opened for 7.9 s records nothing.
        if(d.getTime() - startDate.getTime() >= 8000) {
            DataManager.getInstance().recordMetric(DataManager.MetricTypeSubProductView, subProduct.getId(), startDate, d);
        }

        super.onDestroy();
    }


    @Override
    public void onPause() {
        Log.d(LOGTAG, "ON PAUSE");

        // Loading a blank page into each registered web view replaces any video page that is
        // playing; this includes hidden web views on image pages.
        for (WebView wv : webViews) {
            wv.loadUrl("about:blank");
        }

        super.onPause();
    }


    /**
     * Body-text style shared by the supplement, promo, price, supplier and weblink sections. The
     * 20 dp size is converted to pixels and applied with COMPLEX_UNIT_PX so that it is not scaled
     * a second time.
     */
    private TextView detailTextView(String s) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, bottomMargin);

        TextView detailTV = new TextView(getActivity());
        detailTV.setLayoutParams(layoutParams);
        detailTV.setTextColor(getResources().getColor(R.color.app_label_sub));
        detailTV.setTypeface(AppSupport.getInstance().fontSFTextLight);
        detailTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));

        detailTV.setText(s);

        return detailTV;
    }


    private TextView headerTextView(int color, String s) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // While the flag is false, the top margin is 16 dp minus 16 dp, which is 0, so the header
        // sits directly under what precedes it. Once a later section has set the flag, headers get
        // the full 16 dp gap.
        layoutParams.setMargins(horizontalMargin, topMargin - (marginAdjustedForOverviewWV ? 0 : AppSupport.getInstance().pixelsForDP(16)), horizontalMargin, bottomMargin);

        TextView detailTV = new TextView(getActivity());
        detailTV.setLayoutParams(layoutParams);
        detailTV.setTextColor(color);
        detailTV.setTypeface(AppSupport.getInstance().fontSFTextMedium);
        detailTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(16));

        detailTV.setText(s);

        return detailTV;
    }


    private void layoutUI(View v) {
// Get currentScreenWidth in case orientation has been changed
        float currentScreenWidth = AppSupport.getInstance().isTablet ? AppSupport.getInstance().currentScreenWidthDP() - 390 : AppSupport.getInstance().currentScreenWidthDP();

        // A half-width button is the width minus three margins (left, middle and right), halved.
        // For a 400 dp width and a 16 dp margin, that is (400 − 48) / 2 = 176 dp. A full-width
        // button is 400 − 32 = 368 dp.
        float buttonWidth = (currentScreenWidth - (AppSupport.getInstance().dpForPixels(horizontalMargin)*3)) / 2.0f;
        int buttonWidthPx = AppSupport.getInstance().pixelsForDP((int) buttonWidth);
        float fullButtonWidth = currentScreenWidth - (AppSupport.getInstance().dpForPixels(horizontalMargin)*2);
        int fullButtonWidthPx = AppSupport.getInstance().pixelsForDP((int) fullButtonWidth);
        int buttonHeight = AppSupport.getInstance().pixelsForDP(40);

        LinearLayout ll = (LinearLayout) v.findViewById(R.id.productDetailLL);
        // Clearing the column first lets layoutUI run again on a configuration change without
        // duplicating sections.
        ll.removeAllViews();

        int color = getResources().getColor(R.color.app_main_color);
        if (subcategoryParentColor != null) {
            // A '#' is prepended when missing and stored back in the field. Color.parseColor
            // throws IllegalArgumentException for a string it cannot parse.
            if (!subcategoryParentColor.substring(0, 1).equals("#")) {
                subcategoryParentColor = "#" + subcategoryParentColor;
            }
            color = Color.parseColor(subcategoryParentColor);
        }

// Display top image or video view pager
        if(imageAndVideoMaps.size() > 0) {
            RelativeLayout rl = mediaPagerRL(imageAndVideoMaps.get(0), false);
            ll.addView(rl);
        }

// Create section heading for overview
        TextView headerTV = headerTextView(color, subProduct.getName().toUpperCase());
        ll.addView(headerTV);

        String overviewText = "";

        if(subProduct.getOverview() != null) {
            overviewText = subProduct.getOverview();
        }

// Display \n as html break tags
        String overviewHTML = AppSupport.getInstance().displayFormattedHTML(overviewText, 20, getResources().getColor(R.color.app_label_sub), "fonts/SanFranciscoText-Light.otf");

// Add overview webview so we can display \n as html break tags
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, bottomMargin);

        WebView overviewWV = new WebView(getActivity());
        overviewWV.setLayoutParams(layoutParams);
        ll.addView(overviewWV);
        // The asset base URL lets the relative font path that displayFormattedHTML puts into the
        // HTML resolve against the app's assets.
        overviewWV.loadDataWithBaseURL("file:///android_asset/", overviewHTML, "text/html", "UTF-8", "");


// Display Supplement section for Fitness
        if(AppSupport.getInstance().targetIsFitness && (subProduct.getSupplementaryImage() != null || subProduct.getSupplementInfo() != null && subProduct.getSupplementInfo().length() > 0)) {
            TextView promoTV = headerTextView(color, getString(R.string.supplement_facts).toUpperCase());
            ll.addView(promoTV);

// Supplement graphic
            if(subProduct.getSupplementaryImage() != null) {
// Display View Supplement Facts button
                LinearLayout.LayoutParams ll8 = new LinearLayout.LayoutParams(fullButtonWidthPx, buttonHeight);
                ll8.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);

                Drawable left = ContextCompat.getDrawable(getActivity(), R.drawable.view_icon_white);
                Drawable background8 = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);

                Button viewB = new Button(getActivity());
                viewB.setLayoutParams(ll8);
                viewB.setBackground(background8);
                viewB.setText(getString(R.string.view));
                viewB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
                viewB.setTextColor(Color.WHITE);
                viewB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                viewB.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
                viewB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));
                viewB.setGravity(Gravity.LEFT);
                viewB.setTransformationMethod(null);

                ll.addView(viewB);

                ((GradientDrawable) viewB.getBackground()).setColor(color);


                viewB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fragmentManager = SubProductDetailFragment.this.getActivity().getFragmentManager();
                        FullScreenImageFragment fsImageFragment = FullScreenImageFragment.newInstance(subProduct.getSupplementaryImage());
                        String fragClassName = fsImageFragment.getClass().getSimpleName();
                        fragmentManager.beginTransaction().add(R.id.container, fsImageFragment, fragClassName).addToBackStack(fragClassName).commit();

                        // The nav bar is recoloured 200 ms after the commit, through a Handler on
                        // the current thread's looper.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                ((MainActivity) SubProductDetailFragment.this.getActivity()).updateNavBar(subcategoryParentColor, false);
                            }
                        }, 200);
                    }
                });

            }

// Supplement Info
            if(subProduct.getSupplementInfo() != null && subProduct.getSupplementInfo().length() > 0) {
                TextView supplementTV = detailTextView(subProduct.getSupplementInfo());
                ll.addView(supplementTV);

                // Setting the flag here gives the following section headers their full top margin.
                marginAdjustedForOverviewWV = true;
            }
        }


// Display promotion section
        Date currDate = new Date();
        // The promotion shows only when both dates are set and the current time lies strictly
        // between them; a description is also required.
        boolean displayPromo = subProduct.getPromoFromDate() != null && subProduct.getPromoToDate() != null && subProduct.getPromoFromDate().getTime() < currDate.getTime() && subProduct.getPromoToDate().getTime() > currDate.getTime();
        if(displayPromo && subProduct.getPromoDesc() != null && subProduct.getPromoDesc().length() > 0) {

// Section header
            TextView promoTV = headerTextView(color, getString(R.string.promotion).toUpperCase());
            ll.addView(promoTV);

// Promo text
            TextView promoTextTV = detailTextView(subProduct.getPromoDesc());
            ll.addView(promoTextTV);

// Display View Promo button
            if(subProduct.getPromoProduct() != null) {
                // Captured as final so that the click listener can read the promo product's image,
                // name and overview.
                final PromoProduct promoProduct = subProduct.getPromoProduct();
                LinearLayout.LayoutParams ll8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);

                ll8.setMargins(horizontalMargin, bottomMargin*2, horizontalMargin, bottomMargin);

                Drawable left = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_supplier);
                Drawable background8 = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);

                Button detailB = new Button(getActivity());
                detailB.setLayoutParams(ll8);
                detailB.setBackground(background8);
                detailB.setText(getString(R.string.show_promo_product));
                detailB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
                detailB.setTextColor(Color.WHITE);
                detailB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                detailB.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
                detailB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));
                detailB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
                detailB.setGravity(Gravity.LEFT);
                detailB.setTransformationMethod(null);

                ll.addView(detailB);

                ((GradientDrawable) detailB.getBackground()).setColor(color);

                detailB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fragmentManager = SubProductDetailFragment.this.getActivity().getFragmentManager();

                        // The image list stays empty when the promo product has no image, and is
                        // passed to GenericInfoFragment unchanged.
                        ArrayList<String> imageArray = new ArrayList<String>();
                        if (promoProduct.getImage() != null) imageArray.add(promoProduct.getImage().getImage());

                        GenericInfoFragment genericFragment = GenericInfoFragment.newInstance(imageArray, promoProduct.getName(), null, promoProduct.getOverview(), null);
                        String fragClassName = genericFragment.getClass().getSimpleName();
                        fragmentManager.beginTransaction().add(R.id.container, genericFragment, fragClassName).addToBackStack(fragClassName).commit();

                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                ((MainActivity) SubProductDetailFragment.this.getActivity()).updateNavBar(subcategoryParentColor, false);
                            }
                        }, 200);
                    }
                });
            }

            marginAdjustedForOverviewWV = true;
        }


// Display price section
        if(subProduct.getPrice() >= 0) {
// Section header
            TextView priceTV = headerTextView(color, getString(R.string.price).toUpperCase());
            ll.addView(priceTV);


// Section text
            String fullString;
            if(subProduct.getPrice() == 0) {
                fullString = "-";
            } else {
                // "R%.02f" gives two decimals, for example 12.5 becoming "R12.50"; String.format
                // uses the default locale for the decimal separator.
                fullString = String.format("R%.02f", subProduct.getPrice());
            }

            SpannableStringBuilder ssb = new SpannableStringBuilder(fullString);

            ssb.setSpan(new CustomTypefaceSpan("", AppSupport.getInstance().fontSFTextRegular), 0, fullString.length(), 0);
            ssb.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(24)), 0, fullString.length(), 0);

            // The old price is appended only when both prices are positive. For example, 10 and 15
            // give "R10.00 was R15.00" (with the word taken from resources); fullString.length() −
            // wasPartStr.length() marks where the new price ends.
            if(subProduct.getPrice() > 0 && subProduct.getPriceOld() > 0) {
                String wasPartZar = String.format("R%.02f", subProduct.getPriceOld());
                String wasPartStr = " " + getString(R.string.was) + " " + wasPartZar;
                fullString += wasPartStr;

                ssb = new SpannableStringBuilder(fullString);

                ssb.setSpan(new CustomTypefaceSpan("", AppSupport.getInstance().fontSFTextRegular), 0, fullString.length() - wasPartStr.length(), 0);
                ssb.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(24)), 0, fullString.length() - wasPartStr.length(), 0);

                // The appended old-price part gets a light italic face at 20 dp, against 24 dp for
                // the current price.
                ssb.setSpan(new CustomTypefaceSpan("", AppSupport.getInstance().fontSFTextLightItalic), fullString.length() - wasPartStr.length(), fullString.length(), 0);
                ssb.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(20)), fullString.length() - wasPartStr.length(), fullString.length(), 0);
            }

            if(AppSupport.getInstance().targetIsFitness) {
// Display in stock / out of stock - out of stock in the main app color
                int start = ssb.length();

                // An item is out of stock when its stock level is 0 or below, or when it is
                // flagged out of stock. That line alone is tinted with the app main color rather
                // than the category color.
                if(subProduct.getStock_level() <= 0 || subProduct.isOutOfStock()) {
                    ssb.append("\n" + getString(R.string.out_of_stock));
                    ssb.setSpan(new CustomTypefaceSpan("", AppSupport.getInstance().fontSFTextRegular), start, ssb.length(), 0);
                    ssb.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(20)), start, ssb.length(), 0);

                    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_main_color)), start, ssb.length(), 0);
                } else {
                    ssb.append("\n" + getString(R.string.in_stock));
                    ssb.setSpan(new CustomTypefaceSpan("", AppSupport.getInstance().fontSFTextRegular), start, ssb.length(), 0);
                    ssb.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(20)), start, ssb.length(), 0);
                }
            }

            // The TextView is built with the plain string for its style and margins, and then its
            // text is replaced by the styled builder, which may also carry the stock line.
            TextView priceTextTV = detailTextView(fullString);
            priceTextTV.setText(ssb);
            ll.addView(priceTextTV);


// Add to Cart/View Cart button row
            LinearLayout.LayoutParams ll7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The cart buttons sit side by side in this RelativeLayout: Add to Cart on the left,
            // and View Cart aligned to the parent's right.
            ll7.setMargins(0, 0, 0, bottomMargin*3);

            RelativeLayout buttonRL = new RelativeLayout(getActivity());
            buttonRL.setLayoutParams(ll7);
            ll.addView(buttonRL);


// Add to Cart button
            if(AppSupport.getInstance().allowsShopping) {
                RelativeLayout.LayoutParams ll3 = new RelativeLayout.LayoutParams(buttonWidthPx, buttonHeight);
                ll3.setMargins(horizontalMargin, topMargin, horizontalMargin / 2, bottomMargin);
                ll3.addRule(RelativeLayout.BELOW, 99);

                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.cart_icon_large);
                Drawable background = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);

                addToCartB = new Button(getActivity());
                addToCartB.setLayoutParams(ll3);
                addToCartB.setBackground(background);
                addToCartB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
                addToCartB.setTextColor(Color.WHITE);
                addToCartB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                addToCartB.setId(100);

                addToCartB.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                addToCartB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(2));
                addToCartB.setGravity(Gravity.LEFT);
                addToCartB.setId(100);
                addToCartB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
                addToCartB.setTransformationMethod(null);
                buttonRL.addView(addToCartB);

                // The label starts from the quantity of this item already in the cart, for example
                // "(2)" when two units are there.
                updateAddToCartBTextWithQuantity(AppSupport.getInstance().countOfItemInCart(subProduct));

                ((GradientDrawable) addToCartB.getBackground()).setColor(color);


                addToCartB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same stock rule as the price label decides here, so an out-of-stock
                        // item only broadcasts a message.
                        if(!subProduct.isOutOfStock() && subProduct.getStock_level() > 0) {
                            final int cartQuantity = AppSupport.getInstance().countOfItemInCart(subProduct);
                            // When the item is already in the cart, the user confirms adding
                            // another. The quantity is taken when the button is clicked, so Yes
                            // sets it to that count plus 1.
                            if (cartQuantity > 0) {
                                String unitsString = (cartQuantity > 1) ? SubProductDetailFragment.this.getString(R.string.units) : SubProductDetailFragment.this.getString(R.string.unit);
                                String messageStr = getString(R.string.you_already_have) + " " + String.valueOf(cartQuantity) + " " + unitsString + " " + getString(R.string.of_item_in_cart);

                                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(SubProductDetailFragment.this.getActivity());
                                dlgAlert.setMessage(messageStr);

                                dlgAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppSupport.getInstance().updateQuantityOfItemInCart(cartQuantity + 1, subProduct, null);

                                        SubProductDetailFragment.this.updateAddToCartBTextWithQuantity(cartQuantity + 1);
                                        SubProductDetailFragment.this.updateViewCartB();
                                    }
                                });

                                dlgAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                dlgAlert.create().show();
                            } else {
                                // A first add broadcasts a local "ShowDialog" message for a
                                // registered receiver, sets the quantity to 1, and refreshes both
                                // button labels.
                                Intent intent = new Intent("ShowDialog");
                                intent.putExtra("Message", SubProductDetailFragment.this.getString(R.string.item_added_to_cart));
                                LocalBroadcastManager.getInstance(SubProductDetailFragment.this.getActivity()).sendBroadcast(intent);

                                AppSupport.getInstance().updateQuantityOfItemInCart(1, subProduct, null);

                                updateAddToCartBTextWithQuantity(1);
                                updateViewCartB();
                            }
                        } else {
                            Intent intent = new Intent("ShowDialog");
                            intent.putExtra("Message", SubProductDetailFragment.this.getString(R.string.item_out_of_stock));
                            LocalBroadcastManager.getInstance(SubProductDetailFragment.this.getActivity()).sendBroadcast(intent);
                        }
                    }
                });

                RelativeLayout.LayoutParams ll4 = new RelativeLayout.LayoutParams(buttonWidthPx, buttonHeight);
                ll4.setMargins(horizontalMargin / 2, topMargin, horizontalMargin, bottomMargin);
                ll4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ll4.addRule(RelativeLayout.BELOW, 99);

                viewCartB = new Button(getActivity());
                viewCartB.setLayoutParams(ll4);
                viewCartB.setBackground(background);
                // The label set here is replaced straight away by updateViewCartB with the cart
                // count.
                viewCartB.setText(getString(R.string.share));
                viewCartB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
                viewCartB.setTextColor(Color.WHITE);
                viewCartB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                viewCartB.setGravity(Gravity.LEFT);
                viewCartB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(2));
                viewCartB.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                viewCartB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
                viewCartB.setTransformationMethod(null);
                buttonRL.addView(viewCartB);

                updateViewCartB();

                ((GradientDrawable) viewCartB.getBackground()).setColor(color);

                viewCartB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cart opens over the container on the back stack, and after 200 ms
                        // the nav bar is updated with a null color.
                        CartFragment cf = CartFragment.newInstance(null, ProductsFragment.class.getSimpleName());
                        FragmentManager fragmentManager = SubProductDetailFragment.this.getActivity().getFragmentManager();

                        String fragClassName = cf.getClass().getSimpleName();
                        fragmentManager.beginTransaction().add(R.id.container, cf, fragClassName).addToBackStack(fragClassName).commit();

                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                ((MainActivity) SubProductDetailFragment.this.getActivity()).updateNavBar(null, false);
                            }
                        }, 200);
                    }
                });
            }

            marginAdjustedForOverviewWV = true;
        }


// Display supplier (company) detail section
        if(subProduct.getParentProduct().getCompany() != null && subProduct.getParentProduct().getCompany().getName() != null) {
// Section heading
            TextView supplierTV = headerTextView(color, getString(R.string.supplier).toUpperCase());
            ll.addView(supplierTV);


// Section text
            String fullString = subProduct.getParentProduct().getCompany().getName();
            TextView supplierTextTV = detailTextView(fullString);
            ll.addView(supplierTextTV);

            marginAdjustedForOverviewWV = true;
        }


// Display weblink section
        if(subProduct.getWeblink() != null && subProduct.getWeblink().length() > 0) {
// Section header
            TextView webTV = headerTextView(color, getString(R.string.web).toUpperCase());
            ll.addView(webTV);


// Section text
            String fullString = subProduct.getWeblink();
            TextView webTextTV = detailTextView(fullString);
            ll.addView(webTextTV);

            // Tapping the link text hands the sub-product's web link to AppSupport.openWebLink.
            webTextTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppSupport.getInstance().openWebLink(getActivity(), subProduct.getWeblink());
                }
            });

            marginAdjustedForOverviewWV = true;
        }

// Id of the view the next button row is placed below
        int lastButtonIndex = 99;

// Favorite and Share button row
        LinearLayout.LayoutParams ll7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll7.setMargins(0, 0, 0, bottomMargin*3);

        // A second button row, built on every layout, that holds the optional supplier button with
        // the favourite and share buttons beneath it.
        RelativeLayout buttonRL = new RelativeLayout(getActivity());
        buttonRL.setLayoutParams(ll7);
        ll.addView(buttonRL);


// View Supplier Details button
        int supplierDetailID = 100;
        if(showSupplierDetailsButton) {
            RelativeLayout.LayoutParams ll2 = new RelativeLayout.LayoutParams(fullButtonWidthPx, buttonHeight);
            ll2.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);
            // No view in this row has id 99, the initial value of lastButtonIndex.
            ll2.addRule(RelativeLayout.BELOW, lastButtonIndex);

            Drawable left = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_supplier);
            Drawable background2 = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);

            Button detailB = new Button(getActivity());
            detailB.setLayoutParams(ll2);
            detailB.setBackground(background2);
            if(AppSupport.getInstance().targetIsFitness) {
                detailB.setText(getString(R.string.show_brand_details));
            } else {
                detailB.setText(getString(R.string.show_supplier_details));
            }

            detailB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
            detailB.setTextColor(Color.WHITE);
            detailB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
            detailB.setId(100);
            supplierDetailID = detailB.getId();
            detailB.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
            detailB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));
            detailB.setGravity(Gravity.LEFT);
            detailB.setId(100);
            detailB.setTransformationMethod(null);
            detailB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
            buttonRL.addView(detailB);

            ((GradientDrawable) detailB.getBackground()).setColor(color);

            detailB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fragmentManager = SubProductDetailFragment.this.getActivity().getFragmentManager();

                    if(AppSupport.getInstance().isTablet) {
                        // Tablets open CompanyTabletFragment and phones open CompanyMainFragment,
                        // both given the company and the normalized category color.
                        CompanyTabletFragment supplierFragment = CompanyTabletFragment.newInstance(subProduct.getParentProduct().getCompany(), subcategoryParentColor, null, null);
                        String fragClassName = supplierFragment.getClass().getSimpleName();
                        fragmentManager.beginTransaction().add(R.id.container, supplierFragment, fragClassName).addToBackStack(fragClassName).commit();
                    } else {
                        CompanyMainFragment supplierFragment = CompanyMainFragment.newInstance(subProduct.getParentProduct().getCompany(), subcategoryParentColor, null, null);
                        String fragClassName = supplierFragment.getClass().getSimpleName();
                        fragmentManager.beginTransaction().add(R.id.container, supplierFragment, fragClassName).addToBackStack(fragClassName).commit();
                    }

                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            ((MainActivity) SubProductDetailFragment.this.getActivity()).updateNavBar(subcategoryParentColor, false);
                        }
                    }, 200);
                }
            });

            // Moves the anchor to the supplier button's id, 100, so the favourite and share
            // buttons are placed below it.
            lastButtonIndex = supplierDetailID;
        }


// Favourite button
        RelativeLayout.LayoutParams ll3 = new RelativeLayout.LayoutParams(buttonWidthPx, buttonHeight);
        ll3.setMargins(horizontalMargin, topMargin, horizontalMargin / 2, bottomMargin);
        // Without the supplier button the anchor is 99; with it, the anchor is 100.
        ll3.addRule(RelativeLayout.BELOW, lastButtonIndex);

        Drawable favoriteDrawable;
        if (subProduct.isLiked()) {
            favoriteDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected_white);
        } else {
            favoriteDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_white);
        }

        Drawable background3 = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);

        final Button favoriteB = new Button(getActivity());
        favoriteB.setLayoutParams(ll3);
        favoriteB.setBackground(background3);
        if(subProduct.isLiked()) {
            favoriteB.setText(getString(R.string.unfavourite));
        } else {
            favoriteB.setText(getString(R.string.favourite));
        }
        favoriteB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
        favoriteB.setTextColor(Color.WHITE);
        favoriteB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));

        // Pre-increment gives the favourite id 100 without the supplier button, or 101 with it.
        favoriteB.setId(++lastButtonIndex);
        favoriteB.setCompoundDrawablesWithIntrinsicBounds(favoriteDrawable, null, null, null);
        favoriteB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));
        favoriteB.setGravity(Gravity.LEFT);
        favoriteB.setId(lastButtonIndex);
        favoriteB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
        favoriteB.setTransformationMethod(null);
        buttonRL.addView(favoriteB);


        ((GradientDrawable) favoriteB.getBackground()).setColor(color);

        favoriteB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The liked flag is changed inside a general Realm write transaction. The label is
                // swapped in the same branch, and the icon is chosen afterwards from the stored
                // value.
                DataManager.getInstance().generalRealm.beginTransaction();
                if(subProduct.isLiked()) {
                    subProduct.setLiked(false);
                    favoriteB.setText(getString(R.string.favourite));
                } else {
                    subProduct.setLiked(true);
                    favoriteB.setText(getString(R.string.unfavourite));
                }
                DataManager.getInstance().generalRealm.commitTransaction();


                Drawable favoriteDrawable;
                if (subProduct.isLiked()) {
                    favoriteDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected_white);
                } else {
                    favoriteDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_white);
                }

                favoriteB.setCompoundDrawablesWithIntrinsicBounds(favoriteDrawable, null, null, null);
            }
        });


// Share button
        RelativeLayout.LayoutParams ll5 = new RelativeLayout.LayoutParams(buttonWidthPx, buttonHeight);
        ll5.setMargins(horizontalMargin / 2, topMargin, horizontalMargin, bottomMargin);
        ll5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // lastButtonIndex − 1 is the favourite button's own anchor: 100 − 1 = 99 without the
        // supplier button, 101 − 1 = 100 with it. So share always sits beside favourite,
        // right-aligned.
        ll5.addRule(RelativeLayout.BELOW,  lastButtonIndex - 1);

        Drawable shareDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.share_icon);

        Button shareB = new Button(getActivity());
        shareB.setLayoutParams(ll5);
        shareB.setBackground(background3);
        shareB.setText(getString(R.string.share));
        shareB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
        shareB.setTextColor(Color.WHITE);
        shareB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
        shareB.setGravity(Gravity.LEFT);
        shareB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));
        shareB.setCompoundDrawablesWithIntrinsicBounds(shareDrawable, null, null, null);
        shareB.setTransformationMethod(null);
        shareB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
        buttonRL.addView(shareB);

        ((GradientDrawable) shareB.getBackground()).setColor(color);


        shareB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share text is HTML with the name, the overview, the primary image URL when
                // set, and links to both app stores; Html.fromHtml turns it into styled text for
                // EXTRA_TEXT.
                String emailBody = "<p>Hi,<br/><br/>" + getString(R.string.checkout_product) + " " + getString(R.string.app_name_display) + " " + getString(R.string.app) + ":<br/><br/><b>" + subProduct.getName() + "</b><br/>" + subProduct.getOverview() + "<br/>";
                if (subProduct.getPrimaryImage() != null) {
                    emailBody += "<img src=\"" + subProduct.getPrimaryImage().getImage() + "\"><br/><br/>";
                }

                String iPhoneAppLink = AppSupport.getInstance().linkiOSApp;
                String androidAppLink = AppSupport.getInstance().linkAndroidApp;
                emailBody += "<p>" + getString(R.string.download_the) + " " + getString(R.string.app_name_display) + " " + getString(R.string.app) + ":<br/><a href=\""+iPhoneAppLink+"\">Apple App Store</a><br/><a href=\"" + androidAppLink + "\">Google Play Store</a></p>";

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subProduct.getName());
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
                sendIntent.setType("text/html");
                // A chooser is always shown, titled with the share string, so the user picks the
                // target app.
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
            }
        });

// Show media pagers
        for(int i = 1; i < imageAndVideoMaps.size(); i++) {
            RelativeLayout rl = mediaPagerRL(imageAndVideoMaps.get(i), true);
            ll.addView(rl);
        }
    }


    /**
     * Quantity 0 shows the plain label; otherwise the count is appended, for example 2 gives the
     * label followed by " (2)". addToCartB must already exist.
     */
    private void updateAddToCartBTextWithQuantity(int quantity) {
        if(quantity == 0) {
            addToCartB.setText(getString(R.string.add_to_cart));
        } else {
            addToCartB.setText(getString(R.string.add_to_cart) + " (" + String.valueOf(quantity) + ")");
        }
    }


    /**
     * Shows the total item count from AppSupport.countOfItemsInCart, which is not the count for
     * this product only.
     */
    private void updateViewCartB() {
        viewCartB.setText(getString(R.string.view_cart) + " (" + String.valueOf(AppSupport.getInstance().countOfItemsInCart()) + ")");
    }


// imageAndVideoMap format: {"SortGroupIndex": <int>, "MediaItems": [<Image or Video>, ...]}
    RelativeLayout mediaPagerRL(LinkedHashMap imageAndVideoMap, boolean includeDetail) {
        final ArrayList imagesAndVideos = (ArrayList) imageAndVideoMap.get("MediaItems");

        // The pager width is the screen width in pixels, less 390 dp on tablets, and is stored in
        // the field that the adapter uses to size images.
        viewPagerWidthPixels = AppSupport.getInstance().isTablet ? AppSupport.getInstance().pixelsForDP(AppSupport.getInstance().currentScreenWidthDP()) - AppSupport.getInstance().pixelsForDP(390) : AppSupport.getInstance().pixelsForDP(AppSupport.getInstance().currentScreenWidthDP());

        int totalScreenHeight = AppSupport.getInstance().pixelsForDP(AppSupport.getInstance().currentScreenHeightDP());
        // The height follows 16:9 from the width, capped at 40% of the screen height. For example,
        // a width of 1080 px gives 607.5 px, under the 768 px cap of a 1920 px screen, so the
        // height is 607 px.
        viewPagerHeightPixels = viewPagerWidthPixels * 9.0f/16.0f;
        viewPagerHeightPixels = Math.min(viewPagerHeightPixels, totalScreenHeight*0.4f);

        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.product_media_pager, null, false);

        final ViewPager viewPager = (ViewPager) v.findViewById(R.id.productMediaVP);

        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        // The inflated pager's existing layout params are changed in place; the fractional part of
        // the height is dropped.
        layoutParams.height = (int) viewPagerHeightPixels;

        // Each group gets its own adapter over its MediaItems list; the chevron listeners below
        // index the same list.
        PagerAdapter pagerAdapter = new ProductPagerAdapter(getActivity(), imageAndVideoMap);
        viewPager.setAdapter(pagerAdapter);


        final WebView detailWV = (WebView) v.findViewById(R.id.productMediaDetailWV);

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) detailWV.getLayoutParams();
        rl.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);

        // Only pagers built with includeDetail show text for their first item; the top pager's
        // detail web view keeps whatever the layout gives it.
        if(imagesAndVideos.size() > 0 && includeDetail) {
// Initialize with text for first image or video
            updateDetailTextForMediaItem(imagesAndVideos.get(0), detailWV);
        }

        final ImageView leftChevronIV = (ImageView) v.findViewById(R.id.productMediaLeftChevronIV);
        final ImageView rightChevronIV = (ImageView) v.findViewById(R.id.productMediaRightChevronIV);

        // INVISIBLE rather than GONE keeps the chevrons' space, and no click listeners are
        // attached for a single item or an empty group.
        if(imagesAndVideos.size() < 2) {
// Hide chevrons until there is more than one image to view
            leftChevronIV.setVisibility(View.INVISIBLE);
            rightChevronIV.setVisibility(View.INVISIBLE);
        } else {
            leftChevronIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The left chevron wraps around: with 3 items, index 0 goes to 2, otherwise
                    // the index drops by one.
                    int currentImageIndex = viewPager.getCurrentItem();

                    if (currentImageIndex == 0) {
                        viewPager.setCurrentItem(imagesAndVideos.size() - 1);
                    } else {
                        viewPager.setCurrentItem(currentImageIndex - 1);
                    }

                    // Detail text is refreshed from chevron taps here; this method registers no
                    // page-change listener.
                    if (includeDetail) {
                        Object selectedImageOrVideo = imagesAndVideos.get(viewPager.getCurrentItem());
                        updateDetailTextForMediaItem(selectedImageOrVideo, detailWV);
                    }
                }
            });

            rightChevronIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int currentImageIndex = viewPager.getCurrentItem();

                    // The right chevron wraps around: with 3 items, index 2 goes to 0, otherwise
                    // the index rises by one.
                    if (currentImageIndex == imagesAndVideos.size()-1) {
                        viewPager.setCurrentItem(0);
                    } else {
                        viewPager.setCurrentItem(currentImageIndex + 1);
                    }

                    if (includeDetail) {
                        Object selectedImageOrVideo = imagesAndVideos.get(viewPager.getCurrentItem());
                        updateDetailTextForMediaItem(selectedImageOrVideo, detailWV);
                    }
                }
            });
        }

        return v;
    }


    void updateDetailTextForMediaItem(Object selectedImageOrVideo, WebView detailWV) {
        String detailText;

        // Any object that is not an Image is cast to Video, so MediaItems must hold only those two
        // types.
        if(selectedImageOrVideo instanceof Image) {
            Image selectedImage = (Image) selectedImageOrVideo;
            detailText = selectedImage.getDetailText();
        } else {
            Video selectedVideo = (Video) selectedImageOrVideo;
            detailText = selectedVideo.getDetailText();
        }

        if(detailText != null && detailText.length() > 0) {
// Wrap the text in HTML with the app font
            detailText = AppSupport.getInstance().displayFormattedHTML(detailText, 20, getResources().getColor(R.color.app_label_sub), "fonts/SanFranciscoText-Light.otf");

            // The web view is made visible before the formatted detail text is loaded against the
            // asset base URL, so the font path resolves.
            detailWV.setVisibility(View.VISIBLE);
            detailWV.loadDataWithBaseURL("file:///android_asset/", detailText, "text/html", "UTF-8", "");
        } else {
            // Empty or null text loads a single line break in the same style, which clears the
            // previous item's text without changing the visibility.
            detailText = AppSupport.getInstance().displayFormattedHTML("<br/>", 20, getResources().getColor(R.color.app_label_sub), "fonts/SanFranciscoText-Light.otf");
            detailWV.loadDataWithBaseURL("file:///android_asset/", detailText, "text/html", "UTF-8", "");
        }
    }


    /**
     * Builds one page per media item in a group: an image page loaded through Picasso, or a web
     * view that loads the video's URL.
     */
    class ProductPagerAdapter extends PagerAdapter
    {
        Context context;
        ArrayList imagesAndVideos;
        LayoutInflater mLayoutInflater;

        public ProductPagerAdapter(Context context, LinkedHashMap imageAndVideoMap)
        {
            this.context = context;
            this.imagesAndVideos = (ArrayList) imageAndVideoMap.get("MediaItems");

            mLayoutInflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // The page count is the group's item count; the list comes from the same map that
            // mediaPagerRL reads.
            return imagesAndVideos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return view == (RelativeLayout) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Object imgOrVid = imagesAndVideos.get(position);
            // The page is inflated with attachToRoot false and then added to the container
            // explicitly, as the adapter contract requires.
            RelativeLayout viewPagerItem = (RelativeLayout) mLayoutInflater.inflate(R.layout.product_detail_pager_container, container, false);
            container.addView(viewPagerItem);

            final ImageView imageView = (ImageView) viewPagerItem.findViewById(R.id.productPagerIV);
            final WebView videoView = (WebView) viewPagerItem.findViewById(R.id.productPagerWV);
            // Every page's web view is registered, including hidden ones on image pages, so that
            // onPause can blank it.
            webViews.add(videoView);

            if(imgOrVid instanceof Image) {
                Image mediaImage = (Image) imgOrVid;
                // The image is resized to the current pager pixel size from the fields, and
                // centerInside keeps its aspect ratio inside those bounds.
                Picasso.with(context).load(mediaImage.getImage()).resize((int) viewPagerWidthPixels, (int) viewPagerHeightPixels).centerInside().into(imageView);
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                // The overlay icon appears only when there is overlay text; tapping it toggles the
                // overlay scroll view between visible and gone.
                if(mediaImage.getOverlayText() != null && mediaImage.getOverlayText().length() > 0) {
                    final ScrollView overlaySV = (ScrollView) viewPagerItem.findViewById(R.id.overlaySV);

                    TextView overlayTV = (TextView) viewPagerItem.findViewById(R.id.overlayTV);
                    overlayTV.setTypeface(AppSupport.getInstance().fontSFTextLight);
                    overlayTV.setText(mediaImage.getOverlayText());

                    ImageView overlayIV = (ImageView) viewPagerItem.findViewById(R.id.overlayIconIV);
                    overlayIV.setVisibility(View.VISIBLE);

                    overlayIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(overlaySV.getVisibility() == View.VISIBLE) {
                                overlaySV.setVisibility(View.GONE);
                            } else {
                                overlaySV.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            } else {
                Video mediaVideo = (Video) imgOrVid;

                // Returning false lets the web view load navigations itself instead of passing
                // them to another app.
                videoView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                });

                WebSettings webSettings = videoView.getSettings();
                // JavaScript is enabled only on video pages, before the video URL is loaded.
                webSettings.setJavaScriptEnabled(true);
                videoView.loadUrl(mediaVideo.getUrl());

                videoView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }

            return viewPagerItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the page view from the container; its web view remains in webViews.
            container.removeView((RelativeLayout) object);
        }
    }


}
