/*
 * Persists one stack record in Realm with a name, text, price, a gender code, a promotion window,
 * and promotion unit and discount figures, plus an image link and lists of StackItem,
 * TransactionItem and Subcategory objects. Two fields are marked @Ignore and exist only on the
 * Java instance, holding a cart quantity and a discount description. Accessors read and write each
 * field directly with no validation.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Stack extends RealmObject
{
    @PrimaryKey
    private long id;
    /**
     * Gender is a raw int code that defaults to 0; its meaning is not defined here.
     */
    private int gender;
    private String name;
    private String overview;
    private double price;
    /**
     * Both promotion dates may be null; nothing here checks that promoFromDate precedes
     * promoToDate or compares either date with the current time.
     */
    private Date   promoFromDate;
    private Date   promoToDate;
    private String summaryInfo;
    private boolean withdrawn;

    /**
     * Promotion figures default to 0 and are stored independently; no method here computes a
     * discount from them.
     */
    private int promoMinUnits;
    private int promoEligibleUnits;
    private double promoEligibleDiscount;
    private String promoDesc;

    /**
     * Ignored fields are not saved, so a Stack freshly read from Realm has quantityInCart 0 and
     * discountDesc null, and they must be set again on each instance that needs them.
     */
    @Ignore
    private int quantityInCart;
    @Ignore
    private String discountDesc;

    /**
     * Image has its own stack field; this link and that one are assigned separately.
     */
    private Image image;

    /**
     * The three lists are to-many links; on a managed Stack, Realm returns them as live lists, and
     * any change to them must run inside a write transaction.
     */
    private RealmList<StackItem> stackItems;

    private RealmList<TransactionItem> transactionItems;

    private RealmList<Subcategory> subcategories;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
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

    public Date getPromoFromDate() {
        return promoFromDate;
    }

    public void setPromoFromDate(Date promoFromDate) {
        this.promoFromDate = promoFromDate;
    }

    public Date getPromoToDate() {
        return promoToDate;
    }

    public void setPromoToDate(Date promoToDate) {
        this.promoToDate = promoToDate;
    }

    public String getSummaryInfo() {
        return summaryInfo;
    }

    public void setSummaryInfo(String summaryInfo) {
        this.summaryInfo = summaryInfo;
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

    public RealmList<StackItem> getStackItems() {
        return stackItems;
    }

    public void setStackItems(RealmList<StackItem> stackItems) {
        this.stackItems = stackItems;
    }

    public RealmList<TransactionItem> getTransactionItems() {
        return transactionItems;
    }

    public void setTransactionItems(RealmList<TransactionItem> transactionItems) {
        this.transactionItems = transactionItems;
    }

    public RealmList<Subcategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(RealmList<Subcategory> subcategories) {
        this.subcategories = subcategories;
    }

    public int getQuantityInCart() {
        return quantityInCart;
    }

    public void setQuantityInCart(int quantityInCart) {
        this.quantityInCart = quantityInCart;
    }

    public String getPromoDesc() {
        return promoDesc;
    }

    public void setPromoDesc(String promoDesc) {
        this.promoDesc = promoDesc;
    }

    public double getPromoEligibleDiscount() {
        return promoEligibleDiscount;
    }

    public void setPromoEligibleDiscount(double promoEligibleDiscount) {
        this.promoEligibleDiscount = promoEligibleDiscount;
    }

    public int getPromoEligibleUnits() {
        return promoEligibleUnits;
    }

    public void setPromoEligibleUnits(int promoEligibleUnits) {
        this.promoEligibleUnits = promoEligibleUnits;
    }

    public int getPromoMinUnits() {
        return promoMinUnits;
    }

    public void setPromoMinUnits(int promoMinUnits) {
        this.promoMinUnits = promoMinUnits;
    }

    public String getDiscountDesc() {
        return discountDesc;
    }

    public void setDiscountDesc(String discountDesc) {
        this.discountDesc = discountDesc;
    }
}
