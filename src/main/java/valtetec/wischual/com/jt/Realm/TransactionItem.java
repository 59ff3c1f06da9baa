/*
 * Holds one order line as Realm fields: copied values (price, quantity, item name, company name,
 * remote id and a product flag), a discount figure and text, a JSON string, and optional links to
 * the product, sub-product, promo product, stack and parent order. A deleted Realm target makes
 * its link read null, so only the copied fields stay readable afterwards. Accessors only read or
 * write.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;

/**
 * Realm model for one line of a Transaction. It keeps the item's name, price and quantity as
 * they were when the order was placed.
 */
public class TransactionItem extends RealmObject
{
    private long id;
    private double price;
    /**
     * A long here, where StackItem uses an int. No line total is stored, so price 4.50 with
     * quantity 3 gives 13.50 only when multiplied by the reader.
     */
    private long quantity;
    private String itemCompanyName;
    /**
     * Neither this id nor itemIsProduct is checked against the product and subProduct links; all
     * are set independently.
     */
    private long itemRemoteID;
    private boolean itemIsProduct;
    private String itemName;

    private Product product;
    private SubProduct subProduct;
    private Transaction transaction;
    /**
     * The discount figure and its text are stored as given, and price is not reduced by it here.
     */
    private double discount;
    private String discountDesc;
    private PromoProduct promoProduct;
    private Stack stack;
    /**
     * Raw JSON text. Nothing here parses or validates it, so malformed content only shows up when
     * it is read.
     */
    private String userInfoJSON;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public String getItemCompanyName() {
        return itemCompanyName;
    }

    public void setItemCompanyName(String itemCompanyName) {
        this.itemCompanyName = itemCompanyName;
    }

    public long getItemRemoteID() {
        return itemRemoteID;
    }

    public void setItemRemoteID(long itemRemoteID) {
        this.itemRemoteID = itemRemoteID;
    }

    public boolean isItemIsProduct() {
        return itemIsProduct;
    }

    public void setItemIsProduct(boolean itemIsProduct) {
        this.itemIsProduct = itemIsProduct;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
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

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getDiscountDesc() {
        return discountDesc;
    }

    public void setDiscountDesc(String discountDesc) {
        this.discountDesc = discountDesc;
    }

    public PromoProduct getPromoProduct() {
        return promoProduct;
    }

    public void setPromoProduct(PromoProduct promoProduct) {
        this.promoProduct = promoProduct;
    }

    public Stack getStack() {
        return stack;
    }

    public void setStack(Stack stack) {
        this.stack = stack;
    }

    public String getUserInfoJSON() {
        return userInfoJSON;
    }

    public void setUserInfoJSON(String userInfoJSON) {
        this.userInfoJSON = userInfoJSON;
    }
}
