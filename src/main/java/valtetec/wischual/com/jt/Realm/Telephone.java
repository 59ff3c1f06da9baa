/*
 * Stores one phone entry of a branch as Realm fields with plain accessors. The branch is named by
 * text rather than linked, and label is an unchecked string.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a telephone number of a company branch.
 */
public class Telephone extends RealmObject
{
    @PrimaryKey
    private long id;
    private String branchName;
    private String label;
    /**
     * Kept as a String, so leading zeros and symbols such as + survive exactly as set.
     */
    private String number;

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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
