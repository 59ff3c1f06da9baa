/*
 * Stores a product as a Realm row with its price, promo dates and unit terms, and its stock
 * fields. It links to its company, promo product, images, subcategories, sub-products, videos,
 * stack items and transaction items. Persisted fields pass straight through the accessors with no
 * checks, so no rule among price, priceOld and the promo values is enforced here. The @Ignore
 * fields hold cart quantities, display images, index letter, discount text and search values that
 * other code sets on one Java instance. They are never stored, and they start at null or zero on
 * every object read from Realm.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm model for a product of a company. A product may have sub-products, and carries its own
 * price, promotion window and unit-based promo terms.
 */
public class Product extends RealmObject
{
    /**
     * Key that Realm matches on. Writing a product with an existing id through copyToRealmOrUpdate
     * replaces every stored field, including liked and outOfStock, with the incoming values.
     */
    @PrimaryKey
    private long id;
    private Date createdDate;

    /**
     * Named isService, so its accessors are isService() and setIsService().
     */
    private boolean isService;

    /**
     * Set on the device when the user likes it. The sync does not set it.
     */
    private boolean liked;
    private Date modifiedDate;
    private String name;
    private String overview;
    /**
     * Primitive double, so a product with no price set reads 0.0 rather than missing.
     */
    private double price;
    /**
     * Nullable dates. Nothing here orders promoFromDate before promoToDate, and either may be
     * null.
     */
    private Date promoFromDate;
    private Date promoToDate;
    private String weblink;
    /**
     * To-one link kept apart from Company.products. Setting it does not add this product to that
     * list.
     */
    private Company company;
    private RealmList<Image> images;
    private RealmList<Subcategory> subcategories;
    private RealmList<SubProduct> subProducts;
    private RealmList<Video> videos;

    /**
     * Stored separately from stock_level. Neither is derived from the other here, so a writer
     * keeps them in step.
     */
    private boolean outOfStock;
    /**
     * Null on an unsaved product and empty once managed. Deleting a TransactionItem row elsewhere
     * removes it from this list.
     */
    private RealmList<TransactionItem> transactionItems;

    /**
     * Snake case as in the schema, so the accessors are getStock_level() and setStock_level().
     */
    private int stock_level;
    /**
     * Primitive values that read 0 when unset. A product with no promo terms therefore carries
     * promoMinUnits and promoEligibleUnits of 0 rather than null.
     */
    private double priceOld;
    private double promoEligibleDiscount;
    private int promoEligibleUnits;
    private int promoMinUnits;
    private String supplementInfo;
    private String promoDesc;
    private int sortOrder;
    private double weightKg;
    /**
     * Single link, null until set. It is stored apart from PromoProduct.products, so the two sides
     * are set separately.
     */
    private PromoProduct promoProduct;
    private RealmList<StackItem> stackItems;

    /**
     * Values below are ignored by Realm. They are set at runtime for lists, the cart and searches
     * and are never saved.
     */
    @Ignore
    private Image primaryImage;
    @Ignore
    private Image supplementaryImage;
    @Ignore
    private String indexLetter;
    /**
     * Cart counts live only on this Java instance. Reading the product from Realm again returns a
     * new instance at 0, so the cart must keep the same objects or copy the counts across.
     */
    @Ignore
    private int quantityInCart;
    /**
     * Held apart from quantityInCart. Neither is summed into the other by this class.
     */
    @Ignore
    private int quantityInCartForStack;
    /**
     * A float, unlike the double prices, and 0 until set. Nothing here limits it to a range.
     */
    @Ignore
    private float availableVoucherDiscountPercentage;
    /**
     * Null until set. This class does not build it from promoDesc or the discount values.
     */
    @Ignore
    private String discountDesc;
    /**
     * 0 until set, the same as a product at zero distance, so ranking by it needs every instance
     * set first.
     */
    @Ignore
    private float distanceMFromCurrentLocation;
    /**
     * 0.0 on each fresh instance. It lasts only as long as the object it was set on.
     */
    @Ignore
    private double searchScore;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isService() {
        return isService;
    }

