/*
 * Shows one company: a header image sized to the primary image's proportions, a button that opens
 * the company detail, and a list of the company's subcategories narrowed to one category; on
 * phones it also plays a colored "door" opening animation. The company, category, subcategory and
 * color come from newInstance, or from the arguments and the shared Realm when the fields are
 * empty after recreation. The sorted and filtered subcategories list is built before the adapter
 * is created, and the adapter and the item click listener both read it by position. On tablets
 * taps are sent as local broadcasts ("CompanyDetailSelected", "CompanySubcategorySelected") for
 * the enclosing fragment to handle; on phones this fragment pushes CompanyDetailFragment or
 * ProductsFragment onto the activity's container and back stack itself.
 */
package valtetec.wischual.com.jt;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.Realm.Category;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Image;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Company Main Fragment
 */
public class CompanyMainFragment extends Fragment {

    /** Log tag */
    private static final String LOGTAG = CompanyMainFragment.class.getSimpleName();

    /** Company */
    public Company company;

    /** Category */
    private Category category;

    /** SubCategory */
    private Subcategory subcategory;

    /** Subcategory's parent color */
    private String subcategoryParentColor;

    /** Subcategories */
    private ArrayList<Subcategory> subcategories;

    /** Left door view */
    private View leftDoorV;

    /** Right door view */
    private View rightDoorV;

    /**
     * Builds the fragment by setting fields directly, and keeps the ids and the color in the
     * arguments too, so a fragment recreated by the system after a configuration change or
     * process death finds its company again.
     */
    public static CompanyMainFragment newInstance(Company company, String color, Subcategory subcategory, Category category) {

        CompanyMainFragment companyMainFragment = new CompanyMainFragment();
        companyMainFragment.category = category;
        companyMainFragment.company = company;
        companyMainFragment.subcategoryParentColor = color;
        companyMainFragment.subcategory = subcategory;
        Bundle args = new Bundle();
        // The company is required: its id is read here with no null check.
        args.putLong("companyID", company.getId());
        args.putString("color", color);
        // Subcategory and category are optional, so their keys are written only when present;
        // onCreateView uses containsKey to tell a missing one from a stored id.
        if (subcategory != null) args.putLong("subcategoryID", subcategory.getId());
        if (category != null) args.putLong("categoryID", category.getId());
        companyMainFragment.setArguments(args);
        return companyMainFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.company_main, container, false);

        // A null company means the fields set by newInstance are gone, so all four values are read
        // back from the arguments and looked up by id in the shared Realm.
        if (company == null) {
            Bundle args = getArguments();
            Realm realm = DataManager.getInstance().generalRealm;
            company = realm.where(Company.class).equalTo("id", args.getLong("companyID")).findFirst();
            subcategoryParentColor = args.getString("color");
            // containsKey is needed because getLong returns 0 for a missing key, which would query
            // for an id of 0.
            if (args.containsKey("subcategoryID")) subcategory = realm.where(Subcategory.class).equalTo("id", args.getLong("subcategoryID")).findFirst();
            if (args.containsKey("categoryID")) category = realm.where(Category.class).equalTo("id", args.getLong("categoryID")).findFirst();
        }

        // Subcategories
        subcategories = new ArrayList<>();
        // Copies the Realm list into a plain ArrayList so it can be sorted and trimmed without
        // touching the company's stored relation.
        for (Subcategory subcategory : company.getSubcategories())
            subcategories.add(subcategory);
        Collections.sort(subcategories, new Comparator<Subcategory>() {
            @Override
            public int compare(Subcategory s1, Subcategory s2) {
                // String.compareTo is case-sensitive, so uppercase names sort before lowercase
                // ones, e.g. "Zinc" before "apple".
                return s1.getName().compareTo(s2.getName());
            }
        });

        // A selected subcategory takes precedence over a category; with neither, every subcategory
        // of the company stays in the list.
        if (subcategory != null) {

            // Keeps only siblings of the selected subcategory, i.e. those with the same parent id.
            // After a removal i steps back so the element that slid into slot i is checked too:
            // removing index 2 from [A,B,C,D] moves D to index 2, which the loop would otherwise
            // skip.
            for (int i = 0; i < subcategories.size(); i++) {

                if (subcategories.get(i).getParent().getId() != subcategory.getParent().getId()) {
                    subcategories.remove(i);
                    i--;
                }
            }
        } else if (category != null) {

            // Same removal pattern, keeping only subcategories whose parent is the given category.
            for (int i = 0; i < subcategories.size(); i++) {

                if (subcategories.get(i).getParent().getId() != category.getId()) {
                    subcategories.remove(i);
                    i--;
                }
            }
        }

