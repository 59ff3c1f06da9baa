/*
 * Binds Address objects to rows of the storage table "class_Address", so that reading or writing a
 * field reads or writes a column of the bound row instead of a Java field. AddressColumnInfo
 * resolves each field's column index once, and every getter and setter goes through those indexes.
 * The static methods do four jobs: initTable creates the table, validateTable checks an existing
 * file against the expected schema, two methods build or update rows from JSON, and copyOrUpdate
 * with copy and update moves plain Address objects into a Realm. The JSON and copy paths recurse
 * into the linked Appuser, City, Company, State and Transaction objects through their proxy
 * classes. A shared cache map lets each source object map to only one managed row during a copy.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import valtetec.wischual.com.jt.Realm.Address;
import valtetec.wischual.com.jt.Realm.Appuser;
import valtetec.wischual.com.jt.Realm.City;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.State;
import valtetec.wischual.com.jt.Realm.Transaction;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides every Address accessor so that values live in the bound row, reached through the
 * inherited realm and row fields. Equality and hashing identify a proxy by its Realm path, table
 * name and row index, not by its field values.
 */
public class AddressRealmProxy extends Address implements RealmObjectProxy {

    /**
     * Holds the column position of each of the 18 Address fields for one table. validateTable
     * builds it once, and the constructor receives it, so accessors never look up columns by name.
     * Its field set must stay in step with FIELD_NAMES, the columns added by initTable and the
     * count of 18 checked in validateTable.
     */
    static final class AddressColumnInfo extends ColumnInfo {

        /**
         * Each index is found by column name, not by declaration order, so a file whose columns
         * sit in another order still maps correctly. For a table made by initTable, id is column
         * 0, suburb is column 12 and transactions is column 17.
         */
        public final long idIndex;
        public final long appuserDeletedIndex;
        public final long branchNameIndex;
        public final long countryCodeIndex;
        public final long detailIndex;
        public final long labelIndex;
        public final long latIndex;
        public final long lonIndex;
        public final long postCodeIndex;
        public final long shippingCityIndex;
        public final long shippingNotesIndex;
        public final long shippingStateIndex;
        public final long suburbIndex;
        public final long appuserIndex;
        public final long cityIndex;
        public final long companyIndex;
        public final long stateIndex;
        public final long transactionsIndex;

        /**
         * Looks up each field's column by name in the given table and keeps the result both in a
         * final field and in a name-to-index map. The path and the class name "Address" go to
         * getValidColumnIndex with each lookup.
         */
        AddressColumnInfo(String path, Table table) {
            // The capacity of 18 equals the number of fields. Adding a field means changing this
            // number together with the counts in validateTable.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(18);
            this.idIndex = getValidColumnIndex(path, table, "Address", "id");
            indicesMap.put("id", this.idIndex);
            this.appuserDeletedIndex = getValidColumnIndex(path, table, "Address", "appuserDeleted");
            indicesMap.put("appuserDeleted", this.appuserDeletedIndex);
            this.branchNameIndex = getValidColumnIndex(path, table, "Address", "branchName");
            indicesMap.put("branchName", this.branchNameIndex);
            this.countryCodeIndex = getValidColumnIndex(path, table, "Address", "countryCode");
            indicesMap.put("countryCode", this.countryCodeIndex);
            this.detailIndex = getValidColumnIndex(path, table, "Address", "detail");
            indicesMap.put("detail", this.detailIndex);
            this.labelIndex = getValidColumnIndex(path, table, "Address", "label");
            indicesMap.put("label", this.labelIndex);
            this.latIndex = getValidColumnIndex(path, table, "Address", "lat");
            indicesMap.put("lat", this.latIndex);
            this.lonIndex = getValidColumnIndex(path, table, "Address", "lon");
            indicesMap.put("lon", this.lonIndex);
            this.postCodeIndex = getValidColumnIndex(path, table, "Address", "postCode");
            indicesMap.put("postCode", this.postCodeIndex);
            this.shippingCityIndex = getValidColumnIndex(path, table, "Address", "shippingCity");
            indicesMap.put("shippingCity", this.shippingCityIndex);
            this.shippingNotesIndex = getValidColumnIndex(path, table, "Address", "shippingNotes");
            indicesMap.put("shippingNotes", this.shippingNotesIndex);
            this.shippingStateIndex = getValidColumnIndex(path, table, "Address", "shippingState");
            indicesMap.put("shippingState", this.shippingStateIndex);
            this.suburbIndex = getValidColumnIndex(path, table, "Address", "suburb");
            indicesMap.put("suburb", this.suburbIndex);
            this.appuserIndex = getValidColumnIndex(path, table, "Address", "appuser");
            indicesMap.put("appuser", this.appuserIndex);
            this.cityIndex = getValidColumnIndex(path, table, "Address", "city");
            indicesMap.put("city", this.cityIndex);
            this.companyIndex = getValidColumnIndex(path, table, "Address", "company");
            indicesMap.put("company", this.companyIndex);
            this.stateIndex = getValidColumnIndex(path, table, "Address", "state");
            indicesMap.put("state", this.stateIndex);
            this.transactionsIndex = getValidColumnIndex(path, table, "Address", "transactions");
            indicesMap.put("transactions", this.transactionsIndex);

            // Registers the name-to-index map with the ColumnInfo base class once every lookup has
            // succeeded. If a lookup throws, this line is never reached.
            setIndicesMap(indicesMap);
        }
    }

