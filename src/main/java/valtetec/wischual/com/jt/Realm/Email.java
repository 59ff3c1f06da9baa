/*
 * Stores one email address as a Realm row with a branch name and label. The id is the key Realm
 * updates by, and no field here links the email back to the company whose emails list holds it.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for an email address of a company branch.
 */
public class Email extends RealmObject
{
    @PrimaryKey
    private long id;
    private String address;
    private String branchName;
    private String label;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
}
