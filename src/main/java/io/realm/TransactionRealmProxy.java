/*
 * Maps the Transaction model onto a table named class_Transaction through a proxy subclass. The
 * proxy reads and writes each property straight through the inherited row, using column indices
 * resolved once in the nested column-info holder. Static methods cover the table's life cycle and
 * object creation. initTable builds the schema and any linked tables it lacks, and validateTable
 * checks an existing file field by field and returns the index holder the proxy constructor needs.
 * Three factories make managed objects from a JSONObject, a streaming JsonReader, or an unmanaged
 * instance. Every accessor calls realm.checkIfValid first, and equality and hashing go by Realm
 * path, table name and row index, not by field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import valtetec.wischual.com.jt.Realm.Address;
import valtetec.wischual.com.jt.Realm.ShippingOption;
import valtetec.wischual.com.jt.Realm.Transaction;
import valtetec.wischual.com.jt.Realm.TransactionItem;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;
import io.realm.internal.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionRealmProxy extends Transaction
    implements RealmObjectProxy {

    /**
     * Holds the column index of each of the 15 properties, looked up by name in a given table, so
     * accessors never search by name when reading or writing. Each index is also stored in a
     * name-to-index map that is handed to the ColumnInfo base.
     */
    static final class TransactionColumnInfo extends ColumnInfo {

        /**
         * All indices are final and read once in the constructor; nothing here refreshes them if
         * the table's columns change afterwards, so a new holder must be built for a different
         * table layout.
         */
        public final long idIndex;
        public final long cancelledIndex;
        public final long createdDateIndex;
        public final long currencySymbolIndex;
        public final long dispatchedDateIndex;
        public final long itemsTotalIndex;
        public final long notesIndex;
        public final long processorReferenceIndex;
        public final long shippingTotalIndex;
        public final long summaryIndex;
        public final long taxTotalIndex;
        public final long transactionTotalIndex;
        /**
         * items is a to-many link-list column; shippingAddress and shippingOption below are
         * single-object link columns.
         */
        public final long itemsIndex;
        public final long shippingAddressIndex;
        public final long shippingOptionIndex;

        /**
         * For each field, path, the class name "Transaction" and the field name go to
         * getValidColumnIndex, and its result is stored in both the matching field and the map.
         */
        TransactionColumnInfo(String path, Table table) {
            // Capacity 15 matches the fifteen put calls below.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(15);
            this.idIndex = getValidColumnIndex(path, table, "Transaction", "id");
            indicesMap.put("id", this.idIndex);
            this.cancelledIndex = getValidColumnIndex(path, table, "Transaction", "cancelled");
            indicesMap.put("cancelled", this.cancelledIndex);
            this.createdDateIndex = getValidColumnIndex(path, table, "Transaction", "createdDate");
            indicesMap.put("createdDate", this.createdDateIndex);
            this.currencySymbolIndex = getValidColumnIndex(path, table, "Transaction", "currencySymbol");
            indicesMap.put("currencySymbol", this.currencySymbolIndex);
            this.dispatchedDateIndex = getValidColumnIndex(path, table, "Transaction", "dispatchedDate");
            indicesMap.put("dispatchedDate", this.dispatchedDateIndex);
            this.itemsTotalIndex = getValidColumnIndex(path, table, "Transaction", "itemsTotal");
            indicesMap.put("itemsTotal", this.itemsTotalIndex);
            this.notesIndex = getValidColumnIndex(path, table, "Transaction", "notes");
            indicesMap.put("notes", this.notesIndex);
            this.processorReferenceIndex = getValidColumnIndex(path, table, "Transaction", "processorReference");
            indicesMap.put("processorReference", this.processorReferenceIndex);
            this.shippingTotalIndex = getValidColumnIndex(path, table, "Transaction", "shippingTotal");
            indicesMap.put("shippingTotal", this.shippingTotalIndex);
            this.summaryIndex = getValidColumnIndex(path, table, "Transaction", "summary");
            indicesMap.put("summary", this.summaryIndex);
            this.taxTotalIndex = getValidColumnIndex(path, table, "Transaction", "taxTotal");
            indicesMap.put("taxTotal", this.taxTotalIndex);
            this.transactionTotalIndex = getValidColumnIndex(path, table, "Transaction", "transactionTotal");
            indicesMap.put("transactionTotal", this.transactionTotalIndex);
            this.itemsIndex = getValidColumnIndex(path, table, "Transaction", "items");
            indicesMap.put("items", this.itemsIndex);
            this.shippingAddressIndex = getValidColumnIndex(path, table, "Transaction", "shippingAddress");
            indicesMap.put("shippingAddress", this.shippingAddressIndex);
            this.shippingOptionIndex = getValidColumnIndex(path, table, "Transaction", "shippingOption");
            indicesMap.put("shippingOption", this.shippingOptionIndex);

            // The map is registered only after all fifteen entries are in, so the base class
            // receives the complete set in one call.
            setIndicesMap(indicesMap);
        }
    }

    /**
     * Set once by the constructor and shared by every accessor of this proxy.
     */
    private final TransactionColumnInfo columnInfo;
    /**
     * Lazily built wrapper around the items link list; null until the first getItems call, then
     * reused for the life of this proxy.
     */
    private RealmList<TransactionItem> itemsRealmList;

    /**
     * Property names in the same order as the columns that initTable creates and that
     * TransactionColumnInfo resolves. The list is wrapped unmodifiable, so getFieldNames can hand
     * out this one instance without callers being able to change it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("cancelled");
        fieldNames.add("createdDate");
        fieldNames.add("currencySymbol");
        fieldNames.add("dispatchedDate");
        fieldNames.add("itemsTotal");
        fieldNames.add("notes");
        fieldNames.add("processorReference");
        fieldNames.add("shippingTotal");
        fieldNames.add("summary");
        fieldNames.add("taxTotal");
        fieldNames.add("transactionTotal");
        fieldNames.add("items");
        fieldNames.add("shippingAddress");
        fieldNames.add("shippingOption");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Takes the holder returned by validateTable; the cast means any other ColumnInfo subclass
     * fails here with ClassCastException rather than at the first accessor.
     */
    TransactionRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (TransactionColumnInfo) columnInfo;
    }

    @Override
    @SuppressWarnings("cast")
    public long getId() {
        // Each accessor calls realm.checkIfValid before touching row; any new accessor should keep
        // that order.
        realm.checkIfValid();
        // id is a non-nullable INTEGER column, so there is no null test as in the date getters.
        return (long) row.getLong(columnInfo.idIndex);
    }

    @Override
    public void setId(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.idIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public boolean isCancelled() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(columnInfo.cancelledIndex);
    }

    @Override
    public void setCancelled(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.cancelledIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public java.util.Date getCreatedDate() {
        realm.checkIfValid();
        // Date columns are nullable; the isNull test comes first so an empty cell maps to Java
        // null instead of being read as a date.
        if (row.isNull(columnInfo.createdDateIndex)) return null;
        return (java.util.Date) row.getDate(columnInfo.createdDateIndex);
    }

    @Override
    public void setCreatedDate(java.util.Date value) {
        realm.checkIfValid();
        // A null argument clears the cell with setNull and returns early; any other date is stored
        // as given.
        if (value == null) {
            row.setNull(columnInfo.createdDateIndex);
            return;
        }
        row.setDate(columnInfo.createdDateIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getCurrencySymbol() {
        realm.checkIfValid();
        // Unlike the date getters, the string getters do not test isNull first; they return
        // whatever getString yields for the cell.
        return (java.lang.String) row.getString(columnInfo.currencySymbolIndex);
    }

    @Override
    public void setCurrencySymbol(String value) {
        realm.checkIfValid();
        // Strings follow the same null rule as dates: null goes through setNull, which initTable
        // allows because it created the column as nullable.
        if (value == null) {
            row.setNull(columnInfo.currencySymbolIndex);
            return;
        }
        row.setString(columnInfo.currencySymbolIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public java.util.Date getDispatchedDate() {
        realm.checkIfValid();
        if (row.isNull(columnInfo.dispatchedDateIndex)) return null;
        return (java.util.Date) row.getDate(columnInfo.dispatchedDateIndex);
    }

    @Override
    public void setDispatchedDate(java.util.Date value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.dispatchedDateIndex);
            return;
        }
        row.setDate(columnInfo.dispatchedDateIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public double getItemsTotal() {
        realm.checkIfValid();
        // itemsTotal, shippingTotal, taxTotal and transactionTotal are separate non-nullable
        // doubles. This class never computes one from the others or checks that they agree, so
        // each setter stores exactly what it is given.
        return (double) row.getDouble(columnInfo.itemsTotalIndex);
    }

    @Override
    public void setItemsTotal(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.itemsTotalIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getNotes() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.notesIndex);
    }

    @Override
    public void setNotes(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.notesIndex);
            return;
        }
        row.setString(columnInfo.notesIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getProcessorReference() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.processorReferenceIndex);
    }

    @Override
    public void setProcessorReference(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.processorReferenceIndex);
            return;
        }
        row.setString(columnInfo.processorReferenceIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public double getShippingTotal() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.shippingTotalIndex);
    }

    @Override
    public void setShippingTotal(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.shippingTotalIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getSummary() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.summaryIndex);
    }

    @Override
    public void setSummary(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.summaryIndex);
            return;
        }
        row.setString(columnInfo.summaryIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public double getTaxTotal() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.taxTotalIndex);
    }

    @Override
    public void setTaxTotal(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.taxTotalIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public double getTransactionTotal() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.transactionTotalIndex);
    }

    @Override
    public void setTransactionTotal(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.transactionTotalIndex, value);
    }

    @Override
    public RealmList<TransactionItem> getItems() {
        realm.checkIfValid();
        // use the cached value if available
        if (itemsRealmList != null) {
            return itemsRealmList;
        } else {
            // First call only: the link list is fetched from row and wrapped with the element
            // class and this proxy's realm. The wrapper is kept in itemsRealmList, so later calls
            // return the same instance.
            LinkView linkView = row.getLinkList(columnInfo.itemsIndex);
            itemsRealmList = new RealmList<TransactionItem>(TransactionItem.class, linkView, realm);
            return itemsRealmList;
        }
    }

    /**
     * Replaces the whole link list: the list is cleared first, then each element's row index is
     * appended in iteration order.
     */
    @Override
    public void setItems(RealmList<TransactionItem> value) {
        realm.checkIfValid();
        // The link list is taken fresh from row here, not from the itemsRealmList cache.
        LinkView links = row.getLinkList(columnInfo.itemsIndex);
        // Clearing happens before the null test, so setItems(null) leaves an empty list rather
        // than keeping the old links.
        links.clear();
        if (value == null) {
            return;
        }
        // Elements are checked one at a time while appending. If the third element is invalid, the
        // first two have already been added when the IllegalArgumentException is thrown.
        for (RealmObject linkedObject : value) {
            if (!linkedObject.isValid()) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            // The Realm check compares instances by reference, so an object from another Realm
            // instance is rejected even if that instance is backed by the same file.
            if (linkedObject.realm != realm) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            // Only the row index is stored; the link points at that row of the element's table.
            links.add(linkedObject.row.getIndex());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public Address getShippingAddress() {
        realm.checkIfValid();
        // No link means null. Otherwise the linked row index is turned back into an Address object
        // through realm.get.
        if (row.isNullLink(columnInfo.shippingAddressIndex)) {
            return null;
        }
        return (Address) realm.get(Address.class, row.getLink(columnInfo.shippingAddressIndex));
    }

    @Override
    public void setShippingAddress(Address value) {
        realm.checkIfValid();
        // null removes the link with nullifyLink instead of being stored.
        if (value == null) {
            row.nullifyLink(columnInfo.shippingAddressIndex);
            return;
        }
        // Both checks run before setLink, so a rejected value leaves the existing link untouched.
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.shippingAddressIndex, value.row.getIndex());
    }

    @Override
    @SuppressWarnings("cast")
    public ShippingOption getShippingOption() {
        realm.checkIfValid();
        // Same lookup as getShippingAddress, against the shippingOption link column.
        if (row.isNullLink(columnInfo.shippingOptionIndex)) {
            return null;
        }
        return (ShippingOption) realm.get(ShippingOption.class, row.getLink(columnInfo.shippingOptionIndex));
    }

    @Override
    public void setShippingOption(ShippingOption value) {
        realm.checkIfValid();
        // Same rules as setShippingAddress: null unlinks, and any other value must be valid and
        // come from this very Realm instance.
        if (value == null) {
            row.nullifyLink(columnInfo.shippingOptionIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.shippingOptionIndex, value.row.getIndex());
    }

    /**
     * Creates class_Transaction and its columns only when the table is absent. Otherwise it
     * returns the existing table without looking at its columns; validateTable does that checking.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Transaction")) {
            Table table = transaction.getTable("class_Transaction");
            // The third argument sets nullability. It is false for id, cancelled and the four
            // doubles and true for the two dates and four strings, which matches the nullability
            // rules validateTable enforces.
            table.addColumn(RealmFieldType.INTEGER, "id", false);
            table.addColumn(RealmFieldType.BOOLEAN, "cancelled", false);
            table.addColumn(RealmFieldType.DATE, "createdDate", true);
            table.addColumn(RealmFieldType.STRING, "currencySymbol", true);
            table.addColumn(RealmFieldType.DATE, "dispatchedDate", true);
            table.addColumn(RealmFieldType.DOUBLE, "itemsTotal", false);
            table.addColumn(RealmFieldType.STRING, "notes", true);
            table.addColumn(RealmFieldType.STRING, "processorReference", true);
            table.addColumn(RealmFieldType.DOUBLE, "shippingTotal", false);
            table.addColumn(RealmFieldType.STRING, "summary", true);
            table.addColumn(RealmFieldType.DOUBLE, "taxTotal", false);
            table.addColumn(RealmFieldType.DOUBLE, "transactionTotal", false);
            // A link column needs its target table, so each linked class's table is built first
            // when missing. The order items, shippingAddress, shippingOption also places those
            // columns after the twelve value columns.
            if (!transaction.hasTable("class_TransactionItem")) {
                TransactionItemRealmProxy.initTable(transaction);
            }
            // LIST makes items a to-many link; the two OBJECT columns below are to-one links.
            table.addColumnLink(RealmFieldType.LIST, "items", transaction.getTable("class_TransactionItem"));
            if (!transaction.hasTable("class_Address")) {
                AddressRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "shippingAddress", transaction.getTable("class_Address"));
            if (!transaction.hasTable("class_ShippingOption")) {
                ShippingOptionRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "shippingOption", transaction.getTable("class_ShippingOption"));
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Transaction");
    }

    /**
     * Checks that an existing class_Transaction table matches this model and returns the resolved
     * column indices. Any mismatch throws RealmMigrationNeededException carrying the file path.
     */
    public static TransactionColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Transaction")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Transaction class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Transaction");
        // The count must be exactly 15, so an extra column fails just as a missing one does; a
        // table with 16 columns reports "expected 15 but was 16".
        if (table.getColumnCount() != 15) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 15 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Collects name to type for all 15 columns, so each field can be checked by name below
        // whatever its position.
        for (long i = 0; i < 15; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Indices are resolved before the per-field checks because the nullability and link-target
        // checks need them.
        final TransactionColumnInfo columnInfo = new TransactionColumnInfo(transaction.getPath(), table);

        // Every value field goes through the same three checks in order: present by name, of the
        // expected type, then of the expected nullability.
        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'id' in existing Realm file.");
        }
        // Primitive fields must be non-nullable, so a nullable id column fails here.
        if (table.isColumnNullable(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'id' does support null values in the existing Realm file. Use corresponding boxed type for field 'id' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("cancelled")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'cancelled' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("cancelled") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'cancelled' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.cancelledIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'cancelled' does support null values in the existing Realm file. Use corresponding boxed type for field 'cancelled' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("createdDate")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'createdDate' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("createdDate") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'createdDate' in existing Realm file.");
        }
        // Date and String fields have the reverse rule: the column must be nullable, so a
        // non-nullable createdDate column fails.
        if (!table.isColumnNullable(columnInfo.createdDateIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'createdDate' is required. Either set @Required to field 'createdDate' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("currencySymbol")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'currencySymbol' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("currencySymbol") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'currencySymbol' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.currencySymbolIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'currencySymbol' is required. Either set @Required to field 'currencySymbol' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("dispatchedDate")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'dispatchedDate' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("dispatchedDate") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'dispatchedDate' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.dispatchedDateIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'dispatchedDate' is required. Either set @Required to field 'dispatchedDate' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("itemsTotal")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'itemsTotal' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("itemsTotal") != RealmFieldType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'itemsTotal' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.itemsTotalIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'itemsTotal' does support null values in the existing Realm file. Use corresponding boxed type for field 'itemsTotal' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("notes")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'notes' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("notes") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'notes' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.notesIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'notes' is required. Either set @Required to field 'notes' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("processorReference")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'processorReference' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("processorReference") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'processorReference' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.processorReferenceIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'processorReference' is required. Either set @Required to field 'processorReference' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("shippingTotal")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'shippingTotal' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("shippingTotal") != RealmFieldType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'shippingTotal' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.shippingTotalIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'shippingTotal' does support null values in the existing Realm file. Use corresponding boxed type for field 'shippingTotal' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("summary")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'summary' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("summary") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'summary' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.summaryIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'summary' is required. Either set @Required to field 'summary' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("taxTotal")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'taxTotal' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("taxTotal") != RealmFieldType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'taxTotal' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.taxTotalIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'taxTotal' does support null values in the existing Realm file. Use corresponding boxed type for field 'taxTotal' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("transactionTotal")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'transactionTotal' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("transactionTotal") != RealmFieldType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'transactionTotal' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.transactionTotalIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'transactionTotal' does support null values in the existing Realm file. Use corresponding boxed type for field 'transactionTotal' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // Link fields replace the nullability check with a target check: the column's link target
        // must have the same schema as the table of the linked class.
        if (!columnTypes.containsKey("items")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'items'");
        }
        if (columnTypes.get("items") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'TransactionItem' for field 'items'");
        }
        // Unlike initTable, a missing target table is reported here, not created.
        if (!transaction.hasTable("class_TransactionItem")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_TransactionItem' for field 'items'");
        }
        Table table_1 = transaction.getTable("class_TransactionItem");
        if (!table.getLinkTarget(columnInfo.itemsIndex).hasSameSchema(table_1)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'items': '" + table.getLinkTarget(columnInfo.itemsIndex).getName() + "' expected - was '" + table_1.getName() + "'");
        }
        if (!columnTypes.containsKey("shippingAddress")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'shippingAddress' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("shippingAddress") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Address' for field 'shippingAddress'");
        }
        if (!transaction.hasTable("class_Address")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Address' for field 'shippingAddress'");
        }
        Table table_2 = transaction.getTable("class_Address");
        if (!table.getLinkTarget(columnInfo.shippingAddressIndex).hasSameSchema(table_2)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'shippingAddress': '" + table.getLinkTarget(columnInfo.shippingAddressIndex).getName() + "' expected - was '" + table_2.getName() + "'");
        }
        if (!columnTypes.containsKey("shippingOption")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'shippingOption' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("shippingOption") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'ShippingOption' for field 'shippingOption'");
        }
        if (!transaction.hasTable("class_ShippingOption")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_ShippingOption' for field 'shippingOption'");
        }
        Table table_3 = transaction.getTable("class_ShippingOption");
        if (!table.getLinkTarget(columnInfo.shippingOptionIndex).hasSameSchema(table_3)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'shippingOption': '" + table.getLinkTarget(columnInfo.shippingOptionIndex).getName() + "' expected - was '" + table_3.getName() + "'");
        }
        // Reached only when every field has passed; the returned holder is what the proxy
        // constructor takes.
        return columnInfo;
    }

    /**
     * Must stay equal to the table name used in initTable and validateTable.
     */
    public static String getTableName() {
        return "class_Transaction";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Creates a new row with realm.createObject on every call, then sets only the keys present in
     * json. Absent keys keep whatever values createObject gave the new row, and the same update
     * flag is passed to the nested factories.
     */
    @SuppressWarnings("cast")
    public static Transaction createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Transaction obj = realm.createObject(Transaction.class);
        // For non-nullable fields, a JSON null throws IllegalArgumentException. The row created
        // above and any fields already set are not undone by this method.
        if (json.has("id")) {
            if (json.isNull("id")) {
                throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
            } else {
                obj.setId((long) json.getLong("id"));
            }
        }
        if (json.has("cancelled")) {
            if (json.isNull("cancelled")) {
                throw new IllegalArgumentException("Trying to set non-nullable field cancelled to null.");
            } else {
                obj.setCancelled((boolean) json.getBoolean("cancelled"));
            }
        }
        if (json.has("createdDate")) {
            if (json.isNull("createdDate")) {
                obj.setCreatedDate(null);
            } else {
                // Dates accept two forms: a string goes through JsonUtils.stringToDate, and
                // anything else is read as milliseconds since the epoch, so 1000 gives one second
                // after it.
                Object timestamp = json.get("createdDate");
                if (timestamp instanceof String) {
                    obj.setCreatedDate(JsonUtils.stringToDate((String) timestamp));
                } else {
                    obj.setCreatedDate(new Date(json.getLong("createdDate")));
                }
            }
        }
        // Nullable strings take JSON null as a real value and clear the column through the setter.
        if (json.has("currencySymbol")) {
            if (json.isNull("currencySymbol")) {
                obj.setCurrencySymbol(null);
            } else {
                obj.setCurrencySymbol((java.lang.String) json.getString("currencySymbol"));
            }
        }
        if (json.has("dispatchedDate")) {
            if (json.isNull("dispatchedDate")) {
                obj.setDispatchedDate(null);
            } else {
                Object timestamp = json.get("dispatchedDate");
                if (timestamp instanceof String) {
                    obj.setDispatchedDate(JsonUtils.stringToDate((String) timestamp));
                } else {
                    obj.setDispatchedDate(new Date(json.getLong("dispatchedDate")));
                }
            }
        }
        if (json.has("itemsTotal")) {
            if (json.isNull("itemsTotal")) {
                throw new IllegalArgumentException("Trying to set non-nullable field itemsTotal to null.");
            } else {
                obj.setItemsTotal((double) json.getDouble("itemsTotal"));
            }
        }
        if (json.has("notes")) {
            if (json.isNull("notes")) {
                obj.setNotes(null);
            } else {
                obj.setNotes((java.lang.String) json.getString("notes"));
            }
        }
        if (json.has("processorReference")) {
            if (json.isNull("processorReference")) {
                obj.setProcessorReference(null);
            } else {
                obj.setProcessorReference((java.lang.String) json.getString("processorReference"));
            }
        }
        if (json.has("shippingTotal")) {
            if (json.isNull("shippingTotal")) {
                throw new IllegalArgumentException("Trying to set non-nullable field shippingTotal to null.");
            } else {
                obj.setShippingTotal((double) json.getDouble("shippingTotal"));
            }
        }
        if (json.has("summary")) {
            if (json.isNull("summary")) {
                obj.setSummary(null);
            } else {
                obj.setSummary((java.lang.String) json.getString("summary"));
            }
        }
        if (json.has("taxTotal")) {
            if (json.isNull("taxTotal")) {
                throw new IllegalArgumentException("Trying to set non-nullable field taxTotal to null.");
            } else {
                obj.setTaxTotal((double) json.getDouble("taxTotal"));
            }
        }
        if (json.has("transactionTotal")) {
            if (json.isNull("transactionTotal")) {
                throw new IllegalArgumentException("Trying to set non-nullable field transactionTotal to null.");
            } else {
                obj.setTransactionTotal((double) json.getDouble("transactionTotal"));
            }
        }
        if (json.has("items")) {
            if (json.isNull("items")) {
                obj.setItems(null);
            } else {
                // The list is cleared before appending, so the result holds exactly the JSON
                // array's entries in order, and an empty array leaves it empty.
                obj.getItems().clear();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // Each element is made by the item proxy's own JSON factory and then added
                    // through getItems, which returns the cached list after its first call.
                    TransactionItem item = TransactionItemRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getItems().add(item);
                }
            }
        }
        if (json.has("shippingAddress")) {
            if (json.isNull("shippingAddress")) {
                obj.setShippingAddress(null);
            } else {
                // The nested object is turned into an Address by its proxy's factory before being
                // linked; setShippingAddress then checks that it is valid and in this realm.
                Address shippingAddressObj = AddressRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("shippingAddress"), update);
                obj.setShippingAddress(shippingAddressObj);
            }
        }
        if (json.has("shippingOption")) {
            if (json.isNull("shippingOption")) {
                obj.setShippingOption(null);
            } else {
                ShippingOption shippingOptionObj = ShippingOptionRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("shippingOption"), update);
                obj.setShippingOption(shippingOptionObj);
            }
        }
        return obj;
    }

    /**
     * Consumes exactly one JSON object from reader, from beginObject here to endObject at the end.
     * This leaves the reader just past that object, which lets a caller read an array of them.
     */
    @SuppressWarnings("cast")
    public static Transaction createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Transaction obj = realm.createObject(Transaction.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Keys are matched by exact name. Unknown keys fall through to skipValue at the
            // bottom, which consumes their values, nested ones included.
            if (name.equals("id")) {
                if (reader.peek() == JsonToken.NULL) {
                    // The null token is consumed before throwing, so the reader is already past
                    // the value when the exception leaves.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
                } else {
                    obj.setId((long) reader.nextLong());
                }
            } else if (name.equals("cancelled")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field cancelled to null.");
                } else {
                    obj.setCancelled((boolean) reader.nextBoolean());
                }
            } else if (name.equals("createdDate")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setCreatedDate(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        obj.setCreatedDate(new Date(timestamp));
                    }
                } else {
                    // Any other token is read as a string and parsed by JsonUtils.stringToDate.
                    obj.setCreatedDate(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("currencySymbol")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setCurrencySymbol(null);
                } else {
                    obj.setCurrencySymbol((java.lang.String) reader.nextString());
                }
            } else if (name.equals("dispatchedDate")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setDispatchedDate(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        obj.setDispatchedDate(new Date(timestamp));
                    }
                } else {
                    obj.setDispatchedDate(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("itemsTotal")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field itemsTotal to null.");
                } else {
                    obj.setItemsTotal((double) reader.nextDouble());
                }
            } else if (name.equals("notes")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setNotes(null);
                } else {
                    obj.setNotes((java.lang.String) reader.nextString());
                }
            } else if (name.equals("processorReference")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setProcessorReference(null);
                } else {
                    obj.setProcessorReference((java.lang.String) reader.nextString());
                }
            } else if (name.equals("shippingTotal")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field shippingTotal to null.");
                } else {
                    obj.setShippingTotal((double) reader.nextDouble());
                }
            } else if (name.equals("summary")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setSummary(null);
                } else {
                    obj.setSummary((java.lang.String) reader.nextString());
                }
            } else if (name.equals("taxTotal")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field taxTotal to null.");
                } else {
                    obj.setTaxTotal((double) reader.nextDouble());
                }
            } else if (name.equals("transactionTotal")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field transactionTotal to null.");
                } else {
                    obj.setTransactionTotal((double) reader.nextDouble());
                }
            } else if (name.equals("items")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setItems(null);
                } else {
                    // Array elements are appended to the current list without clearing it first,
                    // unlike in the JSONObject path. Each element is read by the item proxy's
                    // stream factory, which consumes one object per call.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        TransactionItem item = TransactionItemRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getItems().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("shippingAddress")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setShippingAddress(null);
                } else {
                    // The address object is read in place from the same reader by
                    // AddressRealmProxy, leaving the reader at the next key of this object.
                    Address shippingAddressObj = AddressRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setShippingAddress(shippingAddressObj);
                }
            } else if (name.equals("shippingOption")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setShippingOption(null);
                } else {
                    ShippingOption shippingOptionObj = ShippingOptionRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setShippingOption(shippingOptionObj);
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * Returns object itself when it already lives in a Realm at the same path as realm; otherwise
     * it copies the object in, passing update and cache through unchanged.
     */
    public static Transaction copyOrUpdate(Realm realm, Transaction object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // The match is by path string, not by Realm instance, so an object from another instance
        // on the same file is returned as is.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Makes a new row and copies all twelve value fields and the three links from newObject. cache
     * maps each source object to its copy, so a target that was already copied is linked rather
     * than copied again.
     */
    public static Transaction copy(Realm realm, Transaction newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        Transaction realmObject = realm.createObject(Transaction.class);
        // The entry is made before any links are followed, so a linked object that refers back to
        // this source finds its copy in the cache instead of starting another one.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setId(newObject.getId());
        realmObject.setCancelled(newObject.isCancelled());
        realmObject.setCreatedDate(newObject.getCreatedDate());
        realmObject.setCurrencySymbol(newObject.getCurrencySymbol());
        realmObject.setDispatchedDate(newObject.getDispatchedDate());
        realmObject.setItemsTotal(newObject.getItemsTotal());
        realmObject.setNotes(newObject.getNotes());
        realmObject.setProcessorReference(newObject.getProcessorReference());
        realmObject.setShippingTotal(newObject.getShippingTotal());
        realmObject.setSummary(newObject.getSummary());
        realmObject.setTaxTotal(newObject.getTaxTotal());
        realmObject.setTransactionTotal(newObject.getTransactionTotal());

        // Each item is reused from cache if already copied; otherwise it goes through
        // TransactionItemRealmProxy.copyOrUpdate, and the results are appended in the source
        // order.
        RealmList<TransactionItem> itemsList = newObject.getItems();
        // A null source list copies nothing, so the new row's items list stays as createObject
        // made it.
        if (itemsList != null) {
            RealmList<TransactionItem> itemsRealmList = realmObject.getItems();
            for (int i = 0; i < itemsList.size(); i++) {
                TransactionItem cachedItem = (TransactionItem) cache.get(itemsList.get(i));
                if (cachedItem != null) {
                    itemsRealmList.add(cachedItem);
                } else {
                    itemsRealmList.add(TransactionItemRealmProxy.copyOrUpdate(realm, itemsList.get(i), update, cache));
                }
            }
        }

        // A null link is written as null explicitly; otherwise the cached copy or a fresh
        // copyOrUpdate result is linked.
        Address shippingAddressObj = newObject.getShippingAddress();
        if (shippingAddressObj != null) {
            Address cachedAddress = (Address) cache.get(shippingAddressObj);
            if (cachedAddress != null) {
                realmObject.setShippingAddress(cachedAddress);
            } else {
                realmObject.setShippingAddress(AddressRealmProxy.copyOrUpdate(realm, shippingAddressObj, update, cache));
            }
        } else {
            realmObject.setShippingAddress(null);
        }
        ShippingOption shippingOptionObj = newObject.getShippingOption();
        if (shippingOptionObj != null) {
            ShippingOption cachedShippingOption = (ShippingOption) cache.get(shippingOptionObj);
            if (cachedShippingOption != null) {
                realmObject.setShippingOption(cachedShippingOption);
            } else {
                realmObject.setShippingOption(ShippingOptionRealmProxy.copyOrUpdate(realm, shippingOptionObj, update, cache));
            }
        } else {
            realmObject.setShippingOption(null);
        }
        return realmObject;
    }

    /**
     * Lists each field as {name:value}. Links are not expanded: items shows only its size, and the
     * single links show the class name or null, which keeps the output one level deep.
     */
    @Override
    public String toString() {
        // Tested first, so that neither the getters below nor row are read for an invalid object.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Transaction = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{cancelled:");
        stringBuilder.append(isCancelled());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{createdDate:");
        // Nullable values print as the word null.
        stringBuilder.append(getCreatedDate() != null ? getCreatedDate() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{currencySymbol:");
        stringBuilder.append(getCurrencySymbol() != null ? getCurrencySymbol() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dispatchedDate:");
        stringBuilder.append(getDispatchedDate() != null ? getDispatchedDate() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{itemsTotal:");
        stringBuilder.append(getItemsTotal());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{notes:");
        stringBuilder.append(getNotes() != null ? getNotes() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{processorReference:");
        stringBuilder.append(getProcessorReference() != null ? getProcessorReference() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{shippingTotal:");
        stringBuilder.append(getShippingTotal());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{summary:");
        stringBuilder.append(getSummary() != null ? getSummary() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{taxTotal:");
        stringBuilder.append(getTaxTotal());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{transactionTotal:");
        stringBuilder.append(getTransactionTotal());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{items:");
        // Three items print as RealmList<TransactionItem>[3].
        stringBuilder.append("RealmList<TransactionItem>[").append(getItems().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{shippingAddress:");
        stringBuilder.append(getShippingAddress() != null ? "Address" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{shippingOption:");
        stringBuilder.append(getShippingOption() != null ? "ShippingOption" : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Hashes the row's identity, not its contents: Realm path, table name and row index, matching
     * what equals compares.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The index is folded into an int by XOR of its high and low halves. Index 5 adds 5, while
        // 4294967299 (2^32 + 3) gives 3 ^ 1, adding 2, so the high half still affects the hash.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they are the same class and point at the same row index of the
     * same-named table in a Realm at the same path; field values are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared, so a plain Transaction or any other subclass is never equal to
        // this proxy.
        if (o == null || getClass() != o.getClass()) return false;

        TransactionRealmProxy aTransaction = (TransactionRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aTransaction.realm.getPath();
        // Null-aware comparison: two null paths count as equal, and one null with one non-null as
        // different.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aTransaction.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Row index is compared last, after path and table name match.
        if (row.getIndex() != aTransaction.row.getIndex()) return false;

        return true;
    }

}
