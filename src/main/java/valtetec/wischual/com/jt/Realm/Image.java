/*
 * Persists one picture record in Realm: a source string, size, caption, overlay and detail text,
 * three sort fields, and a set of optional to-one links to the objects it can belong to. Each
 * accessor reads or writes one field with no checks. On a managed instance Realm intercepts these
 * calls, so setters must run inside a write transaction. All links start null and any mix of them
 * may be set, so a caller must pick which owner to follow.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Image extends RealmObject
{
    /**
     * Realm keeps id unique among Image objects; inserting a second object with the same id fails
     * unless it is written with an update-style copy, which replaces the stored row.
     */
    @PrimaryKey
    private long    id;
    private String  caption;
    /**
     * Width and height are floats that default to 0 when unset, and nothing here rejects zero or
     * negative values, so any ratio computed from them must guard against division by zero.
     */
    private float   height;
    private String  image;
    private String  overlayText;
    // image ordering value
    private int     sortIndex;
    private float   width;

    /**
     * Each link below is an independent to-one reference that stays null until set; nothing here
     * requires exactly one of them to be filled.
     */
    private Advert  advert;
    private Category category;
    private Company company;
    private Product product;
    private SubProduct subProduct;
    private Subcategory subcategory;
    private Video video;
    private String detailText;

    /**
     * Free-text group key kept beside the two integer ordering fields; it may be null, and no code
     * here relates it to them or compares them.
     */
    private String sortGroup;
    // image group ordering value
    private int     sortGroupIndex;

    private boolean supplementary;

    /**
     * A second link to Category, separate from category, so one Image can point at two different
     * Category rows through the two fields.
     */
    private Category categoryOverview;

    private PromoProduct promoProduct;

    /**
     * Stack also holds an image link, and Realm does not keep the two directions in step, so each
     * side must be assigned on its own.
     */
    private Stack stack;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getOverlayText() {
        return overlayText;
    }

    public void setOverlayText(String overlayText) {
        this.overlayText = overlayText;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public Advert getAdvert() {
        return advert;
    }

    public void setAdvert(Advert advert) {
        this.advert = advert;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Subcategory getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(Subcategory subcategory) {
        this.subcategory = subcategory;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public String getDetailText() {
        return detailText;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public String getSortGroup() {
        return sortGroup;
    }

    public void setSortGroup(String sortGroup) {
        this.sortGroup = sortGroup;
    }

    public int getSortGroupIndex() {
        return sortGroupIndex;
    }

    public void setSortGroupIndex(int sortGroupIndex) {
        this.sortGroupIndex = sortGroupIndex;
    }

    public SubProduct getSubProduct() {
        return subProduct;
    }

    public void setSubProduct(SubProduct subProduct) {
        this.subProduct = subProduct;
    }

    public boolean isSupplementary() {
        return supplementary;
    }

    public void setSupplementary(boolean supplementary) {
        this.supplementary = supplementary;
    }

    public Category getCategoryOverview() {
        return categoryOverview;
    }

    public void setCategoryOverview(Category categoryOverview) {
        this.categoryOverview = categoryOverview;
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
}
