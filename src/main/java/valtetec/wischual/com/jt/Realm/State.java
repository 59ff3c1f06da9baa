package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a state or province that addresses point to.
 */
public class State extends RealmObject
{
    /**
     * The id is the Realm primary key, so each state is stored once per id.
     */
    @PrimaryKey
    private long id;
    private String name;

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
}
