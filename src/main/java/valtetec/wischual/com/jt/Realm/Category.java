/*
 * Keeps one category row with its display fields, a main image, a list of subcategories and a list
 * of overview images. The owning company is held as a bare id, so reading it gives a number to
 * look up, and deleting that company leaves the value unchanged. Managed lists keep the order they
 * were filled in.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a top-level category with its subcategories and overview images.
 */
public class Category extends RealmObject
{
    @PrimaryKey
    private long id;
    private String color;
    private String name;
    /**
     * To-one link, null until set. Image rows can be shared, so deleting the image through another
     * owner also clears this link.
     */
    private Image image;
    private RealmList<Subcategory> subcategories;

    /**
     * The remote id of a company, not a link to a Company object.
     */
    private long company;
    private String overview;
    /**
     * Int codes whose meaning is set outside this class. Both read 0 until set.
     */
    private int showMode;
    private int sortOrder;
    private RealmList<Image> overviewImages;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public RealmList<Subcategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(RealmList<Subcategory> subcategories) {
        this.subcategories = subcategories;
    }

    public long getCompany() {
        return company;
    }

    public void setCompany(long company) {
        this.company = company;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public int getShowMode() {
        return showMode;
    }

    public void setShowMode(int showMode) {
        this.showMode = showMode;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public RealmList<Image> getOverviewImages() {
        return overviewImages;
    }

    public void setOverviewImages(RealmList<Image> overviewImages) {
        this.overviewImages = overviewImages;
    }
}
