/*
 * Holds one address as a Realm row and ties it into the object graph. To-one links point at its
 * Appuser, City, Company and State, and a RealmList gathers the Transaction rows that use it.
 * shippingCity and shippingState are plain strings kept apart from the City and State links, and
 * nothing here keeps them in step. Every accessor is a plain get or set. Once the object is
 * managed, Realm routes each accessor through the database, so setters then need an open write
 * transaction on the owning thread.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a postal or shipping address. Company branches get theirs from the server, and
 * the user's own shipping addresses are kept locally with the shipping* fields.
 */
public class Address extends RealmObject
{
    /**
     * Unique key that Realm matches on for insert-or-update. A new object keeps the default 0
     * until setId is called, so two such objects would collide on the same key.
     */
    @PrimaryKey
    private long id;

    /**
     * Set when the user removes a local address that past transactions still point to.
     */
    private boolean appuserDeleted;
    private String branchName;
    private String countryCode;
    private String detail;
    private String label;
    /**
     * Primitive doubles, so an address never given coordinates reads 0.0 for both lat and lon
     * rather than null.
     */
    private double lat;
    private double lon;
    private String postCode;
    private String shippingCity;
    private String shippingNotes;
    private String shippingState;
    private String suburb;

    /**
     * To-one links, each null until set. Realm keeps no reverse side for them: setting appuser or
     * company here does not add this address to that object's addresses list, so callers update
     * both sides.
     */
    private Appuser appuser;
    private City city;
    private Company company;
    private State state;
    /**
     * Null on an unsaved object because the field has no initializer. Realm supplies an empty list
     * once the object is managed.
     */
    private RealmList<Transaction> transactions;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isAppuserDeleted() {
        return appuserDeleted;
    }

    public void setAppuserDeleted(boolean appuserDeleted) {
        this.appuserDeleted = appuserDeleted;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getShippingCity() {
        return shippingCity;
    }

    public void setShippingCity(String shippingCity) {
        this.shippingCity = shippingCity;
    }

    public String getShippingNotes() {
        return shippingNotes;
    }

    public void setShippingNotes(String shippingNotes) {
        this.shippingNotes = shippingNotes;
    }

    public String getShippingState() {
        return shippingState;
    }

    public void setShippingState(String shippingState) {
        this.shippingState = shippingState;
    }

    public String getSuburb() {
        return suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    public Appuser getAppuser() {
        return appuser;
    }

    public void setAppuser(Appuser appuser) {
        this.appuser = appuser;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public RealmList<Transaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(RealmList<Transaction> transactions) {
        this.transactions = transactions;
    }
}
