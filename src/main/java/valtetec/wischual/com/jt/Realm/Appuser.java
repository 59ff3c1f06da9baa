/*
 * Stores the user's profile fields, and the list of addresses they own, as one Realm row. With no
 * @PrimaryKey, copyToRealmOrUpdate and insertOrUpdate cannot be used on it, and each copyToRealm
 * call adds a new row rather than replacing one.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm model for the app's user. Only one is created, and it has no primary key.
 */
public class Appuser extends RealmObject
{
    /**
     * Title as an int code.
     */
    private int title;
    private String name;
    private String surname;
    private String email;
    private String telephone;

    /**
     * Stored apart from Address.appuser, so adding an Address here does not set that address's
     * appuser link.
     */
    private RealmList<Address> addresses;

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public RealmList<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(RealmList<Address> addresses) {
        this.addresses = addresses;
    }
}
