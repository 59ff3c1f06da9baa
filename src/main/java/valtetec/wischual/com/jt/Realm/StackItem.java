/*
 * Stores one entry of a stack as Realm fields: a count, plus links to a product, sub-product,
 * promo product and owning stack, any of which may be unset. Each accessor only reads or writes
 * its field.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for one entry of a Stack: a product or sub-product with a quantity.
 */
public class StackItem extends RealmObject
{
    /**
     * Realm primary key, unique among stored StackItem rows.
     */
    @PrimaryKey
    private long id;
    /**
     * A plain int with no bounds here, so zero or negative counts are stored as given.
     */
    private int quantity;

    /**
     * The sub-product the user picked for this item. It is stored locally.
     */
    private SubProduct selectedSubProduct;
    private Product product;
    /**
     * Kept apart from selectedSubProduct; the two links are set separately and nothing here ties
     * one to the other.
     */
    private SubProduct subProduct;
    /**
     * A plain link, not a Realm backlink, so adding the item to a stack does not fill this in; it
     * must be set on its own.
     */
    private Stack stack;
    private PromoProduct promoProduct;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public SubProduct getSelectedSubProduct() {
        return selectedSubProduct;
    }

    public void setSelectedSubProduct(SubProduct selectedSubProduct) {
        this.selectedSubProduct = selectedSubProduct;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SubProduct getSubProduct() {
        return subProduct;
    }

    public void setSubProduct(SubProduct subProduct) {
        this.subProduct = subProduct;
    }

    public Stack getStack() {
        return stack;
    }

    public void setStack(Stack stack) {
        this.stack = stack;
    }

    public PromoProduct getPromoProduct() {
        return promoProduct;
    }

    public void setPromoProduct(PromoProduct promoProduct) {
        this.promoProduct = promoProduct;
    }
}
