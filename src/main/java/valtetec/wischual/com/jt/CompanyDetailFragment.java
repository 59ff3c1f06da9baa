package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.Realm.Address;
import valtetec.wischual.com.jt.Realm.City;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Email;
import valtetec.wischual.com.jt.Realm.Image;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.Social;
import valtetec.wischual.com.jt.Realm.State;
import valtetec.wischual.com.jt.Realm.Telephone;
import valtetec.wischual.com.jt.Realm.Video;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;

// Class for displaying company detail information
public class CompanyDetailFragment extends Fragment {
    private static final String LOGTAG = "CompanyDetailFragment";

    public Company company;                            // the company for which to display details
    private String subcategoryParentColor;                   // the subcategory colour that should be applied to the navigation bar
    private ArrayList<LinkedHashMap> groupedContactDetails;  // array of contact details grouped by branch
    private int bottomMargin;                                // bottom margin used in the layout
    private int horizontalMargin;                            // horizontal margin used in the layout
    private int topMargin;                                   // top margin used in the layout
    private LinearLayout detailsLL;                          // the linear layout that contains all details
    private Date startDate;                                  // date when screen was displayed
    private Date lastConfigChangedDate;                      // date when configuration last changed
    private ArrayList<Video> videosArray;                    // array of videos
    private ArrayList<Image> imagesArray;                    // sorted array of images

    // Create a new instance of the CompanyDetailFragment with the required parameters
    public static CompanyDetailFragment newInstance(Company company, String subcategoryParentColor) {
        CompanyDetailFragment companyDetailFragment = new CompanyDetailFragment();	// create new fragment instance
        companyDetailFragment.company = company;                                    // store selected company in fragment
        companyDetailFragment.subcategoryParentColor = subcategoryParentColor;      // store subcategory color in fragment
        return companyDetailFragment;                                               // return the created instance
    }

    // Called to create and return the view hierarchy
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both timestamps start when the view is created. The view-time metric and the
        // configuration debounce measure from this point.
        startDate = new Date();                                              // store current date as start date
        lastConfigChangedDate = new Date();                                  // store the current date as last configuration changed date

        View view = inflater.inflate(R.layout.company_detail, container, false);

        // Initialize global values used in layout
        bottomMargin = AppSupport.getInstance().pixelsForDP(2);
        horizontalMargin = AppSupport.getInstance().pixelsForDP(16);
        topMargin = AppSupport.getInstance().pixelsForDP(16);

        // Aggregate videos associated with company
        RealmList<Video> videos = company.getVideos();
        videosArray = new ArrayList<>();
        for (Video video : videos) {
            videosArray.add(video);
        }

        // Aggregate and sort images associated with company
        RealmList<Image> images = company.getImages();
        imagesArray = new ArrayList<>();
        for (Image image : images) {
            imagesArray.add(image);
        }
        // The images are ordered by ascending sortIndex. The primary image chosen below and the
        // "skip the first image" rule in layoutUI both depend on this order.
        Collections.sort(imagesArray, new Comparator<Image>() {
            public int compare(Image image1, Image image2) {
                if (image1.getSortIndex() > image2.getSortIndex()) {
                    return 1;
                }
                else if (image1.getSortIndex() < image2.getSortIndex()) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
        });

        // Store first image as the primary image for the company
        if (imagesArray.size() > 0) {
            company.setPrimaryImage(imagesArray.get(0));
        }

        layoutUI(view); // layout the user interface for the current screen size/orientation

        return view;
    }

