/*
 * Stores one video entry as Realm fields (a caption, detail text, a URL string and two sort
 * numbers), with accessors that only read or write them.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a video of a company, product or sub-product.
 */
public class Video extends RealmObject
{
    @PrimaryKey
    private long id;
    private String caption;
    private String detailText;
    /**
     * A plain String that is not checked as a valid URL here.
     */
    private String url;
    /**
     * sortIndex and sortGroupIndex are two separate sort keys, and no code here orders by them.
     * Both start at 0, so rows where they were never set tie on both.
     */
    private int sortIndex;
    private int sortGroupIndex;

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

    public String getDetailText() {
        return detailText;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getSortGroupIndex() {
        return sortGroupIndex;
    }

    public void setSortGroupIndex(int sortGroupIndex) {
        this.sortGroupIndex = sortGroupIndex;
    }
}
