/*
 * Persists one band of a ShippingOption in Realm: two bounds, a price and a free threshold, with a
 * link back to its option, through plain accessors.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ShippingOptionRange extends RealmObject
{
    @PrimaryKey
    private long   id;

    /**
     * Setters store values as given; nothing here checks that fromKg is below toKg, that bands do
     * not overlap, or that any value is non-negative.
     */
    private double freeThreshold;
    private double fromKg;
    private double price;
    private double toKg;

    private ShippingOption shippingOption;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getFreeThreshold() {
        return freeThreshold;
    }

    public void setFreeThreshold(double freeThreshold) {
        this.freeThreshold = freeThreshold;
    }

    public double getFromKg() {
        return fromKg;
    }

    public void setFromKg(double fromKg) {
        this.fromKg = fromKg;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getToKg() {
        return toKg;
    }

    public void setToKg(double toKg) {
        this.toKg = toKg;
    }

    public ShippingOption getShippingOption() {
        return shippingOption;
    }

    public void setShippingOption(ShippingOption shippingOption) {
        this.shippingOption = shippingOption;
    }
}
