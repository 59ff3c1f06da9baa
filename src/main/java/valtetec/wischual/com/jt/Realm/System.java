package valtetec.wischual.com.jt.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for one system setting sent by the server as a key and a value.
 */
public class System extends RealmObject
{
    /**
     * Rows are unique by id only.
     */
    @PrimaryKey
    private long id;
    /**
     * The key is not the primary key, so Realm does not stop two rows from having the same key.
     */
    private String key;
    private String value;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