    /**
     * Column positions used by every accessor. The constructor casts the generic ColumnInfo it
     * receives, so passing the info of another class fails there with a ClassCastException.
     */
    private final AddressColumnInfo columnInfo;


    /**
     * Built on the first call to getTransactions and returned by every later call on the same
     * proxy. Only getTransactions assigns this field.
     */
    private RealmList<Transaction> transactionsRealmList;

    /**
     * Field names in the same order in which initTable adds the columns. The list is wrapped as
     * unmodifiable, so callers of getFieldNames can read it but any attempt to change it throws
     * UnsupportedOperationException.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("appuserDeleted");
        fieldNames.add("branchName");
        fieldNames.add("countryCode");
        fieldNames.add("detail");
        fieldNames.add("label");
        fieldNames.add("lat");
        fieldNames.add("lon");
        fieldNames.add("postCode");
        fieldNames.add("shippingCity");
        fieldNames.add("shippingNotes");
        fieldNames.add("shippingState");
        fieldNames.add("suburb");
        fieldNames.add("appuser");
        fieldNames.add("city");
        fieldNames.add("company");
        fieldNames.add("state");
        fieldNames.add("transactions");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Sets only the column info. Callers must assign the realm and row fields before calling any
     * accessor, as createOrUpdateUsingJsonObject and copyOrUpdate do right after constructing a
     * proxy.
     */
    AddressRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (AddressColumnInfo) columnInfo;
    }

    @SuppressWarnings("cast")
    public long getId() {
        // Every getter and setter in this class calls realm.checkIfValid() before it touches the
        // row, so each access is gated by that check.
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.idIndex);
    }

    /**
     * Writes the primary key column directly. This method does not check that the new id is
     * unique.
     */
    public void setId(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.idIndex, value);
    }

    @SuppressWarnings("cast")
    public boolean isAppuserDeleted() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(columnInfo.appuserDeletedIndex);
    }

    public void setAppuserDeleted(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.appuserDeletedIndex, value);
    }

    @SuppressWarnings("cast")
    public String getBranchName() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.branchNameIndex);
    }

    public void setBranchName(String value) {
        realm.checkIfValid();
        // The string columns are created nullable in initTable, and validateTable requires them to
        // be nullable, so null is stored as a real null through setNull. The early return keeps
        // setString from ever receiving null. The other string setters below follow the same
        // pattern.
        if (value == null) {
            row.setNull(columnInfo.branchNameIndex);
            return;
        }
        row.setString(columnInfo.branchNameIndex, value);
    }

    @SuppressWarnings("cast")
    public String getCountryCode() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.countryCodeIndex);
    }

    public void setCountryCode(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.countryCodeIndex);
            return;
        }
        row.setString(columnInfo.countryCodeIndex, value);
    }

    @SuppressWarnings("cast")
    public String getDetail() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.detailIndex);
    }

    public void setDetail(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.detailIndex);
            return;
        }
        row.setString(columnInfo.detailIndex, value);
    }

    @SuppressWarnings("cast")
    public String getLabel() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.labelIndex);
    }

    public void setLabel(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.labelIndex);
            return;
        }
        row.setString(columnInfo.labelIndex, value);
    }

    /**
     * lat and lon are double columns created non-nullable, so this getter has no null path and
     * always returns a number.
     */
    @SuppressWarnings("cast")
    public double getLat() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.latIndex);
    }

    public void setLat(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.latIndex, value);
    }

    @SuppressWarnings("cast")
    public double getLon() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.lonIndex);
    }

    public void setLon(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.lonIndex, value);
    }

    @SuppressWarnings("cast")
    public String getPostCode() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.postCodeIndex);
    }

    public void setPostCode(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.postCodeIndex);
            return;
        }
        row.setString(columnInfo.postCodeIndex, value);
    }

    @SuppressWarnings("cast")
    public String getShippingCity() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.shippingCityIndex);
    }

    public void setShippingCity(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.shippingCityIndex);
            return;
        }
        row.setString(columnInfo.shippingCityIndex, value);
    }

    @SuppressWarnings("cast")
    public String getShippingNotes() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.shippingNotesIndex);
    }

    public void setShippingNotes(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.shippingNotesIndex);
            return;
        }
        row.setString(columnInfo.shippingNotesIndex, value);
    }

    @SuppressWarnings("cast")
    public String getShippingState() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.shippingStateIndex);
    }

    public void setShippingState(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.shippingStateIndex);
            return;
        }
        row.setString(columnInfo.shippingStateIndex, value);
    }

    @SuppressWarnings("cast")
    public String getSuburb() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.suburbIndex);
    }

    public void setSuburb(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.suburbIndex);
            return;
        }
        row.setString(columnInfo.suburbIndex, value);
    }

    /**
     * Returns null when the link column is empty. Otherwise it asks realm.get for the Appuser at
     * the row index stored in the link. The City, Company and State getters below work the same
     * way against their own tables.
     */
    @SuppressWarnings("cast")
    public Appuser getAppuser() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.appuserIndex)) {
            return null;
        }
        return realm.get(Appuser.class, row.getLink(columnInfo.appuserIndex));
    }

    /**
     * null clears the link. Any other value must be a managed, valid object from this same Realm
     * instance, or an IllegalArgumentException is thrown before anything is written.
     */
    public void setAppuser(Appuser value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.appuserIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        // Realm instances are compared by reference here. An object managed by another instance
        // opened on the same file is rejected, whereas copyOrUpdate compares instances by path.
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        // Only the target's row index is stored. The table the link points into was fixed when
        // initTable added the column.
        row.setLink(columnInfo.appuserIndex, value.row.getIndex());
    }

    @SuppressWarnings("cast")
    public City getCity() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.cityIndex)) {
            return null;
        }
        return realm.get(City.class, row.getLink(columnInfo.cityIndex));
    }

    /**
     * Same rules as setAppuser: null clears the link, and a non-null City must be valid and belong
     * to this Realm instance.
     */
    public void setCity(City value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.cityIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.cityIndex, value.row.getIndex());
    }

    @SuppressWarnings("cast")
    public Company getCompany() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.companyIndex)) {
            return null;
        }
        return realm.get(Company.class, row.getLink(columnInfo.companyIndex));
    }

    /**
     * Same rules as setAppuser, applied to the company link column.
     */
    public void setCompany(Company value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.companyIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.companyIndex, value.row.getIndex());
    }

    @SuppressWarnings("cast")
    public State getState() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.stateIndex)) {
            return null;
        }
        return realm.get(State.class, row.getLink(columnInfo.stateIndex));
    }

    /**
     * Same rules as setAppuser, applied to the state link column.
     */
    public void setState(State value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.stateIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.stateIndex, value.row.getIndex());
    }

    @SuppressWarnings("cast")
    public RealmList<Transaction> getTransactions() {
        // Checked before the cache is used, so even a cached list is returned only after the Realm
        // check passes.
        realm.checkIfValid();
        // use the cached value if available
        if (transactionsRealmList != null) {
            return transactionsRealmList;
        } else {
            // On the first call, fetches the link list for the transactions column and wraps it
            // together with the Transaction class and this realm, so that its elements come back
            // as Transaction objects.
            LinkView linkView = row.getLinkList(columnInfo.transactionsIndex);
            transactionsRealmList = new RealmList<Transaction>(Transaction.class, linkView, realm);
            return transactionsRealmList;
        }
    }

    /**
     * Replaces the whole list. The existing links are removed first, then each element of value is
     * checked and appended by row index, keeping its order.
     */
    public void setTransactions(RealmList<Transaction> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.transactionsIndex);
        // The clear runs before the null check, so passing null leaves an empty list rather than
        // the old one. If an element fails a check partway through, the list keeps the elements
        // appended before it.
        links.clear();
        if (value == null) {
            return;
        }
        // Each element must be valid and belong to this same Realm instance, compared by reference
        // as in setAppuser. Duplicates are not filtered, so the same Transaction given twice is
        // linked twice.
        for (RealmObject linkedObject : value) {
            if (!linkedObject.isValid()) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            if (linkedObject.realm != realm) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Creates the table and its 18 columns only when "class_Address" does not exist yet. Otherwise
     * it returns the existing table unchanged and leaves schema checking to validateTable. Scalar
     * columns come first and link columns last, giving indexes 0 to 12 for scalars and 13 to 17
     * for links.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Address")) {
            Table table = transaction.getTable("class_Address");
            // In addColumn, the last argument is nullability. id, appuserDeleted, lat and lon are
            // not nullable, and every string column is nullable, which is what validateTable later
            // checks.
            table.addColumn(RealmFieldType.INTEGER, "id", false);
            table.addColumn(RealmFieldType.BOOLEAN, "appuserDeleted", false);
            table.addColumn(RealmFieldType.STRING, "branchName", true);
            table.addColumn(RealmFieldType.STRING, "countryCode", true);
            table.addColumn(RealmFieldType.STRING, "detail", true);
            table.addColumn(RealmFieldType.STRING, "label", true);
            table.addColumn(RealmFieldType.DOUBLE, "lat", false);
            table.addColumn(RealmFieldType.DOUBLE, "lon", false);
            table.addColumn(RealmFieldType.STRING, "postCode", true);
            table.addColumn(RealmFieldType.STRING, "shippingCity", true);
            table.addColumn(RealmFieldType.STRING, "shippingNotes", true);
            table.addColumn(RealmFieldType.STRING, "shippingState", true);
            table.addColumn(RealmFieldType.STRING, "suburb", true);
            // A link column needs its target table to exist, so a missing target class is created
            // first through that class's own initTable.
            if (!transaction.hasTable("class_Appuser")) {
                AppuserRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "appuser", transaction.getTable("class_Appuser"));
            if (!transaction.hasTable("class_City")) {
                CityRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "city", transaction.getTable("class_City"));
            if (!transaction.hasTable("class_Company")) {
                CompanyRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "company", transaction.getTable("class_Company"));
            if (!transaction.hasTable("class_State")) {
                StateRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "state", transaction.getTable("class_State"));
            if (!transaction.hasTable("class_Transaction")) {
                TransactionRealmProxy.initTable(transaction);
            }
            // LIST makes transactions a many-link column, while appuser, city, company and state
            // are OBJECT single links.
            table.addColumnLink(RealmFieldType.LIST, "transactions", transaction.getTable("class_Transaction"));
            // The search index and the primary key on id are both required by validateTable.
            // Removing either here would make the next validation of this file throw.
            table.addSearchIndex(table.getColumnIndex("id"));
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_Address");
    }

    /**
     * Checks that the stored Address table matches this class exactly and returns the resolved
     * column indexes. The checks run in order: the table exists, it has exactly 18 columns, then
     * for each field its presence, its type and its nullability. id must also be the primary key
     * and carry a search index, and each link must point at an existing table with the same
     * schema. The first mismatch throws RealmMigrationNeededException with the file path.
     */
    public static AddressColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Address")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Address class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Address");
        // Runs before any check by name. A file with one extra column reports 19 here, even if all
        // 18 expected fields are present.
        if (table.getColumnCount() != 18) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 18 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Because the count is already known to be exactly 18, this loop records the name and type
        // of every column in the table.
        for (long i = 0; i < 18; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the per-field checks below, so its lookups of all 18 names by column name
        // happen before the containsKey tests.
        final AddressColumnInfo columnInfo = new AddressColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'id' in existing Realm file.");
        }
        // Primitive fields (id, appuserDeleted, lat, lon) must be stored in non-nullable columns,
        // so a nullable column for one of them fails validation.
        if (table.isColumnNullable(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'id' does support null values in the existing Realm file. Use corresponding boxed type for field 'id' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // The table's primary key must be exactly the id column. A table with no primary key, or
        // with a different key column, fails here.
        if (table.getPrimaryKey() != table.getColumnIndex("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'id' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("id"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("appuserDeleted")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'appuserDeleted' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("appuserDeleted") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'appuserDeleted' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.appuserDeletedIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'appuserDeleted' does support null values in the existing Realm file. Use corresponding boxed type for field 'appuserDeleted' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("branchName")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'branchName' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("branchName") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'branchName' in existing Realm file.");
        }
        // The string fields must be stored in nullable columns, the opposite of the primitive
        // fields. A non-nullable string column fails here.
        if (!table.isColumnNullable(columnInfo.branchNameIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'branchName' is required. Either set @Required to field 'branchName' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("countryCode")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'countryCode' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("countryCode") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'countryCode' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.countryCodeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'countryCode' is required. Either set @Required to field 'countryCode' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("detail")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'detail' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("detail") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'detail' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.detailIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'detail' is required. Either set @Required to field 'detail' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("label")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'label' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("label") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'label' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.labelIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'label' is required. Either set @Required to field 'label' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("lat")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'lat' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("lat") != RealmFieldType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'lat' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.latIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'lat' does support null values in the existing Realm file. Use corresponding boxed type for field 'lat' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("lon")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'lon' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("lon") != RealmFieldType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'lon' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.lonIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'lon' does support null values in the existing Realm file. Use corresponding boxed type for field 'lon' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("postCode")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'postCode' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("postCode") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'postCode' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.postCodeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'postCode' is required. Either set @Required to field 'postCode' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("shippingCity")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'shippingCity' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("shippingCity") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'shippingCity' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.shippingCityIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'shippingCity' is required. Either set @Required to field 'shippingCity' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("shippingNotes")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'shippingNotes' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("shippingNotes") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'shippingNotes' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.shippingNotesIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'shippingNotes' is required. Either set @Required to field 'shippingNotes' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("shippingState")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'shippingState' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("shippingState") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'shippingState' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.shippingStateIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'shippingState' is required. Either set @Required to field 'shippingState' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("suburb")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'suburb' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("suburb") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'suburb' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.suburbIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'suburb' is required. Either set @Required to field 'suburb' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("appuser")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'appuser' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("appuser") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Appuser' for field 'appuser'");
        }
        if (!transaction.hasTable("class_Appuser")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Appuser' for field 'appuser'");
        }
        // Besides a link column of the right type, the target table must exist and have the same
        // schema as the table the link column points to.
        Table table_3 = transaction.getTable("class_Appuser");
        if (!table.getLinkTarget(columnInfo.appuserIndex).hasSameSchema(table_3)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'appuser': '" + table.getLinkTarget(columnInfo.appuserIndex).getName() + "' expected - was '" + table_3.getName() + "'");
        }
        if (!columnTypes.containsKey("city")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'city' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("city") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'City' for field 'city'");
        }
        if (!transaction.hasTable("class_City")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_City' for field 'city'");
        }
        Table table_4 = transaction.getTable("class_City");
        if (!table.getLinkTarget(columnInfo.cityIndex).hasSameSchema(table_4)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'city': '" + table.getLinkTarget(columnInfo.cityIndex).getName() + "' expected - was '" + table_4.getName() + "'");
        }
        if (!columnTypes.containsKey("company")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'company' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("company") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Company' for field 'company'");
        }
        if (!transaction.hasTable("class_Company")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Company' for field 'company'");
        }
        Table table_5 = transaction.getTable("class_Company");
        if (!table.getLinkTarget(columnInfo.companyIndex).hasSameSchema(table_5)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'company': '" + table.getLinkTarget(columnInfo.companyIndex).getName() + "' expected - was '" + table_5.getName() + "'");
        }
        if (!columnTypes.containsKey("state")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'state' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("state") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'State' for field 'state'");
        }
        if (!transaction.hasTable("class_State")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_State' for field 'state'");
        }
        Table table_6 = transaction.getTable("class_State");
        if (!table.getLinkTarget(columnInfo.stateIndex).hasSameSchema(table_6)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'state': '" + table.getLinkTarget(columnInfo.stateIndex).getName() + "' expected - was '" + table_6.getName() + "'");
        }
        if (!columnTypes.containsKey("transactions")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'transactions'");
        }
        if (columnTypes.get("transactions") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Transaction' for field 'transactions'");
        }
        if (!transaction.hasTable("class_Transaction")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Transaction' for field 'transactions'");
        }
        Table table_7 = transaction.getTable("class_Transaction");
        // The transactions list gets the same target-table check as the single links.
        if (!table.getLinkTarget(columnInfo.transactionsIndex).hasSameSchema(table_7)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'transactions': '" + table.getLinkTarget(columnInfo.transactionsIndex).getName() + "' expected - was '" + table_7.getName() + "'");
        }
        return columnInfo;
    }

    /**
     * Returns the shared unmodifiable list itself, not a copy.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Applies a JSONObject to one Address row and returns its proxy. When update is true and a
     * non-null id is present, the row with that primary key is reused if found. Otherwise a new
     * row is created. Only keys present in the JSON are written, so absent keys leave existing
     * values untouched. For example, with update true, {"id":5,"label":null} and an existing row
     * 5, only row 5's id and label change, and label becomes null.
     */
    public static Address createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Address obj = null;
        if (update) {
            Table table = realm.getTable(Address.class);
            long pkColumnIndex = table.getPrimaryKey();
            // -1 stands for "no row found", both when id is missing or null and when findFirstLong
            // finds no match.
            long rowIndex = -1L;
            if (!json.isNull("id")) {
                rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
            }
            if (rowIndex != -1L) {
                // The proxy is built by hand and then given its realm and row, the order the
                // constructor requires.
                obj = new AddressRealmProxy(realm.schema.getColumnInfo(Address.class));
                obj.realm = realm;
                obj.row = table.getUncheckedRow(rowIndex);
            }
        }
        if (obj == null) {
            // With no reused row, the object is created with the JSON id as primary key when one
            // is given. An explicit null id reaches createObject with a null key, and the null
            // check below then throws only after that object has been created.
            if (json.has("id")) {
                if (json.isNull("id")) {
                    obj = realm.createObject(Address.class, null);
                } else {
                    obj = realm.createObject(Address.class, json.getLong("id"));
                }
            } else {
                obj = realm.createObject(Address.class);
            }
        }
        // id is written again even when the row was just found or created with this same id, so in
        // those cases the value does not change.
        if (json.has("id")) {
            if (json.isNull("id")) {
                throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
            } else {
                obj.setId((long) json.getLong("id"));
            }
        }
        // appuserDeleted, lat and lon cannot hold null, so a JSON null for any of them throws
        // IllegalArgumentException. A missing key is simply skipped.
        if (json.has("appuserDeleted")) {
            if (json.isNull("appuserDeleted")) {
                throw new IllegalArgumentException("Trying to set non-nullable field appuserDeleted to null.");
            } else {
                obj.setAppuserDeleted((boolean) json.getBoolean("appuserDeleted"));
            }
        }
        if (json.has("branchName")) {
            if (json.isNull("branchName")) {
                obj.setBranchName(null);
            } else {
                obj.setBranchName((java.lang.String) json.getString("branchName"));
            }
        }
        if (json.has("countryCode")) {
            if (json.isNull("countryCode")) {
                obj.setCountryCode(null);
            } else {
                obj.setCountryCode((java.lang.String) json.getString("countryCode"));
            }
        }
        if (json.has("detail")) {
            if (json.isNull("detail")) {
                obj.setDetail(null);
            } else {
                obj.setDetail((java.lang.String) json.getString("detail"));
            }
        }
        if (json.has("label")) {
            if (json.isNull("label")) {
                obj.setLabel(null);
            } else {
                obj.setLabel((java.lang.String) json.getString("label"));
            }
        }
        if (json.has("lat")) {
            if (json.isNull("lat")) {
                throw new IllegalArgumentException("Trying to set non-nullable field lat to null.");
            } else {
                obj.setLat((double) json.getDouble("lat"));
            }
        }
        if (json.has("lon")) {
            if (json.isNull("lon")) {
                throw new IllegalArgumentException("Trying to set non-nullable field lon to null.");
            } else {
                obj.setLon((double) json.getDouble("lon"));
            }
        }
        if (json.has("postCode")) {
            if (json.isNull("postCode")) {
                obj.setPostCode(null);
            } else {
                obj.setPostCode((java.lang.String) json.getString("postCode"));
            }
        }
        if (json.has("shippingCity")) {
            if (json.isNull("shippingCity")) {
                obj.setShippingCity(null);
            } else {
                obj.setShippingCity((java.lang.String) json.getString("shippingCity"));
            }
        }
        if (json.has("shippingNotes")) {
            if (json.isNull("shippingNotes")) {
                obj.setShippingNotes(null);
            } else {
                obj.setShippingNotes((java.lang.String) json.getString("shippingNotes"));
            }
        }
        if (json.has("shippingState")) {
            if (json.isNull("shippingState")) {
                obj.setShippingState(null);
            } else {
                obj.setShippingState((java.lang.String) json.getString("shippingState"));
            }
        }
        if (json.has("suburb")) {
            if (json.isNull("suburb")) {
                obj.setSuburb(null);
            } else {
                obj.setSuburb((java.lang.String) json.getString("suburb"));
            }
        }
        if (json.has("appuser")) {
            if (json.isNull("appuser")) {
                obj.setAppuser(null);
            } else {
                // The nested object goes through Appuser's own JSON method with the same update
                // flag, so it can likewise reuse an existing row by key before it is linked.
                Appuser appuserObj = AppuserRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("appuser"), update);
                obj.setAppuser(appuserObj);
            }
        }
        if (json.has("city")) {
            if (json.isNull("city")) {
                obj.setCity(null);
            } else {
                City cityObj = CityRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("city"), update);
                obj.setCity(cityObj);
            }
        }
        if (json.has("company")) {
            if (json.isNull("company")) {
                obj.setCompany(null);
            } else {
                Company companyObj = CompanyRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("company"), update);
                obj.setCompany(companyObj);
            }
        }
        if (json.has("state")) {
            if (json.isNull("state")) {
                obj.setState(null);
            } else {
                State stateObj = StateRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("state"), update);
                obj.setState(stateObj);
            }
        }
        if (json.has("transactions")) {
            if (json.isNull("transactions")) {
                obj.setTransactions(null);
            } else {
                // The current list is emptied first, so the JSON array replaces the list instead
                // of extending it. An empty array therefore leaves an empty list.
                obj.getTransactions().clear();
                JSONArray array = json.getJSONArray("transactions");
                for (int i = 0; i < array.length(); i++) {
                    // Each array element must be a JSON object, since getJSONObject throws
                    // JSONException otherwise. Elements are appended in array order.
                    Transaction item = TransactionRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getTransactions().add(item);
                }
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object from a stream into a newly created Address. This method has no update
     * path and no primary-key lookup, and it accepts the object's keys in any order. The reader
     * must be positioned at the start of the object, and it is left just past the object's end.
     */
    @SuppressWarnings("cast")
    public static Address createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // Created without a key value before anything is read, because the id may appear anywhere
        // in the stream. The id column is written only when the "id" name is reached.
        Address obj = realm.createObject(Address.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                if (reader.peek() == JsonToken.NULL) {
                    // The null is consumed before the throw, so the reader sits after the value
                    // rather than on it.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
                } else {
                    obj.setId((long) reader.nextLong());
                }
            } else if (name.equals("appuserDeleted")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field appuserDeleted to null.");
                } else {
                    obj.setAppuserDeleted((boolean) reader.nextBoolean());
                }
            } else if (name.equals("branchName")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setBranchName(null);
                } else {
                    obj.setBranchName((java.lang.String) reader.nextString());
                }
            } else if (name.equals("countryCode")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setCountryCode(null);
                } else {
                    obj.setCountryCode((java.lang.String) reader.nextString());
                }
            } else if (name.equals("detail")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setDetail(null);
                } else {
                    obj.setDetail((java.lang.String) reader.nextString());
                }
            } else if (name.equals("label")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setLabel(null);
                } else {
                    obj.setLabel((java.lang.String) reader.nextString());
                }
            } else if (name.equals("lat")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field lat to null.");
                } else {
                    obj.setLat((double) reader.nextDouble());
                }
            } else if (name.equals("lon")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field lon to null.");
                } else {
                    obj.setLon((double) reader.nextDouble());
                }
            } else if (name.equals("postCode")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setPostCode(null);
                } else {
                    obj.setPostCode((java.lang.String) reader.nextString());
                }
            } else if (name.equals("shippingCity")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setShippingCity(null);
                } else {
                    obj.setShippingCity((java.lang.String) reader.nextString());
                }
            } else if (name.equals("shippingNotes")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setShippingNotes(null);
                } else {
                    obj.setShippingNotes((java.lang.String) reader.nextString());
                }
            } else if (name.equals("shippingState")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setShippingState(null);
                } else {
                    obj.setShippingState((java.lang.String) reader.nextString());
                }
            } else if (name.equals("suburb")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setSuburb(null);
                } else {
                    obj.setSuburb((java.lang.String) reader.nextString());
                }
            } else if (name.equals("appuser")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setAppuser(null);
                } else {
                    // The nested reader call consumes the whole nested object, leaving this loop
                    // positioned at the next name.
                    Appuser appuserObj = AppuserRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setAppuser(appuserObj);
                }
            } else if (name.equals("city")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setCity(null);
                } else {
                    City cityObj = CityRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setCity(cityObj);
                }
            } else if (name.equals("company")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setCompany(null);
                } else {
                    Company companyObj = CompanyRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setCompany(companyObj);
                }
            } else if (name.equals("state")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setState(null);
                } else {
                    State stateObj = StateRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setState(stateObj);
                }
            } else if (name.equals("transactions")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setTransactions(null);
                } else {
                    // Items are appended to the list as they are read. Unlike the JSONObject path,
                    // the list is not cleared first.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Transaction item = TransactionRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getTransactions().add(item);
                    }
                    reader.endArray();
                }
            } else {
                // Names that match no field are skipped together with their whole value, so extra
                // keys in the input do not stop parsing.
                reader.skipValue();
            }
        }
        // endObject consumes the closing brace, which the nested calls for links depend on to
        // leave the reader at the next name.
        reader.endObject();
        return obj;
    }

    /**
     * Returns a managed Address for the given object. An object already managed by a Realm at the
     * same path is returned as it is. With update true and an existing row holding the same id,
     * that row is overwritten through update. Otherwise copy creates a new row. For example, with
     * update true, id 7 and no row 7, canUpdate turns false and copy runs, still passing update
     * true on to the linked objects.
     */
    public static Address copyOrUpdate(Realm realm, Address object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // Compares Realm paths, not instances, so an object managed by another instance on the
        // same file is returned without copying.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        AddressRealmProxy realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(Address.class);
            long pkColumnIndex = table.getPrimaryKey();
            // getId is read from the source object, so a source whose id equals an existing row's
            // id selects that row for overwriting.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            if (rowIndex != -1L) {
                realmObject = new AddressRealmProxy(realm.schema.getColumnInfo(Address.class));
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // The cache entry is added before update runs, so a linked object that refers back
                // to this Address resolves to the same row instead of copying it again.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                canUpdate = false;
            }
        }

        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Creates a new row keyed by the source id and copies every field into it. Links are resolved
     * in this order: null clears the link, a source object already in the cache reuses its managed
     * counterpart, and anything else is copied by the linked class's copyOrUpdate with the same
     * update flag.
     */
    public static Address copy(Realm realm, Address newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        Address realmObject = realm.createObject(Address.class, newObject.getId());
        // Caching happens before any link is copied, so a cycle that leads back to newObject finds
        // this row in the cache and does not recurse forever.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // Writes the same id that createObject just used as the key.
        realmObject.setId(newObject.getId());
        realmObject.setAppuserDeleted(newObject.isAppuserDeleted());
        realmObject.setBranchName(newObject.getBranchName());
        realmObject.setCountryCode(newObject.getCountryCode());
        realmObject.setDetail(newObject.getDetail());
        realmObject.setLabel(newObject.getLabel());
        realmObject.setLat(newObject.getLat());
        realmObject.setLon(newObject.getLon());
        realmObject.setPostCode(newObject.getPostCode());
        realmObject.setShippingCity(newObject.getShippingCity());
        realmObject.setShippingNotes(newObject.getShippingNotes());
        realmObject.setShippingState(newObject.getShippingState());
        realmObject.setSuburb(newObject.getSuburb());

        Appuser appuserObj = newObject.getAppuser();
        if (appuserObj != null) {
            // The cache maps source objects to managed ones. An Appuser shared by several copied
            // objects is therefore copied only once, and later references reuse that first copy.
            Appuser cacheappuser = (Appuser) cache.get(appuserObj);
            if (cacheappuser != null) {
                realmObject.setAppuser(cacheappuser);
            } else {
                realmObject.setAppuser(AppuserRealmProxy.copyOrUpdate(realm, appuserObj, update, cache));
            }
        } else {
            realmObject.setAppuser(null);
        }
        City cityObj = newObject.getCity();
        if (cityObj != null) {
            City cachecity = (City) cache.get(cityObj);
            if (cachecity != null) {
                realmObject.setCity(cachecity);
            } else {
                realmObject.setCity(CityRealmProxy.copyOrUpdate(realm, cityObj, update, cache));
            }
        } else {
            realmObject.setCity(null);
        }
        Company companyObj = newObject.getCompany();
        if (companyObj != null) {
            Company cachecompany = (Company) cache.get(companyObj);
            if (cachecompany != null) {
                realmObject.setCompany(cachecompany);
            } else {
                realmObject.setCompany(CompanyRealmProxy.copyOrUpdate(realm, companyObj, update, cache));
            }
        } else {
            realmObject.setCompany(null);
        }
        State stateObj = newObject.getState();
        if (stateObj != null) {
            State cachestate = (State) cache.get(stateObj);
            if (cachestate != null) {
                realmObject.setState(cachestate);
            } else {
                realmObject.setState(StateRealmProxy.copyOrUpdate(realm, stateObj, update, cache));
            }
        } else {
            realmObject.setState(null);
        }
        RealmList<Transaction> transactionsList = newObject.getTransactions();
        // A null source list copies nothing. Otherwise the items are appended in source order to
        // the new row's list.
        if (transactionsList != null) {
            RealmList<Transaction> transactionsRealmList = realmObject.getTransactions();
            for (int i = 0; i < transactionsList.size(); i++) {
                Transaction transactionsItem = transactionsList.get(i);
                Transaction cachetransactions = (Transaction) cache.get(transactionsItem);
                if (cachetransactions != null) {
                    transactionsRealmList.add(cachetransactions);
                } else {
                    transactionsRealmList.add(TransactionRealmProxy.copyOrUpdate(realm, (Transaction) transactionsList.get(i), update, cache));
                }
            }
        }
        return realmObject;
    }

    /**
     * Overwrites an existing managed row with the source's values. Every field except id is
     * written, because the row was found by that id. Links are resolved like in copy, but the
     * linked objects are always copied with update true.
     */
    static Address update(Realm realm, Address realmObject, Address newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setAppuserDeleted(newObject.isAppuserDeleted());
        realmObject.setBranchName(newObject.getBranchName());
        realmObject.setCountryCode(newObject.getCountryCode());
        realmObject.setDetail(newObject.getDetail());
        realmObject.setLabel(newObject.getLabel());
        realmObject.setLat(newObject.getLat());
        realmObject.setLon(newObject.getLon());
        realmObject.setPostCode(newObject.getPostCode());
        realmObject.setShippingCity(newObject.getShippingCity());
        realmObject.setShippingNotes(newObject.getShippingNotes());
        realmObject.setShippingState(newObject.getShippingState());
        realmObject.setSuburb(newObject.getSuburb());
        Appuser appuserObj = newObject.getAppuser();
        if (appuserObj != null) {
            Appuser cacheappuser = (Appuser) cache.get(appuserObj);
            if (cacheappuser != null) {
                realmObject.setAppuser(cacheappuser);
            } else {
                realmObject.setAppuser(AppuserRealmProxy.copyOrUpdate(realm, appuserObj, true, cache));
            }
        } else {
            realmObject.setAppuser(null);
        }
        City cityObj = newObject.getCity();
        if (cityObj != null) {
            City cachecity = (City) cache.get(cityObj);
            if (cachecity != null) {
                realmObject.setCity(cachecity);
            } else {
                realmObject.setCity(CityRealmProxy.copyOrUpdate(realm, cityObj, true, cache));
            }
        } else {
            realmObject.setCity(null);
        }
        Company companyObj = newObject.getCompany();
        if (companyObj != null) {
            Company cachecompany = (Company) cache.get(companyObj);
            if (cachecompany != null) {
                realmObject.setCompany(cachecompany);
            } else {
                realmObject.setCompany(CompanyRealmProxy.copyOrUpdate(realm, companyObj, true, cache));
            }
        } else {
            realmObject.setCompany(null);
        }
        State stateObj = newObject.getState();
        if (stateObj != null) {
            State cachestate = (State) cache.get(stateObj);
            if (cachestate != null) {
                realmObject.setState(cachestate);
            } else {
                realmObject.setState(StateRealmProxy.copyOrUpdate(realm, stateObj, true, cache));
            }
        } else {
            realmObject.setState(null);
        }
        RealmList<Transaction> transactionsList = newObject.getTransactions();
        RealmList<Transaction> transactionsRealmList = realmObject.getTransactions();
        // The target list is cleared before the null check, so a null source list leaves the row
        // with no transactions.
        transactionsRealmList.clear();
        if (transactionsList != null) {
            for (int i = 0; i < transactionsList.size(); i++) {
                Transaction transactionsItem = transactionsList.get(i);
                Transaction cachetransactions = (Transaction) cache.get(transactionsItem);
                if (cachetransactions != null) {
                    transactionsRealmList.add(cachetransactions);
                } else {
                    transactionsRealmList.add(TransactionRealmProxy.copyOrUpdate(realm, transactionsList.get(i), true, cache));
                }
            }
        }
        return realmObject;
    }

    @Override
    public String toString() {
        // The validity check comes first, so an invalid object never reaches the getters, which
        // would run realm.checkIfValid().
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Address = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{appuserDeleted:");
        stringBuilder.append(isAppuserDeleted());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{branchName:");
        stringBuilder.append(getBranchName() != null ? getBranchName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{countryCode:");
        stringBuilder.append(getCountryCode() != null ? getCountryCode() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{detail:");
        stringBuilder.append(getDetail() != null ? getDetail() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{label:");
        stringBuilder.append(getLabel() != null ? getLabel() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lat:");
        stringBuilder.append(getLat());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{lon:");
        stringBuilder.append(getLon());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{postCode:");
        stringBuilder.append(getPostCode() != null ? getPostCode() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{shippingCity:");
        stringBuilder.append(getShippingCity() != null ? getShippingCity() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{shippingNotes:");
        stringBuilder.append(getShippingNotes() != null ? getShippingNotes() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{shippingState:");
        stringBuilder.append(getShippingState() != null ? getShippingState() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{suburb:");
        stringBuilder.append(getSuburb() != null ? getSuburb() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{appuser:");
        stringBuilder.append(getAppuser() != null ? "Appuser" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{city:");
        stringBuilder.append(getCity() != null ? "City" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{company:");
        stringBuilder.append(getCompany() != null ? "Company" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{state:");
        stringBuilder.append(getState() != null ? "State" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{transactions:");
        stringBuilder.append("RealmList<Transaction>[").append(getTransactions().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into an int by XOR-ing its upper half into its lower half. For
        // example, index 0x100000002 becomes 0x100000003, which the int cast turns into 3.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass must match exactly, so a plain Address holding the same values never equals a
        // proxy.
        if (o == null || getClass() != o.getClass()) return false;

        AddressRealmProxy aAddress = (AddressRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aAddress.realm.getPath();
        // A null path equals only another null path. Two non-null paths must be string-equal.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aAddress.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aAddress.row.getIndex()) return false;

        return true;
    }

    /**
     * The same literal that initTable and validateTable use for this class's table.
     */
    public static String getTableName() {
        return "class_Address";
    }
}
