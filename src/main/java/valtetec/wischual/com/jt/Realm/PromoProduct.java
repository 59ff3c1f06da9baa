/*
 * Stores a promotional item as a Realm row with its own price, stock level and withdrawn flag,
 * plus an image. It also holds lists of the products, sub-products, stack items and transaction
 * items it relates to. The two @Ignore cart counts match those on Product but are kept separately,
 * so a cart holding both kinds must update each object on its own.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a promotional item that groups products, sub-products and stack items.
 */
public class PromoProduct extends RealmObject
{
    @PrimaryKey
    private long id;
    private String name;
    private String overview;
    /**
     * Held on its own and not computed from the prices of the linked products. Reads 0.0 until
     * set.
     */
    private double price;

    /**
     * Camel case here, unlike stock_level on Product and SubProduct.
     */
    private int stockLevel;
    /**
     * Stored flag only. Nothing in this class hides or blocks a withdrawn item, so readers check
     * it themselves.
     */
    private boolean withdrawn;

    private Image image;
    /**
     * Stored apart from Product.promoProduct, so adding a product here does not set that product's
     * link back.
     */
    private RealmList<Product> products;
    private RealmList<StackItem> stackItems;
    private RealmList<SubProduct> subProducts;
    private RealmList<TransactionItem> transactionItems;

    /**
     * Not saved by Realm, so these read 0 on each freshly queried instance and must be set on the
     * instance the cart holds.
     */
    @Ignore
    private int quantityInCart;
    @Ignore
    private int quantityInCartForStack;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getStockLevel() {
        return stockLevel;
    }

    public void setStockLevel(int stockLevel) {
        this.stockLevel = stockLevel;
    }

    public boolean isWithdrawn() {
        return withdrawn;
    }

    public void setWithdrawn(boolean withdrawn) {
        this.withdrawn = withdrawn;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public RealmList<Product> getProducts() {
        return products;
    }

    public void setProducts(RealmList<Product> products) {
        this.products = products;
    }

    public RealmList<StackItem> getStackItems() {
        return stackItems;
    }

    public void setStackItems(RealmList<StackItem> stackItems) {
        this.stackItems = stackItems;
    }

    public RealmList<SubProduct> getSubProducts() {
        return subProducts;
    }

    public void setSubProducts(RealmList<SubProduct> subProducts) {
        this.subProducts = subProducts;
    }

    public RealmList<TransactionItem> getTransactionItems() {
        return transactionItems;
    }

    public void setTransactionItems(RealmList<TransactionItem> transactionItems) {
        this.transactionItems = transactionItems;
    }

    public int getQuantityInCart() {
        return quantityInCart;
    }

    public void setQuantityInCart(int quantityInCart) {
        this.quantityInCart = quantityInCart;
    }

    public int getQuantityInCartForStack() {
        return quantityInCartForStack;
    }

    public void setQuantityInCartForStack(int quantityInCartForStack) {
        this.quantityInCartForStack = quantityInCartForStack;
    }
}
