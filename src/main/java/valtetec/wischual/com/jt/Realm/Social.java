/*
 * Holds one social account of a branch as plain Realm fields, with accessors that only read or
 * write a field. The branch is named by text rather than linked, and the network is told apart by
 * the label string alone.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a social media account of a company branch.
 */
public class Social extends RealmObject
{
    /**
     * Realm primary key, so only one Social row can hold a given id; copyToRealmOrUpdate with an
     * existing id overwrites that row instead of adding another.
     */
    @PrimaryKey
    private long id;
    private String branchName;

    /**
     * The network as a code: "0" Facebook, "1" Twitter, "2" Instagram.
     */
    private String label;
    private String username;
    private String weblink;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getWeblink() {
        return weblink;
    }

    public void setWeblink(String weblink) {
        this.weblink = weblink;
    }
}
