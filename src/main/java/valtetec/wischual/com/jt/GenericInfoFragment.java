/*
 * Shows an info page with a swipeable image carousel, an uppercase title, an overview as plain
 * text or formatted HTML, and optionally a button that opens the company's main page. newInstance
 * stores the values both in fields and in the arguments Bundle, and onCreateView falls back to the
 * Bundle when the fields are empty, as after the system recreates the fragment. onCreateView
 * computes the carousel's pixel size first; the inner ImagePagerAdapter then reads those fields to
 * size each image it loads with Picasso. With two or more images, the chevrons step through the
 * pages with wrap-around.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Support.AppSupport;

import java.util.ArrayList;

public class GenericInfoFragment
extends Fragment
{
    private static final String LOGTAG = "GenericInfoFragment";

    /**
     * Kept only as a field, not in the Bundle, so after recreation it is null and the company
     * button stays hidden.
     */
    private Company companyRO;
    private ArrayList<String> imageURLs;
    public String title;
    private String overview;
    private String overviewHTML;

    private float maxViewPagerWidthPixels;
    private float maxViewPagerHeightPixels;

    public static GenericInfoFragment newInstance(ArrayList<String> imageURLs, String title, String overviewHTML, String overview, Company companyRO)
    {
        GenericInfoFragment fragment = new GenericInfoFragment();

        fragment.companyRO = companyRO;
        fragment.imageURLs = imageURLs;
        fragment.overview = overview;
        fragment.overviewHTML = overviewHTML;
        fragment.title = title;

        // The Bundle copy is what survives when Android recreates the fragment through its
        // no-argument constructor, which leaves the fields unset.
        Bundle args = new Bundle();
        args.putStringArrayList("imageURLs", imageURLs);
        args.putString("title", title);
        args.putString("overview", overview);
        args.putString("overviewHTML", overviewHTML);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.generic_info, container, false);

        Bundle args = getArguments();
        // The fields take priority and are restored from arguments only when imageURLs is null.
        if(imageURLs == null && args != null){
            imageURLs = args.getStringArrayList("imageURLs");
            title = args.getString("title");
            overview = args.getString("overview");
            overviewHTML = args.getString("overviewHTML");
        }

        // Tablets cap the carousel at 460 by 580 dp, while phones use the full current screen size
        // in dp.
        int maxViewPagerWidthDP = AppSupport.getInstance().isTablet ? 460 : AppSupport.getInstance().currentScreenWidthDP();
        maxViewPagerWidthPixels = AppSupport.getInstance().pixelsForDP(maxViewPagerWidthDP);
        int maxViewPagerHeightDP = AppSupport.getInstance().isTablet ? 580 : AppSupport.getInstance().currentScreenHeightDP();
        int screenHeightPixels = AppSupport.getInstance().pixelsForDP(maxViewPagerHeightDP);
        // Height is 16:9 of the width, capped at 40% of the screen height; for example, 1080 px
        // wide and 1920 px high gives min(607.5, 768) = 607.5, which becomes 607 when it is set on
        // the pager.
        maxViewPagerHeightPixels = maxViewPagerWidthPixels * 9.0f / 16.0f;
        maxViewPagerHeightPixels = Math.min(maxViewPagerHeightPixels, (0.4f * screenHeightPixels));

        // Set image view pager

        final ViewPager imageVP = (ViewPager) fragmentView.findViewById(R.id.imageVP);
        imageVP.getLayoutParams().height = (int) maxViewPagerHeightPixels;

        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(getActivity(), imageURLs);
        imageVP.setAdapter(imagePagerAdapter);

        final ImageView leftChevronIV = (ImageView) fragmentView.findViewById(R.id.leftChevronIV);
        final ImageView rightChevronIV = (ImageView) fragmentView.findViewById(R.id.rightChevronIV);

        // With zero or one image there is nothing to step to, so the chevrons are hidden but keep
        // their space, because INVISIBLE is used rather than GONE.
        if(imageURLs.size() < 2){
            leftChevronIV.setVisibility(View.INVISIBLE);
            rightChevronIV.setVisibility(View.INVISIBLE);
        }
        else{
            // Set chevron on click listeners

            leftChevronIV.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int currentItem = imageVP.getCurrentItem();

                    // Wraps around: with three images, pressing left on page 0 jumps to page 2.
                    if(currentItem == 0){
                        imageVP.setCurrentItem(imageURLs.size() - 1);
                    }
                    else{
                        imageVP.setCurrentItem(currentItem - 1);
                    }
                }
            });
            rightChevronIV.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    int currentItem = imageVP.getCurrentItem();

                    // Wraps the other way: with three images, pressing right on page 2 returns to
                    // page 0.
                    if(currentItem == imageURLs.size() - 1){
                        imageVP.setCurrentItem(0);
                    }
                    else{
                        imageVP.setCurrentItem(currentItem + 1);
                    }
                }
            });
        }

        // Set title text view

        TextView titleTV = (TextView) fragmentView.findViewById(R.id.titleTV);
        titleTV.setTypeface(AppSupport.getInstance().fontSFTextMedium);
        titleTV.setText(title.toUpperCase());

        // Set overview text view if necessary

        if(overview != null){
                // Plain text takes precedence, HTML is used only when overview is null, and when
                // both are null neither view is filled.
                TextView overviewTV = (TextView) fragmentView.findViewById(R.id.overviewTV);
                overviewTV.setTypeface(AppSupport.getInstance().fontSFTextLight);
                overviewTV.setText(overview);
        }
        else if(overviewHTML != null){
            WebView overviewWV = (WebView) fragmentView.findViewById(R.id.overviewWV);
            String formattedHTML = AppSupport.getInstance().displayFormattedHTML(overviewHTML, 20, getResources().getColor(R.color.app_label_sub), "fonts/SanFranciscoText-Light.otf");
            // The asset base URL lets relative references in the generated HTML, such as the
            // fonts/ path, resolve against the app's assets.
            overviewWV.loadDataWithBaseURL("file:///android_asset/", formattedHTML, "text/html", "UTF-8", "");
        }

        // Set button if necessary

        if(companyRO != null){
            TextView buttonTV = (TextView) fragmentView.findViewById(R.id.buttonTV);
            buttonTV.setTypeface(AppSupport.getInstance().fontSFDisplayRegular);
            buttonTV.setText(getString(R.string.show_brand));
            // The button is shown only when a company was passed in; otherwise it keeps the
            // visibility set in the layout.
            buttonTV.setVisibility(View.VISIBLE);
            buttonTV.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Push company main fragment

                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    CompanyMainFragment companyMainFragment = CompanyMainFragment.newInstance(companyRO, null, null, null);
                    String fragmentTag = companyMainFragment.getClass().getSimpleName();
                    // Using add rather than replace keeps this fragment underneath, and the back
                    // stack entry lets Back pop the company page to return here.
                    fragmentManager.beginTransaction().add(R.id.container, companyMainFragment, fragmentTag).addToBackStack(fragmentTag).commit();

                    // Set navigation bar

                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run()
                        {
                            ((MainActivity) getActivity()).updateNavBar(null, false);
                        }
                    }, 200);
                }
            });
        }

        return fragmentView;
    }

    /**
     * The adapter is a non-static inner class so it can read the enclosing fragment's maxViewPager
     * sizes; it keeps its own reference to the URL list.
     */
    class ImagePagerAdapter
        extends PagerAdapter
    {
        Context context;
        LayoutInflater layoutInflater;
        ArrayList<String> imageURLs;

        public ImagePagerAdapter(Context context, ArrayList<String> imageURLs)
        {
            this.context = context;
            this.imageURLs = imageURLs;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return imageURLs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            String imageURL = imageURLs.get(position);

            // Create image view

            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(imageLayoutParams);
            // The pager expects instantiateItem to add the page itself; returning the same view
            // lets isViewFromObject match pages by identity.
            container.addView(imageView);

            // Picasso loads the image asynchronously, resizing it to the carousel bounds with
            // centerInside so the whole image fits without cropping.
            Picasso.with(context).load(imageURL).resize((int) maxViewPagerWidthPixels, (int) maxViewPagerHeightPixels).centerInside().into(imageView);

            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The object is the ImageView that instantiateItem returned, so removing it detaches
            // the page the pager dropped.
            container.removeView((ImageView) object);
        }
    }
}
