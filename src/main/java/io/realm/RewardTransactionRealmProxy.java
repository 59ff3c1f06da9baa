/*
 * Maps a RewardTransaction onto one row of the Realm table class_RewardTransaction. That row has
 * seven columns: an integer primary key id, two non-null integer point counts, two nullable dates,
 * and links to a Reward row and a Transaction row. Every accessor first checks that the owning
 * Realm is still usable, then reads or writes the inherited row through column indices held in a
 * RewardTransactionColumnInfo. The static methods create the table (initTable) or check an
 * existing one and build those indices (validateTable). They also make managed objects from a
 * JSONObject, from a streaming JsonReader, or by copying an unmanaged object, recursing into
 * RewardRealmProxy and TransactionRealmProxy for the two links.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import valtetec.wischual.com.jt.Realm.Reward;
import valtetec.wischual.com.jt.Realm.RewardTransaction;
import valtetec.wischual.com.jt.Realm.Transaction;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managed form of RewardTransaction: it holds no field values itself, and each getter and setter
 * goes straight to the inherited row, so values always reflect the stored data. The inherited
 * realm and row fields must be set before any accessor is called, as createOrUpdateUsingJsonObject
 * and copyOrUpdate do right after construction.
 */
public class RewardTransactionRealmProxy extends RewardTransaction
    implements RealmObjectProxy {

    /**
     * Resolves each field name to its column position in the table once, so accessors index the
     * row by number instead of looking names up on every call. The seven lookups use
     * "RewardTransaction" as the class name passed to getValidColumnIndex alongside the file path.
     */
    static final class RewardTransactionColumnInfo extends ColumnInfo {

        public final long idIndex;
        public final long pointsEarnedIndex;
        public final long pointsEarnedRedemptionDateIndex;
        public final long pointsRedeemedIndex;
        public final long transactionDateIndex;
        public final long rewardIndex;
        public final long transactionIndex;

        RewardTransactionColumnInfo(String path, Table table) {
            // Sized for exactly the seven fields registered below; the same names, in the same
            // order, appear in FIELD_NAMES and initTable.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(7);
            this.idIndex = getValidColumnIndex(path, table, "RewardTransaction", "id");
            indicesMap.put("id", this.idIndex);

            this.pointsEarnedIndex = getValidColumnIndex(path, table, "RewardTransaction", "pointsEarned");
            indicesMap.put("pointsEarned", this.pointsEarnedIndex);

            this.pointsEarnedRedemptionDateIndex = getValidColumnIndex(path, table, "RewardTransaction", "pointsEarnedRedemptionDate");
            indicesMap.put("pointsEarnedRedemptionDate", this.pointsEarnedRedemptionDateIndex);

            this.pointsRedeemedIndex = getValidColumnIndex(path, table, "RewardTransaction", "pointsRedeemed");
            indicesMap.put("pointsRedeemed", this.pointsRedeemedIndex);

            this.transactionDateIndex = getValidColumnIndex(path, table, "RewardTransaction", "transactionDate");
            indicesMap.put("transactionDate", this.transactionDateIndex);

            this.rewardIndex = getValidColumnIndex(path, table, "RewardTransaction", "reward");
            indicesMap.put("reward", this.rewardIndex);

            this.transactionIndex = getValidColumnIndex(path, table, "RewardTransaction", "transaction");
            indicesMap.put("transaction", this.transactionIndex);

            // Hands the name-to-index map to the ColumnInfo base class, which keeps it for lookups
            // by field name.
            setIndicesMap(indicesMap);
        }
    }

    /**
     * Shared column positions for this table; the constructor casts whatever ColumnInfo it is
     * given, so passing info for another class fails there with a ClassCastException.
     */
    private final RewardTransactionColumnInfo columnInfo;
    /**
     * Field names in column order, exposed through getFieldNames; wrapped as unmodifiable so
     * callers cannot alter the shared list.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("pointsEarned");
        fieldNames.add("pointsEarnedRedemptionDate");
        fieldNames.add("pointsRedeemed");
        fieldNames.add("transactionDate");
        fieldNames.add("reward");
        fieldNames.add("transaction");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Builds a proxy with no realm or row attached yet; callers in this class assign both before
     * use.
     */
    RewardTransactionRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (RewardTransactionColumnInfo) columnInfo;
    }

    /**
     * Reads the primary key column; the cast is a no-op kept alongside the suppressed warning.
     */
    @SuppressWarnings("cast")
    @Override
    public long getId() {
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.idIndex);
    }

    /**
     * Writes the primary key column directly; the row's position in the table does not change, and
     * any uniqueness rule on id is left to Realm's primary key handling.
     */
    @Override
    public void setId(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.idIndex, (long) value);
    }

    @SuppressWarnings("cast")
    @Override
    public long getPointsEarned() {
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.pointsEarnedIndex);
    }

    @Override
    public void setPointsEarned(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.pointsEarnedIndex, (long) value);
    }

    /**
     * The date column is nullable, so the null check runs first and returns null rather than
     * asking the row for a date that is not there.
     */
    @Override
    public Date getPointsEarnedRedemptionDate() {
        realm.checkIfValid();
        if (row.isNull(columnInfo.pointsEarnedRedemptionDateIndex)) {
            return null;
        }
        return (java.util.Date) row.getDate(columnInfo.pointsEarnedRedemptionDateIndex);
    }

    /**
     * A null argument clears the column with setNull and returns early; any other value is stored
     * as a Realm date.
     */
    @Override
    public void setPointsEarnedRedemptionDate(Date value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.pointsEarnedRedemptionDateIndex);
            return;
        }
        row.setDate(columnInfo.pointsEarnedRedemptionDateIndex, (java.util.Date) value);
    }

    @SuppressWarnings("cast")
    @Override
    public long getPointsRedeemed() {
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.pointsRedeemedIndex);
    }

    @Override
    public void setPointsRedeemed(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.pointsRedeemedIndex, (long) value);
    }

    @Override
    public Date getTransactionDate() {
        realm.checkIfValid();
        if (row.isNull(columnInfo.transactionDateIndex)) {
            return null;
        }
        return (java.util.Date) row.getDate(columnInfo.transactionDateIndex);
    }

    @Override
    public void setTransactionDate(Date value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.transactionDateIndex);
            return;
        }
        row.setDate(columnInfo.transactionDateIndex, (java.util.Date) value);
    }

    /**
     * A link column holds the target row's index; an empty link returns null, otherwise realm.get
     * builds a managed Reward for that row.
     */
    @Override
    public valtetec.wischual.com.jt.Realm.Reward getReward() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.rewardIndex)) {
            return null;
        }
        return realm.get(valtetec.wischual.com.jt.Realm.Reward.class, row.getLink(columnInfo.rewardIndex));
    }

    /**
     * Only a managed Reward from this same Realm can be linked, because the link stores a row
     * index that only means something within one Realm file; null removes the link instead.
     */
    @Override
    public void setReward(valtetec.wischual.com.jt.Realm.Reward value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.rewardIndex);
            return;
        }
        // An unmanaged or deleted Reward has no usable row, so it is rejected before its row index
        // is read.
        if (!(value.isValid())) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        // Compares Realm instances by reference, so a Reward from a separately opened instance of
        // the same file is rejected too.
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        // Stores the Reward's row index as the link value, e.g. a Reward at row 3 makes this
        // column hold 3.
        row.setLink(columnInfo.rewardIndex, value.row.getIndex());
    }

    /**
     * Same pattern as getReward, resolving the stored row index against the Transaction table.
     */
    @Override
    public valtetec.wischual.com.jt.Realm.Transaction getTransaction() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.transactionIndex)) {
            return null;
        }
        return realm.get(valtetec.wischual.com.jt.Realm.Transaction.class, row.getLink(columnInfo.transactionIndex));
    }

    /**
     * Same checks as setReward: null unlinks; otherwise the value must be valid and from this
     * exact Realm instance before its row index is stored.
     */
    @Override
    public void setTransaction(valtetec.wischual.com.jt.Realm.Transaction value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.transactionIndex);
            return;
        }
        if (!(value.isValid())) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.transactionIndex, value.row.getIndex());
    }

    /**
     * Creates class_RewardTransaction with its seven columns only when the table is absent, and
     * otherwise returns the existing table untouched. getTable on the missing name yields the new,
     * empty table that the columns are then added to.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RewardTransaction")) {
            Table table = transaction.getTable("class_RewardTransaction");
            table.addColumn(RealmFieldType.INTEGER, "id", false);
            table.addColumn(RealmFieldType.INTEGER, "pointsEarned", false);
            table.addColumn(RealmFieldType.DATE, "pointsEarnedRedemptionDate", true);
            table.addColumn(RealmFieldType.INTEGER, "pointsRedeemed", false);
            table.addColumn(RealmFieldType.DATE, "transactionDate", true);
            // The link column needs its target table to exist, so class_Reward is set up first
            // when missing; the same is done for class_Transaction below.
            if (!transaction.hasTable("class_Reward")) {
                RewardRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "reward", transaction.getTable("class_Reward"));
            if (!transaction.hasTable("class_Transaction")) {
                TransactionRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "transaction", transaction.getTable("class_Transaction"));
            // id gets a search index and becomes the primary key, which is what the findFirstLong
            // lookups on the primary key column rely on.
            table.addSearchIndex(table.getColumnIndex("id"));
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_RewardTransaction");
    }

    /**
     * Checks that an existing file's table matches this class exactly, throwing
     * RealmMigrationNeededException at the first difference, and returns the column indices for
     * the accessors. Each field is checked for presence, type and nullability, in column order.
     */
    public static RewardTransactionColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_RewardTransaction")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The RewardTransaction class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_RewardTransaction");
        // The column count is checked before any per-field check, so an extra or missing column
        // fails here with the count in the message, e.g. "expected 7 but was 8".
        if (table.getColumnCount() != 7) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 7 but was " + table.getColumnCount());
        }
        // Collects the names and types of the first seven columns, which after the count check are
        // all the columns.
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < 7; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Column indices are resolved before the per-field checks below, which use them to ask the
        // table about nullability and link targets.
        final RewardTransactionColumnInfo columnInfo = new RewardTransactionColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'id' in existing Realm file.");
        }
        // id maps to a primitive long, so a nullable column would allow values the getter cannot
        // return; it must be non-null.
        if (table.isColumnNullable(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'id' does support null values in the existing Realm file. Use corresponding boxed type for field 'id' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // id must be both the primary key and search indexed, matching what initTable sets up.
        if (table.getPrimaryKey() != table.getColumnIndex("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'id' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("id"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("pointsEarned")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'pointsEarned' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("pointsEarned") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'pointsEarned' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.pointsEarnedIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'pointsEarned' does support null values in the existing Realm file. Use corresponding boxed type for field 'pointsEarned' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("pointsEarnedRedemptionDate")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'pointsEarnedRedemptionDate' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("pointsEarnedRedemptionDate") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'pointsEarnedRedemptionDate' in existing Realm file.");
        }
        // The two date fields are the reverse case: their columns must be nullable, because the
        // getters return null for a missing date.
        if (!table.isColumnNullable(columnInfo.pointsEarnedRedemptionDateIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'pointsEarnedRedemptionDate' is required. Either set @Required to field 'pointsEarnedRedemptionDate' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("pointsRedeemed")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'pointsRedeemed' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("pointsRedeemed") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'pointsRedeemed' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.pointsRedeemedIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'pointsRedeemed' does support null values in the existing Realm file. Use corresponding boxed type for field 'pointsRedeemed' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("transactionDate")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'transactionDate' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("transactionDate") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'transactionDate' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.transactionDateIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'transactionDate' is required. Either set @Required to field 'transactionDate' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("reward")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'reward' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("reward") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Reward' for field 'reward'");
        }
        // The link target class must exist and have the same schema as the table the link column
        // points to; both checks are repeated for transaction below.
        if (!transaction.hasTable("class_Reward")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Reward' for field 'reward'");
        }
        Table table_3 = transaction.getTable("class_Reward");
        if (!table.getLinkTarget(columnInfo.rewardIndex).hasSameSchema(table_3)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'reward': '" + table.getLinkTarget(columnInfo.rewardIndex).getName() + "' expected - was '" + table_3.getName() + "'");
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
        Table table_5 = transaction.getTable("class_Transaction");
        if (!table.getLinkTarget(columnInfo.transactionIndex).hasSameSchema(table_5)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'transaction': '" + table.getLinkTarget(columnInfo.transactionIndex).getName() + "' expected - was '" + table_5.getName() + "'");
        }
        return columnInfo;
    }

    /**
     * Returns the shared unmodifiable list, so every caller gets the same instance.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Builds or updates a managed RewardTransaction from a JSONObject. Only keys present in the
     * object are written, so absent keys keep their stored or default values. Nested reward and
     * transaction objects go through their own proxies with the same update flag.
     */
    public static valtetec.wischual.com.jt.Realm.RewardTransaction createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        valtetec.wischual.com.jt.Realm.RewardTransaction obj = null;
        // With update set and a non-null id, an existing row with that primary key is reused; e.g.
        // {"id": 5} with a row whose id is 5 updates that row instead of creating another.
        if (update) {
            Table table = realm.getTable(valtetec.wischual.com.jt.Realm.RewardTransaction.class);
            long pkColumnIndex = table.getPrimaryKey();
            if (!json.isNull("id")) {
                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
                if (rowIndex != -1L) {
                    obj = new RewardTransactionRealmProxy(realm.schema.getColumnInfo(valtetec.wischual.com.jt.Realm.RewardTransaction.class));
                    obj.realm = realm;
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        // No matching row was found or update was off, so a new row is created. When the key is
        // present, the JSON id is passed as its primary key value at creation.
        if (obj == null) {
            if (json.has("id")) {
                // A present but null id reaches createObject with null here, before the later
                // check on the same key throws for the non-nullable id.
                if (json.isNull("id")) {
                    obj = (valtetec.wischual.com.jt.Realm.RewardTransaction) realm.createObject(valtetec.wischual.com.jt.Realm.RewardTransaction.class, null);
                } else {
                    obj = (valtetec.wischual.com.jt.Realm.RewardTransaction) realm.createObject(valtetec.wischual.com.jt.Realm.RewardTransaction.class, json.getLong("id"));
                }
            } else {
                obj = (valtetec.wischual.com.jt.Realm.RewardTransaction) realm.createObject(valtetec.wischual.com.jt.Realm.RewardTransaction.class);
            }
        }
        // The id is written again even when the row was just created or found with it, keeping one
        // code path for every field.
        if (json.has("id")) {
            if (json.isNull("id")) {
                throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
            } else {
                obj.setId((long) json.getLong("id"));
            }
        }
        if (json.has("pointsEarned")) {
            if (json.isNull("pointsEarned")) {
                throw new IllegalArgumentException("Trying to set non-nullable field pointsEarned to null.");
            } else {
                obj.setPointsEarned((long) json.getLong("pointsEarned"));
            }
        }
        if (json.has("pointsEarnedRedemptionDate")) {
            if (json.isNull("pointsEarnedRedemptionDate")) {
                obj.setPointsEarnedRedemptionDate(null);
            } else {
                // A date may be a string, parsed with JsonUtils.stringToDate, or a number read as
                // milliseconds since the epoch, e.g. 0 becomes the epoch itself.
                Object timestamp = json.get("pointsEarnedRedemptionDate");
                if (timestamp instanceof String) {
                    obj.setPointsEarnedRedemptionDate(JsonUtils.stringToDate((String) timestamp));
                } else {
                    obj.setPointsEarnedRedemptionDate(new java.util.Date(json.getLong("pointsEarnedRedemptionDate")));
                }
            }
        }
        if (json.has("pointsRedeemed")) {
            if (json.isNull("pointsRedeemed")) {
                throw new IllegalArgumentException("Trying to set non-nullable field pointsRedeemed to null.");
            } else {
                obj.setPointsRedeemed((long) json.getLong("pointsRedeemed"));
            }
        }
        if (json.has("transactionDate")) {
            if (json.isNull("transactionDate")) {
                obj.setTransactionDate(null);
            } else {
                Object timestamp = json.get("transactionDate");
                if (timestamp instanceof String) {
                    obj.setTransactionDate(JsonUtils.stringToDate((String) timestamp));
                } else {
                    obj.setTransactionDate(new java.util.Date(json.getLong("transactionDate")));
                }
            }
        }
        if (json.has("reward")) {
            if (json.isNull("reward")) {
                obj.setReward(null);
            } else {
                // The nested object is created or updated first, then linked, so setReward
                // receives a managed Reward from the same Realm.
                valtetec.wischual.com.jt.Realm.Reward rewardObj = RewardRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("reward"), update);
                obj.setReward(rewardObj);
            }
        }
        if (json.has("transaction")) {
            if (json.isNull("transaction")) {
                obj.setTransaction(null);
            } else {
                valtetec.wischual.com.jt.Realm.Transaction transactionObj = TransactionRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("transaction"), update);
                obj.setTransaction(transactionObj);
            }
        }
        return obj;
    }

    /**
     * Creates a new row first, then fills it field by field as names come off the reader, so it
     * never looks for an existing row by id. Unknown names are skipped, and nested objects are
     * read in place from the same reader.
     */
    @SuppressWarnings("cast")
    public static valtetec.wischual.com.jt.Realm.RewardTransaction createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // The row is created without a primary key value; the id, if present in the stream, is set
        // later when its name is reached.
        valtetec.wischual.com.jt.Realm.RewardTransaction obj = realm.createObject(valtetec.wischual.com.jt.Realm.RewardTransaction.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    // The null token is consumed before throwing, so the reader is positioned past
                    // the value.
                    throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
                } else {
                    obj.setId((long) reader.nextLong());
                }
            } else if (name.equals("pointsEarned")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field pointsEarned to null.");
                } else {
                    obj.setPointsEarned((long) reader.nextLong());
                }
            } else if (name.equals("pointsEarnedRedemptionDate")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setPointsEarnedRedemptionDate(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        obj.setPointsEarnedRedemptionDate(new java.util.Date(timestamp));
                    }
                } else {
                    obj.setPointsEarnedRedemptionDate(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("pointsRedeemed")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field pointsRedeemed to null.");
                } else {
                    obj.setPointsRedeemed((long) reader.nextLong());
                }
            } else if (name.equals("transactionDate")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setTransactionDate(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        obj.setTransactionDate(new java.util.Date(timestamp));
                    }
                } else {
                    obj.setTransactionDate(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("reward")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setReward(null);
                } else {
                    // The reader is positioned at the nested object, and RewardRealmProxy reads
                    // exactly that object before this loop continues with the next name.
                    valtetec.wischual.com.jt.Realm.Reward rewardObj = RewardRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setReward(rewardObj);
                }
            } else if (name.equals("transaction")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setTransaction(null);
                } else {
                    valtetec.wischual.com.jt.Realm.Transaction transactionObj = TransactionRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setTransaction(transactionObj);
                }
            } else {
                // Names this class does not know are consumed and ignored, so extra JSON keys do
                // not stop parsing.
                reader.skipValue();
            }
        }
        // Closes the object opened by beginObject; the loop must have consumed every value for
        // this to succeed.
        reader.endObject();
        return obj;
    }

    /**
     * Turns an object into a managed one in this Realm. An object already managed by a Realm at
     * the same file path is returned as is. With update set and a row already holding the same id,
     * that row is overwritten; otherwise a new row is created by copy.
     */
    public static RewardTransaction copyOrUpdate(Realm realm, RewardTransaction object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // Only the path is compared here, unlike the setters' instance check, so an object from
        // another instance of the same file is returned unchanged.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        RewardTransaction realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(RewardTransaction.class);
            long pkColumnIndex = table.getPrimaryKey();
            // Looks up the primary key; -1 means no row holds this id, so the call falls back to
            // creating one.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            if (rowIndex == -1L) {
                canUpdate = false;
            } else {
                realmObject = new RewardTransactionRealmProxy(realm.schema.getColumnInfo(RewardTransaction.class));
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // The found row is cached against the source object before update runs, so a link
                // that leads back to this object reuses this row.
                cache.put(object, (RealmObjectProxy) realmObject);
            }
        }
        // canUpdate is true only when update was requested and a matching row exists.
        return canUpdate ? update(realm, realmObject, object, cache) : copy(realm, object, update, cache);
    }

    /**
     * Creates a new row keyed by the source object's id and copies each field. Each link becomes a
     * cached managed object or is copied through its own proxy's copyOrUpdate.
     */
    public static RewardTransaction copy(Realm realm, RewardTransaction newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        RewardTransaction realmObject = realm.createObject(RewardTransaction.class, newObject.getId());
        // The new row is cached before links are followed, so a cycle back to newObject finds this
        // copy instead of creating it again.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // Repeats the id already given to createObject, so the stored key always equals the
        // source's.
        realmObject.setId(newObject.getId());
        realmObject.setPointsEarned(newObject.getPointsEarned());
        realmObject.setPointsEarnedRedemptionDate(newObject.getPointsEarnedRedemptionDate());
        realmObject.setPointsRedeemed(newObject.getPointsRedeemed());
        realmObject.setTransactionDate(newObject.getTransactionDate());
        // A linked Reward already handled in this copy, found in the cache, is linked again rather
        // than copied twice; a null link clears the column.
        valtetec.wischual.com.jt.Realm.Reward reward = newObject.getReward();
        if (reward != null) {
            valtetec.wischual.com.jt.Realm.Reward cachereward = (valtetec.wischual.com.jt.Realm.Reward) cache.get(reward);
            if (cachereward != null) {
                realmObject.setReward(cachereward);
            } else {
                realmObject.setReward(RewardRealmProxy.copyOrUpdate(realm, reward, update, cache));
            }
        } else {
            realmObject.setReward(null);
        }
        valtetec.wischual.com.jt.Realm.Transaction transaction = newObject.getTransaction();
        if (transaction != null) {
            valtetec.wischual.com.jt.Realm.Transaction cachetransaction = (valtetec.wischual.com.jt.Realm.Transaction) cache.get(transaction);
            if (cachetransaction != null) {
                realmObject.setTransaction(cachetransaction);
            } else {
                realmObject.setTransaction(TransactionRealmProxy.copyOrUpdate(realm, transaction, update, cache));
            }
        } else {
            realmObject.setTransaction(null);
        }
        return realmObject;
    }

    /**
     * Overwrites every field of an existing row except id, which already matches because the row
     * was found by it. Links are copied or updated through their own proxies.
     */
    static valtetec.wischual.com.jt.Realm.RewardTransaction update(Realm realm, valtetec.wischual.com.jt.Realm.RewardTransaction realmObject, valtetec.wischual.com.jt.Realm.RewardTransaction newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setPointsEarned(newObject.getPointsEarned());
        realmObject.setPointsEarnedRedemptionDate(newObject.getPointsEarnedRedemptionDate());
        realmObject.setPointsRedeemed(newObject.getPointsRedeemed());
        realmObject.setTransactionDate(newObject.getTransactionDate());
        valtetec.wischual.com.jt.Realm.Reward reward = newObject.getReward();
        if (reward != null) {
            valtetec.wischual.com.jt.Realm.Reward cachereward = (valtetec.wischual.com.jt.Realm.Reward) cache.get(reward);
            if (cachereward != null) {
                realmObject.setReward(cachereward);
            } else {
                // Nested copies here always pass true for update, so a linked Reward with an
                // existing primary key overwrites its row instead of adding one.
                realmObject.setReward(RewardRealmProxy.copyOrUpdate(realm, reward, true, cache));
            }
        } else {
            realmObject.setReward(null);
        }
        valtetec.wischual.com.jt.Realm.Transaction transaction = newObject.getTransaction();
        if (transaction != null) {
            valtetec.wischual.com.jt.Realm.Transaction cachetransaction = (valtetec.wischual.com.jt.Realm.Transaction) cache.get(transaction);
            if (cachetransaction != null) {
                realmObject.setTransaction(cachetransaction);
            } else {
                realmObject.setTransaction(TransactionRealmProxy.copyOrUpdate(realm, transaction, true, cache));
            }
        } else {
            realmObject.setTransaction(null);
        }
        return realmObject;
    }

    /**
     * Returns "Invalid object" once the row is no longer usable, since reading fields would fail.
     * Otherwise lists each field, giving links only as the type name or "null", never their
     * contents.
     */
    @Override
    public String toString() {
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("RewardTransaction = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pointsEarned:");
        stringBuilder.append(getPointsEarned());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pointsEarnedRedemptionDate:");
        stringBuilder.append(getPointsEarnedRedemptionDate() != null ? getPointsEarnedRedemptionDate() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{pointsRedeemed:");
        stringBuilder.append(getPointsRedeemed());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{transactionDate:");
        stringBuilder.append(getTransactionDate() != null ? getTransactionDate() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{reward:");
        // Prints only whether the link is set, so printing does not follow links into other
        // objects.
        stringBuilder.append(getReward() != null ? "Reward" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{transaction:");
        stringBuilder.append(getTransaction() != null ? "Transaction" : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines the Realm path, the table name and the row index, the same three values equals
     * compares, so equal proxies hash alike.
     */
    @Override
    public int hashCode() {
        int result = 17;
        String realmName = realm.getPath();
        result = 31 * result + (realmName != null ? realmName.hashCode() : 0);
        String tableName = row.getTable().getName();
        result = 31 * result + (tableName != null ? tableName.hashCode() : 0);
        long rowIndex = row.getIndex();
        // Folds the 64-bit row index into an int by XOR-ing its halves, e.g. index 5 gives 5, and
        // index 2^32 + 1 gives 2^32, which casts to 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they point at the same row index of the same table in a Realm at
     * the same path, whatever their field values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class equality means an unmanaged RewardTransaction never equals a proxy, even
        // with the same values.
        if (o == null || getClass() != o.getClass()) return false;

        RewardTransactionRealmProxy aRewardTransaction = (RewardTransactionRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aRewardTransaction.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aRewardTransaction.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aRewardTransaction.row.getIndex()) return false;

        return true;
    }

    /**
     * The internal table name, with the class_ prefix that initTable and validateTable also use.
     */
    public static String getTableName() {
        return "class_RewardTransaction";
     }

}
