/*
 * Persists one points movement in Realm, with earned and redeemed counts, two dates, and links to
 * a Reward and a Transaction, all through plain accessors.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class RewardTransaction extends RealmObject
{
    @PrimaryKey
    private long id;
    /**
     * Earned and redeemed are separate longs that both default to 0; nothing here keeps one of
     * them at zero or rejects negative values.
     */
    private long    pointsEarned;
    /**
     * Both dates are null until set, and Realm stores Date values to millisecond precision.
     */
    private Date    pointsEarnedRedemptionDate;
    private long    pointsRedeemed;
    private Date    transactionDate;

    /**
     * These links are not derived from Reward.rewardTransactions; each must be assigned directly.
     */
    private Reward      reward;
    private Transaction transaction;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPointsEarned() {
        return pointsEarned;
    }

    public void setPointsEarned(long pointsEarned) {
        this.pointsEarned = pointsEarned;
    }

    public Date getPointsEarnedRedemptionDate() {
        return pointsEarnedRedemptionDate;
    }

    public void setPointsEarnedRedemptionDate(Date pointsEarnedRedemptionDate) {
        this.pointsEarnedRedemptionDate = pointsEarnedRedemptionDate;
    }

    public long getPointsRedeemed() {
        return pointsRedeemed;
    }

    public void setPointsRedeemed(long pointsRedeemed) {
        this.pointsRedeemed = pointsRedeemed;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public Reward getReward() {
        return reward;
    }

    public void setReward(Reward reward) {
        this.reward = reward;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }
}