    // Called by the system when the device configuration changes while your activity is running
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets rebuild the layout on a configuration change. On phones the view is left
        // exactly as onCreateView built it.
        if (AppSupport.getInstance().isTablet) {
            Date configDate = new Date();                                                          // store new date for config change
            // On tablets, configuration changes that arrive within 1000 ms of the previous one do
            // not rebuild the layout. The timestamp is still updated for every change, so a steady
            // burst of changes less than a second apart keeps postponing the rebuild.
            if (configDate.getTime() - lastConfigChangedDate.getTime() > 1000) {                   // if more than 1 second between
                layoutUI(getView());                                                               // re-layout the user interface for the current screen size
            }
            lastConfigChangedDate = configDate;                                                    // store current config change date
        }
    }

    // Perform any final cleanup before an activity is destroyed
    @Override
    public void onDestroy() {
        Log.d(LOGTAG, "ON DESTROY");

        // Calculate time between onCreateView and now - only record metric if >= 8.0 secs
        Date endDate = new Date();
        // The view time is recorded only when the screen stayed open for at least 8000 ms. The
        // time runs from onCreateView, not from onResume.
        if ((endDate.getTime() - startDate.getTime()) >= 8000) {
            DataManager.getInstance().recordMetric(DataManager.MetricTypeCompanyView, company.getId(), startDate, endDate);   // record metric
        }

        super.onDestroy();
    }

    // Called when the system is about to start resuming another activity
    @Override
    public void onPause() {
        Log.d(LOGTAG, "ON PAUSE");
        if (detailsLL != null) {
            // Find all webviews and load with blank page to stop possible leakage of audio etc
            for (int i = 0; i < detailsLL.getChildCount(); i++) {
                View detailView = detailsLL.getChildAt(i);
                if (detailView instanceof WebView) {
                    WebView webView = (WebView) detailView;
                    webView.loadUrl("about:blank");
                }
            }
        }
        super.onPause();
    }

    // Called when the activity will start interacting with the user
    @Override
    public void onResume() {
        Log.d(LOGTAG, "ON RESUME");
        super.onResume();
    }

    // Aggregate all contact details for the company by branch
    private void aggregateAndSortContactDetails() {
        groupedContactDetails = new ArrayList<>();                            // initialize empty array

        // Contact details with a null or empty branch name all share one group. Details with the
        // same non-empty name share another, and each name appears only once.
        LinkedHashMap unclassifiedContactsDict = null;                        // branch name dictionary for contact details without branch name
        ArrayList unclassifiedContactDetails = new ArrayList<>();             // array for contact details without branch name

        // Add all contact details to an array for processing
        RealmList allContactDetails = new RealmList();
        if (company.getAddresses() != null) {
            allContactDetails.addAll(company.getAddresses());                 // add addresses
        }
        if (company.getEmails() != null) {
            allContactDetails.addAll(company.getEmails());                    // add e-mails
        }
        if (company.getSocials() != null) {
            allContactDetails.addAll(company.getSocials());                   // add social links
        }
        if (company.getTelephones() != null) {
            allContactDetails.addAll(company.getTelephones());                // add telephones
        }

        //  Add all contact details to groups based on branch name
        for (Object detailObject : allContactDetails) {                                                                                       // process each contact detail for company
            String branchName = null;
            if (detailObject instanceof Address) { branchName = ((Address) detailObject).getBranchName(); }
            else if (detailObject instanceof Email) { branchName = ((Email) detailObject).getBranchName(); }
            else if (detailObject instanceof Social) { branchName = ((Social) detailObject).getBranchName(); }
            else if (detailObject instanceof Telephone) { branchName = ((Telephone) detailObject).getBranchName(); }
            if (branchName != null && branchName.length() > 0) {                                                                              // if branch name present
                // The lookup builds a list of every group's "BranchName" and searches it, so the
                // index it returns lines up with groupedContactDetails. This holds only because
                // named groups and the unclassified group are appended in the same order their
                // names appear in that list.
                int branchIndex = AppSupport.getInstance().valueForKey(groupedContactDetails, "BranchName").indexOf(branchName);      // get index for branch in grouped contact details
                if (branchIndex != -1) {                                                                                                      // if branch already added
                    LinkedHashMap groupedContactsDict = groupedContactDetails.get(branchIndex);                                               // get branch dictionary from array
                    ArrayList branchContactDetails = (ArrayList) groupedContactsDict.get("BranchContactDetails");                             // get current array of contact details for branch
                    branchContactDetails.add(detailObject);                                                                                   // add contact detail to array for branch
                }
                else {                                                                                                                                  // if branch not already added
                    LinkedHashMap groupedContactsDict = new LinkedHashMap();                                                                          // create new branch dictionary
                    groupedContactsDict.put("BranchName", branchName);                                                                                // store branch name in dictionary
                    ArrayList branchContactDetails = new ArrayList();                                                                                 // create array for contact details
                    branchContactDetails.add(detailObject);                                                                                           // add contact detail to array for branch
                    groupedContactsDict.put("BranchContactDetails", branchContactDetails);                                                            // store array in dictionary
                    groupedContactDetails.add(groupedContactsDict);                                                                                   // add dictionary to array for grouped contact details
                }
            }
            else {                                                                                                                                                                       // if no branch name present
                // The unclassified group is created lazily, so a company whose contacts all have a
                // branch name gets no "General" group. The list is attached to the map by
                // reference, so details added after creation still appear in the group.
                if (unclassifiedContactsDict == null) {                                                                                                                                  // if unclassified contact dictionary not present
                    unclassifiedContactsDict = new LinkedHashMap();                                                                                                                      // create unclassified contact dictionary
                    // The sentinel name exists only so the alphabetical sort below places the
                    // group without a branch after every named branch. Later code matches this
                    // exact string to show the localised "General" label, so both places must
                    // change together.
                    unclassifiedContactsDict.put("BranchName", "ZZZZUnclassified");                                                                                                      // store branch name in dictionary (intentionally sorts last)
                    unclassifiedContactsDict.put("BranchContactDetails", unclassifiedContactDetails);                                                                                    // store array in dictionary
                    groupedContactDetails.add(unclassifiedContactsDict);                                                                                                                       // add dictionary to array for grouped contact details
                }
                unclassifiedContactDetails.add(detailObject);                                                                                                                                  // add contact detail to array of unclassified contact details
            }
        }

        // Sort grouped contact details array based on branch name
        Collections.sort(groupedContactDetails, new Comparator<LinkedHashMap>() {
            @Override
            public int compare(LinkedHashMap groupedContactsDict1, LinkedHashMap groupedContactsDict2) {
                String branchName1 = (String) groupedContactsDict1.get("BranchName");
                String branchName2 = (String) groupedContactsDict2.get("BranchName");
                // The comparison is case-sensitive String.compareTo, so "north" sorts after
                // "South". The sentinel begins with uppercase Z, so a branch name starting with a
                // lowercase letter would sort after it.
                return branchName1.compareTo(branchName2);
            }
        });
    }

    // Return the container for details where an icon and text can be easily added
    private RelativeLayout containerForDetail() {
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin below each detail container is three times the 2 dp base, which is 6 dp.
        llLayoutParams.setMargins(0, 0, 0, bottomMargin * 3);
        RelativeLayout container = new RelativeLayout(getActivity());
        container.setLayoutParams(llLayoutParams);
        return container;
    }

    // Return a header TextView for particular detail section with the passed text
    private TextView detailHeaderTextView (String text) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, AppSupport.getInstance().pixelsForDP(2), horizontalMargin, 0);
        // The icon is given id 100 and the label id 101. These layout rules place the text to the
        // right of the icon and the detail below the label, and they only resolve among siblings
        // in the same RelativeLayout.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, 100);
        TextView headerTV = new TextView(getActivity());
        headerTV.setLayoutParams(layoutParams);
        headerTV.setTextColor(getResources().getColor(R.color.app_label_main));
        headerTV.setTypeface(AppSupport.getInstance().fontSFTextMedium);
        headerTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(18));
        headerTV.setText(text);
        headerTV.setId(101);
        headerTV.setAlpha(0.75f);
        return headerTV;
    }

    // Return a TextView for particular detail section with the passed text
    private TextView detailTextView(String text) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, AppSupport.getInstance().pixelsForDP(2), horizontalMargin, 0);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, 100);
        // When a detail has no label, there is no sibling with id 101, so this rule is ignored and
        // the text sits at the top next to the icon.
        layoutParams.addRule(RelativeLayout.BELOW, 101);
        TextView detailTV = new TextView(getActivity());
        detailTV.setLayoutParams(layoutParams);
        detailTV.setTextColor(getResources().getColor(R.color.app_label_sub));
        detailTV.setTypeface(AppSupport.getInstance().fontSFTextLight);
        detailTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
        detailTV.setText(text);
        return detailTV;
    }

    // Return a header TextView with the passed color and text
    private TextView headerTextView(int textColor, String text) {
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llLayoutParams.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);
        TextView headerTV = new TextView(getActivity());
        headerTV.setLayoutParams(llLayoutParams);
        headerTV.setTextColor(textColor);
        headerTV.setTypeface(AppSupport.getInstance().fontSFTextMedium);
        headerTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(16));
        headerTV.setText(text);
        return headerTV;
    }

    // Return an ImageView for particular detail section with the passed icon
    private ImageView iconIV(Drawable iconDrawable) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);
        ImageView iconIV = new ImageView(getActivity());
        iconIV.setLayoutParams(layoutParams);
        iconIV.setImageDrawable(iconDrawable);
        iconIV.setId(100);
        return iconIV;
    }

    // Called to layout the user interface for the current screen size/orientation
    private void layoutUI(View topLevelView) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ScrollView companyDetailSV = (ScrollView) topLevelView.findViewById(R.id.companyDetailSV);

        // On tablets, 390 dp is subtracted from the screen width before any sizing. For example, a
        // 1280 dp wide tablet lays out the details at 890 dp.
        float screenWidthDP = AppSupport.getInstance().isTablet ? AppSupport.getInstance().currentScreenWidthDP() - 390 : AppSupport.getInstance().currentScreenWidthDP();   // store screen current screen width in display coords
        float screenHeightDP = AppSupport.getInstance().currentScreenHeightDP();   // store screen current screen height in display coords

        ImageView companyDetailIV = (ImageView) topLevelView.findViewById(R.id.companyDetailIV);                         // get the image view for top level image
        if (AppSupport.getInstance().isTablet) {
            // Configure image view for tablet
            if (companyDetailIV != null) {
                companyDetailIV.setVisibility(View.GONE);                                                          // hide image view on tablet only
            }
        }
        else {
            // Configure image view for phone
            LinearLayout.LayoutParams ivLayoutParams = (LinearLayout.LayoutParams) companyDetailIV.getLayoutParams();        // get layout params for image view
            // A zero width is excluded here because the width is used as a divisor in the height
            // calculation.
            if (company.getPrimaryImage() != null && company.getPrimaryImage().getWidth() != 0) {                            // check if primary image is present
                Image primaryImage = company.getPrimaryImage();                                                              // get image object
                // The height follows the image's aspect ratio at full width, capped at half the
                // screen height. For example, an 800x600 image on a 360x640 dp phone gives
                // 360/800*600 = 270 dp, which is below the 320 dp cap.
                float ivHeightDP = Math.min(0.5f * screenHeightDP, (screenWidthDP / primaryImage.getWidth()) * primaryImage.getHeight());  // get frame height anchored to width but limited to 50% of screen height
                int ivWidthPixels = AppSupport.getInstance().pixelsForDP((int) screenWidthDP);                                     // store device width in pixels
                int ivHeightPixels = AppSupport.getInstance().pixelsForDP((int) ivHeightDP);                                       // store device height in pixels
                ivLayoutParams.width = ivWidthPixels;                                                                        // store width in iv layout params
                ivLayoutParams.height = ivHeightPixels;                                                                       // store height in iv layout params
                Picasso.with(getActivity()).load(primaryImage.getImage()).resize(ivWidthPixels, ivHeightPixels).centerCrop().into(companyDetailIV);   // use Picasso to load image for company and resize to view
            }
            else {
                // When there is no usable primary image, the phone image view collapses to zero
                // height instead of being hidden.
                ivLayoutParams.height = 0;                                                                                   // set iv height to 0
            }
        }

        // Create the top level view for details
        detailsLL = (LinearLayout) topLevelView.findViewById(R.id.companyDetailLL);                     // get reference to linear layout details view
        // Views are cleared only on tablets, because only tablets call layoutUI again from
        // onConfigurationChanged. Without this, each rebuild would add a second copy of every
        // section.
        if (AppSupport.getInstance().isTablet) {
            detailsLL.removeAllViews();                                                                                  // remove all views from detail linear layout
        }

        int themeLabelColor = getResources().getColor(R.color.app_main_color);                    // store default theme label color to a local int
        if (subcategoryParentColor != null) {                                                                            // if subcategory color property provided
            // A colour given without a leading "#" gets one added, so both "FF0000" and "#FF0000"
            // parse. An empty string would throw in substring, and an invalid value would throw in
            // Color.parseColor.
            if (!subcategoryParentColor.substring(0, 1).equals("#")) {                                                   // if color does not have #
                // The corrected value is written back to the field, so later calls and the
                // products fragment receive the form with the "#".
                subcategoryParentColor = "#" + subcategoryParentColor;                                                   // insert # at start of color
            }
            themeLabelColor = Color.parseColor(subcategoryParentColor);                                                           // store color as int in theme variable
        }

        // Add overview section if overview present
        if (company.getOverview() != null && company.getOverview().length() > 0) {       // if overview details present for selected company
            TextView overviewHeaderTV = headerTextView(themeLabelColor, getString(R.string.overview).toUpperCase());    // get TextView for overview header
            detailsLL.addView(overviewHeaderTV);                                                                         // add Overview TextView to linear layouts subviews

            LinearLayout.LayoutParams overviewWVLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The negative bottom margin of -10 dp pulls the next section up under the WebView's
            // own bottom padding.
            overviewWVLayoutParams.setMargins(horizontalMargin, 0, horizontalMargin, AppSupport.getInstance().pixelsForDP(-10));

            String formattedOverview = AppSupport.getInstance().displayFormattedHTML(company.getOverview(), 20, getResources().getColor(R.color.app_label_sub), "fonts/SanFranciscoText-Light.otf");   // create HTML string using overview details and SanFranciscoText Light inline font

            WebView overviewWV = new WebView(getActivity());                                                                                            // create new webview for overview
            overviewWV.getSettings().setDefaultTextEncodingName("UTF-8");                                                                               // set encoding for view to UTF-8 to display special characters
            overviewWV.setLayoutParams(overviewWVLayoutParams);                                                                                                 // set layout params for webview
            // The asset base URL lets the HTML load the font file from the app's assets.
            overviewWV.loadDataWithBaseURL("file:///android_asset/", formattedOverview, "text/html", "UTF-8", "");                                      // load html string into webview
            detailsLL.addView(overviewWV);                                                                                                              // add webview to linear layout
        }

        // Add contact details section using the grouped contact details array
        aggregateAndSortContactDetails();                                                                                // collate arrays, group contact details by branch name

        TextView contactHeaderTV = headerTextView(themeLabelColor, getString(R.string.contact_details).toUpperCase());        // get TextView for contact details header
        detailsLL.addView(contactHeaderTV);                                                                              // add TextView to layout

        for (LinkedHashMap groupedContactDetailDict : groupedContactDetails) {                                           // for each contact details branch name grouping
            final ArrayList branchContactDetails = (ArrayList) groupedContactDetailDict.get("BranchContactDetails");     // get array of contact details for branch name
            // Within each branch, details are sorted by label, and a null label counts as "". The
            // type-specific loops that follow then show addresses first, then telephones, then
            // e-mails, then socials, with each type kept in label order.
            Collections.sort(branchContactDetails, new Comparator() {                                                    // sort the array of contact details based on contact details label
                @Override
                public int compare(Object obj1, Object obj2) {
                    String contactDetailLabel1 = "";
                    String contactDetailLabel2 = "";
                    if (obj1 instanceof Address) { contactDetailLabel1 = ((Address) obj1).getLabel(); }
                    else if (obj1 instanceof Email) { contactDetailLabel1 = ((Email) obj1).getLabel(); }
                    else if (obj1 instanceof Social) { contactDetailLabel1 = ((Social) obj1).getLabel(); }
                    else if (obj1 instanceof Telephone) { contactDetailLabel1 = ((Telephone) obj1).getLabel(); }
                    if (contactDetailLabel1 == null) { contactDetailLabel1 = ""; }
                    if (obj2 instanceof Address) { contactDetailLabel2 = ((Address) obj2).getLabel(); }
                    else if (obj2 instanceof Email) { contactDetailLabel2 = ((Email) obj2).getLabel(); }
                    else if (obj2 instanceof Social) { contactDetailLabel2 = ((Social) obj2).getLabel(); }
                    else if (obj2 instanceof Telephone) { contactDetailLabel2 = ((Telephone) obj2).getLabel(); }
                    if (contactDetailLabel2 == null) { contactDetailLabel2 = ""; }
                    return contactDetailLabel1.compareTo(contactDetailLabel2);
                }
            });

            for (Object branchContactDetailObject : branchContactDetails) {
                if (branchContactDetailObject instanceof Address) {
                }
                else if (branchContactDetailObject instanceof Email) {
                }
                else if (branchContactDetailObject instanceof Telephone) {
                }
            }

            // Branch headings appear only when there is more than one group. A single group,
            // including the unclassified one alone, is listed without a heading.
            if (groupedContactDetails.size() > 1) {                                                                  // if there are contact details for more than one branch name

                String branchName = (String) groupedContactDetailDict.get("BranchName");                                 // get branch name from grouped contact details dictionary
                if (branchName.equals("ZZZZUnclassified")) {                                                             // if branch is unclassified
                    branchName = getString(R.string.general);                                                            // display as 'General'
                }

                LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llLayoutParams.setMargins(horizontalMargin, topMargin / 2, 0, bottomMargin * 3);
                TextView groupLabelTV = new TextView(getActivity());
                groupLabelTV.setLayoutParams(llLayoutParams);
                groupLabelTV.setTextColor(getResources().getColor(R.color.app_label_main));
                groupLabelTV.setTypeface(AppSupport.getInstance().fontSFTextMedium);
                groupLabelTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(18));
                groupLabelTV.setText(branchName);
                groupLabelTV.setId(101);
                detailsLL.addView(groupLabelTV);
            }

            Drawable addressIconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_address);
            for (Object branchContactDetailObject : branchContactDetails) {                                          // for each object for branch name

                if (branchContactDetailObject instanceof Address) {                                                      // if the object is an Address
                    Address address = (Address) branchContactDetailObject;                                               // cast object as Address
                    RelativeLayout container = containerForDetail();                                                     // get the container for detail
                    detailsLL.addView(container);                                                                        // add container to linear layout
                    container.addView(iconIV(addressIconDrawable));                                               // add icon ImageView for detail type
                    if (address.getLabel() != null && address.getLabel().length() > 0) {                                 // if label for Address
                        container.addView(detailHeaderTextView(address.getLabel()));                                           // add label as detail TextView
                    }

                    // The address parts are joined in a fixed order with newlines, and a newline
                    // is inserted only after text already exists. For example, a detail and a post
                    // code alone give "detail\npostcode".
                    String addressString = "";                         // store the address details in a string
                    City city = address.getCity();                                     // get city
                    State state = address.getState();                                  // get state
                    if (address.getDetail() != null && address.getDetail().length() > 0) {                               // if address detail present
                        addressString = address.getDetail();                                                 // add address detail to string
                    }
                    if (address.getSuburb() != null && address.getSuburb().length() > 0) {                               // if suburb present
                        addressString += (addressString.length() > 0 ? "\n" : "") + address.getSuburb();                 // add suburb to string
                    }
                    // The city and state names are added even when they are empty strings, unlike
                    // the other parts, which require a non-zero length.
                    if (city != null && city.getName() != null) {                                                            // if city present
                        addressString += (addressString.length() > 0 ? "\n" : "") + city.getName();                      // add city to string
                    }
                    if (address.getPostCode() != null && address.getPostCode().length() > 0) {                           // if post code present
                        addressString += (addressString.length() > 0 ? "\n" : "") + address.getPostCode();               // add post code to string
                    }
                    if (state != null && state.getName() != null) {                                                    // if state present
                        addressString += (addressString.length() > 0 ? "\n" : "") + state.getName();                      // add state to string
                    }
                    TextView addressTV = detailTextView(addressString);                                                      // get TextView for address string
                    container.addView(addressTV);                                                                            // add TextView to container

                    // Add tap gesture to TextView
                    final String weblink;                                                                                       // store weblink in a String
                    // Coordinates are used only when both latitude and longitude are non-zero. A
                    // location where either value is exactly 0 falls back to the text address.
                    if (address.getLat() != 0 && address.getLon() != 0) {                                                // if latitude and longitude values present
                        weblink = "http://maps.google.com/?q=" + String.valueOf(address.getLat()) + "," + String.valueOf(address.getLon());     // set up link to Google Maps using lat, lon
                    }
                    else {                                                                                                   // if no lat, lon use address instead
                        // Spaces become %20 and the line breaks between address parts are removed
                        // with nothing put in their place, so adjacent parts are joined directly
                        // in the query.
                        weblink = "http://maps.google.com/?q=" + addressString.replaceAll(" ", "%20").replaceAll("\n", "");  // set up link to Google Maps using address string
                    }
                    final long addressID = address.getId();
                    addressTV.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            DataManager.getInstance().recordMetric(DataManager.MetricTypeAddressTap, addressID, new Date(), null);   // record metric indicating company address chosen
                            Intent detailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(weblink));
                            startActivity(detailIntent);
                        }
                    });
                }
            }

            Drawable telephoneIconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_telephone);
            for (Object branchContactDetailObject : branchContactDetails) {                                          // for each object for branch name
                if (branchContactDetailObject instanceof Telephone) {                                                    // if the object is an Telephone
                    Telephone telephone = (Telephone) branchContactDetailObject;                                         // cast object as Telephone
                    RelativeLayout container = containerForDetail();                                                     // get the container for detail
                    detailsLL.addView(container);                                                                        // add container to linear layout
                    container.addView(iconIV(telephoneIconDrawable));                                               // add icon ImageView for detail type
                    if (telephone.getLabel() != null && telephone.getLabel().length() > 0) {                             // if label for Telephone
                        container.addView(detailHeaderTextView(telephone.getLabel()));                                           // add label as detail TextView
                    }
                    TextView telephoneTV = detailTextView(telephone.getNumber());                                            // get TextView for Telephone
                    container.addView(telephoneTV);                                                                          // add TextView to container

                    final String telephoneNumber = telephone.getNumber();
                    final long telephoneID = telephone.getId();
                    telephoneTV.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            DataManager.getInstance().recordMetric(DataManager.MetricTypeTelephoneTap, telephoneID, new Date(), null);   // record metric indicating company telephone chosen
                            // ACTION_CALL places the call directly rather than opening the dialer,
                            // which requires the call-phone permission at run time.
                            Intent detailIntent = new Intent(Intent.ACTION_CALL);
                            detailIntent.setData(Uri.parse("tel:" + telephoneNumber));
                            startActivity(detailIntent);
                        }
                    });
                }
            }

            Drawable emailIconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_email);
            for (Object branchContactDetailObject : branchContactDetails) {                  // for each object for branch name
                if (branchContactDetailObject instanceof Email) {                            // if the object is an Email
                    Email email = (Email) branchContactDetailObject;                        // cast object as Email
                    RelativeLayout container = containerForDetail();                         // get the container for detail
                    detailsLL.addView(container);                                            // add container to linear layout
                    container.addView(iconIV(emailIconDrawable));                                                   // add icon ImageView for detail type
                    if (email.getLabel() != null && email.getLabel().length() > 0) {                            // if label for Email
                        container.addView(detailHeaderTextView(email.getLabel()));                                              // add label as detail TextView
                    }

                    TextView emailTV = detailTextView(email.getAddress());                         // get TextView for Email
                    container.addView(emailTV);                                             // add TextView to container

                    final String emailAddress = email.getAddress();
                    final long emailID = email.getId();
                    emailTV.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            DataManager.getInstance().recordMetric(DataManager.MetricTypeEmailTap, emailID, new Date(), null);   // record metric indicating company email chosen
                            // The recipient goes in EXTRA_EMAIL as an array. setType is called
                            // after setData, and setType clears the data URI, so only the type and
                            // the extras reach the chooser.
                            Intent detailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            detailIntent.setData(Uri.parse("mailto:"));
                            detailIntent.setType("text/plain");
                            detailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
                            startActivity(Intent.createChooser(detailIntent, getString(R.string.email)));
                        }
                    });
                }
            }

            Drawable facebookIconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_facebook);
            Drawable twitterIconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_twitter);
            Drawable instagramIconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.info_icon_instagram);
            for (Object branchContactDetailObject : branchContactDetails) {                                          // for each object for branch name
                if (branchContactDetailObject instanceof Social) {                                                       // if the object is an Social
                    Social social = (Social) branchContactDetailObject;                                                  // cast object as Social
                    RelativeLayout container = containerForDetail();                                                     // get the container for detail
                    detailsLL.addView(container);                                                                        // add container to linear layout
                    Drawable socialIconDrawable = null;                                                                 // store icon drawable for social type
                    // The icon is chosen by the label "0", "1" or "2". Any other label leaves the
                    // icon null, so the icon view is still added but shows nothing. A null label
                    // would throw here.
                    if (social.getLabel().equals("0")) { socialIconDrawable = facebookIconDrawable; }      // get Facebook icon for type 0
                    else if (social.getLabel().equals("1")) { socialIconDrawable = twitterIconDrawable; }  // get Twitter icon for type 1
                    else if (social.getLabel().equals("2")) { socialIconDrawable = instagramIconDrawable; }  // get Instagram icon for type 2
                    container.addView(iconIV(socialIconDrawable));                                                      // add icon ImageView for detail type
                    TextView socialTV = detailTextView(social.getUsername());                                                        // get TextView for Social
                    container.addView(socialTV);                                                                         // add TextView to container

                    final String weblink = social.getWeblink();
                    final long socialID = social.getId();
                    socialTV.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            DataManager.getInstance().recordMetric(DataManager.MetricTypeSocialTap, socialID, new Date(), null);   // record metric indicating company social chosen
                            AppSupport.getInstance().openWebLink(getActivity(), weblink);
                        }
                    });
                }
            }
        }

        // Add web section if weblink present
        if (company.getWeblink() != null && company.getWeblink().length() > 0) {                                                      // if weblink present for selected company
            TextView webHeaderTV = headerTextView(themeLabelColor, getString(R.string.web).toUpperCase());  // get TextView for Web header
            detailsLL.addView(webHeaderTV);                                                                               // add Web TextView to linear layouts subviews

            LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llLayoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);
            TextView webTV = new TextView(getActivity());
            webTV.setLayoutParams(llLayoutParams);
            webTV.setTextColor(getResources().getColor(R.color.app_label_sub));
            webTV.setTypeface(AppSupport.getInstance().fontSFTextLight);
            webTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
            webTV.setText(company.getWeblink());

            detailsLL.addView(webTV);                                                                                     // add TextView to Web Layout

            final String weblink = company.getWeblink();
            webTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppSupport.getInstance().openWebLink(getActivity(), weblink);
                }
            });
        }

        // Add layout for buttons section
        RelativeLayout addToListShowPromoContainer = containerForDetail();                                    // get container view for buttons section
        detailsLL.addView(addToListShowPromoContainer);                                                        // add container view to linear layout

        // Two buttons share one row, with one full margin outside each button and half a margin on
        // each side of the gap, so three margins in total. For example, at 360 dp wide: (360 - 48)
        // / 2 = 156 dp each.
        float buttonWidthDP = (screenWidthDP - (AppSupport.getInstance().dpForPixels(horizontalMargin) * 3.0f)) / 2.0f;   // button width is half of the screen width less 3 * horizontal margins
        int buttonWidthPixels = AppSupport.getInstance().pixelsForDP((int) buttonWidthDP);                           // store button width in pixels
        int buttonHeightPixels = AppSupport.getInstance().pixelsForDP(40);                                 // store button height in pixels

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonWidthPixels, buttonHeightPixels);   // create layout params for button
        buttonParams.setMargins(horizontalMargin, topMargin, horizontalMargin / 2, bottomMargin);                          // set margin for favorite layout params

        final Drawable favoriteIconDrawable;                        // store favorite icon image based on state of company liked
        if (company.isLiked()) { favoriteIconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected_white); }
        else { favoriteIconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_white); }

        // One drawable instance is given to all three buttons. Setting the colour on one of them
        // also colours the others, since they share the same state, and here all three are set to
        // the same theme colour.
        Drawable roundedBackgroundDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_background);         // get rounded background drawable

        final Button favoriteButton = new Button(getActivity());                                              // store a reference to the button
        favoriteButton.setLayoutParams(buttonParams);                                                         // set layout params for button
        favoriteButton.setBackground(roundedBackgroundDrawable);                                              // set the background drawable for the button
        favoriteButton.setText(getString(R.string.favourite));                                                             // set the text for the button
        favoriteButton.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);                            // set the font for the button
        favoriteButton.setTextColor(Color.WHITE);                                                       // set the text color for the button
        favoriteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));                                       // set the text size for the button
        // The favourite button's id 100 is what the promo button's BELOW rule refers to, which
        // puts it on a row under the favourite and share buttons.
        favoriteButton.setId(100);
        favoriteButton.setCompoundDrawablesWithIntrinsicBounds(favoriteIconDrawable, null, null, null);       // add image icon to left hand side of text
        favoriteButton.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));                                  // add padding between icon and text
        favoriteButton.setGravity(Gravity.LEFT);
        favoriteButton.setId(100);
        addToListShowPromoContainer.addView(favoriteButton);                                                                  // add button to container view
        // The cast assumes the rounded_background resource inflates to a GradientDrawable, meaning
        // a shape drawable. Any other kind of drawable would throw here.
        GradientDrawable favoriteButtonDrawable = (GradientDrawable) favoriteButton.getBackground();   // get the background drawable for the button as a gradient drawable
        favoriteButtonDrawable.setColor(themeLabelColor);                                                        // set the color of the drawable to the theme label color
        favoriteButton.setOnClickListener(new View.OnClickListener() {                                  // add on click listener
            public void onClick(View v) {                                                               // when favorite button pressed
                // Realm requires the write transaction to be open before the liked flag can
                // change. The icon is chosen again after the commit, so it shows the state that
                // was stored.
                DataManager.getInstance().generalRealm.beginTransaction();                              // initialize transaction
                if (company.isLiked()) {                                               // if company liked
                    company.setLiked(false);                                           // store isLiked value for company as false
                }
                else {                                                                                                  // if isLiked is false
                    company.setLiked(true);                                            // store isLiked value for company as true
                }
                DataManager.getInstance().generalRealm.commitTransaction();                             // commit transaction to database
                Drawable favoriteIconDrawable;                                                                // store favorite icon image based on state of favorite
                if (company.isLiked()) { favoriteIconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_selected_white); }   // if favorite, then filled icon
                else { favoriteIconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.favorite_icon_white); }                                    // else outline icon
                favoriteButton.setCompoundDrawablesWithIntrinsicBounds(favoriteIconDrawable, null, null, null);               // add favorite icon to left hand side of text
            }
        });

        RelativeLayout.LayoutParams shareLayoutParams = new RelativeLayout.LayoutParams(buttonWidthPixels, buttonHeightPixels);  // create layout params for share button
        shareLayoutParams.setMargins(horizontalMargin / 2, topMargin, horizontalMargin, bottomMargin);     // set margin for share layout params
        shareLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);                                                   // align share button to right of screen

        Button shareButton = new Button(getActivity());                                             // store a reference to the share button
        shareButton.setLayoutParams(shareLayoutParams);                                                       // set layout params for button
        shareButton.setBackground(roundedBackgroundDrawable);                                                 // set the background drawable for the button
        shareButton.setText(getString(R.string.share));                                                                    // set the text for the button
        shareButton.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);                               // set the font for the button
        shareButton.setTextColor(Color.WHITE);                                                          // set the text color for the button
        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));                       // set the text size for the button
        shareButton.setGravity(Gravity.LEFT);                                                                                         // set gravity of text left hand side of button
        shareButton.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));                    // add padding around icon
        shareButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.share_icon), null, null, null);        // add share icon to left hand side of text
        addToListShowPromoContainer.addView(shareButton);                                                     // add button to container view
        GradientDrawable shareButtonDrawable = (GradientDrawable) shareButton.getBackground(); // get the background drawable for the button as a gradient drawable
        shareButtonDrawable.setColor(themeLabelColor);                                                  // set the color of the drawable to the theme label color
        shareButton.setOnClickListener(new View.OnClickListener() {                                     // add on click listener
            public void onClick(View v) {                                                               // when share button pressed
                // The overview is added to the share HTML unchanged, and a null overview appears
                // as the text "null". Html.fromHtml turns the markup into styled text for
                // EXTRA_TEXT.
                String shareString = "<p>Hi,<br/><br/>" + getString(R.string.checkout_company) + " " + getString(R.string.app_name_display) + " " + getString(R.string.app) + ":<br/><br/><b>" + company.getName() + "</b><br/>" + company.getOverview() + "<br/>";             // set up html string with company details
                if (company.getPrimaryImage() != null) {                                                          // if company has image
                    shareString += "<img src=\"" + company.getPrimaryImage().getImage() + "\"><br/><br/>";        // add image
                }
                String linkiOSApp = AppSupport.getInstance().linkiOSApp;             // get iOS App link
                String linkAndroidApp = AppSupport.getInstance().linkAndroidApp;  // get Android App link

                shareString += "<p>" + getString(R.string.download_the) + " " + getString(R.string.app_name_display) + " " + getString(R.string.app) + ":" +
                        "<br/><a href=\"" + linkiOSApp + "\">Apple App Store</a>" +
                        "<br/><a href=\"" + linkAndroidApp + "\">Google Play Store</a>" +
                        "</p>";        // add app download links

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, company.getName());            // set subject as company name
                sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareString));      // set text as created HTML string
                sharingIntent.setType("text/html");                                                 // set as HTML text
                startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share)));
            }
        });

        // The promo button spans the full width minus a margin on each side, for example 360 - 32
        // = 328 dp.
        float showPromoButtonWidthDP = screenWidthDP - AppSupport.getInstance().dpForPixels(horizontalMargin) * 2;                    // view width minus margins
        int showPromoButtonWidthPixels = AppSupport.getInstance().pixelsForDP((int) showPromoButtonWidthDP);                           // store button width in pixels

        RelativeLayout.LayoutParams showPromoParams = new RelativeLayout.LayoutParams(showPromoButtonWidthPixels, buttonHeightPixels);  // create layout params for show promo button
        showPromoParams.setMargins(horizontalMargin, topMargin / 2, horizontalMargin, bottomMargin);   // set margin for show promo layout params
        showPromoParams.addRule(RelativeLayout.BELOW, 100);                                                           // button below favorite/share buttons

        Button showPromoButton = new Button(getActivity());                                         // store a reference to the show promo button
        showPromoButton.setLayoutParams(showPromoParams);                                                     // set layout params for button
        showPromoButton.setBackground(roundedBackgroundDrawable);                                             // set the background drawable for the button
        showPromoButton.setText(getString(R.string.show_promo_items));                                                   // set the text for the button
        showPromoButton.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);                           // set the font for the button
        showPromoButton.setTextColor(Color.WHITE);                                                      // set the text color for the button
        showPromoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));                   // set the text size for the button
        showPromoButton.setGravity(Gravity.LEFT);                                                                                     // set gravity of text left hand side of button
        showPromoButton.setCompoundDrawablePadding(AppSupport.getInstance().pixelsForDP(5));                // add padding around icon
        showPromoButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.promo_icon), null, ContextCompat.getDrawable(getActivity(), R.drawable.chevron_right), null);        // add promo icon to left hand side of text
        addToListShowPromoContainer.addView(showPromoButton);                                                 // add button to container view
        GradientDrawable showPromoButtonDrawable = (GradientDrawable) showPromoButton.getBackground();  // get the background drawable for the button as a gradient drawable
        showPromoButtonDrawable.setColor(themeLabelColor);                                                    // set the color of the drawable to the theme label color
        showPromoButton.setOnClickListener(new View.OnClickListener() {                                       // add on click listener
            public void onClick(View v) {                                                                     // when show promo button pressed

                ArrayList arrayForQuery = new ArrayList();                                                // create product ID array for parameters for query
                long timeNowMillis = (new Date()).getTime();                                                  // store current time in milliseconds
                for (Product product : company.getProducts()) {                       // check each product of the company
                    if (product.getPromoFromDate() != null && product.getPromoToDate() != null) {             // if product has a from and to date
                        // Only products whose promotion has strictly started and not yet ended at
                        // the moment of the tap are included. Products missing either date are
                        // skipped.
                        if (product.getPromoFromDate().getTime() < timeNowMillis && product.getPromoToDate().getTime() > timeNowMillis) {  // if promo has started and not finished
                            arrayForQuery.add(product.getId());                                                  // add product ID as query option
                        }
                    }
                }
                // When no promotion is current, a local "ShowDialog" broadcast carries the
                // message, and no fragment is pushed.
                if (arrayForQuery.size() == 0) {                                                                  // if no products returned
                    Intent noPromoIntent = new Intent("ShowDialog");        // create new intent for showing dialog
                    noPromoIntent.putExtra("Message", getString(R.string.no_promos));                                  // add message to notification
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(noPromoIntent);      // send notification
                }
                else {
                    // Get the Fragment manager for pushing or removing fragments
                    FragmentManager fragmentManager = getActivity().getFragmentManager();

                    if (AppSupport.getInstance().isTablet) {
                        ProductsTabletFragment productsTabletFragment = ProductsTabletFragment.newInstance(arrayForQuery, subcategoryParentColor, false, false, false, false, false, false, null);   // create an instance of the Products Fragment
                        String productsTabletFragmentString = productsTabletFragment.getClass().getSimpleName();                                                                                   // create class name string for fragment
                        // The products fragment is added on top of this one instead of replacing
                        // it, and it goes on the back stack under its class name, so Back returns
                        // here.
                        fragmentManager.beginTransaction().add(R.id.container, productsTabletFragment, productsTabletFragmentString).addToBackStack(productsTabletFragmentString).commit(); // add products fragment to screen
                    }
                    else {
                        ProductsFragment productsFragment = ProductsFragment.newInstance(arrayForQuery, subcategoryParentColor, false, false, false, false, false, false, false, null);   // create an instance of the Products Fragment
                        String productsFragmentString = productsFragment.getClass().getSimpleName();                                                                                   // create class name string for fragment
                        fragmentManager.beginTransaction().add(R.id.container, productsFragment, productsFragmentString).addToBackStack(productsFragmentString).commit(); // add products fragment to screen
                    }

                    // Perform following actions after a delay to ensure UI is ready
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            // Make sure navigation bar title set without animation
                            ((MainActivity) getActivity()).updateNavBar(subcategoryParentColor, false);
                        }
                    };
                    // The navigation bar update waits 200 ms so the new fragment is in place
                    // first. The runnable casts the activity to MainActivity and would fail if the
                    // fragment had detached by then.
                    handler.postDelayed(r, 200);
                }
            }
        });

        // Build sorted array of videos and images (store delegate object -- Video or Image -- in an array for re-sorting based on item)
        ArrayList videoImageArray = new ArrayList();
        videoImageArray.addAll(imagesArray);
        videoImageArray.addAll(videosArray);
        // Images and videos are mixed into one list by sortIndex. Collections.sort is stable, so
        // when an image and a video share an index, the image comes first because images were
        // added first.
        Collections.sort(videoImageArray, new Comparator<Object>() {
            public int compare(Object object1, Object object2) {
                int sortIndex1 = 0;
                int sortIndex2 = 0;
                if (object1 instanceof Video) { sortIndex1 = ((Video) object1).getSortIndex(); }
                else if (object1 instanceof Image) { sortIndex1 = ((Image) object1).getSortIndex(); }
                if (object2 instanceof Video) { sortIndex2 = ((Video) object2).getSortIndex(); }
                else if (object2 instanceof Image) { sortIndex2 = ((Image) object2).getSortIndex(); }
                if (sortIndex1 > sortIndex2) {
                    return 1;
                }
                else if (sortIndex1 < sortIndex2) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
        });

        // Add images and videos present
        boolean hasDisplayedTopImage = false;  // records whether the Top Image has been displayed
        for (int i = 0; i < videoImageArray.size(); i++) {
            Object object = videoImageArray.get(i);
            if (object instanceof Image) {  // if the current object is an image
                // The first image in the combined order is not shown in the list because it is the
                // primary image shown at the top on phones. This matches imagesArray.get(0) only
                // while the combined sort keeps images in the same relative order. On tablets the
                // top view is hidden, so this image is not shown at all.
                if (!hasDisplayedTopImage) {                          // skip the first image as it is used as the primary image at the top of the screen
                    hasDisplayedTopImage = true;
                }
                else {
                    final Image image = (Image) object;
                    // Images with a zero width or height are skipped entirely, along with their
                    // overlay and detail text, because the width is a divisor in the height
                    // calculation.
                    if (image.getWidth() != 0 && image.getHeight() != 0) {   // ensure images of non-zero sized dimensions

                        float ivWidthDP = screenWidthDP;                       // image width should be the screen width
                        // Both sides are converted with the same dp factor, so the ratio is
                        // unchanged. For example, a 1000x500 image at 360 dp wide gives 180 dp
                        // tall, before the 70% screen-height cap.
                        float ivHeightDP = AppSupport.getInstance().dpForPixels((int) image.getHeight()) * (ivWidthDP / AppSupport.getInstance().dpForPixels((int) image.getWidth()));   // height anchored to device width/image width calculation
                        // The image height is capped at 70% of the screen height. The resize and
                        // centerCrop below then trim the parts that overflow.
                        ivHeightDP = Math.min(ivHeightDP, screenHeightDP * 0.7f);             // limit height to 70% of screen height

                        RelativeLayout overlayContainerView = (RelativeLayout) inflater.inflate(R.layout.imageview_with_overlay, null, false);  // inflate view
                        detailsLL.addView(overlayContainerView);                                                                                                     // add to Master LL
                        LinearLayout.LayoutParams imageViewLayoutParams = (LinearLayout.LayoutParams) overlayContainerView.getLayoutParams();                                    // get layout params
                        imageViewLayoutParams.height = AppSupport.getInstance().pixelsForDP((int) ivHeightDP);                                                                       // store anchored height to view height

                        ImageView imageIV = (ImageView) overlayContainerView.findViewById(R.id.overlayIV);
                        Picasso.with(getActivity()).load(image.getImage()).resize(AppSupport.getInstance().pixelsForDP((int) ivWidthDP), AppSupport.getInstance().pixelsForDP((int) ivHeightDP)).centerCrop().into(imageIV);          // use Picasso to load image and resize to image view

                        if (image.getOverlayText() != null && image.getOverlayText().length() > 0) {         // if an overlay text for image
                            final ScrollView overlaySV = (ScrollView) overlayContainerView.findViewById(R.id.overlaySV);   // get ScrollView
                            overlaySV.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent event) {
                                    // The scroll view for the whole screen is told not to
                                    // intercept touches, so the inner overlay text can scroll on
                                    // its own. Returning false lets the overlay handle the event
                                    // normally.
                                    companyDetailSV.requestDisallowInterceptTouchEvent(true);
                                    return false;
                                }
                            });
                            TextView overlayTV = (TextView) overlayContainerView.findViewById(R.id.overlayTV);  // get TextView
                            overlayTV.setTypeface(AppSupport.getInstance().fontSFTextLight);                                    // set font to SanFranciscoText Light
                            overlayTV.setText(image.getOverlayText());                                                    // add overlay text to view
                            ImageView overlayIconIV = (ImageView) overlayContainerView.findViewById(R.id.overlayIconIV);  // get icon view
                            overlayIconIV.setVisibility(View.VISIBLE);                                                    // set to visible
                            overlayIconIV.setOnClickListener(new View.OnClickListener() {                                    // set on click listener
                                public void onClick(View v) {
                                    if (overlaySV.getVisibility() == View.VISIBLE) {                             // if currently visible
                                        overlaySV.setVisibility(View.GONE);                                      // set to not visible
                                    }
                                    else {                                                                                  // if not currently visible
                                        overlaySV.setVisibility(View.VISIBLE);                                   // set to visible
                                    }
                                }
                            });
                        }

                        if (image.getDetailText() != null && image.getDetailText().length() > 0) {            // if image detail text has been added
                            String formattedImageText = AppSupport.getInstance().displayFormattedHTML(image.getDetailText(), 20, getResources().getColor(R.color.app_label_sub), "fonts/SanFranciscoText-Light.otf");   // create HTML string using image details and SanFranciscoText Light inline font
                            LinearLayout.LayoutParams imageDetailWVLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            imageDetailWVLayoutParams.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);
                            WebView imageWV = new WebView(getActivity());                                                                           // create new webview for image detail display
                            imageWV.setLayoutParams(imageDetailWVLayoutParams);                                                                                      // set layout params for webview
                            imageWV.loadDataWithBaseURL("file:///android_asset/", formattedImageText, "text/html", "UTF-8", "");                        // load html string into webview
                            detailsLL.addView(imageWV);                                                                                                // add webview to linear layout
                        }
                    }
                }
            }
            else {  // else current object is a video
                Video video = (Video) object;

                // Add video caption (if present)
                if (video.getCaption() != null && video.getCaption().length() > 0) {    // if video has a caption
                    LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llLayoutParams.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin * 3);
                    TextView videoCaptionTV = new TextView(getActivity());
                    videoCaptionTV.setLayoutParams(llLayoutParams);
                    videoCaptionTV.setTextColor(getResources().getColor(R.color.app_label_sub));
                    videoCaptionTV.setTypeface(AppSupport.getInstance().fontSFTextLight);
                    videoCaptionTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSupport.getInstance().pixelsForDP(20));
                    videoCaptionTV.setText(video.getCaption());
                    detailsLL.addView(videoCaptionTV);
                }

                // Add WebView for video at 16:9 aspect
                float videoWidthDP = screenWidthDP;                   // width should be the screen width
                // The video frame is sized at 16:9 from the full width. For example, a 360 dp
                // width gives a frame 202.5 dp tall, which becomes 202 dp after the int cast.
                float videoHeightDP = (videoWidthDP / 16.0f) * 9.0f;  // wide

                int videoWidthPixels = AppSupport.getInstance().pixelsForDP((int) videoWidthDP);                         // store video width in pixels
                int videoHeightPixels = AppSupport.getInstance().pixelsForDP((int) videoHeightDP);                       // store video height in pixels

                LinearLayout.LayoutParams videoWVLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, videoHeightPixels);
                WebView videoWV = new WebView(getActivity());
                videoWV.setLayoutParams(videoWVLayoutParams);
                videoWV.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                });
                detailsLL.addView(videoWV);
                // JavaScript is turned on only for the video page, not for the HTML text views.
                // Returning false from shouldOverrideUrlLoading keeps link navigation inside this
                // WebView instead of opening an external app.
                videoWV.getSettings().setJavaScriptEnabled(true);
                videoWV.loadUrl(video.getUrl());

                // If detail text present add additional details
                if (video.getDetailText() != null && video.getDetailText().length() > 0) {   // if video detail text has been added
                    String formattedVideoText = AppSupport.getInstance().displayFormattedHTML(video.getDetailText(), 20, getResources().getColor(R.color.app_label_sub), "fonts/SanFranciscoText-Light.otf");   // create HTML string using video details and SanFranciscoText Light inline font
                    LinearLayout.LayoutParams videoDetailWVLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    videoDetailWVLayoutParams.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);
                    WebView videoWV2 = new WebView(getActivity());                                                                        // create new webview for video detail display
                    videoWV2.setLayoutParams(videoDetailWVLayoutParams);                                                                                  // set layout params for webview
                    detailsLL.addView(videoWV2);                                                                                             // add webview to linear layout
                    videoWV2.loadDataWithBaseURL("file:///android_asset/", formattedVideoText, "text/html", "UTF-8", "");                    // load html string into webview
                }
            }
        }
    }
}
