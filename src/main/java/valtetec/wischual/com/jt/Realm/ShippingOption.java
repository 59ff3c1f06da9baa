/*
 * Stores a shipping method as a Realm row. It holds a flat price, a free threshold, a list of
 * weight ranges, and the region it covers as a country code plus city and state names. The
 * transactions list links the Transaction rows that use it. The one @Ignore field holds a cost
 * worked out elsewhere for the current cart, and that value is lost when the option is read again.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a way of shipping an order, limited to a country, state or city and priced by
 * weight bands.
 */
public class ShippingOption extends RealmObject
{
    @PrimaryKey
    private long id;
    private String title;
    private String detail;
    private String countryCode;

    /**
     * Plain names here, not links to City or State.
     */
    private String city;
    private String state;
    /**
     * Stored flag only. No method here leaves out a withdrawn option.
     */
    private boolean withdrawn;
    /**
     * Both read 0.0 until set. How price, freeThreshold and the ranges combine into a cost is not
     * decided in this class.
     */
    private double price;

    private RealmList<Transaction> transactions;
    private double freeThreshold;
    /**
     * Null on an unsaved option and empty once managed. The list keeps the order it was filled in,
     * and nothing here sorts the ranges or checks them for overlap.
     */
    private RealmList<ShippingOptionRange> shippingOptionRanges;

    /**
     * Ignored by Realm. The cost of the current cart with this option, set at runtime.
     */
    @Ignore
    private float calculatedCostForItemsInCart;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isWithdrawn() {
        return withdrawn;
    }

    public void setWithdrawn(boolean withdrawn) {
        this.withdrawn = withdrawn;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public RealmList<Transaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(RealmList<Transaction> transactions) {
        this.transactions = transactions;
    }

    public double getFreeThreshold() {
        return freeThreshold;
    }

    public void setFreeThreshold(double freeThreshold) {
        this.freeThreshold = freeThreshold;
    }

    public RealmList<ShippingOptionRange> getShippingOptionRanges() {
        return shippingOptionRanges;
    }

    public void setShippingOptionRanges(RealmList<ShippingOptionRange> shippingOptionRanges) {
        this.shippingOptionRanges = shippingOptionRanges;
    }

    public float getCalculatedCostForItemsInCart() {
        return calculatedCostForItemsInCart;
    }

    public void setCalculatedCostForItemsInCart(float calculatedCostForItemsInCart) {
        this.calculatedCostForItemsInCart = calculatedCostForItemsInCart;
    }
}
