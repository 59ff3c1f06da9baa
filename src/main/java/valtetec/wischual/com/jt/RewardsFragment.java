/*
 * Shows a stamp card for the first stored reward that is not withdrawn. It collects that reward's
 * transactions that earned points and have not been redeemed, sorts them oldest first, and draws
 * one stamp per required point in a three-column grid, filling stamps from that list. onCreateView
 * finds the reward, binds the views and click handlers, and then calls updateUI, which needs
 * activeReward, the sorted list and the three view fields set first. The action button either
 * stores the reward's credit on AppSupport and broadcasts an acknowledgement dialog, or sends the
 * user to products. Tapping a filled stamp opens the cart for that stamp's transaction.
 */
package valtetec.wischual.com.jt;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import valtetec.wischual.com.jt.Realm.Reward;
import valtetec.wischual.com.jt.Realm.RewardTransaction;
import valtetec.wischual.com.jt.Support.AppSupport;
import valtetec.wischual.com.jt.Support.DataManager;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RewardsFragment extends android.app.Fragment
{
    private static final String LOGTAG = RewardsFragment.class.getSimpleName();

    RelativeLayout rewardStampContainerRL;

    TextView rewardOverviewTV;
    TextView rewardActionTV;

    /**
     * The first reward in the query results whose isWithdrawn() is false; if none exists it stays
     * null and the fragment shows only the inflated layout.
     */
    private Reward activeReward;

    /**
     * Transactions with positive points and no redemption date, in date order; entry i fills stamp
     * i in updateUI.
     */
    private ArrayList<RewardTransaction> latestEarnedNotRedeemedPoints;

    public static RewardsFragment newInstance ()
    {
        return new RewardsFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Generate the layout for the fragment
        final View rewardsFragmentV = inflater.inflate(R.layout.rewards, container, false);

        // Only the class name is passed to the query, so the active reward is picked by whatever
        // order DataManager returns the Reward records in.
        RealmResults<Reward> found_rewards = (RealmResults<Reward>) DataManager.getInstance().resultsForRealmQuery(null, "Reward", null, null);
        for (Reward tivoliReward : found_rewards)
        {
            if (!tivoliReward.isWithdrawn())
            {
                activeReward = tivoliReward;
                break;
            }
        }

        // Returning here skips all view binding, listeners and updateUI, so the layout keeps its
        // XML defaults.
        if (activeReward == null)
        {
            return rewardsFragmentV;
        }

        latestEarnedNotRedeemedPoints = new ArrayList<>();

        // Uses the same two conditions as hasSufficientPointsForAwardRedemption, so the stamps and
        // the redeem check count the same transactions.
        for (RewardTransaction rewardTransaction : activeReward.getRewardTransactions())
        {
            if (rewardTransaction.getPointsEarnedRedemptionDate() == null &&
                    rewardTransaction.getPointsEarned() > 0)
            {
                latestEarnedNotRedeemedPoints.add(rewardTransaction);
            }
        }

        // Oldest first, so stamp 0 shows the earliest unredeemed point; transactions with a null
        // date go last.
        Collections.sort(latestEarnedNotRedeemedPoints, new Comparator<RewardTransaction>()
        {
            @Override
            public int compare(RewardTransaction obj1, RewardTransaction obj2)
            {
                if (obj1.getTransactionDate() == null)
                {
                    return obj2.getTransactionDate() == null ? 0 : 1;
                }
                if (obj2.getTransactionDate() == null)
                {
                    return -1;
                }
                // Comparing the millisecond values as Long avoids the int overflow that
                // subtracting two long timestamps and casting would risk.
                return Long.valueOf(obj1.getTransactionDate().getTime()).compareTo(obj2.getTransactionDate().getTime());
            }
        });

        TextView rewardTitleTV = (TextView) rewardsFragmentV.findViewById(R.id.rewardTitleTV);
        rewardTitleTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);

        rewardOverviewTV = (TextView) rewardsFragmentV.findViewById(R.id.rewardOverviewTV);
        rewardOverviewTV.setTypeface(AppSupport.getInstance().fontSFTextLight);
        rewardOverviewTV.setText(activeReward.getOverview());

        TextView rewardTermsConditionsTV = (TextView) rewardsFragmentV.findViewById(R.id.rewardTermsConditionsTV);
        rewardTermsConditionsTV.setTypeface(AppSupport.getInstance().fontSFTextLight);
        // The terms text goes out as the "Message" extra of a local "ShowDialog" broadcast rather
        // than being shown here.
        rewardTermsConditionsTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent rewardDescriptionClickIntent = new Intent("ShowDialog");
                rewardDescriptionClickIntent.putExtra("Message", activeReward.getTermsConditions());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(rewardDescriptionClickIntent);
            }
        });

        rewardActionTV = (TextView) rewardsFragmentV.findViewById(R.id.rewardActionTV);
        rewardActionTV.setTypeface(AppSupport.getInstance().fontSFTextRegular);
        rewardActionTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The point check runs again on each click, so it reflects the transactions at tap
                // time, not at view creation.
                if (hasSufficientPointsForAwardRedemption())
                {
                    // The credit percentage and reward id are left on the shared AppSupport
                    // instance before the acknowledgement broadcast is sent.
                    AppSupport.getInstance().availableRewardCreditPercentage = (float) activeReward.getRewardValuePercentage();
                    AppSupport.getInstance().availableRewardCreditRemoteID = activeReward.getId();

                    Intent rewardRedemptionClickIntent = new Intent("ShowDialog");
                    rewardRedemptionClickIntent.putExtra("Message", getString(R.string.reward_redemption_acknowledgement));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(rewardRedemptionClickIntent);
                }
                else
                {
                    // The host activity must be a MainActivity, or this cast throws
                    // ClassCastException.
                    MainActivity mainActivity = (MainActivity)getActivity();
                    mainActivity.onNavigationDrawerItemSelected(getString(R.string.products));
                }
            }
        });

        // The action view's background must be a GradientDrawable for this cast to succeed; the
        // fill colour is set in code on that drawable.
        GradientDrawable gd = (GradientDrawable) rewardActionTV.getBackground();
        gd.setColor(getResources().getColor(R.color.app_main_color));

        rewardStampContainerRL = (RelativeLayout) rewardsFragmentV.findViewById(R.id.rewardStampContainerRL);

        updateUI();

        return rewardsFragmentV;
    }

    /**
     * Counts qualifying transactions in stored order and stops once the count equals
     * getPointsRequired(). For example, with 3 required, two qualifying transactions give false
     * and five give true at the third. With no transactions the loop never runs, so the result is
     * false even when 0 points are required.
     */
    private boolean hasSufficientPointsForAwardRedemption()
    {
        boolean sufficientRewardsEarned = false;

        int rewardStampEarnedCount = 0;
        for (RewardTransaction rewardTransaction : activeReward.getRewardTransactions())
        {
            if (rewardTransaction.getPointsEarned() > 0 &&
                    rewardTransaction.getPointsEarnedRedemptionDate() == null)
            {
                rewardStampEarnedCount++;
            }

            if (rewardStampEarnedCount == activeReward.getPointsRequired())
            {
                sufficientRewardsEarned = true;
                break;
            }
        }

        return sufficientRewardsEarned;
    }

    /**
     * Sets the button and overview text for the current redemption state, then rebuilds every
     * stamp view from activeReward and latestEarnedNotRedeemedPoints.
     */
    private void updateUI()
    {
        if (hasSufficientPointsForAwardRedemption())
        {
            rewardActionTV.setText(getString(R.string.redeem_reward));
            // The percentage is stored as a fraction and scaled by 100; %.0f rounds it, so 0.15
            // becomes " 15% " between the two prompt strings.
            rewardOverviewTV.setText(getString(R.string.reward_redemption_prompt_1) +
                    String.format(" %.0f%% ", activeReward.getRewardValuePercentage() * 100) +
                    getString(R.string.reward_redemption_prompt_2));
        }
        else
        {
            rewardActionTV.setText(getString(R.string.start_shopping));
            rewardOverviewTV.setText(activeReward.getOverview());
        }

        // Clearing the old stamps keeps repeated calls from stacking duplicate views and ids.
        rewardStampContainerRL.removeAllViews();

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        // Stamp ids run from 100 upward so each stamp can be placed below the stamp with id 100 +
        // i - 3.
        int rewardStampID = 100;

        // Stamps are 78dp square; when more than 9 are required (more than three rows) they shrink
        // to 58dp.
        int imageWidth = 78;
        if (activeReward.getPointsRequired() > 9)
        {
            imageWidth = 58;
        }

        for (int i = 0; i < activeReward.getPointsRequired(); i++)
        {
            View rewardStampV = layoutInflater.inflate(R.layout.reward_stamp, null, false);
            rewardStampV.setId(rewardStampID+i);
            rewardStampContainerRL.addView(rewardStampV);

            View rewardStampEmptyV = rewardStampV.findViewById(R.id.rewardStampEmptyV);
            RelativeLayout rewardStampRL = (RelativeLayout) rewardStampV.findViewById(R.id.rewardStampRL);

            // Only the first size() stamps are filled and clickable; with 4 unredeemed points and
            // 10 required, stamps 0–3 are filled and 4–9 keep their empty look.
            if (latestEarnedNotRedeemedPoints.size() >= i+1)
            {
                final RewardTransaction rewardTransaction = latestEarnedNotRedeemedPoints.get(i);

                // The format uses the device's default locale and time zone; a transaction with no
                // date leaves its date text unchanged.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

                TextView rewardStampDateTV = (TextView) rewardStampV.findViewById(R.id.rewardStampDateTV);
                if (rewardTransaction.getTransactionDate() != null)
                {
                    rewardStampDateTV.setText(simpleDateFormat.format(rewardTransaction.getTransactionDate()));
                }

                rewardStampEmptyV.setVisibility(View.INVISIBLE);
                rewardStampRL.setVisibility(View.VISIBLE);

                rewardStampV.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The cart is added over R.id.container and pushed on the back stack, so
                        // back returns to this screen.
                        Fragment fragment = CartFragment.newInstance(rewardTransaction.getTransaction(), TransactionsFragment.class.getSimpleName());
                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                        fragmentManager.beginTransaction().add(R.id.container, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();

                        // The nav bar update is posted on the current thread's looper to run 200
                        // ms after the fragment transaction is committed.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MainActivity mainActivity = (MainActivity)getActivity();
                                mainActivity.updateNavBar(null, false);
                            }
                        }, 200);

                    }
                });
            }

            // Grid placement: column is i % 3 (0 left by default, 1 centred, 2 right-aligned) and
            // row comes from being BELOW stamp i - 3. For example, i = 4 sits below stamp 1 in the
            // middle column.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AppSupport.getInstance().pixelsForDP(imageWidth), AppSupport.getInstance().pixelsForDP(imageWidth));

            if (i > 2)
            {
                layoutParams.addRule(RelativeLayout.BELOW, rewardStampID+i-3);
            }

            if (i%3 == 1)
            {
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }

            if (i%3 == 2)
            {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            rewardStampV.setLayoutParams(layoutParams);
        }
    }
}