    public void setIsService(boolean isService) {
        this.isService = isService;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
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

    public String getWeblink() {
        return weblink;
    }

    public void setWeblink(String weblink) {
        this.weblink = weblink;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public RealmList<Image> getImages() {
        return images;
    }

    public void setImages(RealmList<Image> images) {
        this.images = images;
    }

    public RealmList<Subcategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(RealmList<Subcategory> subcategories) {
        this.subcategories = subcategories;
    }

    public RealmList<SubProduct> getSubProducts() {
        return subProducts;
    }

    public void setSubProducts(RealmList<SubProduct> subProducts) {
        this.subProducts = subProducts;
    }

    public RealmList<Video> getVideos() {
        return videos;
    }

    public void setVideos(RealmList<Video> videos) {
        this.videos = videos;
    }

    public boolean isOutOfStock() {
        return outOfStock;
    }

    public void setOutOfStock(boolean outOfStock) {
        this.outOfStock = outOfStock;
    }

    public RealmList<TransactionItem> getTransactionItems() {
        return transactionItems;
    }

    public void setTransactionItems(RealmList<TransactionItem> transactionItems) {
        this.transactionItems = transactionItems;
    }

    public int getStock_level() {
        return stock_level;
    }

    public void setStock_level(int stock_level) {
        this.stock_level = stock_level;
    }

    public double getPriceOld() {
        return priceOld;
    }

    public void setPriceOld(double priceOld) {
        this.priceOld = priceOld;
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

    public String getSupplementInfo() {
        return supplementInfo;
    }

    public void setSupplementInfo(String supplementInfo) {
        this.supplementInfo = supplementInfo;
    }

    public String getPromoDesc() {
        return promoDesc;
    }

    public void setPromoDesc(String promoDesc) {
        this.promoDesc = promoDesc;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public double getWeightKg() {
        return weightKg;
    }

    public void setWeightKg(double weightKg) {
        this.weightKg = weightKg;
    }

    public PromoProduct getPromoProduct() {
        return promoProduct;
    }

    public void setPromoProduct(PromoProduct promoProduct) {
        this.promoProduct = promoProduct;
    }

    public RealmList<StackItem> getStackItems() {
        return stackItems;
    }

    public void setStackItems(RealmList<StackItem> stackItems) {
        this.stackItems = stackItems;
    }

    public Image getPrimaryImage() {
        return primaryImage;
    }

    public void setPrimaryImage(Image primaryImage) {
        this.primaryImage = primaryImage;
    }

    public Image getSupplementaryImage() {
        return supplementaryImage;
    }

    public void setSupplementaryImage(Image supplementaryImage) {
        this.supplementaryImage = supplementaryImage;
    }

    public String getIndexLetter() {
        return indexLetter;
    }

    public void setIndexLetter(String indexLetter) {
        this.indexLetter = indexLetter;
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

    public float getAvailableVoucherDiscountPercentage() {
        return availableVoucherDiscountPercentage;
    }

    public void setAvailableVoucherDiscountPercentage(float availableVoucherDiscountPercentage) {
        this.availableVoucherDiscountPercentage = availableVoucherDiscountPercentage;
    }

    public String getDiscountDesc() {
        return discountDesc;
    }

    public void setDiscountDesc(String discountDesc) {
        this.discountDesc = discountDesc;
    }

    public float getDistanceMFromCurrentLocation() {
        return distanceMFromCurrentLocation;
    }

    public void setDistanceMFromCurrentLocation(float distanceMFromCurrentLocation) {
        this.distanceMFromCurrentLocation = distanceMFromCurrentLocation;
    }

    public double getSearchScore() {
        return searchScore;
    }

    public void setSearchScore(double searchScore) {
        this.searchScore = searchScore;
    }
}
