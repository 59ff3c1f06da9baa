/*
 * Shows one product's detail screen. onCreateView splits the product's images and videos into sort
 * groups and picks a primary image when none is set. layoutUI then builds every row of a vertical
 * LinearLayout by hand, from the first media pager down to the trailing pagers. The fields set in
 * newInstance and onCreateView (product, colour, margins, media groups) are read by layoutUI, the
 * row helpers and the pager adapter. On tablets layoutUI can run again after a configuration
 * change, clearing and rebuilding the list. Buttons open other screens by adding a fragment to the
 * activity container with a back-stack entry, then updating the navigation bar 200 ms later.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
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
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.PromoProduct;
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

public class ProductDetailFragment extends Fragment {

    /**
     * Tag for the lifecycle log lines written in onDestroy and onPause.
     */
    private static final String LOGTAG = ProductDetailFragment.class.getSimpleName();

    /**
     * Product shown by this screen. newInstance assigns it directly on the instance and every
     * other method reads it, so it must be set before onCreateView runs. The screen also writes
     * back to it: onCreateView sets its supplementary and primary images, and the favourite button
     * flips its liked flag.
     */
    public Product product;
    /**
     * Section colour for headers and buttons, given with or without a leading "#". layoutUI adds
     * the "#" once and stores the result back here, so later passes and the fragments opened from
     * this screen receive the prefixed form. When it is null, the app main colour is used and the
     * tablet back arrow is hidden.
     */
    private String subcategoryParentColor;
    /**
     * When true, the second button row gets a supplier or brand details button. The flag is also
     * passed on to the sub-products screens.
     */
    private boolean showSupplierDetailsButton;
    /**
     * Pixel margins computed once in onCreateView from 2 dp (bottom) and 16 dp (horizontal and
     * top), and shared by every row builder.
     */
    private int bottomMargin;
    private int horizontalMargin;
    private int topMargin;
    /**
     * Starts false. Each section after the overview (supplement info, promotion, price, supplier,
     * web link) sets it to true, and from then on headerTextView stops taking 10 dp off the header
     * top margin. Nothing sets it back to false, so the value also carries over into later
     * layoutUI passes.
     */
    boolean marginAdjustedForOverviewWV;
    /**
     * Inflater kept from onCreateView so that mediaPagerRL can inflate pager layouts later.
     */
    LayoutInflater inflater;
    /**
     * Pager size in pixels. Each mediaPagerRL call overwrites it, and ProductPagerAdapter reads it
     * when sizing image loads. Pages are instantiated after layout, so every adapter reads the
     * size set by the most recent mediaPagerRL call.
     */
    private float viewPagerWidthPixels;
    private float viewPagerHeightPixels;
    /**
     * Time the view was created. onDestroy compares against it to decide whether the screen was
     * open long enough to count as a product view.
     */
    private Date startDate;
    /**
     * Time of the last configuration change, used by onConfigurationChanged to skip relayouts that
     * come in quick succession.
     */
    private Date lastConfigChangedDate;
    /**
     * Every WebView created by any ProductPagerAdapter page, so that onPause can blank them all.
     * The list only grows while a view exists; onCreateView replaces it with a new list.
     */
    private ArrayList<WebView> webViews;

    private ArrayList<LinkedHashMap> imageAndVideoMaps; // {"SortGroupIndex": Integer, "MediaItems": ArrayList}
    /**
     * Both cart buttons are assigned only when layoutUI builds the add-to-cart row.
     * updateAddToCartBTextWithQuantity and updateViewCartB call methods on them, so those helpers
     * are only used from that branch and its click handlers.
     */
    private Button addToCartB;
    private Button viewCartB;

    /**
     * Factory that sets the product, colour and supplier flag as plain fields on a new instance
     * rather than through an arguments Bundle, so the values live only on this object.
     */
    public static ProductDetailFragment newInstance(Product product, String subcategoryParentColor, boolean showSupplierDetailsButton) {
        ProductDetailFragment productDetailFragment = new ProductDetailFragment();
        productDetailFragment.product = product;
        productDetailFragment.showSupplierDetailsButton = showSupplierDetailsButton;
        productDetailFragment.subcategoryParentColor = subcategoryParentColor;
        return productDetailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view timestamp and the config-change timestamp both start when the view is created.
        startDate = new Date();
        this.inflater = inflater;
        lastConfigChangedDate = new Date();
        // A new list is made for each view, so WebViews from an earlier view of this fragment are
        // not kept.
        webViews = new ArrayList<>();

        final View v = inflater.inflate(R.layout.product_detail, container, false);

        // The margins are converted from dp to pixels once here and reused by all later layout
        // code.
        bottomMargin = AppSupport.getInstance().pixelsForDP(2);
        horizontalMargin = AppSupport.getInstance().pixelsForDP(16);
        topMargin = AppSupport.getInstance().pixelsForDP(16);

        // Group media items by sort group and sort them
        imageAndVideoMaps = new ArrayList<>();

        // Supplementary images are taken out of the pager media and stored on the product. When
        // several are flagged, each overwrites the previous one, so the last in list order is
        // kept. All other images are collected for grouping.
        RealmList<Image> images = product.getImages();
        ArrayList<Image> imagesAL = new ArrayList<>();
        for (Image image: images) {
            if (image.isSupplementary()) {
                product.setSupplementaryImage(image);
            } else {
                imagesAL.add(image);
            }
        }
        // Each image goes into the group with the same SortGroupIndex, found by linear search. If
        // no such group exists, a new one is appended. Groups are created in first-seen order and
        // sorted afterwards. For example, images in groups 2, 1, 2 give the groups [2: two images]
        // and [1: one image] before sorting.
        for (Image image : imagesAL) {
            LinkedHashMap<String, Object> imageAndVideoMap = null;
            int sortGroupIndex = image.getSortGroupIndex();
            for (LinkedHashMap map: imageAndVideoMaps) {
                // Boxing the index and calling equals compares Integer values, not references, so
                // matching works for any group number.
                if (Integer.valueOf(sortGroupIndex).equals(map.get("SortGroupIndex"))) {
                    imageAndVideoMap = map;
                    break;
                }
            }
            if (imageAndVideoMap == null) {
                imageAndVideoMap = new LinkedHashMap<>();
                imageAndVideoMap.put("SortGroupIndex", sortGroupIndex);
                imageAndVideoMap.put("MediaItems", new ArrayList<>());
                imageAndVideoMaps.add(imageAndVideoMap);
            }
            ((ArrayList) imageAndVideoMap.get("MediaItems")).add(image);
        }

        // Videos are added to the same groups as images, so one group can hold both types. Because
        // images are inserted first, within a group they come before videos until the sort below
        // reorders them.
        RealmList<Video> videos = product.getVideos();
        ArrayList<Video> videosAL = new ArrayList<>();
        for (Video video: videos) {
            videosAL.add(video);
        }
        for (Video video: videosAL) {
            LinkedHashMap<String, Object> imageAndVideoMap = null;
            int sortGroupIndex = video.getSortGroupIndex();

            for (LinkedHashMap map: imageAndVideoMaps) {
                if (Integer.valueOf(sortGroupIndex).equals(map.get("SortGroupIndex"))) {
                    imageAndVideoMap = map;
                    break;
                }
            }
            if (imageAndVideoMap == null) {
                imageAndVideoMap = new LinkedHashMap<>();
                imageAndVideoMap.put("SortGroupIndex", sortGroupIndex);
                imageAndVideoMap.put("MediaItems", new ArrayList<>());
                imageAndVideoMaps.add(imageAndVideoMap);
            }
            ((ArrayList) imageAndVideoMap.get("MediaItems")).add(video);
        }

        // Within each group, items are sorted by SortIndex in ascending order. Both Image and
        // Video are read; any other object counts as 0. Collections.sort is stable, so items with
        // equal indexes keep their order, which means images stay ahead of videos on ties.
        for (int i=0; i < imageAndVideoMaps.size(); i++) {
            Collections.sort(((ArrayList) imageAndVideoMaps.get(i).get("MediaItems")), new Comparator<Object>() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    int firstIndex = 0;
                    int secondIndex = 0;

                    if (obj1 instanceof Video)
                        firstIndex = ((Video) obj1).getSortIndex();
                    else if (obj1 instanceof Image)
                        firstIndex = ((Image) obj1).getSortIndex();

                    if (obj2 instanceof Video)
                        secondIndex = ((Video) obj2).getSortIndex();
                    else if (obj2 instanceof Image)
                        secondIndex = ((Image) obj2).getSortIndex();

                    if (firstIndex > secondIndex) return 1;
                    if (firstIndex < secondIndex) return -1;
                    return 0;
                }
            });
        }
        // The groups themselves are ordered by ascending SortGroupIndex. After this sort, index 0
        // is the top pager and the remaining groups become the pagers at the bottom of the screen.
        Collections.sort(imageAndVideoMaps, new Comparator<LinkedHashMap>() {
            @Override
            public int compare(LinkedHashMap map1, LinkedHashMap map2) {
                if ((Integer) map1.get("SortGroupIndex") > (Integer) map2.get("SortGroupIndex")) return 1;
                if ((Integer) map1.get("SortGroupIndex") < (Integer) map2.get("SortGroupIndex")) return -1;

                return 0;
            }
        });

        // If the product has no primary image, the non-supplementary image with the lowest group
        // index is chosen, and within that group the one with the lowest sort index. Ties keep the
        // earliest image. For example, (group 2, sort 0), (group 1, sort 5), (group 1, sort 3)
        // picks the third: the first image is taken, the second replaces it on group 1 < 2, and
        // the third replaces that on sort 3 < 5.
        if (product.getPrimaryImage() == null) {
            Image firstImage = null;
            // Because both starting bests are 10000, an image is chosen only if its group index is
            // below 10000, or equal to 10000 with a sort index below 10000. If no image qualifies,
            // firstImage stays null and the primary image is left unset.
            int firstGroupIndex = 10000;
            int firstSortIndex = 10000;
            for (Image image: imagesAL) {
                if (image.getSortGroupIndex() < firstGroupIndex) {
                    firstImage = image;
                    firstGroupIndex = image.getSortGroupIndex();
                    firstSortIndex = image.getSortIndex();
                } else if (image.getSortGroupIndex() == firstGroupIndex && image.getSortIndex() < firstSortIndex) {
                    firstImage = image;
                    firstSortIndex = image.getSortIndex();
                }
            }

            if (firstImage != null)
                product.setPrimaryImage(firstImage);
        }

        // The back arrow is wired only on tablets with a section colour. Tapping it sends the
        // local broadcast "ProductDetailBackClicked". In every other case the arrow is set to
        // GONE.
        ImageView backIV = (ImageView) v.findViewById(R.id.productDetailBackIV);
        if (AppSupport.getInstance().isTablet && subcategoryParentColor != null) backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("ProductDetailBackClicked");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });
        else backIV.setVisibility(View.GONE);

        // All rows are built into the inflated view before it is returned, using the media groups
        // and margins prepared above.
        layoutUI(v);

        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only tablets relayout on a configuration change, and only when more than 1000 ms have
        // passed since the previous change. The timestamp is updated on every change, including
        // skipped ones. For example, if the view is created at 0 ms, a change at 600 ms is skipped
        // (600 ≤ 1000) and moves the stamp to 600; a change at 2000 ms (1400 > 1000) triggers a
        // relayout.
        if (AppSupport.getInstance().isTablet) {

            Date now = new Date();
            if (now.getTime() - lastConfigChangedDate.getTime() > 1000) {
                // layoutUI removes all rows from the LinearLayout first, so rebuilding into the
                // same view does not duplicate content.
                layoutUI(getView());
            }

            lastConfigChangedDate = now;
        }

    }

    @Override
    public void onDestroy() {
        Log.d(LOGTAG, "ON DESTROY");

        Date now = new Date();
        // A product-view metric with the product id and the start and end times is recorded only
        // if at least 8000 ms passed since onCreateView. For example, 7999 ms is not recorded and
        // 8000 ms is.
        if (now.getTime() - startDate.getTime() >= 8000) {
            DataManager.getInstance().recordMetric(DataManager.MetricTypeProductView, product.getId(), startDate, now);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(LOGTAG, "ON PAUSE");

        // Each pager WebView is loaded with about:blank, so video pages are unloaded when the
        // fragment pauses. The overview WebView is not in this list and keeps its content.
        for (WebView wv : webViews) {
            wv.loadUrl("about:blank");
        }
        super.onPause();
    }

    /**
     * Builds a full-width body-text row: horizontal margins, 2 dp bottom margin, light font at 20
     * dp, sub-label colour. The caller adds it to the layout.
     */
    private TextView detailTextView(String detailString) {
        LinearLayout.LayoutParams detailLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        detailLP.setMargins(horizontalMargin, 0, horizontalMargin, bottomMargin);

        TextView textView = new TextView(getActivity());
        textView.setLayoutParams(detailLP);
        textView.setTextColor(this.getResources().getColor(R.color.app_label_sub));
        textView.setTypeface(AppSupport.getInstance().fontSFTextLight);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
        textView.setText(detailString);

        return textView;
    }

    private TextView headerTextView(int color, String headerString) {
        LinearLayout.LayoutParams headerLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is topMargin minus 10 dp until marginAdjustedForOverviewWV is true, then
        // the full topMargin. With topMargin at 16 dp, the name header on a first pass gets 6 dp,
        // while headers after a flagged section get 16 dp.
        headerLP.setMargins(horizontalMargin, (topMargin - (marginAdjustedForOverviewWV ? 0 : AppSupport.getInstance().pixelsForDP(10))), horizontalMargin, bottomMargin);

        TextView textView = new TextView(getActivity());
        textView.setLayoutParams(headerLP);
        textView.setTextColor(color);
        textView.setTypeface(AppSupport.getInstance().fontSFTextMedium);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(16));
        textView.setText(headerString);

        return textView;
    }

    /**
     * Builds rows in a fixed order: first media pager, name, overview, supplement facts,
     * promotion, price with the cart row, supplier, web link, second button row, then the
     * remaining pagers. It clears the LinearLayout first, so it can be called again on the same
     * view.
     */
    private void layoutUI(View view) {
        // Widths are worked out in dp. The panel is the screen width, minus 390 dp on tablets. A
        // column is (panel − 3 margins) / 2 for two buttons side by side; full width is panel − 2
        // margins. For example, a 360 dp phone with 16 dp margins gives columns of (360 − 48) / 2
        // = 156 dp and a full width of 328 dp. Values are truncated to int before conversion to
        // pixels.
        float panelWidth = (AppSupport.getInstance().isTablet ? AppSupport.getInstance().currentScreenWidthDP() - 390 : AppSupport.getInstance().currentScreenWidthDP());
        float columnWidth = (panelWidth - AppSupport.getInstance().dpForPixels(horizontalMargin) * 3f)/2f;
        int columnWidthPixels = AppSupport.getInstance().pixelsForDP((int) columnWidth);
        float fullWidth = (panelWidth - AppSupport.getInstance().dpForPixels(horizontalMargin) * 2f);
        int fullWidthPixels = AppSupport.getInstance().pixelsForDP((int) fullWidth);
        int buttonHeightPixels = AppSupport.getInstance().pixelsForDP(40);

        // The sub-product count is 0 when the list is null. The count decides where the
        // sub-products button goes and whether add-to-cart and the stock line appear.
        int subProductCount = 0;
        if (product.getSubProducts() != null) {
            subProductCount = product.getSubProducts().size();
        }

        LinearLayout ll = (LinearLayout) view.findViewById(R.id.productDetailLL);
        ll.removeAllViews();

        // The default colour is the app main colour. A supplied colour gets a "#" prefix if it
        // lacks one, is stored back in the field, and is parsed. For example, "3A7BD5" becomes
        // "#3A7BD5" and stays prefixed on later passes.
        int color = this.getResources().getColor(R.color.app_main_color);
        if (subcategoryParentColor != null) {
            if (!subcategoryParentColor.substring(0, 1).equals("#")) {
                subcategoryParentColor = "#" + subcategoryParentColor;
            }
            color = Color.parseColor(subcategoryParentColor);

        }

        // Image / video pager
        if (imageAndVideoMaps.size() > 0) {
            // The lowest-index group is shown at the top without detail text. The other groups are
            // appended at the end of the layout with detail text.
            RelativeLayout productPagerRL = mediaPagerRL(imageAndVideoMaps.get(0), false);
            ll.addView(productPagerRL);
        }

        // Name
        TextView nameTV = headerTextView(color, product.getName().toUpperCase());
        ll.addView(nameTV);

        // Overview
        String html = "";
        if (product.getOverview() != null) html = product.getOverview();
        String finalOverviewString = AppSupport.getInstance().displayFormattedHTML(html, 20, this.getResources().getColor(R.color.app_label_sub), "fonts/SanFranciscoText-Light.otf");

        LinearLayout.LayoutParams overviewWVLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        overviewWVLP.setMargins(horizontalMargin, 0, horizontalMargin, bottomMargin);

        WebView overviewWV = new WebView(getActivity());
        overviewWV.setLayoutParams(overviewWVLP);
        ll.addView(overviewWV);
        overviewWV.loadDataWithBaseURL("file:///android_asset/", finalOverviewString, "text/html", "UTF-8", "");

        // Supplement facts
        if (AppSupport.getInstance().targetIsFitness && (product.getSupplementaryImage() != null || (product.getSupplementInfo() != null && product.getSupplementInfo().length() > 0))) {
            TextView supFactTV = headerTextView(color, getString(R.string.supplement_facts).toUpperCase());
            ll.addView(supFactTV);

            // With a supplementary image, a full-width "view" button opens it in
            // FullScreenImageFragment.
            if (product.getSupplementaryImage() != null) {

                LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(
                        fullWidthPixels,
                        buttonHeightPixels);
                buttonLP.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);

                Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.view_icon_white);
                Drawable bgDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);

                Button button = new Button(getActivity());
                button.setLayoutParams(buttonLP);
                button.setBackground(bgDrawable);
                button.setText(getString(R.string.view));
                button.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
                // -1 as an ARGB int is opaque white. setTransformationMethod(null) below removes
                // the button's default all-caps transform, so labels show as written.
                button.setTextColor(-1);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                button.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                button.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));
                button.setGravity(Gravity.LEFT);
                button.setTransformationMethod(null);
                ll.addView(button);

                // The background is cast to GradientDrawable so it can be filled with the section
                // colour. This works only because rounded_background inflates to that drawable
                // type.
                GradientDrawable drawable = (GradientDrawable) button.getBackground();
                drawable.setColor(color);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getActivity().getFragmentManager();
                        FullScreenImageFragment fullScreenImageFragment = FullScreenImageFragment.newInstance(product.getSupplementaryImage());
                        String fragmentClass = fullScreenImageFragment.getClass().getSimpleName();

                        // The new screen is added on top of the current one in R.id.container and
                        // pushed onto the back stack, tagged with its class name. The posted
                        // runnable updates the MainActivity navigation bar with the section colour
                        // 200 ms later.
                        fm.beginTransaction().add(R.id.container, fullScreenImageFragment, fragmentClass).addToBackStack(fragmentClass).commit();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).updateNavBar(subcategoryParentColor, false);
                            }
                        }, 200);
                    }
                });
            }

            // Supplement info text is shown under the header and marks the header margin as
            // adjusted.
            if (product.getSupplementInfo() != null && product.getSupplementInfo().length() > 0) {
                TextView supFactInfoTV = detailTextView(product.getSupplementInfo());
                ll.addView(supFactInfoTV);
                marginAdjustedForOverviewWV = true;
            }
        }

        // Promo
        long now = new Date().getTime();
        // A promotion is active only when both dates are set and the current time lies strictly
        // between them. For example, with from = 1000 ms and to = 2000 ms, the times 1000 and 2000
        // are both inactive, and 1500 is active.
        boolean promo = false;
        if (product.getPromoFromDate() != null && product.getPromoToDate() != null) {
            if (product.getPromoFromDate().getTime() < now && product.getPromoToDate().getTime() > now) {
                promo = true;
            }
        }
        // The promotion section also needs a non-empty description. The margin flag is set whether
        // or not a promo product button is added.
        if (promo && product.getPromoDesc() != null && product.getPromoDesc().length() > 0) {

            TextView promoTV = headerTextView(color, getString(R.string.promotion).toUpperCase());
            ll.addView(promoTV);

            TextView promoTVDetail = detailTextView(product.getPromoDesc());
            ll.addView(promoTVDetail);

            // When a promo product exists, a button opens GenericInfoFragment with a list of zero
            // or one image URLs, plus the promo product's name and overview.
            if (product.getPromoProduct() != null) {

                final PromoProduct promoProductRO = product.getPromoProduct();

                LinearLayout.LayoutParams linkButtonLP = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        buttonHeightPixels);
                // The top margin is twice the bottom margin, i.e. 4 dp.
                linkButtonLP.setMargins(horizontalMargin, bottomMargin + bottomMargin, horizontalMargin, bottomMargin);

                Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_supplier);
                Drawable bgDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);

                Button promoProductB = new Button(getActivity());
                promoProductB.setLayoutParams(linkButtonLP);
                promoProductB.setBackground(bgDrawable);
                promoProductB.setText(getString(R.string.show_promo_product));
                promoProductB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
                promoProductB.setTextColor(-1);
                promoProductB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                promoProductB.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                promoProductB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));
                promoProductB.setGravity(Gravity.LEFT);
                promoProductB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
                promoProductB.setTransformationMethod(null);
                ll.addView(promoProductB);

                GradientDrawable drawable = (GradientDrawable) promoProductB.getBackground();
                drawable.setColor(color);

                promoProductB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = getActivity().getFragmentManager();

                        ArrayList<String> imageList = new ArrayList<>();
                        if (promoProductRO.getImage() != null) imageList.add(promoProductRO.getImage().getImage());
                        GenericInfoFragment genericInfoFragment = GenericInfoFragment.newInstance(imageList, promoProductRO.getName(), null, promoProductRO.getOverview(), null);
                        String fragmentClass = genericInfoFragment.getClass().getSimpleName();

                        fm.beginTransaction().add(R.id.container, genericInfoFragment, fragmentClass).addToBackStack(fragmentClass).commit();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) getActivity()).updateNavBar(subcategoryParentColor, false);
                            }
                        }, 200);
                    }
                });
            }

            marginAdjustedForOverviewWV = true;
        }

        // Price
        boolean showPrice = product.getPrice() >= 0.0;

        if (showPrice) {
            TextView priceTV = headerTextView(color, getString(R.string.price).toUpperCase());
            ll.addView(priceTV);

            String priceString;
            // A price of 0 shows "-". Other prices are formatted with an "R" prefix and two
            // decimals, e.g. 12.5 becomes "R12.50". String.format uses the default locale, so the
            // decimal separator follows the device.
            if (product.getPrice() == 0) priceString = "-";
            else priceString = String.format("R%.02f", product.getPrice());
            SpannableStringBuilder priceBuilder = new SpannableStringBuilder(priceString);
            Typeface typefaceRegular = AppSupport.getInstance().fontSFTextRegular;
            // The whole price string gets the regular font at 24 dp.
            priceBuilder.setSpan(new CustomTypefaceSpan("", typefaceRegular), 0, priceString.length(), 0);
            priceBuilder.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(24)), 0, priceString.length(), 0);

            // An old-price suffix is added only when both prices are positive. The builder is
            // rebuilt: the current price keeps regular 24 dp, and the suffix starting at
            // priceString.length() gets light italic 20 dp. For example, 99 and 120 give "R99.00"
            // followed by " " + the "was" string + " R120.00".
            if (product.getPrice() > 0.0d && product.getPriceOld() > 0.0d) {

                String wasPriceSuffix = " " + getString(R.string.was) + " " + String.format("R%.02f", product.getPriceOld());
                String priceWithWasString = priceString + wasPriceSuffix;
                priceBuilder = new SpannableStringBuilder(priceWithWasString);
                priceBuilder.setSpan(new CustomTypefaceSpan("", typefaceRegular), 0, priceString.length(), 0);
                priceBuilder.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(24)), 0, priceString.length(), 0);
                priceBuilder.setSpan(new CustomTypefaceSpan("", AppSupport.getInstance().fontSFTextLightItalic), priceWithWasString.length() - wasPriceSuffix.length(), priceWithWasString.length(), 0);
                priceBuilder.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(20)), priceWithWasString.length() - wasPriceSuffix.length(), priceWithWasString.length(), 0);

            }

            // For the fitness target with no sub-products, a stock line is appended. "In stock"
            // needs a positive stock level and no out-of-stock flag; otherwise "out of stock" is
            // shown in the app main colour, not the section colour. stockPos is taken before
            // appending, so the spans cover the newline and the label.
            if (AppSupport.getInstance().targetIsFitness && subProductCount == 0) {
                int stockPos = priceBuilder.length();
                if (product.getStock_level() > 0 && !product.isOutOfStock()) {
                    priceBuilder.append("\n" + getString(R.string.in_stock));
                    priceBuilder.setSpan(new CustomTypefaceSpan("", typefaceRegular), stockPos,
                            priceBuilder.length(), 0);
                    priceBuilder.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(20)), stockPos,
                            priceBuilder.length(), 0);
                } else {
                    priceBuilder.append("\n" + getString(R.string.out_of_stock));
                    priceBuilder.setSpan(new CustomTypefaceSpan("", typefaceRegular), stockPos,
                            priceBuilder.length(), 0);
                    priceBuilder.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(20)), stockPos,
                            priceBuilder.length(), 0);
                    priceBuilder.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.app_main_color)), stockPos,
                            priceBuilder.length(), 0);

                }
            }

            // detailTextView supplies the row style and margins; setText then replaces the plain
            // string with the spanned text.
            TextView priceTVDetail = detailTextView(priceString);
            priceTVDetail.setText(priceBuilder);
            ll.addView(priceTVDetail);

            // This RelativeLayout holds either the sub-products button or the add-to-cart and
            // view-cart pair. The buttons are positioned by rules that refer to ids set on them.
            LinearLayout.LayoutParams buttonLL = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLL.setMargins(0, 0, 0, bottomMargin * 3);

            RelativeLayout buttonRL = new RelativeLayout(getActivity());
            buttonRL.setLayoutParams(buttonLL);
            ll.addView(buttonRL);

            // Ids start at 100. bottomRuleId advances after each placed button, so the next button
            // can be placed BELOW bottomRuleId − 1. For example, the sub-products button takes id
            // 100 and the counter moves to 101.
            int bottomRuleId = 100;
            if (subProductCount > 0) {
                RelativeLayout.LayoutParams showSubRLP = new RelativeLayout.LayoutParams(
                        fullWidthPixels,
                        buttonHeightPixels);
                showSubRLP.setMargins(horizontalMargin, (topMargin/2), horizontalMargin, bottomMargin);

                Drawable iconDrawable;
                if (product.isService()) iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_services);
                else iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_products);

                Drawable bgDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);

                String subProductsLabel = getString(product.isService() ? R.string.show_all_sub_services : R.string.show_all_sub_products) + " (" + String.valueOf(subProductCount) + ")";
                // For the fitness target, the label names flavours and adds the "and add to cart"
                // text, because add-to-cart is not offered when sub-products exist.
                if (AppSupport.getInstance().targetIsFitness) {
                    subProductsLabel = getString(R.string.show_all_flavours) + " (" + String.valueOf(subProductCount) + ") " + getString(R.string.and_add_to_cart);
                }

                // This local button is not the addToCartB field, so the field stays unset on this
                // path. updateAddToCartBTextWithQuantity must not be reached here.
                Button showSubProductsB = new Button(getActivity());
                showSubProductsB.setLayoutParams(showSubRLP);
                showSubProductsB.setBackground(bgDrawable);
                showSubProductsB.setText(subProductsLabel);
                showSubProductsB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
                showSubProductsB.setTextColor(-1);
                showSubProductsB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                showSubProductsB.setId(bottomRuleId);
                showSubProductsB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
                // For fitness, the button has no icon, and the 6 dp vertical padding set above is
                // replaced by 8 dp on the left and top.
                if (!AppSupport.getInstance().targetIsFitness) {
                    showSubProductsB.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                    showSubProductsB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));
                } else {
                    showSubProductsB.setPadding(AppSupport.getInstance().pixelsForDP(8), AppSupport.getInstance().pixelsForDP(8), 0, 0);
                }
                showSubProductsB.setGravity(Gravity.LEFT);
                showSubProductsB.setId(bottomRuleId);
                showSubProductsB.setTransformationMethod(null);
                buttonRL.addView(showSubProductsB);

                bottomRuleId++;

                GradientDrawable drawable = (GradientDrawable) showSubProductsB.getBackground();
                drawable.setColor(color);

                showSubProductsB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment fragment;
                        // Opens the tablet or phone sub-products screen for this product, with the
                        // colour, two false flags and the supplier-button flag.
                        if (AppSupport.getInstance().isTablet) fragment = SubProductsTabletFragment.newInstance(product, subcategoryParentColor, false, false, showSupplierDetailsButton);
                        else fragment = SubProductsFragment.newInstance(product, subcategoryParentColor, false, false, showSupplierDetailsButton);

                        FragmentManager fm = getActivity().getFragmentManager();
                        String fragmentClass = fragment.getClass().getSimpleName();

                        fm.beginTransaction().add(R.id.container, fragment, fragmentClass).addToBackStack(fragmentClass).commit();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).updateNavBar(subcategoryParentColor, false);
                            }
                        }, 200);

                    }
                });

            }

            // Add to cart
            if (AppSupport.getInstance().allowsShopping && subProductCount == 0) {
                RelativeLayout.LayoutParams addToCartLP = new RelativeLayout.LayoutParams(
                        columnWidthPixels,
                        buttonHeightPixels);
                addToCartLP.setMargins(horizontalMargin, (topMargin/2), horizontalMargin/2, bottomMargin);
                // The add-to-cart button takes the left column. Its vertical rule refers to id
                // bottomRuleId − 1.
                addToCartLP.addRule(RelativeLayout.BELOW, bottomRuleId-1);

                Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.cart_icon_large);
                Drawable bgDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);

                addToCartB = new Button(getActivity());
                addToCartB.setLayoutParams(addToCartLP);
                addToCartB.setBackground(bgDrawable);
                addToCartB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
                addToCartB.setTextColor(-1);
                addToCartB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                addToCartB.setId(bottomRuleId+0);
                addToCartB.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                addToCartB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(2));
                addToCartB.setGravity(Gravity.LEFT);
                addToCartB.setId(bottomRuleId+0);
                addToCartB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
                addToCartB.setTransformationMethod(null);
                buttonRL.addView(addToCartB);

                // The initial label shows how many of this product are in the cart. For example, 2
                // gives the add-to-cart text followed by " (2)".
                int qty = AppSupport.getInstance().countOfItemInCart(product);
                updateAddToCartBTextWithQuantity(qty);

                GradientDrawable drawable = (GradientDrawable) addToCartB.getBackground();
                drawable.setColor(color);

                addToCartB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the same stock test as the stock line. When out of stock, only a
                        // "ShowDialog" broadcast carrying the message is sent and the cart is not
                        // changed.
                        if (product.isOutOfStock() || product.getStock_level() <= 0) {
                            Intent intent = new Intent("ShowDialog");
                            intent.putExtra("Message", getString(R.string.item_out_of_stock));
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }
                        else {

                            // The count is read again at click time. If the item is already in the
                            // cart, a dialog asks before adding one more. "Yes" writes finalQty +
                            // 1 (e.g. 2 becomes 3) and refreshes both button labels; "No" only
                            // dismisses.
                            int qty = AppSupport.getInstance().countOfItemInCart(product);
                            if (qty > 0) {
                                String itemsString = qty > 1 ? getString(R.string.units) : getString(R.string.unit);
                                String alertString = (getString(R.string.you_already_have) + " " + String.valueOf(qty) + " " + itemsString + " " + getString(R.string.of_item_in_cart));
                                final int finalQty = qty;
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setMessage(alertString);
                                alertDialogBuilder.setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppSupport.getInstance().updateQuantityOfItemInCart(finalQty + 1, product, null);
                                                updateAddToCartBTextWithQuantity(finalQty + 1);
                                                updateViewCartB();
                                            }
                                        });
                                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialogBuilder.create().show();
                            } else {
                                // On the first add, a confirmation message is broadcast, the
                                // quantity is set to 1, and both labels are refreshed.
                                Intent intent = new Intent("ShowDialog");
                                intent.putExtra("Message", getString(R.string.item_added_to_cart));
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                                AppSupport.getInstance().updateQuantityOfItemInCart(1, product, null);
                                updateAddToCartBTextWithQuantity(1);
                                updateViewCartB();
                            }
                        }
                    }
                });

                // View-cart takes the right column. bottomRuleId + 1 − 2 is the same id as
                // add-to-cart's rule, so both buttons sit on one line. It reuses the same
                // background drawable object as add-to-cart.
                RelativeLayout.LayoutParams viewCartLP = new RelativeLayout.LayoutParams(
                        columnWidthPixels,
                        buttonHeightPixels);
                viewCartLP.setMargins(horizontalMargin/2, (topMargin/2), horizontalMargin, bottomMargin);
                viewCartLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                viewCartLP.addRule(RelativeLayout.BELOW, bottomRuleId+1-2);
                viewCartB = new Button(getActivity());
                viewCartB.setLayoutParams(viewCartLP);
                viewCartB.setBackground(bgDrawable);
                // This initial label is replaced straight away by updateViewCartB with the cart
                // total.
                viewCartB.setText(getString(R.string.share));
                viewCartB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
                viewCartB.setTextColor(-1);
                viewCartB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                viewCartB.setGravity(Gravity.LEFT);
                viewCartB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
                viewCartB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(2));
                viewCartB.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                viewCartB.setTransformationMethod(null);
                buttonRL.addView(viewCartB);

                updateViewCartB();

                GradientDrawable drawableViewB = (GradientDrawable) viewCartB.getBackground();
                drawableViewB.setColor(color);

                viewCartB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens CartFragment with a null first argument and the ProductsFragment
                        // class name. The navigation bar is updated with a null colour rather than
                        // the section colour.
                        CartFragment cartFragment = CartFragment.newInstance(null, ProductsFragment.class.getSimpleName());
                        FragmentManager fm = getActivity().getFragmentManager();
                        String fragmentClass = cartFragment.getClass().getSimpleName();

                        fm.beginTransaction().add(R.id.container, cartFragment, fragmentClass).addToBackStack(fragmentClass).commit();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).updateNavBar(null, false);
                            }
                        }, 200);
                    }
                });
            }

            marginAdjustedForOverviewWV = true;
        }

        // Supplier
        if (product.getCompany() != null && product.getCompany().getName() != null) {
            TextView supplierTV = headerTextView(color, getString(R.string.supplier).toUpperCase());
            ll.addView(supplierTV);

            String supplierString = product.getCompany().getName();
            TextView supplierTVDetail = detailTextView(supplierString);
            ll.addView(supplierTVDetail);

            marginAdjustedForOverviewWV = true;
        }

        // Web link
        if (product.getWeblink() != null && product.getWeblink().length() > 0) {

            TextView webTV = headerTextView(color, getString(R.string.web).toUpperCase());
            ll.addView(webTV);

            TextView webTVDetail = detailTextView(product.getWeblink());
            ll.addView(webTVDetail);

            webTVDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppSupport.getInstance().openWebLink(getActivity(), product.getWeblink());
                }
            });

            marginAdjustedForOverviewWV = true;
        }

        // The second row holds an optional sub-products button, an optional supplier button, then
        // favourite and share side by side. Ids restart at 100; RelativeLayout resolves rules
        // among its own children, so these ids do not interact with the price row's ids.
        LinearLayout.LayoutParams secondButtonRowLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        secondButtonRowLP.setMargins(0, 0, 0, bottomMargin * 3);

        RelativeLayout secondButtonRowRL = new RelativeLayout(getActivity());
        secondButtonRowRL.setLayoutParams(secondButtonRowLP);
        ll.addView(secondButtonRowRL);

        int buttonTopRuleId = 100;
        // The sub-products button appears here only when the price section is hidden; otherwise it
        // was placed in the price row. Its fitness label has no add-to-cart suffix.
        if (!showPrice && subProductCount > 0) {
            RelativeLayout.LayoutParams showSubRLP = new RelativeLayout.LayoutParams(
                    fullWidthPixels,
                    buttonHeightPixels);
            showSubRLP.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);

            Drawable iconDrawable;
            if (product.isService()) iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_services);
            else iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_products);

            Drawable bgDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);

            String subProductsLabel = getString(product.isService() ? R.string.show_all_sub_services : R.string.show_all_sub_products) + " (" + String.valueOf(subProductCount) + ")";
            if (AppSupport.getInstance().targetIsFitness) {
                subProductsLabel = getString(R.string.show_all_flavours) + " (" + String.valueOf(subProductCount) + ")";
            }

            Button showSubProductsB = new Button(getActivity());
            showSubProductsB.setLayoutParams(showSubRLP);
            showSubProductsB.setBackground(bgDrawable);
            showSubProductsB.setText(subProductsLabel);
            showSubProductsB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
            showSubProductsB.setTextColor(-1);
            showSubProductsB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
            showSubProductsB.setId(buttonTopRuleId);
            showSubProductsB.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
            showSubProductsB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));
            showSubProductsB.setGravity(Gravity.LEFT);
            showSubProductsB.setId(buttonTopRuleId);
            showSubProductsB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
            showSubProductsB.setTransformationMethod(null);
            secondButtonRowRL.addView(showSubProductsB);

            buttonTopRuleId++;

            GradientDrawable drawable = (GradientDrawable) showSubProductsB.getBackground();
            drawable.setColor(color);

            showSubProductsB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment;
                    if (AppSupport.getInstance().isTablet) fragment = SubProductsTabletFragment.newInstance(product, subcategoryParentColor, false, false, showSupplierDetailsButton);
                    else fragment = SubProductsFragment.newInstance(product, subcategoryParentColor, false, false, showSupplierDetailsButton);

                    FragmentManager fm = getActivity().getFragmentManager();
                    String fragmentClass = fragment.getClass().getSimpleName();

                    fm.beginTransaction().add(R.id.container, fragment, fragmentClass).addToBackStack(fragmentClass).commit();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).updateNavBar(subcategoryParentColor, false);
                        }
                    }, 200);

                }
            });
        }

        // The supplier button is placed BELOW buttonTopRuleId − 1 and takes id buttonTopRuleId.
        // For example, after a sub-products button (id 100) it takes 101, placed below 100.
        if (showSupplierDetailsButton) {

            RelativeLayout.LayoutParams supplierButtonParams = new RelativeLayout.LayoutParams(
                    fullWidthPixels,
                    buttonHeightPixels);
            supplierButtonParams.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);
            supplierButtonParams.addRule(RelativeLayout.BELOW, buttonTopRuleId-1);

            Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_supplier);
            Drawable bgDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);

            Button supplierB = new Button(getActivity());
            supplierB.setLayoutParams(supplierButtonParams);
            supplierB.setBackground(bgDrawable);
            if (AppSupport.getInstance().targetIsFitness) supplierB.setText(getString(R.string.show_brand_details));
            else supplierB.setText(getString(R.string.show_supplier_details));
            supplierB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
            supplierB.setTextColor(-1);
            supplierB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
            supplierB.setId(buttonTopRuleId+0);
            supplierB.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
            supplierB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));
            supplierB.setGravity(Gravity.LEFT);
            supplierB.setId(buttonTopRuleId+0);
            supplierB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
            supplierB.setTransformationMethod(null);
            secondButtonRowRL.addView(supplierB);

            buttonTopRuleId++;

            GradientDrawable drawable = (GradientDrawable) supplierB.getBackground();
            drawable.setColor(color);

            supplierB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    FragmentManager fm = getActivity().getFragmentManager();

                    if (AppSupport.getInstance().isTablet) {
                        // Opens the tablet or phone company screen for the product's company,
                        // passing the section colour and null for the last two arguments.
                        CompanyTabletFragment companyTabletFragment = CompanyTabletFragment.newInstance(product.getCompany(), subcategoryParentColor, null, null);
                        String fragmentClass = companyTabletFragment.getClass().getSimpleName();
                        fm.beginTransaction().add(R.id.container, companyTabletFragment, fragmentClass).addToBackStack(fragmentClass).commit();
                    }
                    else {
                        CompanyMainFragment companyMainFragment = CompanyMainFragment.newInstance(product.getCompany(), subcategoryParentColor, null, null);
                        String fragmentClass = companyMainFragment.getClass().getSimpleName();
                        fm.beginTransaction().add(R.id.container, companyMainFragment, fragmentClass).addToBackStack(fragmentClass).commit();
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).updateNavBar(subcategoryParentColor, false);
                        }
                    }, 200);

                }
            });
        }
        // Favourite takes the left column below the last full-width button. Traces: after
        // sub-products (100) and supplier (101) it takes id 102 below 101; after only supplier it
        // takes 101 below 100; with neither it takes 100 and its rule names 99.
        RelativeLayout.LayoutParams addToFavLP = new RelativeLayout.LayoutParams(
                columnWidthPixels,
                buttonHeightPixels);
        addToFavLP.setMargins(horizontalMargin, topMargin, horizontalMargin/2, bottomMargin);
        addToFavLP.addRule(RelativeLayout.BELOW, buttonTopRuleId-1);

        // The icon and label start from the product's current liked state.
        Drawable iconDrawable = product.isLiked() ?
                ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected_white) :
                ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_white);
        Drawable bgDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);

        final Button favoriteB = new Button(getActivity());
        favoriteB.setLayoutParams(addToFavLP);
        favoriteB.setBackground(bgDrawable);
        if (product.isLiked()) favoriteB.setText(getString(R.string.unfavourite));
        else favoriteB.setText(getString(R.string.favourite));
        favoriteB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
        favoriteB.setTextColor(-1);
        favoriteB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
        favoriteB.setId(buttonTopRuleId+0);
        favoriteB.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
        favoriteB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));
        favoriteB.setGravity(Gravity.LEFT);
        favoriteB.setId(buttonTopRuleId+0);
        favoriteB.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
        favoriteB.setTransformationMethod(null);
        secondButtonRowRL.addView(favoriteB);

        GradientDrawable favoriteButtonDrawable = (GradientDrawable) favoriteB.getBackground();
        favoriteButtonDrawable.setColor(color);

        favoriteB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The liked flag is flipped inside a write transaction on DataManager's
                // generalRealm, because Realm objects can only be changed inside one. The icon is
                // then recomputed from the new state.
                DataManager.getInstance().generalRealm.beginTransaction();
                if (product.isLiked()) {
                    product.setLiked(false);
                    favoriteB.setText(getString(R.string.favourite));
                } else {
                    product.setLiked(true);
                    favoriteB.setText(getString(R.string.unfavourite));
                }
                DataManager.getInstance().generalRealm.commitTransaction();

                Drawable iconDrawable = product.isLiked() ?
                        ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected_white) :
                        ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_white);

                favoriteB.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
            }
        });

        // Share takes the right column. buttonTopRuleId + 1 − 2 equals favourite's rule, so the
        // two sit side by side. It reuses the favourite button's background drawable object.
        RelativeLayout.LayoutParams shareLP = new RelativeLayout.LayoutParams(
                columnWidthPixels,
                buttonHeightPixels);
        shareLP.setMargins(horizontalMargin/2, topMargin, horizontalMargin, bottomMargin);
        shareLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        shareLP.addRule(RelativeLayout.BELOW, buttonTopRuleId+1-2);
        Button shareButton = new Button(getActivity());
        shareButton.setLayoutParams(shareLP);
        shareButton.setBackground(bgDrawable);
        shareButton.setText(getString(R.string.share));
        shareButton.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
        shareButton.setTextColor(-1);
        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));

        shareButton.setGravity(Gravity.LEFT);
        shareButton.setPadding(0, AppSupport.getInstance().pixelsForDP(6), 0, AppSupport.getInstance().pixelsForDP(6));
        shareButton.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));
        shareButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.share_icon), null, null, null);
        shareButton.setTransformationMethod(null);

        secondButtonRowRL.addView(shareButton);

        GradientDrawable shareButtonDrawable = (GradientDrawable) shareButton.getBackground();
        shareButtonDrawable.setColor(color);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds an HTML message: greeting, intro line, bold product name, overview, the
                // primary image tag when one exists, and links to both app stores taken from
                // AppSupport.
                String postString = "<p>Hi,<br/><br/>";
                postString += getString(R.string.checkout_product) + " " + getString(R.string.app_name_display) + " " + getString(R.string.app) +":<br/><br/>";

                postString += "<b>" + product.getName() + "</b><br/>" + product.getOverview() + "<br/>";
                if (product.getPrimaryImage() != null) postString += "<img src=\"" + product.getPrimaryImage().getImage() + "\"><br/><br/>";
                String linkiOSApp = AppSupport.getInstance().linkiOSApp;
                String linkAndroidApp = AppSupport.getInstance().linkAndroidApp;

                postString += "<p>" + getString(R.string.download_the) + " " + getString(R.string.app_name_display) + " " + getString(R.string.app) +":<br/>";
                postString += "<a href=\"" + linkiOSApp + "\">Apple App Store</a><br/><a href=\"" + linkAndroidApp + "\">Google Play Store</a></p>";

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, product.getName());
                // Html.fromHtml turns the message into styled text for EXTRA_TEXT. The subject is
                // the product name, and a chooser lets the user pick the target app.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(postString));
                sharingIntent.setType("text/html");
                startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share)));
            }
        });

        // The remaining groups are appended in sorted order from index 1. Each shows the detail
        // text of its current item.
        for (int i = 1; i < imageAndVideoMaps.size(); i++) {
            RelativeLayout productPagerRL = mediaPagerRL(imageAndVideoMaps.get(i), true);
            ll.addView(productPagerRL);
        }

    }

    /**
     * Quantity 0 shows the plain add-to-cart text; any other quantity adds it in brackets, e.g. 3
     * gives " (3)". addToCartB must already be assigned.
     */
    private void updateAddToCartBTextWithQuantity(int qty) {
        if (qty == 0) addToCartB.setText(getString(R.string.add_to_cart));
        else addToCartB.setText(getString(R.string.add_to_cart) + " (" + String.valueOf(qty) + ")");
    }

    private void updateViewCartB() {
        // Shows the cart-wide item count from AppSupport after the view-cart text. viewCartB must
        // already be assigned.
        int qty = AppSupport.getInstance().countOfItemsInCart();
        viewCartB.setText(getString(R.string.view_cart) + " (" + String.valueOf(qty) + ")");
    }

    /**
     * Inflates one pager block for a media group, sizes the ViewPager, attaches a
     * ProductPagerAdapter for the same group, and wires the chevrons. When showDetail is true, a
     * WebView under the pager shows the current item's detail text.
     */
    RelativeLayout mediaPagerRL(LinkedHashMap linkedHashMap, boolean showDetail) {

        final ArrayList imagesAndVideos = (ArrayList) linkedHashMap.get("MediaItems");

        // The width is the screen width in pixels, minus 390 dp on tablets, matching the panel
        // width used in layoutUI.
        float screenWidthPixels = AppSupport.getInstance().isTablet ?
                AppSupport.getInstance().pixelsForDP(AppSupport.getInstance().currentScreenWidthDP()) - AppSupport.getInstance().pixelsForDP(390) :
                AppSupport.getInstance().pixelsForDP(AppSupport.getInstance().currentScreenWidthDP());

        int screenHeightPixels = AppSupport.getInstance().pixelsForDP(AppSupport.getInstance().currentScreenHeightDP());

        viewPagerWidthPixels = screenWidthPixels;
        // The height is 16:9 of the width, capped at 40% of the screen height. For example, 1080
        // px wide on a 1920 px tall screen gives 607.5 (under the 768 cap), cast to 607; 1920 wide
        // on 1080 tall gives 1080, capped to 432.
        viewPagerHeightPixels = viewPagerWidthPixels*9.0f/16.0f;

        viewPagerHeightPixels = Math.min(viewPagerHeightPixels, 0.4f*screenHeightPixels);

        // Inflated without a parent. The cast below needs the ViewPager's parent in that layout to
        // be a RelativeLayout, and only the pager's height is overridden.
        RelativeLayout productPagerRL = (RelativeLayout) inflater.inflate(R.layout.product_media_pager, null, false);

        final ViewPager viewPager = (ViewPager) productPagerRL.findViewById(R.id.productMediaVP);
        RelativeLayout.LayoutParams rlLP = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        rlLP.height = (int) viewPagerHeightPixels;

        // The adapter reads the same MediaItems list as this method, so chevron indices match page
        // positions.
        PagerAdapter pagerAdapter = new ProductPagerAdapter(getActivity(), linkedHashMap);
        viewPager.setAdapter(pagerAdapter);

        final WebView productMediaDetailWV = (WebView) productPagerRL.findViewById(R.id.productMediaDetailWV);
        RelativeLayout.LayoutParams productMediaDetailLP = (RelativeLayout.LayoutParams) productMediaDetailWV.getLayoutParams();
        productMediaDetailLP.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);

        // The first item's detail is loaded only for detail pagers with at least one item.
        if (imagesAndVideos.size() > 0 && showDetail) updateDetailTextForMediaItem(imagesAndVideos.get(0), productMediaDetailWV);

        ImageView leftIV = (ImageView) productPagerRL.findViewById(R.id.productMediaLeftChevronIV);
        ImageView rightIV = (ImageView) productPagerRL.findViewById(R.id.productMediaRightChevronIV);

        // With fewer than two items the chevrons are INVISIBLE, so they keep their space but
        // cannot be tapped.
        if (imagesAndVideos.size() < 2) {
            leftIV.setVisibility(View.INVISIBLE);
            rightIV.setVisibility(View.INVISIBLE);
        } else {
            leftIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int imageIndex = viewPager.getCurrentItem();
                    // The left chevron wraps around: from the first item it jumps to the last. For
                    // example, with 3 items, position 0 goes to 2.
                    if (imageIndex == 0) {
                        viewPager.setCurrentItem(imagesAndVideos.size() - 1);
                    } else {
                        viewPager.setCurrentItem(imageIndex - 1);
                    }

                    // The detail text is refreshed for the newly selected item. Only chevron taps
                    // trigger this refresh.
                    if (showDetail) {
                        Object mediaObject = imagesAndVideos.get(viewPager.getCurrentItem());

                        updateDetailTextForMediaItem(mediaObject, productMediaDetailWV);
                    }
                }
            });

            rightIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int imageIndex = viewPager.getCurrentItem();
                    // The right chevron wraps from the last item back to 0.
                    if (imageIndex == imagesAndVideos.size() - 1) {
                        viewPager.setCurrentItem(0);
                    } else {
                        viewPager.setCurrentItem(imageIndex + 1);
                    }
                    if (showDetail) {
                        Object mediaObject = imagesAndVideos.get(viewPager.getCurrentItem());

                        updateDetailTextForMediaItem(mediaObject, productMediaDetailWV);
                    }
                }
            });
        }

        return productPagerRL;
    }

    /**
     * Loads an item's detail text into the given WebView. Any object that is not an Image is cast
     * to Video.
     */
    void updateDetailTextForMediaItem(Object mediaObject, WebView productMediaDetailWV) {

        String detailText;
        if (mediaObject instanceof Image) {
            Image image = (Image) mediaObject;
            detailText = image.getDetailText();

        } else {
            Video video = (Video) mediaObject;
            detailText = video.getDetailText();
        }

        // Non-empty text makes the WebView visible and loads the formatted HTML. Empty or null
        // text loads a formatted "<br/>", replacing the previous detail with a blank line;
        // visibility is not changed in that case.
        if (detailText != null && detailText.length() > 0) {
            productMediaDetailWV.setVisibility(View.VISIBLE);
            String finalDetailString = AppSupport.getInstance().displayFormattedHTML(detailText, 20, getResources().getColor(R.color.app_label_sub), "fonts/SanFranciscoText-Light.otf");
            productMediaDetailWV.loadDataWithBaseURL("file:///android_asset/", finalDetailString, "text/html", "UTF-8", "");
        } else {
            productMediaDetailWV.loadDataWithBaseURL("file:///android_asset/", AppSupport.getInstance().displayFormattedHTML("<br/>", 20, getResources().getColor(R.color.app_label_sub), "fonts/SanFranciscoText-Light.otf"), "text/html", "UTF-8", "");
        }
    }

    /**
     * Pager adapter with one page per item in a media group. Pages are RelativeLayouts that show
     * either an image or a video WebView. Each page's WebView is registered in the fragment's
     * webViews list.
     */
    class ProductPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater mLayoutInflater;
        ArrayList imagesAndVideos;

        public ProductPagerAdapter(Context context, LinkedHashMap linkedHashMap) {
            this.context = context;
            // Takes the MediaItems list from the group map; the list itself is the one used, so
            // page order follows the sorted group.
            this.imagesAndVideos = (ArrayList) linkedHashMap.get("MediaItems");
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return this.imagesAndVideos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is identified by the RelativeLayout that instantiateItem returns.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object mediaObject = imagesAndVideos.get(position);

            // The page is inflated without attaching and then added to the container. Its WebView
            // is recorded for onPause whether the page shows an image or a video.
            RelativeLayout v = (RelativeLayout) mLayoutInflater.inflate(R.layout.product_detail_pager_container, container, false);
            container.addView(v);

            ImageView productImageIV = (ImageView) v.findViewById(R.id.productPagerIV);
            WebView productMediaWV = (WebView) v.findViewById(R.id.productPagerWV);
            webViews.add(productMediaWV);

            if (mediaObject instanceof Image) {
                Image image = (Image) mediaObject;

                // Picasso loads the image resized to the pager size held in the fragment fields,
                // using centerInside so the whole image fits inside that box with its aspect ratio
                // kept.
                Picasso.with(context)
                        .load(image.getImage())
                        .resize((int) viewPagerWidthPixels, (int) viewPagerHeightPixels)
                        .centerInside()
                        .into(productImageIV);

                productMediaWV.setVisibility(View.GONE);
                productImageIV.setVisibility(View.VISIBLE);

                // The overlay icon appears only when the image has non-empty overlay text. Tapping
                // it toggles the overlay scroll view between VISIBLE and GONE.
                if (image.getOverlayText() != null && image.getOverlayText().length() > 0) {
                    final ScrollView overlaySV = (ScrollView) v.findViewById(R.id.overlaySV);
                    final TextView overlayTV = (TextView) v.findViewById(R.id.overlayTV);
                    overlayTV.setTypeface(AppSupport.getInstance().fontSFTextLight);
                    overlayTV.setText(image.getOverlayText());

                    ImageView overlayIV = (ImageView) v.findViewById(R.id.overlayIconIV);
                    overlayIV.setVisibility(View.VISIBLE);

                    overlayIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (overlaySV.getVisibility() == View.VISIBLE) overlaySV.setVisibility(View.GONE);
                            else overlaySV.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else {
                Video video = (Video) mediaObject;

                // Returning false keeps link navigation inside this WebView. JavaScript is enabled
                // before the video URL is loaded.
                productMediaWV.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                });
                WebSettings webSettings = productMediaWV.getSettings();
                webSettings.setJavaScriptEnabled(true);
                productMediaWV.loadUrl(video.getUrl());

                productMediaWV.setVisibility(View.VISIBLE);
                productImageIV.setVisibility(View.GONE);
            }

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view is removed from the container. Its WebView stays in webViews until the
            // fragment's view is recreated.
            container.removeView((RelativeLayout) object);
        }
    }

}
