package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm model for an advert shown in the adverts pager, with its image, link and display dates.
 */
public class Advert extends RealmObject
{
    /**
     * The id is unique among adverts, so a second advert with the same id cannot be stored beside
     * this one.
     */
    @PrimaryKey
    private long id;
    private Date createdDate;
    /**
     * Dates are nullable here, unlike the primitive fields, so an advert may have no end date.
     */
    private Date toDate;
    private String weblink;
    private Image image;

    /**
     * When the advert was last shown to the user. It is stored locally and never comes from the
     * server.
     */
    private Date userDisplayDate;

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

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public String getWeblink() {
        return weblink;
    }

    public void setWeblink(String weblink) {
        this.weblink = weblink;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Date getUserDisplayDate() {
        return userDisplayDate;
    }

    /**
     * On a managed advert this runs only inside a write transaction.
     */
    public void setUserDisplayDate(Date userDisplayDate) {
        this.userDisplayDate = userDisplayDate;
    }
}
