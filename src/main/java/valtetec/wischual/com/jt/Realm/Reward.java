/*
 * Stores one reward definition in Realm: points required, a purchase threshold, an amount and a
 * percentage, text, and a withdrawn flag, along with a list of RewardTransaction records.
 * Accessors read and write fields directly; primitives default to 0 or false, and references to
 * null.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Reward extends RealmObject
{
    /**
     * Realm enforces a single Reward per id value.
     */
    @PrimaryKey
    private long id;
    private String overview;
    private double pointPurchaseThreshold;
    private long pointsRequired;
    /**
     * Both an amount and a percentage are stored; nothing here says which one applies or stops
     * both from being nonzero at once.
     */
    private double rewardValueAmount;
    private double rewardValuePercentage;
    private String termsConditions;
    private boolean withdrawn;

    /**
     * RewardTransaction has its own reward link, which Realm does not fill in from this list, so
     * adding a transaction here alone leaves that link null.
     */
    private RealmList<RewardTransaction> rewardTransactions;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public double getPointPurchaseThreshold() {
        return pointPurchaseThreshold;
    }

    public void setPointPurchaseThreshold(double pointPurchaseThreshold) {
        this.pointPurchaseThreshold = pointPurchaseThreshold;
    }

    public long getPointsRequired() {
        return pointsRequired;
    }

    public void setPointsRequired(long pointsRequired) {
        this.pointsRequired = pointsRequired;
    }

    public double getRewardValueAmount() {
        return rewardValueAmount;
    }

    public void setRewardValueAmount(double rewardValueAmount) {
        this.rewardValueAmount = rewardValueAmount;
    }

    public double getRewardValuePercentage() {
        return rewardValuePercentage;
    }

    public void setRewardValuePercentage(double rewardValuePercentage) {
        this.rewardValuePercentage = rewardValuePercentage;
    }

    public String getTermsConditions() {
        return termsConditions;
    }

    public void setTermsConditions(String termsConditions) {
        this.termsConditions = termsConditions;
    }

    public boolean isWithdrawn() {
        return withdrawn;
    }

    public void setWithdrawn(boolean withdrawn) {
        this.withdrawn = withdrawn;
    }

    public RealmList<RewardTransaction> getRewardTransactions() {
        return rewardTransactions;
    }

    public void setRewardTransactions(RealmList<RewardTransaction> rewardTransactions) {
        this.rewardTransactions = rewardTransactions;
    }
}
