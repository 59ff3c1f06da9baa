/*
 * Maps the TransactionItem model onto a Realm table named class_TransactionItem, where each
 * accessor reads or writes one column of the backing row. Column indices are looked up once and
 * held in TransactionItemColumnInfo. initTable builds the table with fifteen columns, creating any
 * missing linked tables first. validateTable checks an existing table column by column and returns
 * that index holder. New rows come from a JSONObject, a streaming JsonReader or a copy of another
 * instance; every path starts with realm.createObject and then fills fields through the setters.
 * Links to Product, PromoProduct, Stack, SubProduct and Transaction are stored as row indices and
 * rebuilt with realm.get on read, while equals and hashCode compare Realm path, table name and row
 * index rather than field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.PromoProduct;
import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Realm.Transaction;
import valtetec.wischual.com.jt.Realm.TransactionItem;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends TransactionItem so a proxy can be handed out wherever a TransactionItem is expected.
 * Every overridden getter and setter goes to the inherited row instead of a Java field, so values
 * live only in the Realm table. The inherited realm and row are used throughout without being
 * declared here.
 */
public class TransactionItemRealmProxy extends TransactionItem
    implements RealmObjectProxy {

    /**
     * Holds the position of each of the fifteen columns in the table, one final long per model
     * field. Accessors index the row with these numbers instead of searching by name on every
     * call.
     */
    static final class TransactionItemColumnInfo extends ColumnInfo {

        public final long idIndex;
        public final long discountIndex;
        public final long discountDescIndex;
        public final long itemCompanyNameIndex;
        public final long itemIsProductIndex;
        public final long itemNameIndex;
        public final long itemRemoteIDIndex;
        public final long priceIndex;
        public final long quantityIndex;
        public final long userInfoJSONIndex;
        public final long productIndex;
        public final long promoProductIndex;
        public final long stackIndex;
        public final long subProductIndex;
        public final long transactionIndex;

        TransactionItemColumnInfo(String path, Table table) {
            // Sized for the fifteen entries put below. The map keys are the same field names that
            // initTable uses as column names, so a lookup by field name returns the column
            // position.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(15);
            // Each index is resolved from the column name, not from the order the columns were
            // added. Accessors therefore keep working even if the table's column order differs
            // from FIELD_NAMES.
            this.idIndex = getValidColumnIndex(path, table, "TransactionItem", "id");
            indicesMap.put("id", this.idIndex);
            this.discountIndex = getValidColumnIndex(path, table, "TransactionItem", "discount");
            indicesMap.put("discount", this.discountIndex);
            this.discountDescIndex = getValidColumnIndex(path, table, "TransactionItem", "discountDesc");
            indicesMap.put("discountDesc", this.discountDescIndex);
            this.itemCompanyNameIndex = getValidColumnIndex(path, table, "TransactionItem", "itemCompanyName");
            indicesMap.put("itemCompanyName", this.itemCompanyNameIndex);
            this.itemIsProductIndex = getValidColumnIndex(path, table, "TransactionItem", "itemIsProduct");
            indicesMap.put("itemIsProduct", this.itemIsProductIndex);
            this.itemNameIndex = getValidColumnIndex(path, table, "TransactionItem", "itemName");
            indicesMap.put("itemName", this.itemNameIndex);
            this.itemRemoteIDIndex = getValidColumnIndex(path, table, "TransactionItem", "itemRemoteID");
            indicesMap.put("itemRemoteID", this.itemRemoteIDIndex);
            this.priceIndex = getValidColumnIndex(path, table, "TransactionItem", "price");
            indicesMap.put("price", this.priceIndex);
            this.quantityIndex = getValidColumnIndex(path, table, "TransactionItem", "quantity");
            indicesMap.put("quantity", this.quantityIndex);
            this.userInfoJSONIndex = getValidColumnIndex(path, table, "TransactionItem", "userInfoJSON");
            indicesMap.put("userInfoJSON", this.userInfoJSONIndex);
            this.productIndex = getValidColumnIndex(path, table, "TransactionItem", "product");
            indicesMap.put("product", this.productIndex);
            this.promoProductIndex = getValidColumnIndex(path, table, "TransactionItem", "promoProduct");
            indicesMap.put("promoProduct", this.promoProductIndex);
            this.stackIndex = getValidColumnIndex(path, table, "TransactionItem", "stack");
            indicesMap.put("stack", this.stackIndex);
            this.subProductIndex = getValidColumnIndex(path, table, "TransactionItem", "subProduct");
            indicesMap.put("subProduct", this.subProductIndex);
            this.transactionIndex = getValidColumnIndex(path, table, "TransactionItem", "transaction");
            indicesMap.put("transaction", this.transactionIndex);

            // Hands the completed name-to-index map to the ColumnInfo base. It is called last so
            // the map already holds all fifteen entries when it is passed on.
            setIndicesMap(indicesMap);
        }
    }

    /**
     * The column positions this proxy reads and writes through. Every getter and setter depends on
     * it, so it must match the table the inherited row belongs to.
     */
    private final TransactionItemColumnInfo columnInfo;

    /**
     * The model's field names, in the same order as the columns initTable adds. getFieldNames
     * hands this shared list out.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("discount");
        fieldNames.add("discountDesc");
        fieldNames.add("itemCompanyName");
        fieldNames.add("itemIsProduct");
        fieldNames.add("itemName");
        fieldNames.add("itemRemoteID");
        fieldNames.add("price");
        fieldNames.add("quantity");
        fieldNames.add("userInfoJSON");
        fieldNames.add("product");
        fieldNames.add("promoProduct");
        fieldNames.add("stack");
        fieldNames.add("subProduct");
        fieldNames.add("transaction");
        // Wrapped as unmodifiable because the one static list is returned to every caller. An add
        // or remove through getFieldNames throws UnsupportedOperationException instead of changing
        // the list for everyone.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Casts the generic ColumnInfo to this class's index holder. Passing a ColumnInfo built for
     * another model fails here with a ClassCastException rather than later with wrong column
     * reads.
     */
    TransactionItemRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (TransactionItemColumnInfo) columnInfo;
    }

    /**
     * The annotation silences the warning for the redundant (long) cast on a value that is already
     * a long. The same applies to every getter marked this way below.
     */
    @SuppressWarnings("cast")
    public long getId() {
        // Each accessor first calls checkIfValid on the Realm, so reading or writing through a
        // proxy whose Realm can no longer be used fails before touching the row.
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.idIndex);
    }

    /**
     * Writes straight into the row; there is no uniqueness check here, so two items may hold the
     * same id.
     */
    public void setId(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.idIndex, value);
    }

    @SuppressWarnings("cast")
    public double getDiscount() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.discountIndex);
    }

    public void setDiscount(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.discountIndex, value);
    }

    @SuppressWarnings("cast")
    public String getDiscountDesc() {
        realm.checkIfValid();
        // May return null, because initTable creates this string column as nullable and
        // setDiscountDesc stores null instead of a string.
        return (java.lang.String) row.getString(columnInfo.discountDescIndex);
    }

    public void setDiscountDesc(String value) {
        realm.checkIfValid();
        // A null value cannot go through setString, so it is stored with setNull and the method
        // returns early. The same early return appears in every nullable string setter.
        if (value == null) {
            row.setNull(columnInfo.discountDescIndex);
            return;
        }
        row.setString(columnInfo.discountDescIndex, value);
    }

    @SuppressWarnings("cast")
    public String getItemCompanyName() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.itemCompanyNameIndex);
    }

    public void setItemCompanyName(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.itemCompanyNameIndex);
            return;
        }
        row.setString(columnInfo.itemCompanyNameIndex, value);
    }

    /**
     * The boolean getter uses the is prefix, giving the doubled name isItemIsProduct; copy and
     * toString call it by that name.
     */
    @SuppressWarnings("cast")
    public boolean isItemIsProduct() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(columnInfo.itemIsProductIndex);
    }

    public void setItemIsProduct(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.itemIsProductIndex, value);
    }

    @SuppressWarnings("cast")
    public String getItemName() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.itemNameIndex);
    }

    public void setItemName(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.itemNameIndex);
            return;
        }
        row.setString(columnInfo.itemNameIndex, value);
    }

    @SuppressWarnings("cast")
    public long getItemRemoteID() {
        realm.checkIfValid();
        // itemRemoteID is stored in an ordinary integer column; nothing in this class links it to
        // another table.
        return (long) row.getLong(columnInfo.itemRemoteIDIndex);
    }

    public void setItemRemoteID(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.itemRemoteIDIndex, value);
    }

    @SuppressWarnings("cast")
    public double getPrice() {
        realm.checkIfValid();
        return (double) row.getDouble(columnInfo.priceIndex);
    }

    public void setPrice(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.priceIndex, value);
    }

    @SuppressWarnings("cast")
    public long getQuantity() {
        realm.checkIfValid();
        // quantity is a whole number held as a long. It is stored as given, and zero or negative
        // values are not rejected here.
        return (long) row.getLong(columnInfo.quantityIndex);
    }

    public void setQuantity(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.quantityIndex, value);
    }

    @SuppressWarnings("cast")
    public String getUserInfoJSON() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.userInfoJSONIndex);
    }

    public void setUserInfoJSON(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.userInfoJSONIndex);
            return;
        }
        row.setString(columnInfo.userInfoJSONIndex, value);
    }

    /**
     * Rebuilds the linked Product from the row index stored in the link column, so each call
     * yields a fresh proxy object for the same row.
     */
    @SuppressWarnings("cast")
    public Product getProduct() {
        realm.checkIfValid();
        // An empty link returns null straight away; otherwise getLink would be asked for an index
        // that the column does not hold.
        if (row.isNullLink(columnInfo.productIndex)) {
            return null;
        }
        // realm.get turns the stored row index back into a managed Product bound to this same
        // Realm.
        return (Product) realm.get(Product.class, row.getLink(columnInfo.productIndex));
    }

    /**
     * Stores a link to an existing managed Product. Only the target's row index is written, so the
     * Product must already be in this Realm; an unmanaged object is rejected rather than copied
     * in.
     */
    public void setProduct(Product value) {
        realm.checkIfValid();
        if (value == null) {
            // Passing null clears the link instead of deleting the Product row it pointed at.
            row.nullifyLink(columnInfo.productIndex);
            return;
        }
        // Rejects a target that is no longer valid, for example a row that has been deleted, so
        // the link cannot point at a row that is gone.
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        // Compares Realm instances by reference. A Product from another Realm instance is rejected
        // even if it opens the same file, because the row index would be read in the wrong table
        // context.
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        // Only the target's row index is stored. If that row later moves or is removed, the link
        // follows whatever Realm itself does with link columns.
        row.setLink(columnInfo.productIndex, value.row.getIndex());
    }

    @SuppressWarnings("cast")
    public PromoProduct getPromoProduct() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.promoProductIndex)) {
            return null;
        }
        // Same lookup as getProduct, but against PromoProduct, the class whose table this link
        // column was created against in initTable.
        return (PromoProduct) realm.get(PromoProduct.class, row.getLink(columnInfo.promoProductIndex));
    }

    /**
     * Follows the same rules as setProduct: null clears the link, and a target that is invalid or
     * belongs to a different Realm instance is rejected with IllegalArgumentException.
     */
    public void setPromoProduct(PromoProduct value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.promoProductIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.promoProductIndex, value.row.getIndex());
    }

    @SuppressWarnings("cast")
    public Stack getStack() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.stackIndex)) {
            return null;
        }
        // Reads the Stack link. An unset link gives null, never an exception.
        return (Stack) realm.get(Stack.class, row.getLink(columnInfo.stackIndex));
    }

    /**
     * Links this item to a managed Stack of the same Realm instance, or clears the link when given
     * null.
     */
    public void setStack(Stack value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.stackIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.stackIndex, value.row.getIndex());
    }

    @SuppressWarnings("cast")
    public SubProduct getSubProduct() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.subProductIndex)) {
            return null;
        }
        // Resolves the SubProduct link through realm.get, the same as the other link getters.
        return (SubProduct) realm.get(SubProduct.class, row.getLink(columnInfo.subProductIndex));
    }

    /**
     * Applies the same null, validity and same-Realm rules as the other link setters before
     * writing the SubProduct row index.
     */
    public void setSubProduct(SubProduct value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.subProductIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.subProductIndex, value.row.getIndex());
    }

    @SuppressWarnings("cast")
    public Transaction getTransaction() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.transactionIndex)) {
            return null;
        }
        // Returns the Transaction this item is linked to, or null when the link column is empty.
        return (Transaction) realm.get(Transaction.class, row.getLink(columnInfo.transactionIndex));
    }

    /**
     * Links the item to a managed Transaction. The other side of that relation is not updated
     * here, so any list on the Transaction has to be kept in step by the caller.
     */
    public void setTransaction(Transaction value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.transactionIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.transactionIndex, value.row.getIndex());
    }

    /**
     * Returns the TransactionItem table, creating it with all fifteen columns only when it does
     * not yet exist. The columns are added in the same order as FIELD_NAMES.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        // On first creation, getTable hands back the new empty table, and the columns below are
        // added to it.
        if(!transaction.hasTable("class_TransactionItem")) {
            Table table = transaction.getTable("class_TransactionItem");
            // The last argument marks nullability. Primitive fields such as id get false and every
            // String field gets true, matching the checks in validateTable and the setNull path in
            // the string setters.
            table.addColumn(RealmFieldType.INTEGER, "id", false);
            table.addColumn(RealmFieldType.DOUBLE, "discount", false);
            table.addColumn(RealmFieldType.STRING, "discountDesc", true);
            table.addColumn(RealmFieldType.STRING, "itemCompanyName", true);
            table.addColumn(RealmFieldType.BOOLEAN, "itemIsProduct", false);
            table.addColumn(RealmFieldType.STRING, "itemName", true);
            table.addColumn(RealmFieldType.INTEGER, "itemRemoteID", false);
            table.addColumn(RealmFieldType.DOUBLE, "price", false);
            table.addColumn(RealmFieldType.INTEGER, "quantity", false);
            table.addColumn(RealmFieldType.STRING, "userInfoJSON", true);
            // A link column needs its target table to exist, so the target's own initTable runs
            // first when the table is missing. The same guard precedes each of the five link
            // columns.
            if (!transaction.hasTable("class_Product")) {
                ProductRealmProxy.initTable(transaction);
            }
            // Creates an OBJECT link column whose target is the Product table. Later reads go
            // through getLinkTarget on this column in validateTable.
            table.addColumnLink(RealmFieldType.OBJECT, "product", transaction.getTable("class_Product"));
            if (!transaction.hasTable("class_PromoProduct")) {
                PromoProductRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "promoProduct", transaction.getTable("class_PromoProduct"));
            if (!transaction.hasTable("class_Stack")) {
                StackRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "stack", transaction.getTable("class_Stack"));
            if (!transaction.hasTable("class_SubProduct")) {
                SubProductRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "subProduct", transaction.getTable("class_SubProduct"));
            if (!transaction.hasTable("class_Transaction")) {
                TransactionRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "transaction", transaction.getTable("class_Transaction"));
            table.setPrimaryKey("");
            return table;
        }
        // An existing table is returned as it is, without adding or checking columns;
        // validateTable does the checking.
        return transaction.getTable("class_TransactionItem");
    }

    /**
     * Checks that an existing file's TransactionItem table matches the model and returns its
     * column indices. Any mismatch raises RealmMigrationNeededException with the file path,
     * telling the caller a migration is needed.
     */
    public static TransactionItemColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_TransactionItem")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The TransactionItem class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_TransactionItem");
        // An exact count of 15 is required. A table with one extra column fails here even if all
        // fifteen expected columns are present with the right types.
        if (table.getColumnCount() != 15) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 15 but was " + table.getColumnCount());
        }
        // Builds a name-to-type map from positions 0 to 14, so the checks below can look columns
        // up by name regardless of their position.
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < 15; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // The index holder is built before the field checks, because the nullability and link
        // checks below need column positions from it.
        final TransactionItemColumnInfo columnInfo = new TransactionItemColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        // The stored type must be INTEGER for this long field; a DOUBLE or STRING column with the
        // same name is refused.
        if (columnTypes.get("id") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'id' in existing Realm file.");
        }
        // Primitive fields such as id cannot hold null in Java, so a nullable column for them
        // counts as a schema mismatch.
        if (table.isColumnNullable(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'id' does support null values in the existing Realm file. Use corresponding boxed type for field 'id' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("discount")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'discount' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("discount") != RealmFieldType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'discount' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.discountIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'discount' does support null values in the existing Realm file. Use corresponding boxed type for field 'discount' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("discountDesc")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'discountDesc' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("discountDesc") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'discountDesc' in existing Realm file.");
        }
        // Here the rule is reversed: String fields must be nullable, matching the true flag in
        // initTable and the null handling in the setters.
        if (!table.isColumnNullable(columnInfo.discountDescIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'discountDesc' is required. Either set @Required to field 'discountDesc' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("itemCompanyName")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'itemCompanyName' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("itemCompanyName") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'itemCompanyName' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.itemCompanyNameIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'itemCompanyName' is required. Either set @Required to field 'itemCompanyName' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("itemIsProduct")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'itemIsProduct' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("itemIsProduct") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'itemIsProduct' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.itemIsProductIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'itemIsProduct' does support null values in the existing Realm file. Use corresponding boxed type for field 'itemIsProduct' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("itemName")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'itemName' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("itemName") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'itemName' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.itemNameIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'itemName' is required. Either set @Required to field 'itemName' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("itemRemoteID")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'itemRemoteID' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("itemRemoteID") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'itemRemoteID' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.itemRemoteIDIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'itemRemoteID' does support null values in the existing Realm file. Use corresponding boxed type for field 'itemRemoteID' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("price")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'price' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("price") != RealmFieldType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'price' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.priceIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'price' does support null values in the existing Realm file. Use corresponding boxed type for field 'price' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("quantity")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'quantity' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("quantity") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'quantity' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.quantityIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'quantity' does support null values in the existing Realm file. Use corresponding boxed type for field 'quantity' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("userInfoJSON")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'userInfoJSON' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("userInfoJSON") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'userInfoJSON' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.userInfoJSONIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'userInfoJSON' is required. Either set @Required to field 'userInfoJSON' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("product")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'product' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        // Each link field must be an OBJECT column, its target class table must exist, and the
        // column must point at a table with the same schema as that class table.
        if (columnTypes.get("product") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Product' for field 'product'");
        }
        if (!transaction.hasTable("class_Product")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Product' for field 'product'");
        }
        Table table_product = transaction.getTable("class_Product");
        // hasSameSchema compares the link column's actual target with the current Product table,
        // so a link column aimed at another table fails even though its type is OBJECT.
        if (!table.getLinkTarget(columnInfo.productIndex).hasSameSchema(table_product)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'product': '" + table.getLinkTarget(columnInfo.productIndex).getName() + "' expected - was '" + table_product.getName() + "'");
        }
        if (!columnTypes.containsKey("promoProduct")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'promoProduct' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("promoProduct") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'PromoProduct' for field 'promoProduct'");
        }
        if (!transaction.hasTable("class_PromoProduct")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_PromoProduct' for field 'promoProduct'");
        }
        Table table_promoProduct = transaction.getTable("class_PromoProduct");
        if (!table.getLinkTarget(columnInfo.promoProductIndex).hasSameSchema(table_promoProduct)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'promoProduct': '" + table.getLinkTarget(columnInfo.promoProductIndex).getName() + "' expected - was '" + table_promoProduct.getName() + "'");
        }
        if (!columnTypes.containsKey("stack")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'stack' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("stack") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Stack' for field 'stack'");
        }
        if (!transaction.hasTable("class_Stack")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Stack' for field 'stack'");
        }
        Table table_stack = transaction.getTable("class_Stack");
        if (!table.getLinkTarget(columnInfo.stackIndex).hasSameSchema(table_stack)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'stack': '" + table.getLinkTarget(columnInfo.stackIndex).getName() + "' expected - was '" + table_stack.getName() + "'");
        }
        if (!columnTypes.containsKey("subProduct")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'subProduct' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("subProduct") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'SubProduct' for field 'subProduct'");
        }
        if (!transaction.hasTable("class_SubProduct")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_SubProduct' for field 'subProduct'");
        }
        Table table_subProduct = transaction.getTable("class_SubProduct");
        if (!table.getLinkTarget(columnInfo.subProductIndex).hasSameSchema(table_subProduct)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'subProduct': '" + table.getLinkTarget(columnInfo.subProductIndex).getName() + "' expected - was '" + table_subProduct.getName() + "'");
        }
        if (!columnTypes.containsKey("transaction")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'transaction' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("transaction") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Transaction' for field 'transaction'");
        }
        if (!transaction.hasTable("class_Transaction")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Transaction' for field 'transaction'");
        }
        Table table_transaction = transaction.getTable("class_Transaction");
        if (!table.getLinkTarget(columnInfo.transactionIndex).hasSameSchema(table_transaction)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'transaction': '" + table.getLinkTarget(columnInfo.transactionIndex).getName() + "' expected - was '" + table_transaction.getName() + "'");
        }
        // Reached only when all fifteen fields passed their name, type, nullability and
        // link-target checks.
        return columnInfo;
    }

    /**
     * Returns the shared unmodifiable list from the static block, in the same column order as
     * initTable.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Fills a new TransactionItem from a JSONObject. Keys that are absent leave the field at its
     * default, and explicit nulls are allowed only for String and link fields. The update flag is
     * only passed on to the nested link objects; the item itself is always created with
     * createObject.
     */
    @SuppressWarnings("cast")
    public static TransactionItem createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The row is created before any key is read. If a later key throws, the new row is not
        // removed by this method.
        TransactionItem obj = realm.createObject(TransactionItem.class);
        // has and isNull are checked separately: a missing key leaves the default, while a key
        // mapped to JSON null is treated as an attempt to store null.
        if (json.has("id")) {
            if (json.isNull("id")) {
                throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
            } else {
                // org.json converts the value with getLong, so a JSON number such as 12.7 is
                // stored as 12 and a numeric string is parsed as well.
                obj.setId((long) json.getLong("id"));
            }
        }
        if (json.has("discount")) {
            if (json.isNull("discount")) {
                throw new IllegalArgumentException("Trying to set non-nullable field discount to null.");
            } else {
                obj.setDiscount((double) json.getDouble("discount"));
            }
        }
        if (json.has("discountDesc")) {
            if (json.isNull("discountDesc")) {
                // A JSON null for a nullable String field stores null instead of throwing, unlike
                // the primitive fields above.
                obj.setDiscountDesc(null);
            } else {
                obj.setDiscountDesc((String) json.getString("discountDesc"));
            }
        }
        if (json.has("itemCompanyName")) {
            if (json.isNull("itemCompanyName")) {
                obj.setItemCompanyName(null);
            } else {
                obj.setItemCompanyName((String) json.getString("itemCompanyName"));
            }
        }
        if (json.has("itemIsProduct")) {
            if (json.isNull("itemIsProduct")) {
                throw new IllegalArgumentException("Trying to set non-nullable field itemIsProduct to null.");
            } else {
                obj.setItemIsProduct((boolean) json.getBoolean("itemIsProduct"));
            }
        }
        if (json.has("itemName")) {
            if (json.isNull("itemName")) {
                obj.setItemName(null);
            } else {
                obj.setItemName((String) json.getString("itemName"));
            }
        }
        if (json.has("itemRemoteID")) {
            if (json.isNull("itemRemoteID")) {
                throw new IllegalArgumentException("Trying to set non-nullable field itemRemoteID to null.");
            } else {
                obj.setItemRemoteID((long) json.getLong("itemRemoteID"));
            }
        }
        if (json.has("price")) {
            if (json.isNull("price")) {
                throw new IllegalArgumentException("Trying to set non-nullable field price to null.");
            } else {
                obj.setPrice((double) json.getDouble("price"));
            }
        }
        if (json.has("quantity")) {
            if (json.isNull("quantity")) {
                throw new IllegalArgumentException("Trying to set non-nullable field quantity to null.");
            } else {
                obj.setQuantity((long) json.getLong("quantity"));
            }
        }
        if (json.has("userInfoJSON")) {
            if (json.isNull("userInfoJSON")) {
                obj.setUserInfoJSON(null);
            } else {
                obj.setUserInfoJSON((String) json.getString("userInfoJSON"));
            }
        }
        if (json.has("product")) {
            if (json.isNull("product")) {
                obj.setProduct(null);
            } else {
                // A nested object is first turned into a Product by that class's proxy, with the
                // same update flag, and then linked. A JSON null instead just clears the link.
                Product productObj = ProductRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("product"), update);
                obj.setProduct(productObj);
            }
        }
        if (json.has("promoProduct")) {
            if (json.isNull("promoProduct")) {
                obj.setPromoProduct(null);
            } else {
                PromoProduct promoProductObj = PromoProductRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("promoProduct"), update);
                obj.setPromoProduct(promoProductObj);
            }
        }
        if (json.has("stack")) {
            if (json.isNull("stack")) {
                obj.setStack(null);
            } else {
                Stack stackObj = StackRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("stack"), update);
                obj.setStack(stackObj);
            }
        }
        if (json.has("subProduct")) {
            if (json.isNull("subProduct")) {
                obj.setSubProduct(null);
            } else {
                SubProduct subProductObj = SubProductRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("subProduct"), update);
                obj.setSubProduct(subProductObj);
            }
        }
        if (json.has("transaction")) {
            if (json.isNull("transaction")) {
                obj.setTransaction(null);
            } else {
                Transaction transactionObj = TransactionRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("transaction"), update);
                obj.setTransaction(transactionObj);
            }
        }
        return obj;
    }

    /**
     * Streaming counterpart of the JSONObject path. It reads key/value pairs in whatever order
     * they arrive and applies each to a new row. Unlike the JSONObject path, it takes no update
     * flag.
     */
    public static TransactionItem createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        TransactionItem obj = realm.createObject(TransactionItem.class);
        // The reader must be positioned at the start of a JSON object; beginObject consumes that
        // opening brace before the key loop starts.
        reader.beginObject();
        while (reader.hasNext()) {
            // Each pass reads one key, then exactly one value in the matching branch. A branch
            // that fails to consume its value would leave the reader out of step for the next key.
            String name = reader.nextName();
            if (name.equals("id")) {
                // A null token still has to be consumed with skipValue. Here the skip happens
                // before the exception, so the reader has moved past the value when the error is
                // raised.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
                } else {
                    obj.setId((long) reader.nextLong());
                }
            } else if (name.equals("discount")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field discount to null.");
                } else {
                    obj.setDiscount((double) reader.nextDouble());
                }
            } else if (name.equals("discountDesc")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setDiscountDesc(null);
                } else {
                    obj.setDiscountDesc((String) reader.nextString());
                }
            } else if (name.equals("itemCompanyName")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setItemCompanyName(null);
                } else {
                    obj.setItemCompanyName((String) reader.nextString());
                }
            } else if (name.equals("itemIsProduct")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field itemIsProduct to null.");
                } else {
                    obj.setItemIsProduct((boolean) reader.nextBoolean());
                }
            } else if (name.equals("itemName")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setItemName(null);
                } else {
                    obj.setItemName((String) reader.nextString());
                }
            } else if (name.equals("itemRemoteID")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field itemRemoteID to null.");
                } else {
                    obj.setItemRemoteID((long) reader.nextLong());
                }
            } else if (name.equals("price")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field price to null.");
                } else {
                    obj.setPrice((double) reader.nextDouble());
                }
            } else if (name.equals("quantity")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field quantity to null.");
                } else {
                    obj.setQuantity((long) reader.nextLong());
                }
            } else if (name.equals("userInfoJSON")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setUserInfoJSON(null);
                } else {
                    obj.setUserInfoJSON((String) reader.nextString());
                }
            } else if (name.equals("product")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setProduct(null);
                } else {
                    // The nested proxy reads the whole nested object from the same reader, leaving
                    // it just after that object so the loop can continue with the next key.
                    Product productObj = ProductRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setProduct(productObj);
                }
            } else if (name.equals("promoProduct")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setPromoProduct(null);
                } else {
                    PromoProduct promoProductObj = PromoProductRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setPromoProduct(promoProductObj);
                }
            } else if (name.equals("stack")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setStack(null);
                } else {
                    Stack stackObj = StackRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setStack(stackObj);
                }
            } else if (name.equals("subProduct")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setSubProduct(null);
                } else {
                    SubProduct subProductObj = SubProductRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setSubProduct(subProductObj);
                }
            } else if (name.equals("transaction")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setTransaction(null);
                } else {
                    Transaction transactionObj = TransactionRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setTransaction(transactionObj);
                }
            } else {
                // Keys that match no field are skipped whole, nested values included, so extra
                // JSON properties are ignored rather than rejected.
                reader.skipValue();
            }
        }
        // Consumes the closing brace so a caller reading an enclosing array or object can
        // continue.
        reader.endObject();
        return obj;
    }

    /**
     * An object already managed by a Realm at the same file path is returned unchanged. Everything
     * else, including an object with no Realm, is copied into the given Realm.
     */
    public static TransactionItem copyOrUpdate(Realm realm, TransactionItem object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // Paths are compared, not Realm instances, so an object from another instance opened on
        // the same file counts as already present.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Creates a new managed row and copies every field from the source into it. The cache maps
     * each source object to its copy so that objects reached more than once while copying become
     * one row.
     */
    public static TransactionItem copy(Realm realm, TransactionItem newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        TransactionItem realmObject = realm.createObject(TransactionItem.class);
        // The new copy is put in the cache before its links are followed. A link chain that leads
        // back to this source object then finds the copy instead of copying it again without end.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setId(newObject.getId());
        realmObject.setDiscount(newObject.getDiscount());
        realmObject.setDiscountDesc(newObject.getDiscountDesc());
        realmObject.setItemCompanyName(newObject.getItemCompanyName());
        realmObject.setItemIsProduct(newObject.isItemIsProduct());
        realmObject.setItemName(newObject.getItemName());
        realmObject.setItemRemoteID(newObject.getItemRemoteID());
        realmObject.setPrice(newObject.getPrice());
        realmObject.setQuantity(newObject.getQuantity());
        realmObject.setUserInfoJSON(newObject.getUserInfoJSON());

        Product productObj = newObject.getProduct();
        if (productObj != null) {
            // A linked object that has already been copied in this pass is reused. For example,
            // two items pointing at the same Product end up linked to one Product row, not two.
            Product cacheproduct = (Product) cache.get(productObj);
            if (cacheproduct != null) {
                realmObject.setProduct(cacheproduct);
            } else {
                // Otherwise the Product goes through its own copyOrUpdate, which returns it
                // unchanged if it already lives in this Realm's file, or copies it and fills the
                // cache.
                realmObject.setProduct(ProductRealmProxy.copyOrUpdate(realm, productObj, update, cache));
            }
        } else {
            // A null link in the source also clears the link on the copy.
            realmObject.setProduct(null);
        }

        PromoProduct promoProductObj = newObject.getPromoProduct();
        if (promoProductObj != null) {
            PromoProduct cachepromoProduct = (PromoProduct) cache.get(promoProductObj);
            if (cachepromoProduct != null) {
                realmObject.setPromoProduct(cachepromoProduct);
            } else {
                realmObject.setPromoProduct(PromoProductRealmProxy.copyOrUpdate(realm, promoProductObj, update, cache));
            }
        } else {
            realmObject.setPromoProduct(null);
        }

        Stack stackObj = newObject.getStack();
        if (stackObj != null) {
            Stack cachestack = (Stack) cache.get(stackObj);
            if (cachestack != null) {
                realmObject.setStack(cachestack);
            } else {
                realmObject.setStack(StackRealmProxy.copyOrUpdate(realm, stackObj, update, cache));
            }
        } else {
            realmObject.setStack(null);
        }

        SubProduct subProductObj = newObject.getSubProduct();
        if (subProductObj != null) {
            SubProduct cachesubProduct = (SubProduct) cache.get(subProductObj);
            if (cachesubProduct != null) {
                realmObject.setSubProduct(cachesubProduct);
            } else {
                realmObject.setSubProduct(SubProductRealmProxy.copyOrUpdate(realm, subProductObj, update, cache));
            }
        } else {
            realmObject.setSubProduct(null);
        }

        Transaction transactionObj = newObject.getTransaction();
        if (transactionObj != null) {
            Transaction cachetransaction = (Transaction) cache.get(transactionObj);
            if (cachetransaction != null) {
                realmObject.setTransaction(cachetransaction);
            } else {
                realmObject.setTransaction(TransactionRealmProxy.copyOrUpdate(realm, transactionObj, update, cache));
            }
        } else {
            realmObject.setTransaction(null);
        }
        return realmObject;
    }

    /**
     * Prints every scalar field. For links it prints only the target's class name or null, so no
     * linked object is walked. For example, an item with id 3 and no product starts
     * TransactionItem = [{id:3},... and contains {product:null}.
     */
    @Override
    public java.lang.String toString() {
        // Checked first because every getter below calls checkIfValid, which would fail on an
        // invalid object; the placeholder text is returned instead.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("TransactionItem = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{discount:");
        stringBuilder.append(getDiscount());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{discountDesc:");
        stringBuilder.append(getDiscountDesc() != null ? getDiscountDesc() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{itemCompanyName:");
        stringBuilder.append(getItemCompanyName() != null ? getItemCompanyName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{itemIsProduct:");
        stringBuilder.append(isItemIsProduct());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{itemName:");
        stringBuilder.append(getItemName() != null ? getItemName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{itemRemoteID:");
        stringBuilder.append(getItemRemoteID());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{price:");
        stringBuilder.append(getPrice());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{quantity:");
        stringBuilder.append(getQuantity());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{userInfoJSON:");
        stringBuilder.append(getUserInfoJSON() != null ? getUserInfoJSON() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{product:");
        // Only the presence of the link is shown, which keeps the output short even when linked
        // objects link back to this item.
        stringBuilder.append(getProduct() != null ? "Product" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{promoProduct:");
        stringBuilder.append(getPromoProduct() != null ? "PromoProduct" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{stack:");
        stringBuilder.append(getStack() != null ? "Stack" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{subProduct:");
        stringBuilder.append(getSubProduct() != null ? "SubProduct" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{transaction:");
        stringBuilder.append(getTransaction() != null ? "Transaction" : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines Realm path, table name and row index with the usual 17 and 31 factors, matching the
     * three things equals compares, so equal proxies always hash alike.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into an int by XORing its two halves. Row 5 contributes 5;
        // row 4294967297 (2^32 + 1) gives 1 ^ 4294967297 = 4294967296, whose low 32 bits are 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they point at the same row of the same table in a Realm at the
     * same path. Field values are never compared, so two distinct rows with identical data are not
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact runtime class must match, so this proxy never equals a plain TransactionItem
        // or a proxy of another model.
        if (o == null || getClass() != o.getClass()) return false;
        TransactionItemRealmProxy aTransactionItem = (TransactionItemRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aTransactionItem.realm.getPath();
        // Null-safe comparison: two null paths count as equal, while one null and one non-null
        // path do not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aTransactionItem.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Checked last, once Realm and table agree, because a row index only identifies a row
        // within one table.
        if (row.getIndex() != aTransactionItem.row.getIndex()) return false;

        return true;
    }

    /**
     * The class_ prefix plus the model name, the same name used by initTable and validateTable.
     */
    public static String getTableName() {
        return "class_TransactionItem";
    }

}
