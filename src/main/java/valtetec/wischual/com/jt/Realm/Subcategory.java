package valtetec.wischual.com.jt.Realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a subcategory of a Category, linked to the companies that offer it.
 */
public class Subcategory extends RealmObject
{
    /**
     * Realm keeps one Subcategory per id.
     */
    @PrimaryKey
    private long id;
    private String name;

    /**
     * Set on the device when the user likes it. The sync does not set it.
     */
    private boolean liked;

    private Image image;
    /**
     * A link to the parent Category; it does not add this subcategory to any list on that
     * Category.
     */
    private Category parent;
    /**
     * Live and never null on a managed Subcategory; null on an unmanaged one until setCompanies is
     * called.
     */
    private RealmList<Company> companies;
    private RealmList<Stack> stacks;

    /**
     * Ignored by Realm. "Category - Subcategory", set at runtime for display.
     */
    @Ignore
    private String fullName;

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

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Category getParent() {
        return parent;
    }

    public void setParent(Category parent) {
        this.parent = parent;
    }

    public RealmList<Company> getCompanies() {
        return companies;
    }

    public void setCompanies(RealmList<Company> companies) {
        this.companies = companies;
    }

    public RealmList<Stack> getStacks() {
        return stacks;
    }

    public void setStacks(RealmList<Stack> stacks) {
        this.stacks = stacks;
    }

    /**
     * Null until setFullName is called on this instance; an object read again from Realm starts
     * with it null.
     */
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
