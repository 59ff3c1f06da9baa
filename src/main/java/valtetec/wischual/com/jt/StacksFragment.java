/*
 * Shows a list of Stacks taken from a passed-in list, from the Stacks whose promotion is running
 * now, or from all Stacks, optionally limited to one Subcategory. The list is sorted by name into
 * stacksArray, and refreshForSelectedGender then copies the rows for the stored gender preference
 * into filteredStacksArray, which is the list the adapter displays. Tapping a row clears each
 * StackItem's selected sub-product in a Realm transaction. On tablets it then broadcasts
 * "StackSelected" with the Stack id; otherwise it pushes a StackFragment. While resumed, a
 * "NavSegmentButtonClicked" broadcast changes the gender preference and filters the list again.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Realm.StackItem;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class StacksFragment extends Fragment {

    private static final String LOGTAG = StacksFragment.class.getSimpleName();

    //UI
    private ItemsAdapter itemsAdapter;

    //Data
    private boolean promotionsMode;
    /**
     * Every Stack gathered in onCreateView, sorted by name and not yet filtered by gender.
     */
    private ArrayList<Stack> stacksArray = new ArrayList<>();
    /**
     * The same list object is handed to ItemsAdapter, so it is only cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<Stack> filteredStacksArray = new ArrayList<>();
    private Subcategory subcategoryRO;
    private ArrayList<Stack> passedInStackROs;

    public StacksFragment() {
    }

    /**
     * The arguments are kept in fields and read once in onCreateView. A non-null stackROs list is
     * used as given, so it skips both the promotion query and the Subcategory filter.
     */
    public static StacksFragment newInstance(Subcategory subcategoryRO, ArrayList<Stack> stackROs, boolean promotionsMode) {
        StacksFragment fragment = new StacksFragment();
        fragment.subcategoryRO = subcategoryRO;
        fragment.passedInStackROs = stackROs;
        fragment.promotionsMode = promotionsMode;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.stacks, container, false);


        //Fill Stacks Array from params or all avail ones
        stacksArray.clear();
        // The order of precedence is the passed-in list, then promotions mode, then all Stacks.
        if (passedInStackROs != null) {
            stacksArray.addAll(passedInStackROs);
        } else {
            if (promotionsMode) {
                //Promo Mode - get Stacks with promos running at the current date
                Date currentDate = new Date();
                // A promotion counts when promoFromDate <= now < promoToDate, so a promotion
                // ending at exactly the current instant is left out.
                RealmResults<Stack> stackResults = DataManager.getInstance().generalRealm.where(Stack.class)
                        .lessThanOrEqualTo("promoFromDate", currentDate)
                        .greaterThan("promoToDate", currentDate)
                        .findAll();
                for (Stack stack : stackResults) {
                    stacksArray.add(stack);
                }
            } else {
                //All Stacks
                RealmResults<Stack> stackResults = DataManager.getInstance().resultsForRealmQuery(null, "Stack", null, null);

                for (Stack stack : stackResults) {
                    // Stacks are matched to the Subcategory by id. The break stops after the first
                    // match, so a Stack that lists the Subcategory twice is still added only once.
                    if (subcategoryRO != null) {
                        //Add the Stack only if it belongs to this Subcategory
                        for (Subcategory subcategory : stack.getSubcategories()) {
                            if (subcategory.getId() == subcategoryRO.getId()) {
                                stacksArray.add(stack);
                                break;
                            }
                        }
                    } else {
                        stacksArray.add(stack);
                    }
                }
            }
        }

        //Sort by name ascending
        Collections.sort(stacksArray, new Comparator() {
            public int compare(Object o1, Object o2) {
                Stack stack1 = (Stack) o1;
                Stack stack2 = (Stack) o2;
                // String.compareTo orders by character code, so "Zeta" sorts before "alpha". Every
                // Stack needs a non-null name here.
                return stack1.getName().compareTo(stack2.getName());
            }
        });

        //Fill Filtered Stacks Array and update UI
        refreshForSelectedGender();

        //Items List
        itemsAdapter = new ItemsAdapter(getActivity());
        // The adapter is created after the first refreshForSelectedGender call, which skips
        // notifyDataSetChanged while itemsAdapter is still null. The adapter starts on a
        // filteredStacksArray that is already filled.
        ListView itemsLV = (ListView) v.findViewById(R.id.itemsLV);
        itemsLV.setAdapter(itemsAdapter);
        // The position indexes filteredStacksArray, the same list the adapter draws, so the tapped
        // row and the chosen Stack always agree.
        itemsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //Nav to Stack
                final Stack selectedStack = filteredStacksArray.get(position);

                //Reset any selected items first in this Stack
                DataManager.getInstance().generalRealm.beginTransaction();
                // Realm only allows writes between beginTransaction and commitTransaction. Every
                // StackItem's selected sub-product is set to null, so the Stack opens with no
                // earlier choices carried over.
                for (StackItem stackItem : selectedStack.getStackItems()) {
                    stackItem.setSelectedSubProduct(null);
                }
                DataManager.getInstance().generalRealm.commitTransaction();

                if (AppSupport.getInstance().isTablet) {
                    //Post a local notif (received by StacksTabletFragment) with Stack that was selected
                    Intent intent = new Intent("StackSelected");
                    // The id is sent as a long under "ID", which is the key and type the tablet
                    // receiver reads back with getLongExtra.
                    intent.putExtra("ID", selectedStack.getId());
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                } else {
                    //Push it on navigation stack
                    StackFragment stackFragment = StackFragment.newInstance(selectedStack, false);
                    // The StackFragment is added on top of R.id.container rather than replacing
                    // it, so this list stays underneath. Because the back-stack entry is named
                    // after the class, Back pops the Stack view.
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    String backStateName = stackFragment.getClass().getSimpleName();
                    fragmentManager.beginTransaction()
                            .add(R.id.container, stackFragment, backStateName)
                            .addToBackStack(backStateName)
                            .commit();

                    //Update Nav Bar to None Selected (after a short delay)
                    new Handler().postDelayed(new Runnable() {
                        // This runs 200 ms after the tap. It assumes the hosting activity is a
                        // MainActivity.
                        public void run() {
                            ((MainActivity) getActivity()).updateNavBar(null, false);
                        }
                    }, 200);
                }
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        // This pairs with the registration in onResume, so segment clicks are handled only while
        // this fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(navSegmentButtonClickReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered again on every resume, matching the unregister in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(navSegmentButtonClickReceiver, new IntentFilter("NavSegmentButtonClicked"));
    }

    /**
     * Handles the left and right nav segment buttons by storing a gender value and filtering the
     * list again. A missing "Button" extra, or promotions mode, makes it do nothing.
     */
    private BroadcastReceiver navSegmentButtonClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String buttonName = intent.getStringExtra("Button");

            //No gender switching in Promotions mode
            if ((buttonName == null) || (promotionsMode)) {
                return;
            }

            //Store selected gender and refresh items
            if (buttonName.equals("Left")) {
                // "Left" stores 2, the same value refreshForSelectedGender uses when nothing is
                // stored. "Right" stores 1.
                AppSupport.getInstance().setIntPreference("SelectedStacksGender", 2);

            } else if (buttonName.equals("Right")) {
                AppSupport.getInstance().setIntPreference("SelectedStacksGender", 1);
            }

            // Any other non-null button name stores nothing but still refreshes the list with the
            // current preference.
            refreshForSelectedGender();
        }
    };

    /**
     * Rebuilds filteredStacksArray from stacksArray and tells the adapter, if it exists, to
     * redraw. The stored preference 0 is read as unset and replaced by 2. In promotions mode every
     * Stack is kept whatever its gender.
     */
    private void refreshForSelectedGender() {

        int selectedGender = AppSupport.getInstance().getIntPreference("SelectedStacksGender");
        if (selectedGender == 0) {
            //Default to the Left segment's gender
            selectedGender = 2;
        }

        //Fill Filtered Stacks and update UI (gender 0 matches any selection)
        filteredStacksArray.clear();
        if (promotionsMode) {
            filteredStacksArray.addAll(stacksArray);
        } else {
            for (Stack stack : stacksArray) {
                // A Stack with gender 0 appears under either segment. For example, with preference
                // 1, Stacks with gender 1 or 0 are kept and gender 2 is dropped.
                if ((stack.getGender() == selectedGender) || (stack.getGender() == 0)) {
                    filteredStacksArray.add(stack);
                }
            }
        }

        //Update items list in UI
        if (itemsAdapter != null) itemsAdapter.notifyDataSetChanged();
    }

    //Items List Adapter
    private class ItemsAdapter extends ArrayAdapter {

        /**
         * Used only to get the layout inflater when a row view must be created.
         */
        private Context context;

        /**
         * filteredStacksArray is passed as the backing list, so the adapter's count and
         * notifyDataSetChanged follow the changes refreshForSelectedGender makes in place.
         */
        public ItemsAdapter(Context context) {
            super(context, R.layout.stack_row, filteredStacksArray);
            this.context = context;
        }

        /**
         * Holds a row's child views in the row's tag, so findViewById and setTypeface run only
         * when a row is first inflated.
         */
        private class ViewHolder {
            ImageView iconIV;
            TextView nameTV;
            TextView secondaryInfoTV;
            TextView priceTV;
            TextView piecesTV;
            View innerRingV;
            View outerRingV;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows skip this branch and reuse the holder, so every field set below must
            // be reset on each bind to avoid showing a previous row's data.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.stack_row, parent, false);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.iconIV = (ImageView) convertView.findViewById(R.id.iconIV);
                viewHolder.nameTV = (TextView) convertView.findViewById(R.id.nameTV);
                viewHolder.nameTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                viewHolder.secondaryInfoTV = (TextView) convertView.findViewById(R.id.secondaryInfoTV);
                viewHolder.secondaryInfoTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                viewHolder.priceTV = (TextView) convertView.findViewById(R.id.priceTV);
                viewHolder.priceTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                viewHolder.piecesTV = (TextView) convertView.findViewById(R.id.piecesTV);
                viewHolder.piecesTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
                viewHolder.innerRingV = convertView.findViewById(R.id.productsInnerRingV);
                viewHolder.outerRingV = convertView.findViewById(R.id.productsOuterRingV);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //Set content according to position
            Stack stack = filteredStacksArray.get(position);
            // Rows are read from filteredStacksArray, not stacksArray, so the drawn rows match
            // what the click handler looks up.
            viewHolder.nameTV.setText(stack.getName());

            //Text Label
            if (stack.getSummaryInfo() != null) {
                viewHolder.secondaryInfoTV.setText(stack.getSummaryInfo());
            } else {
                viewHolder.secondaryInfoTV.setText("");
            }

            //Price
            viewHolder.priceTV.setBackground(null);
            // The price view's background and tag are cleared on every bind so a recycled row
            // starts blank.
            viewHolder.priceTV.setTag(null);

            //Pieces
            int piecesCount = 0;
            for (StackItem stackItem : stack.getStackItems()) {
                // The pieces count is the sum of the item quantities, not the number of items. For
                // example, quantities 2, 1 and 3 show "6 pcs".
                piecesCount += stackItem.getQuantity();
            }
            viewHolder.piecesTV.setText(String.valueOf(piecesCount) + " pcs");

            //Icon (main)
            viewHolder.iconIV.setImageDrawable(null);
            // The icon is cleared first so a recycled row does not show the previous Stack's
            // image. Only the "_thumbnail" variant of the file name is loaded, and only when both
            // the image object and its file name are present.
            if ((stack.getImage() != null) && (stack.getImage().getImage() != null)) {
                String imageFilename = AppSupport.getInstance().appendPostfixToFilename(stack.getImage().getImage(), "_thumbnail");
                Picasso.with(getActivity()).load(imageFilename).into(viewHolder.iconIV);
            }

            //Promotions
            if (viewHolder.innerRingV.getAnimation() != null) {
                // The listener is detached before cancelling so the end callback below cannot
                // restart the flashing loop on a row that now shows another Stack.
                Animation existingAnim = viewHolder.innerRingV.getAnimation();
                existingAnim.setAnimationListener(null);
                existingAnim.cancel();
                viewHolder.innerRingV.clearAnimation();
            }
            if (viewHolder.outerRingV.getAnimation() != null) {
                Animation existingAnim = viewHolder.outerRingV.getAnimation();
                existingAnim.setAnimationListener(null);
                existingAnim.cancel();
                viewHolder.outerRingV.clearAnimation();
            }

            // Unlike the promotions query, both ends are strict here: a promotion starting at
            // exactly this millisecond is not counted.
            long currentTimeMillis = new Date().getTime();
            boolean isPromo = false;
            if ((stack.getPromoFromDate() != null) && (stack.getPromoToDate() != null)) {
                isPromo = ((stack.getPromoFromDate().getTime() < currentTimeMillis) && (stack.getPromoToDate().getTime() > currentTimeMillis));
            }

            if (isPromo) {

                //Promo Desc
                if ((stack.getPromoDesc() != null) && (stack.getPromoDesc().length() > 0)) {
                    // A non-empty promotion description replaces the summary text set above.
                    viewHolder.secondaryInfoTV.setText(stack.getPromoDesc());
                }

                //Normal Mode - flash ring icons
                // Promotions Mode - no animations
                if (!promotionsMode) {

                    // Each ring view is made visible and its drawable's stroke set to width 10 in
                    // the app colour. This assumes the ring background is a GradientDrawable.
                    final View outerRingV = viewHolder.outerRingV;
                    outerRingV.setVisibility(View.VISIBLE);
                    ((GradientDrawable) outerRingV.getBackground()).setStroke(10, getResources().getColor(R.color.app_main_color));
                    final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.outer_ring);
                    outerRingV.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation theAnimation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation theAnimation) {
                            // Each time the animation ends, the ring is hidden, the same animation
                            // restarts after 100 ms, and the ring is shown again at 150 ms. The
                            // result is an endless flash with a short gap.
                            outerRingV.setAlpha(0f);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    outerRingV.startAnimation(animation);
                                }
                            }, 100);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    outerRingV.setAlpha(1f);
                                }
                            }, 150);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });


                    // The inner ring uses the same restart-and-fade loop with its own animation
                    // resource.
                    final View innerRingV = viewHolder.innerRingV;
                    innerRingV.setVisibility(View.VISIBLE);
                    ((GradientDrawable) innerRingV.getBackground()).setStroke(10, getResources().getColor(R.color.app_main_color));
                    final Animation innerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.inner_ring);
                    innerRingV.startAnimation(innerAnimation);
                    innerAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation theAnimation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation theAnimation) {
                            innerRingV.setAlpha(0f);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    innerRingV.startAnimation(innerAnimation);
                                }
                            }, 100);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    innerRingV.setAlpha(1f);
                                }
                            }, 150);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            } else {
                //Not a promotion
                viewHolder.innerRingV.setVisibility(View.INVISIBLE);
                // INVISIBLE rather than GONE keeps the rings' layout space, so promotion and
                // non-promotion rows line up.
                viewHolder.outerRingV.setVisibility(View.INVISIBLE);
            }

            // The row view is returned whether it was newly inflated or recycled, with its holder
            // still in its tag.
            return convertView;
        }
    }
}
