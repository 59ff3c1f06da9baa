/*
 * Builds and runs the detail screen for one stack, a bundle of items sold together. The screen
 * shows an optional banner image, a name header, an HTML overview in a WebView, and the price with
 * a stock line. When the stack is in stock and buying is not hidden, it adds add-to-cart and
 * view-cart buttons. Below those comes a name-sorted list of content rows, and product rows with
 * sub-products get a flavor picker whose choice is written to Realm and pushed into any existing
 * cart entry. newInstance hands over the stack, and onCreateView restores it if needed, sets the
 * margins and calls layoutUI, which rebuilds the whole container and can run again on tablet
 * rotations. layoutUI, the row builder and the click handlers share the button fields, the flavor
 * icon list and the header margin flag, and onDestroy records a view metric from the creation
 * time.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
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
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.PromoProduct;
import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Realm.StackItem;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.CustomTypefaceSpan;
import valtetec.wischual.com.jt.Support.DataManager;
import valtetec.wischual.com.jt.Support.ShadowView;

import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;

public class StackFragment extends Fragment {

    //region Private Properties
    private static final String LOGTAG = "StackFragment";

    /**
     * Created only when the buy buttons are shown; updateAddToCartBTextWithQuantity writes to it,
     * so it must only be called after this button exists.
     */
    private Button addToCartB;
    /**
     * Created together with addToCartB. updateViewCartB writes its label, so that method has the
     * same precondition.
     */
    private Button viewCartB;
    /**
     * Holds every flavor checkbox built in the current layout, each tagged with its StackItem. A
     * checkbox tap walks the list to reset the icons of the same stack item. layoutUI replaces the
     * list at its start, so views from an earlier layout are dropped.
     */
    private ArrayList<ImageView> flavorSelectionIVs;
    /**
     * Pixel values computed in onCreateView from 2 dp, 16 dp and 16 dp. They are shared by every
     * builder below, so they must be set before layoutUI runs.
     */
    private int bottomMargin;
    private int horizontalMargin;
    private int topMargin;
    /**
     * When true, the buy buttons are left out even for an in-stock stack. It comes from
     * newInstance or from the arguments.
     */
    private boolean hideBuyButton;
    /**
     * Starts false, so headers get a shortened top margin. layoutUI sets it true after the price
     * label, so the contents header gets the full margin. It is not reset, so headers built by
     * later layoutUI calls all use the full margin.
     */
    private boolean marginAdjustedForOverviewWV;

    /**
     * Set in every onCreateView; onDestroy measures the viewing time from it.
     */
    private Date startDate;
    /**
     * Time of the last configuration change seen. It is used to drop rebuilds that come less than
     * a second apart.
     */
    private Date lastConfigChangedDate;
    //endregion

    //region Public Properties
    public Stack stackRO;
    //endregion

    //region Static
    public static StackFragment newInstance(Stack stackRO, boolean hideBuyButton) {
        // The stack and the buy-button flag are put straight into fields, and the stack's id and
        // the flag into the arguments too, so a fragment recreated by the system gets them back.
        StackFragment fragment = new StackFragment();
        fragment.stackRO = stackRO;
        fragment.hideBuyButton = hideBuyButton;
        Bundle args = new Bundle();
        // Stored as a long and read back with getLong in onCreateView, where it is matched against
        // the Realm field "id".
        args.putLong("stackID", stackRO.getId());
        args.putBoolean("hideBuyButton", hideBuyButton);
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region Overridden
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.stack, container, false);

        // The field is null when the system recreated the fragment through its no-argument
        // constructor. In that case the stack is looked up again in Realm by the saved id, and the
        // flag is read from the arguments.
        if (stackRO == null) {
            stackRO = DataManager.getInstance().generalRealm.where(Stack.class).equalTo("id", getArguments().getLong("stackID")).findFirst();
            hideBuyButton = getArguments().getBoolean("hideBuyButton");
        }

        // Both timestamps restart with each new view: the metric measures only the latest view,
        // and the first configuration change is compared against creation time.
        startDate = new Date();
        lastConfigChangedDate = new Date();

        // The margins are converted to pixels before layoutUI, because every view builder reads
        // them.
        bottomMargin = AppSupport.getInstance().pixelsForDP(2);
        horizontalMargin = AppSupport.getInstance().pixelsForDP(16);
        topMargin = AppSupport.getInstance().pixelsForDP(16);

        layoutUI(view);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only tablets rebuild the layout, because only there does layoutUI subtract the menu
        // width from the screen width.
        super.onConfigurationChanged(newConfig);

        if (!AppSupport.getInstance().isTablet) return;

        Date newDate = new Date();
        // Debounce: the layout is rebuilt only if more than 1000 ms passed since the previous
        // change. For example, changes at 0 ms and 300 ms rebuild only once. The timestamp is
        // updated even when the rebuild is skipped, so a steady run of changes under a second
        // apart keeps skipping.
        if(newDate.getTime() - lastConfigChangedDate.getTime() > 1000) {
            layoutUI(this.getView());
        }
        lastConfigChangedDate = newDate;
    }

    @Override
    public void onDestroy() {
        Log.d(LOGTAG, "ON DESTROY");
        Date currentDate = new Date();
        // A view metric is recorded only when the view lived at least 8000 ms after onCreateView.
        // A screen closed after 7.9 s records nothing, and one closed after 8 s records the start
        // and end times.
        if (currentDate.getTime() - startDate.getTime() >= 8000) {
            DataManager.getInstance().recordMetric(DataManager.MetricTypeStackView, stackRO.getId(), startDate, currentDate);
        }

        super.onDestroy();
    }

    //endregion

    //region Private Methods
    private TextView detailTextView(String detailText) {
        // Set up layout
        LinearLayout.LayoutParams detailLabelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // No top margin; 16 dp on the sides and 2 dp below, the same as the overview WebView, so
        // the body text lines up with it.
        detailLabelLayoutParams.setMargins(horizontalMargin, 0, horizontalMargin, bottomMargin);

        // Set up TEXTVIEW
        TextView detailTextView = new TextView(getActivity());
        detailTextView.setLayoutParams(detailLabelLayoutParams);
        detailTextView.setTextColor(getResources().getColor(R.color.app_label_sub));
        detailTextView.setTypeface(AppSupport.getInstance().fontSFTextLight);
        // The size is given in raw pixels, so the system font scale setting does not enlarge this
        // text.
        detailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
        detailTextView.setText(detailText);

        return detailTextView;
    }

    /**
     * Builds a section header in the given colour.
     */
    private TextView headerTextView(int textColor, String headerText) {
        // Set up layout
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin is 16 dp minus 10 dp, i.e. 6 dp, while marginAdjustedForOverviewWV is
        // false, and the full 16 dp once it is true.
        int effectiveHorizontalMargin = horizontalMargin;
        int effectiverTopMargin = topMargin;
        if (!marginAdjustedForOverviewWV) {
            effectiverTopMargin -= AppSupport.getInstance().pixelsForDP(10);
        }
        headerLayoutParams.setMargins(effectiveHorizontalMargin, effectiverTopMargin, effectiveHorizontalMargin, bottomMargin);

        TextView headerTextView = new TextView(getActivity());
        headerTextView.setLayoutParams(headerLayoutParams);
        headerTextView.setTextColor(textColor);
        headerTextView.setTypeface(AppSupport.getInstance().fontSFTextMedium);
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(16));
        headerTextView.setText(headerText);

        return headerTextView;
    }

    private void layoutUI(View view) {
        // A fresh list, because the container is emptied below and the old checkboxes no longer
        // exist.
        flavorSelectionIVs = new ArrayList<>();

        // The main color is used for the headers, the out-of-stock line and both button
        // backgrounds.
        int mainColor = getResources().getColor(R.color.app_main_color);
        int screenWidthDP = AppSupport.getInstance().currentScreenWidthDP();
        // deduct 390 for tablet to accommodate MainMenu
        if (AppSupport.getInstance().isTablet) screenWidthDP -= 390;
        // For example, a 1280 dp wide tablet leaves 890 dp for this screen.
        float effectiveScreenWidth = screenWidthDP;

        // Two buttons sit side by side with three 16 dp gaps: left, middle (8 dp from each button)
        // and right. Width = (W − 48) / 2, so a 360 dp screen gives 156 dp per button. The cast
        // below drops any fraction before converting to pixels.
        float buyButtonWidthDP = (effectiveScreenWidth - (3 * AppSupport.getInstance().dpForPixels(horizontalMargin))) / (float) 2;
        int buyButtonWidth = AppSupport.getInstance().pixelsForDP((int) buyButtonWidthDP);
        AppSupport.getInstance().dpForPixels(horizontalMargin);
        int buyButtonHeight = AppSupport.getInstance().pixelsForDP(40); // button height defaults to 40

        // The banner spans the usable width at 16:9, capped at 40% of the screen height. For
        // example, 360 dp wide gives 202.5 dp tall, under a 640 dp screen's 256 dp cap. The values
        // are in pixels, but the ratio is the same.
        float primaryImageViewWidth = AppSupport.getInstance().pixelsForDP((int)effectiveScreenWidth);
        float primaryImageViewHeight = primaryImageViewWidth * 9 / 16 ;

        float maxHeight = 0.4f * AppSupport.getInstance().pixelsForDP(AppSupport.getInstance().currentScreenHeightDP());

        primaryImageViewHeight = Math.min(primaryImageViewHeight, maxHeight);

        // Set up LinearLayout
        LinearLayout containerLinearLayout = (LinearLayout) view.findViewById(R.id.containerLL);
        // Emptying the container lets layoutUI run again on configuration changes without adding a
        // second copy of every view.
        containerLinearLayout.removeAllViews();

        // Set primaryImageIV
        if (stackRO.getImage() != null) {
            LinearLayout.LayoutParams primaryImageLayoutParams = new LinearLayout.LayoutParams((int) primaryImageViewWidth, (int) primaryImageViewHeight);
            primaryImageLayoutParams.setMargins(0, 0, 0,0);

            ImageView primaryImageView = new ImageView(getActivity());
            primaryImageView.setLayoutParams(primaryImageLayoutParams);
            containerLinearLayout.addView(primaryImageView);

            Picasso.with(getActivity()).load(stackRO.getImage().getImage()).resize((int) primaryImageViewWidth, (int) primaryImageViewHeight).centerInside().into(primaryImageView);
        }

        // Set up product name label
        LinearLayout.LayoutParams productNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        productNameParams.setMargins(horizontalMargin, AppSupport.getInstance().pixelsForDP(10), horizontalMargin, bottomMargin);

        // On the first pass the flag is still false, so this header gets the shortened 6 dp top
        // margin.
        containerLinearLayout.addView(headerTextView(mainColor, stackRO.getName().toUpperCase()));

        // Set overview
        String htmlForWebView = "";
        // A missing overview becomes an empty string, so the formatter always gets non-null HTML
        // and the WebView is still added.
        if (stackRO.getOverview() != null) {
            htmlForWebView = stackRO.getOverview();
        } else {
            htmlForWebView = "";
        }

        htmlForWebView = AppSupport.getInstance().displayFormattedHTML(htmlForWebView, 20, getResources().getColor(R.color.app_label_sub), "fonts/SanFranciscoText-Light.otf");

        LinearLayout.LayoutParams detailLabelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailLabelLayoutParams.setMargins(horizontalMargin, 0, horizontalMargin, bottomMargin);
        WebView webView = new WebView(getActivity());
        webView.setLayoutParams(detailLabelLayoutParams);
        containerLinearLayout.addView(webView);
        // With the assets base URL, relative URLs in the generated HTML resolve against the app's
        // assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", htmlForWebView, "text/html", "UTF-8", "");

        // Set up single price label
        containerLinearLayout.addView(headerTextView(mainColor, getString(R.string.price).toUpperCase()));
        String pricePlainString = "";
        // A zero price shows "-". Any other price is formatted to two decimals after an "R", so
        // 149.5 becomes "R149.50".
        if (stackRO.getPrice()== 0) {
            pricePlainString = "-";
        } else {
            pricePlainString = String.format("R%.02f", stackRO.getPrice());
        }
        SpannableStringBuilder priceStringBuilder = new SpannableStringBuilder(pricePlainString);
        // These spans cover only the price characters, so the stock line added next can get its
        // own size and color.
        priceStringBuilder.setSpan(new CustomTypefaceSpan("", AppSupport.getInstance().fontSFTextRegular), 0, pricePlainString.length(), 0);
        priceStringBuilder.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(24)), 0, pricePlainString.length(), 0);

        // Marks where the stock line starts, right after the price text, so its spans do not touch
        // the price.
        int stockLineStart = priceStringBuilder.length();

        // Add stock status
        boolean productIsInStock = AppSupport.getInstance().stackIsInStock(stackRO, null);
        // Both stock lines are 20 dp regular. Only the out-of-stock line is also drawn in the main
        // color.
        if (productIsInStock ) {
            priceStringBuilder.append("\n" + getString(R.string.in_stock));
            priceStringBuilder.setSpan(new CustomTypefaceSpan("", AppSupport.getInstance().fontSFTextRegular), stockLineStart, priceStringBuilder.length(), 0);
            priceStringBuilder.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(20)), stockLineStart, priceStringBuilder.length(), 0);
        } else {

            priceStringBuilder.append("\n" + getString(R.string.out_of_stock));
            priceStringBuilder.setSpan(new CustomTypefaceSpan("", AppSupport.getInstance().fontSFTextRegular), stockLineStart, priceStringBuilder.length(), 0);
            priceStringBuilder.setSpan(new AbsoluteSizeSpan(AppSupport.getInstance().pixelsForDP(20)), stockLineStart, priceStringBuilder.length(), 0);
            priceStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_main_color)), stockLineStart, priceStringBuilder.length(), 0);
        }

        // detailTextView supplies the margins, color, light font and size; the spannable then
        // replaces the text, and its spans override font and size per range.
        TextView priceLabel = this.detailTextView(pricePlainString);
        priceLabel.setText(priceStringBuilder);
        containerLinearLayout.addView(priceLabel);
        // Flipped only after the price label, so the remaining header built in this pass,
        // contents, gets the full top margin.
        marginAdjustedForOverviewWV = true;

        LinearLayout.LayoutParams rl1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // This holder is added even when no buttons are shown, so the spacing before the contents
        // header stays the same.
        rl1Params.setMargins(0, 0, 0, bottomMargin * 3);
        RelativeLayout rl1 = new RelativeLayout(getActivity());
        rl1.setLayoutParams(rl1Params);
        containerLinearLayout.addView(rl1);

        // Only add buyButtons if the product is in stock
        if (productIsInStock && !hideBuyButton) {
            // Add to cart button
            RelativeLayout.LayoutParams addToCartLayoutParams = new RelativeLayout.LayoutParams(buyButtonWidth, buyButtonHeight);
            addToCartLayoutParams.setMargins(horizontalMargin, topMargin / 2, horizontalMargin / 2, bottomMargin);
            addToCartLayoutParams.addRule(RelativeLayout.BELOW, 99);

            Drawable cartDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.cart_icon_large);
            // Both buttons get this same Drawable object, and the cast below requires it to be a
            // GradientDrawable. The two setColor calls therefore act on one shared background, and
            // both pass mainColor.
            Drawable background = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);
            addToCartB = new Button(getActivity());
            addToCartB.setLayoutParams(addToCartLayoutParams);
            addToCartB.setBackground(background);
            addToCartB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
            addToCartB.setTextColor(Color.WHITE);
            addToCartB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
            addToCartB.setId(100);
            addToCartB.setCompoundDrawablesWithIntrinsicBounds(cartDrawable, null, null, null);
            addToCartB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(2));
            addToCartB.setGravity(Gravity.LEFT);
            addToCartB.setId(100);
            // Removing the transformation stops the default all-caps styling of buttons, so the
            // text shows as written.
            addToCartB.setTransformationMethod(null);
            rl1.addView(addToCartB);
            // The label starts with the number of this stack already in the cart, for example
            // "(2)".
            int quantity = AppSupport.getInstance().countOfItemInCart(stackRO);
            updateAddToCartBTextWithQuantity(quantity);
            ((GradientDrawable)addToCartB.getBackground()).setColor(mainColor);
            addToCartB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before the cart is touched, each stack item whose product has flavors must
                    // have one chosen. The map links the stack item id, as a string, to the chosen
                    // sub-product id, in stack order. Items without a product or without flavors
                    // are skipped.
                    final LinkedHashMap<String,Object> flavorSelectionMap = new LinkedHashMap<>();

                    for (StackItem stackItemRO: stackRO.getStackItems()) {
                        if (stackItemRO.getProduct()  != null && stackItemRO.getProduct().getSubProducts().size() > 0 ) {
                            boolean containsSelectedFlavor = stackItemRO.getSelectedSubProduct()!= null ? true : false;
                            if (containsSelectedFlavor) {
                                flavorSelectionMap.put(String.valueOf(stackItemRO.getId()),stackItemRO.getSelectedSubProduct().getId());
                                continue;
                            }

                            // The first item missing a flavor stops the click. An app-wide
                            // "ShowDialog" broadcast carries the error message, and nothing is
                            // added.
                            Intent intent = new Intent("ShowDialog");
                            intent.putExtra("Message", getString(R.string.error_select_stack_flavor));
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            return;
                        }
                    }

                    // The count is read again at click time, because it may have changed since the
                    // layout was built.
                    int quantity = AppSupport.getInstance().countOfItemInCart(stackRO);
                    // An item already in the cart needs a confirmation. Choosing Yes sets the
                    // quantity to count + 1 with the current flavor map, so 2 becomes 3. The
                    // message uses the singular unit string only when the count is 1.
                    if (quantity > 0) {
                        // The anonymous dialog listener captures this final copy of the count.
                        final int cartQuantity = quantity;

                        String units = quantity > 1 ? getString(R.string.units) : getString(R.string.unit);
                        String message = getString(R.string.you_already_have) + " " + String.valueOf(quantity) + " " + units + " " + getString(R.string.of_item_in_cart);
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setMessage(message);
                        adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppSupport.getInstance().updateQuantityOfItemInCart(cartQuantity + 1,stackRO,flavorSelectionMap);
                                StackFragment.this.updateAddToCartBTextWithQuantity(cartQuantity + 1);
                                updateViewCartB();
                            }
                        });
                        adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismiss
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = adb.create();
                        alertDialog.show();
                    } else {
                        // A first add needs no confirmation: it shows the added message, stores
                        // quantity 1 with the flavor map and refreshes both button labels.
                        Intent intent = new Intent("ShowDialog");
                        intent.putExtra("Message", getString(R.string.item_added_to_cart));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        AppSupport.getInstance().updateQuantityOfItemInCart(1,stackRO,flavorSelectionMap);
                        updateAddToCartBTextWithQuantity(1);
                        updateViewCartB();
                    }
                }
            });

            // Create view cart button
            RelativeLayout.LayoutParams checkoutLayoutParams = new RelativeLayout.LayoutParams(buyButtonWidth, buyButtonHeight);
            // Mirrors the add button's margins, 8 dp inside and 16 dp outside, and pins this
            // button to the right edge.
            checkoutLayoutParams.setMargins(horizontalMargin / 2, topMargin / 2, horizontalMargin, bottomMargin);
            checkoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            checkoutLayoutParams.addRule(RelativeLayout.BELOW, 99);
            viewCartB = new Button(getActivity());
            viewCartB.setLayoutParams(checkoutLayoutParams);
            viewCartB.setBackground(background);
            // updateViewCartB, called below, replaces this text with the view-cart label and the
            // cart total.
            viewCartB.setText(getString(R.string.share));
            viewCartB.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
            viewCartB.setTextColor(Color.WHITE);
            viewCartB.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
            viewCartB.setGravity(Gravity.LEFT);
            viewCartB.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(2));
            viewCartB.setCompoundDrawablesWithIntrinsicBounds(cartDrawable ,null,null,null);
            viewCartB.setTransformationMethod(null);
            rl1.addView(viewCartB);

            updateViewCartB();
            ((GradientDrawable)viewCartB.getBackground()).setColor(mainColor);
            viewCartB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cart is added on top of this screen and put on the back stack, so Back
                    // returns here with this view kept.
                    CartFragment cartFragment = CartFragment.newInstance(null, ProductsFragment.class.getSimpleName());
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    String tag = cartFragment.getClass().getSimpleName();
                    fragmentManager.beginTransaction().add(R.id.container, cartFragment, tag).addToBackStack(tag).commit();

                    // The navigation bar refresh is posted 200 ms later on the main thread, after
                    // the transaction is committed. The activity must be a MainActivity for the
                    // cast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)getActivity()).updateNavBar(null, false);
                        }
                    }, 200);
                }
            });
        }

        // Set up contents label
        containerLinearLayout.addView(headerTextView(mainColor, getString(R.string.contents).toUpperCase()));

        // Sort stack
        ArrayList<StackItem> resultsArrayList = new ArrayList<>();
        // The items are copied into a plain list so they can be sorted without changing the Realm
        // list.
        for (StackItem stackItemRO: stackRO.getStackItems()) {
            resultsArrayList.add(stackItemRO);
        }

        // Each item is named from its product, else its sub-product, else its promo product, in
        // the same order the row builder uses. Items with none sort first as "". compareTo is
        // case-sensitive, so "Zinc" sorts before "apple".
        Collections.sort(resultsArrayList, new Comparator<StackItem>() {
            @Override
            public int compare(StackItem r1, StackItem r2) {
                String name1 = "";
                String name2 = "";

                if (r1.getProduct() != null) {
                    name1 = r1.getProduct().getName();
                } else if (r1.getSubProduct() != null) {
                    name1 = r1.getSubProduct().getName();
                } else if (r1.getPromoProduct() != null) {
                    name1 = r1.getPromoProduct().getName();
                }

                if (r2.getProduct() != null) {
                    name2 = r2.getProduct().getName();
                } else if (r2.getSubProduct() != null) {
                    name2 = r2.getSubProduct().getName();
                } else if (r2.getPromoProduct() != null) {
                    name2 = r2.getPromoProduct().getName();
                }
                return name1.compareTo(name2);
            }
        });

        // The sorted position is passed on so that each row gets its own block of view ids.
        for (int index=0; index < resultsArrayList.size(); index++) {
            StackItem stackItemRO = resultsArrayList.get(index);
            containerLinearLayout.addView(rlForStackLineItemRO(stackItemRO, index));
        }
    }

    private RelativeLayout rlForStackLineItemRO(final StackItem stackItemRO,final int index) {
        // Each row takes ids from its own block of 100: index 2 uses 300 for the image, 301 for
        // the quantity, 302 for the name, then 303 upward for flavor checkboxes. The ids stay in
        // the block while a row has fewer than 97 flavors.
        int viewId = (index + 1) * 100;
        int padding10 = AppSupport.getInstance().pixelsForDP(10);

        // Row
        LinearLayout.LayoutParams rl1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rl1Params.setMargins(horizontalMargin, topMargin, horizontalMargin, 0);
        final RelativeLayout rl1 = new RelativeLayout(getActivity());
        rl1.setLayoutParams(rl1Params);

        // Background
        RelativeLayout.LayoutParams shadowRLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppSupport.getInstance().pixelsForDP(90));
        ShadowView quickOrderShadowView = new ShadowView(getActivity(), null);
        quickOrderShadowView.setLayoutParams(shadowRLParams);
        rl1.addView(quickOrderShadowView);

        // Image
        RelativeLayout.LayoutParams imageViewRLParams = new RelativeLayout.LayoutParams(AppSupport.getInstance().pixelsForDP(80), AppSupport.getInstance().pixelsForDP(80));
        // An 80 dp image with 5 dp above and below fills the 90 dp row exactly.
        imageViewRLParams.setMargins(AppSupport.getInstance().pixelsForDP(5), AppSupport.getInstance().pixelsForDP(5), 0, AppSupport.getInstance().pixelsForDP(5));
        final ImageView primaryIV = new ImageView(getActivity());
        primaryIV.setLayoutParams(imageViewRLParams);
        primaryIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        primaryIV.setId(viewId++);
        rl1.addView(primaryIV);

        // Right content
        RelativeLayout.LayoutParams rightContentLLParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppSupport.getInstance().pixelsForDP(90));
        rightContentLLParams.addRule(RelativeLayout.RIGHT_OF, primaryIV.getId());
        rightContentLLParams.setMargins(padding10,0,padding10,0);
        final RelativeLayout rightContentRL = new RelativeLayout(getActivity());
        rightContentRL.setLayoutParams(rightContentLLParams);
        rl1.addView(rightContentRL);

        // Quantity
        RelativeLayout.LayoutParams quantityLabelRLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The quantity, for example "3 pcs", is pinned right and centered vertically. The name
        // block is laid out left of it.
        quantityLabelRLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        quantityLabelRLParams.addRule(RelativeLayout.CENTER_VERTICAL);
        quantityLabelRLParams.setMargins(AppSupport.getInstance().pixelsForDP(5), 0, AppSupport.getInstance().pixelsForDP(5), 0);
        final TextView quantityLabel = new TextView(getActivity());
        quantityLabel.setLayoutParams(quantityLabelRLParams);
        quantityLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_main_color));
        quantityLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(18));
        quantityLabel.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        quantityLabel.setId(viewId++);
        quantityLabel.setText(String.valueOf(stackItemRO.getQuantity() + " pcs"));
        rightContentRL.addView(quantityLabel);

        // Content
        RelativeLayout.LayoutParams contentRLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Sizing the name block to end left of the quantity keeps long names from running under
        // it.
        contentRLParams.addRule(RelativeLayout.LEFT_OF, quantityLabel.getId());
        contentRLParams.addRule(RelativeLayout.CENTER_VERTICAL);
        final RelativeLayout contentRL = new RelativeLayout(getActivity());
        contentRL.setLayoutParams(contentRLParams);
        rightContentRL.addView(contentRL);

        // Name
        RelativeLayout.LayoutParams productNameLabelRLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final TextView productNameLabel = new TextView(getActivity());
        productNameLabel.setLayoutParams(productNameLabelRLParams);
        productNameLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_label_main));
        // Names wrap to two lines and the subtitle to one, both ending in an ellipsis when cut.
        productNameLabel.setMaxLines(2);
        productNameLabel.setEllipsize(TextUtils.TruncateAt.END);
        productNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
        productNameLabel.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        productNameLabel.setId(viewId++);
        contentRL.addView(productNameLabel);

        // Company Name
        RelativeLayout.LayoutParams companyNameLabelRLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        companyNameLabelRLParams.addRule(RelativeLayout.BELOW, productNameLabel.getId());
        companyNameLabelRLParams.setMargins(0, AppSupport.getInstance().pixelsForDP(2), 0, 0);
        final TextView companyNameLabel = new TextView(getActivity());
        companyNameLabel.setLayoutParams(companyNameLabelRLParams);
        companyNameLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_label_sub));
        companyNameLabel.setMaxLines(1);
        companyNameLabel.setEllipsize(TextUtils.TruncateAt.END);
        companyNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(18));
        companyNameLabel.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        contentRL.addView(companyNameLabel);

        // The extra height in dp; it is used only when a product row grows a flavor list.
        int productHeight = 0;
        // Exactly one kind of content is shown: product first, then sub-product, then promo
        // product. An item with none keeps empty labels and no tap action.
        if (stackItemRO.getProduct() != null) {
            final Product productRO = stackItemRO.getProduct();

            // The primary image is set first, because getPrimaryImage is read a few lines below.
            AppSupport.getInstance().setPrimaryImageForProduct(productRO);
            rl1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragmentForItem(productRO);
                }
            });

            productNameLabel.setText(productRO.getName());
            if (productRO.getCompany() != null) companyNameLabel.setText(productRO.getCompany().getName());
            if (productRO.getPrimaryImage() != null) {
                // The thumbnail is loaded from the image URL with "_thumbnail" added to the
                // filename.
                String urlToLoad = AppSupport.getInstance().appendPostfixToFilename(productRO.getPrimaryImage().getImage(), "_thumbnail");
                Picasso.with(getActivity()).load(urlToLoad).into(primaryIV);
            }

            // Add sub-products
            if (stackItemRO.getProduct().getSubProducts().size() > 0) {
                RelativeLayout.LayoutParams subProductsLLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                subProductsLLParams.addRule(RelativeLayout.BELOW, primaryIV.getId());
                final LinearLayout subproductsLL = new LinearLayout(getActivity());
                subproductsLL.setLayoutParams(subProductsLLParams);
                subproductsLL.setOrientation(LinearLayout.VERTICAL);
                rl1.addView(subproductsLL);

                LinearLayout.LayoutParams selectFlavorLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppSupport.getInstance().pixelsForDP(28));
                selectFlavorLabelParams.setMargins(AppSupport.getInstance().pixelsForDP(5),0,AppSupport.getInstance().pixelsForDP(5),0);
                TextView selectFlavorLabel = new TextView(getActivity());
                selectFlavorLabel.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.app_background));
                selectFlavorLabel.setLayoutParams(selectFlavorLabelParams);
                selectFlavorLabel.setTextColor(Color.WHITE);
                selectFlavorLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                selectFlavorLabel.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                selectFlavorLabel.setText(getString(R.string.select_flavor) + ":");
                selectFlavorLabel.setGravity(Gravity.CENTER_VERTICAL);
                // The 100 dp left padding lines the label text up with the flavor names. Those
                // names sit right of the 90 dp checkbox.
                selectFlavorLabel.setPadding(AppSupport.getInstance().pixelsForDP(100),0,0,0);
                subproductsLL.addView(selectFlavorLabel);
                // Row height plus flavor label height, in dp
                productHeight += 118;



                // Only flavors with stock above zero get rows, sorted by name. A stored choice
                // whose stock fell to zero has no row, so it shows no checkbox.
                ArrayList<SubProduct> subproductsArrayList = new ArrayList<>();
                for (SubProduct subProductRO: productRO.getSubProducts()) {
                    if (subProductRO.getStock_level() > 0) subproductsArrayList.add(subProductRO);
                }

                Collections.sort(subproductsArrayList, new Comparator<SubProduct>() {
                    @Override
                    public int compare(SubProduct lhs, SubProduct rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });

                for (int subProductIndex = 0; subProductIndex < subproductsArrayList.size(); subProductIndex++ ) {
                    final SubProduct subProductRO = subproductsArrayList.get(subProductIndex);
                    // Each flavor row is 50 dp, so the final shadow height is 118 + 50n + 6 dp.
                    // With 3 flavors that is 274 dp.
                    productHeight += 50;

                    LinearLayout.LayoutParams subProductLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppSupport.getInstance().pixelsForDP(50));
                    final RelativeLayout subProductRL = new RelativeLayout(getActivity());
                    subProductRL.setLayoutParams(subProductLLParams);
                    subproductsLL.addView(subProductRL);

                    // Tapping a flavor row opens that flavor's detail. The checkbox has its own
                    // click listener, so taps on it select the flavor instead.
                    subProductRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFragmentForItem(subProductRO);
                        }
                    });

                    // Checkbox
                    final ImageView imageView = new ImageView(getActivity());
                    RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(AppSupport.getInstance().pixelsForDP(90), AppSupport.getInstance().pixelsForDP(48));
                    imageView.setLayoutParams(imageViewParams);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // The filled icon marks the flavor whose id matches the stack item's stored
                    // choice.
                    if (stackItemRO.getSelectedSubProduct() != null && stackItemRO.getSelectedSubProduct().getId() == subProductRO.getId()) {
                        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.selected_icon));
                    } else {
                        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.unselected_icon));
                    }

                    imageView.setId(viewId++);
                    subProductRL.addView(imageView);

                    // The tag ties the icon to its stack item, so the tap handler can find that
                    // item's other icons in flavorSelectionIVs.
                    imageView.setTag(stackItemRO);
                    flavorSelectionIVs.add(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Realm allows writes only inside a transaction, so the choice is
                            // saved between begin and commit.
                            DataManager.getInstance().generalRealm.beginTransaction();
                            stackItemRO.setSelectedSubProduct(subProductRO);
                            DataManager.getInstance().generalRealm.commitTransaction();

                            // Deselect the other flavors of this stack item
                            for (ImageView iv: flavorSelectionIVs) {
                                StackItem stackItem = (StackItem)iv.getTag();
                                if (stackItem.getId() == stackItemRO.getId()) {
                                    iv.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.unselected_icon));
                                }
                            }

                            imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.selected_icon));

                            // Update stack and quantity if already in cart
                            int cartQuantity = AppSupport.getInstance().countOfItemInCart(stackRO);
                            if (cartQuantity > 0 ) {
                                LinkedHashMap<String,Object> onTapFlavorSelectMap = new LinkedHashMap<>();
                                // This loop variable hides the captured stackItemRO, so inside the
                                // loop the name refers to each stack item in turn.
                                for (StackItem stackItemRO: stackRO.getStackItems()) {
                                    if (stackItemRO.getProduct()  != null && stackItemRO.getProduct().getSubProducts().size() > 0 ) {
                                        boolean containsSelectedFlavor = stackItemRO.getSelectedSubProduct()!= null ? true : false;
                                        if (containsSelectedFlavor) {
                                            onTapFlavorSelectMap.put(String.valueOf(stackItemRO.getId()),stackItemRO.getSelectedSubProduct().getId());
                                        }
                                    }
                                }
                                AppSupport.getInstance().updateQuantityOfItemInCart(cartQuantity, stackRO, onTapFlavorSelectMap);
                            }

                        }
                    });

                    // Description
                    RelativeLayout.LayoutParams subProductLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The flavor name starts right of the checkbox and is centered in the 50 dp
                    // row.
                    subProductLabelParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
                    subProductLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    subProductLabelParams.setMargins(0,0,padding10,0);
                    final TextView subproductLabel = new TextView(getActivity());
                    subproductLabel.setLayoutParams(subProductLabelParams);
                    subproductLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                    subproductLabel.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                    subproductLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_label_main));
                    subproductLabel.setText(subProductRO.getName());
                    subproductLabel.setMaxLines(2);
                    subProductRL.addView(subproductLabel);

                    // The separator goes under every flavor except the last, so the list does not
                    // end with a line.
                    if (subProductIndex < subproductsArrayList.size() - 1) {
                        RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppSupport.getInstance().pixelsForDP(1));
                        separatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        separatorParams.setMargins(AppSupport.getInstance().pixelsForDP(5), 0, AppSupport.getInstance().pixelsForDP(5), 0);
                        View separatorView = new View(getActivity());
                        separatorView.setLayoutParams(separatorParams);
                        separatorView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.app_table_separator));
                        subProductRL.addView(separatorView);
                    }
                }

                productHeight += 6;
                // Place the shadow
                RelativeLayout.LayoutParams shadowRLParamsFinal = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppSupport.getInstance().pixelsForDP(productHeight));
                quickOrderShadowView.setLayoutParams(shadowRLParamsFinal);
            }
        } else if (stackItemRO.getSubProduct() != null) {
            final SubProduct subProductRO = stackItemRO.getSubProduct();

            AppSupport.getInstance().setPrimaryImageForSubProduct(subProductRO);

            rl1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragmentForItem(subProductRO);
                }
            });

            productNameLabel.setText(subProductRO.getName());
            if (subProductRO.getParentProduct() != null) companyNameLabel.setText(subProductRO.getParentProduct().getName());
            if (subProductRO.getPrimaryImage() != null) {
                String urlToLoad = AppSupport.getInstance().appendPostfixToFilename(subProductRO.getPrimaryImage().getImage(), "_thumbnail");
                Picasso.with(getActivity()).load(urlToLoad).into(primaryIV);
            }
        } else if (stackItemRO.getPromoProduct() != null) {
            final PromoProduct promoProductRO = stackItemRO.getPromoProduct();
            rl1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragmentForItem(promoProductRO);
                }
            });

            productNameLabel.setText(promoProductRO.getName());
            if (promoProductRO.getOverview() != null) companyNameLabel.setText(promoProductRO.getOverview());
            if (promoProductRO.getImage() != null) {
                String urlToLoad = AppSupport.getInstance().appendPostfixToFilename(promoProductRO.getImage().getImage(), "_thumbnail");
                Picasso.with(getActivity()).load(urlToLoad).into(primaryIV);
            }
        }

        return rl1;
    }

    private void showFragmentForItem(RealmObject realmObject) {
        // A null item, or any type other than the three handled, returns before any transaction is
        // started.
        if (realmObject == null) return;

        Fragment fragment = null;

        if (realmObject instanceof Product)  {
            Product productRO = (Product)realmObject;
            fragment = ProductDetailFragment.newInstance(productRO, null, true);
        } else if (realmObject instanceof SubProduct) {
            SubProduct subProductRO = (SubProduct)realmObject;
            fragment = SubProductDetailFragment.newInstance(subProductRO, null, true);
        } else if (realmObject instanceof PromoProduct) {
            PromoProduct promoProductRO = (PromoProduct)realmObject;
            // The promo detail gets a list of zero or one image URL, plus its name and overview.
            ArrayList<String> imagesLinkArrayList = new ArrayList<>();
            if (promoProductRO.getImage() != null) imagesLinkArrayList.add(promoProductRO.getImage().getImage());
            fragment = GenericInfoFragment.newInstance(imagesLinkArrayList, promoProductRO.getName(), null, promoProductRO.getOverview(), null);
        } else {
            return;
        }

        // Show detail fragment
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        String tag = fragment.getClass().getSimpleName();
        // The detail is added over this screen and put on the back stack under its class name, so
        // Back returns here.
        fragmentManager.beginTransaction().add(R.id.container, fragment, tag).addToBackStack(tag).commit();
        // As with the cart, the navigation bar is refreshed 200 ms after the commit. The cast
        // requires a MainActivity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)getActivity()).updateNavBar(null, false);
            }
        }, 200);
    }

    private void updateAddToCartBTextWithQuantity(int quantity) {
        // A quantity of zero shows the plain label; any other count is added in brackets, such as
        // "Add to cart (3)".
        if (quantity == 0) {
            addToCartB.setText(getString(R.string.add_to_cart));
        } else {
            addToCartB.setText(getString(R.string.add_to_cart) + " (" + String.valueOf(quantity) + ")");
        }
    }

    private void updateViewCartB() {
        // This counts the whole cart, not just this stack, so the button shows the total the cart
        // screen will list.
        int itemsInCartQuantity = AppSupport.getInstance().countOfItemsInCart();
        viewCartB.setText(getString(R.string.view_cart) + " (" + String.valueOf(itemsInCartQuantity) + ")");
    }
    //endregion
}