        // Set primary image if needed
        if (company.getPrimaryImage() == null) {

            // Order images
            RealmList<Image> images = company.getImages();
            ArrayList<Image> sortedImages = new ArrayList<>();

            for (Image image : images)
                sortedImages.add(image);

            // Orders by ascending sortIndex with explicit comparisons, so the image with the
            // lowest index becomes the primary one.
            Collections.sort(sortedImages, new Comparator<Image>() {
                @Override
                public int compare(Image img1, Image img2) {

                    if (img1.getSortIndex() > img2.getSortIndex()) return 1;
                    else if (img1.getSortIndex() < img2.getSortIndex()) return -1;
                    else return 0;
                }
            });

            // With no images the primary image stays null, and the header is collapsed below.
            if (sortedImages.size() > 0)
                company.setPrimaryImage(sortedImages.get(0));
        }

        // Resize image layout if needed
        RelativeLayout imageRl = (RelativeLayout) rootView.findViewById(R.id.companyMainImageRL);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) imageRl.getLayoutParams();

        boolean useCalculatedImageDimensions = false;

        // A width of zero would make the aspect ratio below divide by zero, so such an image is
        // treated like a missing one.
        if (company.getPrimaryImage() != null && company.getPrimaryImage().getWidth() != 0)
            useCalculatedImageDimensions = true;

        if (useCalculatedImageDimensions) {

            Image image = company.getPrimaryImage();
            // Tablets use a fixed 390 dp width; phones use the full current screen width.
            float widthDP = AppSupport.getInstance().isTablet ? 390
                    : AppSupport.getInstance().currentScreenWidthDP();
            // The height is the image height scaled to that width, capped at half the screen
            // height. Example: width 360 dp and a 1080x720 image give 360/1080*720 = 240 dp; on a
            // screen 640 dp tall the cap is 320, so 240 dp is kept. Both values are then converted
            // to pixels.
            int newHeight = (int) Math.min(AppSupport.getInstance().currentScreenHeightDP() * 0.5f,
                    (widthDP / image.getWidth()) * image.getHeight());
            int newWidth = AppSupport.getInstance().pixelsForDP((int) widthDP);
            newHeight = AppSupport.getInstance().pixelsForDP(newHeight);
            rlp.width = newWidth;
            rlp.height = newHeight;

            ImageView imageView = (ImageView) rootView.findViewById(R.id.companyMainIV);
            // Picasso resizes to the exact pixel box and center-crops, so when the height cap
            // applies the image is trimmed rather than distorted.
            Picasso.with(getActivity()).load(image.getImage()).resize(newWidth, newHeight).centerCrop().into(imageView);

        } else {
            // Without a usable image the header area gets zero height and no image is loaded.
            rlp.height = 0;
        }

        // Button - detail button
        ImageView disclosureIV = (ImageView) rootView.findViewById(R.id.companyMainDisclosureIV);
        disclosureIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // On tablets CompanyTabletFragment receives this broadcast and shows the detail in
                // its own pane; on phones the detail fragment is added over this one with a back
                // stack entry, so Back returns here.
                if (AppSupport.getInstance().isTablet) {

                    // Notify observers
                    Intent intent = new Intent("CompanyDetailSelected");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                } else {

                    FragmentManager fragmentManager = getFragmentManager();
                    CompanyDetailFragment companyDetailFragment = CompanyDetailFragment
                            .newInstance(company, subcategoryParentColor);
                    String tag = companyDetailFragment.getClass().getSimpleName();
                    fragmentManager.beginTransaction().add(R.id.container,
                            companyDetailFragment, tag)
                            .addToBackStack(tag).commit();
                    // The host activity must be a MainActivity for this cast to succeed; the nav
                    // bar takes the same parent color as the pushed fragment.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) getActivity())
                                    .updateNavBar(subcategoryParentColor, false);
                        }
                    }, 200);
                }
            }
        });

        // List view
        ListView listView = (ListView) rootView.findViewById(R.id.companyMainLV);
        listView.setAdapter(new SubcategoriesAdapter(getActivity()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes the same sorted, filtered list the adapter displays.
                Subcategory subcategory = subcategories.get(position);
                ArrayList<Long> ids = new ArrayList<>();

                // Collects ids of the company's products tagged with the tapped subcategory,
                // matched by id; a product tagged with it more than once adds its id more than
                // once.
                for (Product product : company.getProducts())
                    for (Subcategory productSubcategory : product.getSubcategories())
                        if (productSubcategory.getId() == subcategory.getId())
                            ids.add(product.getId());

                // No matching products: the activity is asked to show a dialog through the
                // "ShowDialog" broadcast with the text under "Message", and no product list opens.
                if (ids.size() == 0) {

                    String message = getString(R.string.no_products);
                    Intent intent = new Intent("ShowDialog");
                    intent.putExtra("Message", message);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                } else {

                    if (AppSupport.getInstance().isTablet) {

                        // Only the subcategory id travels under "ID"; the tablet fragment finds
                        // the subcategory again and rebuilds the product ids itself.
                        Intent intent = new Intent("CompanySubcategorySelected");
                        intent.putExtra("ID", subcategory.getId());
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                    } else {

                        // Add products fragment to stack
                        FragmentManager fragmentManager = getFragmentManager();
                        ProductsFragment productsFragment = ProductsFragment
                                .newInstance(ids, subcategoryParentColor, false, false, false, false, false, false, false, null);
                        String tag = productsFragment.getClass().getSimpleName();

                        fragmentManager.beginTransaction().add(R.id.container,
                                productsFragment, tag)
                                .addToBackStack(tag).commit();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) getActivity())
                                        .updateNavBar(subcategoryParentColor, false);
                            }
                        }, 200);
                    }
                }
            }
        });

        // The door views are shown and animated only on phones; on tablets the enclosing fragment
        // has its own doors.
        if (!AppSupport.getInstance().isTablet) {

            ((LinearLayout) rootView.findViewById(R.id.companyMainDoorsLL)).setVisibility(View.VISIBLE);
            leftDoorV = rootView.findViewById(R.id.companyMainLeftDoorV);
            rightDoorV = rootView.findViewById(R.id.companyMainRightDoorV);

            if (subcategoryParentColor == null) {

                leftDoorV.setBackgroundColor(getResources().getColor(R.color.app_main_color));
                rightDoorV.setBackgroundColor(getResources().getColor(R.color.app_main_color));

            } else {

                // Prepends "#" when missing, so "FF0000" becomes "#FF0000". The result is written
                // back to the field, so the detail and products fragments and updateNavBar later
                // receive the "#" form. An empty string throws in substring, and Color.parseColor
                // throws IllegalArgumentException on text it cannot parse.
                if (!subcategoryParentColor.substring(0, 1).equals("#"))
                    subcategoryParentColor = "#" + subcategoryParentColor;
                int colorValue = Color.parseColor(subcategoryParentColor);
                leftDoorV.setBackgroundColor(colorValue);
                rightDoorV.setBackgroundColor(colorValue);
            }

            // The animations read the doors' measured sizes for their pivots, which are zero until
            // layout has run; posting with a delay runs them after onCreateView returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateLeftDoor();
                    animateRightDoor();
                }
            }, 500);
        }

        return rootView;
    }

    /// Subcategories adapter
    private class SubcategoriesAdapter extends ArrayAdapter {

        /** Context */
        private Context context;

        public SubcategoriesAdapter(Context context) {
            // The adapter is backed by the shared subcategories list, so that list must be built
            // before construction, and the row count follows it.
            super(context, R.layout.subcategories_row, subcategories);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Rows are recycled: the holder is cached in the view's tag, so lookup, typeface and
            // shadow setup run once per row view, not once per bind.
            if (convertView == null) {

                // Inflate the row layout
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.subcategories_row, parent, false);
                holder = new ViewHolder();
                holder.imageIV = (ImageView) convertView.findViewById(R.id.subcategoriesRowIV);
                holder.nameTV = (TextView) convertView.findViewById(R.id.subcategoriesRowTV);
                holder.nameTV.setTypeface(AppSupport.getInstance().fontSFDisplayMedium);
                holder.nameTV.setShadowLayer(6, 0, 0, Color.argb(165, 0, 0, 0));
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Subcategory
            Subcategory subcategory = subcategories.get(position);
            holder.nameTV.setText(subcategory.getName());

            // Image
            String imageUrl = subcategory.getImage().getImage();
            // Loads the thumbnail variant of the subcategory image by adding the "_thumbnail"
            // postfix to its file name.
            String imageName = AppSupport.getInstance().appendPostfixToFilename(imageUrl, "_thumbnail");
            // Clears the old drawable so a recycled row does not show the previous subcategory's
            // image while the new one loads.
            holder.imageIV.setImageDrawable(null);
            Picasso.with(getActivity()).load(imageName).into(holder.imageIV);

            return convertView;
        }

        /** View holder */
        private class ViewHolder {

            /** Image view */
            ImageView imageIV;

            /** Name TV */
            TextView nameTV;
        }
    }

    @Override
    public void onPause() {
        Log.d(LOGTAG, "ON PAUSE");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(LOGTAG, "ON RESUME");
        super.onResume();
    }

    /**
     * Animate the left door
     */
    public void animateLeftDoor() {

        Animator doorAnimator;
        doorAnimator = AnimatorInflater.loadAnimator(getActivity(), R.animator.left_flip_out);
        // Pivot at the left edge and vertical center, so the door swings around its left side; the
        // right door mirrors this around its right edge.
        leftDoorV.setPivotY(leftDoorV.getMeasuredHeight() / 2);
        leftDoorV.setPivotX(0);
        doorAnimator.setTarget(leftDoorV);
        doorAnimator.start();
    }

    /**
     * Animate the right door
     */
    public void animateRightDoor() {

        Animator doorAnimator;
        doorAnimator = AnimatorInflater.loadAnimator(getActivity(), R.animator.right_flip_out);
        rightDoorV.setPivotY(rightDoorV.getMeasuredHeight() / 2);
        rightDoorV.setPivotX(rightDoorV.getMeasuredWidth());
        doorAnimator.setTarget(rightDoorV);
        doorAnimator.start();
    }
}
