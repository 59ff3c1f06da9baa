/*
 * Stores a company as one Realm row, along with lists of its addresses, emails, images, products,
 * socials, subcategories, telephones, videos and linked Stack rows. The @Ignore fields are scratch
 * values that callers fill on one Java instance. Because they live only on that instance, a
 * company read again from Realm starts with null and zero there, so they must be filled after each
 * query and before sorting or display.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm model for a company with its contact details, media, products and subcategories.
 */
public class Company extends RealmObject
{
    /**
     * Key that Realm matches on. Writing a company with an existing id through copyToRealmOrUpdate
     * replaces every stored field, including liked, with the values on the incoming object.
     */
    @PrimaryKey
    private long id;
    private boolean active;
    private Date createdDate;

    /**
     * Set on the device when the user likes it. The sync does not set it.
     */
    private boolean liked;
    private Date modifiedDate;
    private String name;
    private boolean onlineOnly;
    private String overview;
    private String weblink;

    /**
     * Each list is null on an unsaved company and empty once Realm manages it. Removing an entry
     * drops only the link. Deleting the linked row elsewhere also removes it from these lists.
     */
    private RealmList<Address> addresses;
    private RealmList<Email> emails;
    private RealmList<Image> images;
    /**
     * Independent of Product.company: Realm fills neither from the other, so adding a product here
     * leaves that product's company link as it was.
     */
    private RealmList<Product> products;
    private RealmList<Social> socials;
    private RealmList<Subcategory> subcategories;
    private RealmList<Telephone> telephones;
    private RealmList<Video> videos;

    /**
     * A company never given an order reads 0 and ties with every other such company when sorted on
     * this field.
     */
    private int sortOrder;
    /**
     * Links to Stack rows under the field name stored in the schema. Renaming the field changes
     * the schema and needs a Realm migration.
     */
    private RealmList<Stack> associatedStackMOs;

    /**
     * Values below are ignored by Realm. They are set at runtime for lists and searches and are
     * never saved.
     */
    @Ignore
    private Image primaryImage;
    /**
     * Not derived from name by this class, so after setName it keeps whatever was last set.
     */
    @Ignore
    private String indexLetter;
    @Ignore
    private String citiesDescription;
    @Ignore
    private String subcategoriesDescription;
    /**
     * 0 until set, which cannot be told from a real distance of 0. Sorting by it needs every
     * instance in the list set first.
     */
    @Ignore
    private float distanceMFromCurrentLocation;
    /**
     * 0.0 on each fresh instance. A search must set it on the same objects it then ranks, because
     * a new query returns new instances.
     */
    @Ignore
    private double searchScore;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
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

    public boolean isOnlineOnly() {
        return onlineOnly;
    }

    public void setOnlineOnly(boolean onlineOnly) {
        this.onlineOnly = onlineOnly;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public String getWeblink() {
        return weblink;
    }

    public void setWeblink(String weblink) {
        this.weblink = weblink;
    }

    public RealmList<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(RealmList<Address> addresses) {
        this.addresses = addresses;
    }

    public RealmList<Email> getEmails() {
        return emails;
    }

    public void setEmails(RealmList<Email> emails) {
        this.emails = emails;
    }

    public RealmList<Image> getImages() {
        return images;
    }

    public void setImages(RealmList<Image> images) {
        this.images = images;
    }

    public RealmList<Product> getProducts() {
        return products;
    }

    public void setProducts(RealmList<Product> products) {
        this.products = products;
    }

    public RealmList<Social> getSocials() {
        return socials;
    }

    public void setSocials(RealmList<Social> socials) {
        this.socials = socials;
    }

    public RealmList<Subcategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(RealmList<Subcategory> subcategories) {
        this.subcategories = subcategories;
    }

    public RealmList<Telephone> getTelephones() {
        return telephones;
    }

    public void setTelephones(RealmList<Telephone> telephones) {
        this.telephones = telephones;
    }

    public RealmList<Video> getVideos() {
        return videos;
    }

    public void setVideos(RealmList<Video> videos) {
        this.videos = videos;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public RealmList<Stack> getAssociatedStackMOs() {
        return associatedStackMOs;
    }

    public void setAssociatedStackMOs(RealmList<Stack> associatedStackMOs) {
        this.associatedStackMOs = associatedStackMOs;
    }

    public Image getPrimaryImage() {
        return primaryImage;
    }

    public void setPrimaryImage(Image primaryImage) {
        this.primaryImage = primaryImage;
    }

    public String getIndexLetter() {
        return indexLetter;
    }

    public void setIndexLetter(String indexLetter) {
        this.indexLetter = indexLetter;
    }

    public String getCitiesDescription() {
        return citiesDescription;
    }

    public void setCitiesDescription(String citiesDescription) {
        this.citiesDescription = citiesDescription;
    }

    public String getSubcategoriesDescription() {
        return subcategoriesDescription;
    }

    public void setSubcategoriesDescription(String subcategoriesDescription) {
        this.subcategoriesDescription = subcategoriesDescription;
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
