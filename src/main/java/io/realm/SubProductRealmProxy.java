/*
 * Maps the SubProduct model onto one row of the class_SubProduct table, so that each getter and
 * setter reads or writes a single column of the bound row. The column positions come from a
 * SubProductColumnInfo that is resolved once per schema. The static side of the class creates the
 * table (initTable), checks an existing file against the 28 expected columns (validateTable), and
 * fills rows from an org.json object or from an Android JsonReader stream. copyOrUpdate sends a
 * detached object either to update, when updating is requested and a row with the same id exists,
 * or to copy, which creates a new row. Both walk the linked objects through a shared cache map, so
 * each source object is copied at most once. The accessors need realm and row to be set first;
 * where this file builds a proxy itself, it assigns both right after the constructor.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import valtetec.wischual.com.jt.Realm.Image;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.PromoProduct;
import valtetec.wischual.com.jt.Realm.StackItem;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Realm.TransactionItem;
import valtetec.wischual.com.jt.Realm.Video;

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

/**
 * Managed SubProduct whose getters and setters redirect each field to a column of its row instead
 * of to the plain fields of the superclass. The realm and row it uses are inherited fields that
 * code outside the constructor assigns.
 */
public class SubProductRealmProxy extends SubProduct implements RealmObjectProxy {

    /**
     * Holds one column index for each persisted field, looked up by field name in the given table
     * when the object is built. All the indices are final, so a table whose layout changes needs a
     * new instance rather than an update to this one.
     */
    static final class SubProductColumnInfo extends ColumnInfo {

        /**
         * These values are column positions in the table, not positions in FIELD_NAMES. Every
         * accessor passes them straight to the row getters and setters, so a wrong index silently
         * reads or writes another column.
         */
        public final long idIndex;
        public final long activeIndex;
        public final long createdDateIndex;
        public final long isServiceIndex;
        public final long likedIndex;
        public final long modifiedDateIndex;
        public final long nameIndex;
        public final long outOfStockIndex;
        public final long overviewIndex;
        public final long priceIndex;
        public final long priceOldIndex;
        public final long promoDescIndex;
        public final long promoEligibleDiscountIndex;
        public final long promoEligibleUnitsIndex;
        public final long promoFromDateIndex;
        public final long promoMinUnitsIndex;
        public final long promoToDateIndex;
        public final long sortOrderIndex;
        public final long stock_levelIndex;
        public final long supplementInfoIndex;
        public final long weblinkIndex;
        public final long weightKgIndex;
        /**
         * The last six indices are link columns. images, stackItems, transactionItems and videos
         * hold lists of row indices; parentProduct and promoProduct each hold a single link.
         */
        public final long imagesIndex;
        public final long parentProductIndex;
        public final long promoProductIndex;
        public final long stackItemsIndex;
        public final long transactionItemsIndex;
        public final long videosIndex;

        SubProductColumnInfo(String path, Table table) {
            // The initial capacity of 28 matches the number of fields registered below. The map is
            // keyed by field name so that lookups by name reach the same indices as the typed
            // fields.
            Map<String, Long> indicesMap = new HashMap<String, Long>(28);
            // Each index is written both to its final field and to the name map under the same
            // value, so typed access and access by name always agree.
            this.idIndex = getValidColumnIndex(path, table, "SubProduct", "id");
            indicesMap.put("id", this.idIndex);

            this.activeIndex = getValidColumnIndex(path, table, "SubProduct", "active");
            indicesMap.put("active", this.activeIndex);

            this.createdDateIndex = getValidColumnIndex(path, table, "SubProduct", "createdDate");
            indicesMap.put("createdDate", this.createdDateIndex);

            this.isServiceIndex = getValidColumnIndex(path, table, "SubProduct", "isService");
            indicesMap.put("isService", this.isServiceIndex);

            this.likedIndex = getValidColumnIndex(path, table, "SubProduct", "liked");
            indicesMap.put("liked", this.likedIndex);

            this.modifiedDateIndex = getValidColumnIndex(path, table, "SubProduct", "modifiedDate");
            indicesMap.put("modifiedDate", this.modifiedDateIndex);

            this.nameIndex = getValidColumnIndex(path, table, "SubProduct", "name");
            indicesMap.put("name", this.nameIndex);

            this.outOfStockIndex = getValidColumnIndex(path, table, "SubProduct", "outOfStock");
            indicesMap.put("outOfStock", this.outOfStockIndex);

            this.overviewIndex = getValidColumnIndex(path, table, "SubProduct", "overview");
            indicesMap.put("overview", this.overviewIndex);

            this.priceIndex = getValidColumnIndex(path, table, "SubProduct", "price");
            indicesMap.put("price", this.priceIndex);

            this.priceOldIndex = getValidColumnIndex(path, table, "SubProduct", "priceOld");
            indicesMap.put("priceOld", this.priceOldIndex);

            this.promoDescIndex = getValidColumnIndex(path, table, "SubProduct", "promoDesc");
            indicesMap.put("promoDesc", this.promoDescIndex);

            this.promoEligibleDiscountIndex = getValidColumnIndex(path, table, "SubProduct", "promoEligibleDiscount");
            indicesMap.put("promoEligibleDiscount", this.promoEligibleDiscountIndex);

            this.promoEligibleUnitsIndex = getValidColumnIndex(path, table, "SubProduct", "promoEligibleUnits");
            indicesMap.put("promoEligibleUnits", this.promoEligibleUnitsIndex);

            this.promoFromDateIndex = getValidColumnIndex(path, table, "SubProduct", "promoFromDate");
            indicesMap.put("promoFromDate", this.promoFromDateIndex);

            this.promoMinUnitsIndex = getValidColumnIndex(path, table, "SubProduct", "promoMinUnits");
            indicesMap.put("promoMinUnits", this.promoMinUnitsIndex);

            this.promoToDateIndex = getValidColumnIndex(path, table, "SubProduct", "promoToDate");
            indicesMap.put("promoToDate", this.promoToDateIndex);

            this.sortOrderIndex = getValidColumnIndex(path, table, "SubProduct", "sortOrder");
            indicesMap.put("sortOrder", this.sortOrderIndex);

            this.stock_levelIndex = getValidColumnIndex(path, table, "SubProduct", "stock_level");
            indicesMap.put("stock_level", this.stock_levelIndex);

            this.supplementInfoIndex = getValidColumnIndex(path, table, "SubProduct", "supplementInfo");
            indicesMap.put("supplementInfo", this.supplementInfoIndex);

            this.weblinkIndex = getValidColumnIndex(path, table, "SubProduct", "weblink");
            indicesMap.put("weblink", this.weblinkIndex);

            this.weightKgIndex = getValidColumnIndex(path, table, "SubProduct", "weightKg");
            indicesMap.put("weightKg", this.weightKgIndex);

            this.imagesIndex = getValidColumnIndex(path, table, "SubProduct", "images");
            indicesMap.put("images", this.imagesIndex);

            this.parentProductIndex = getValidColumnIndex(path, table, "SubProduct", "parentProduct");
            indicesMap.put("parentProduct", this.parentProductIndex);

            this.promoProductIndex = getValidColumnIndex(path, table, "SubProduct", "promoProduct");
            indicesMap.put("promoProduct", this.promoProductIndex);

            this.stackItemsIndex = getValidColumnIndex(path, table, "SubProduct", "stackItems");
            indicesMap.put("stackItems", this.stackItemsIndex);

            this.transactionItemsIndex = getValidColumnIndex(path, table, "SubProduct", "transactionItems");
            indicesMap.put("transactionItems", this.transactionItemsIndex);

            this.videosIndex = getValidColumnIndex(path, table, "SubProduct", "videos");
            indicesMap.put("videos", this.videosIndex);

            // Hands the name-to-index map to the ColumnInfo base. It is called after all 28
            // entries are in place, so the base never sees a partial map.
            setIndicesMap(indicesMap);
        }
    }

    /**
     * Column indices used by every accessor. The constructor casts the ColumnInfo it receives, so
     * passing any other ColumnInfo subclass fails with ClassCastException at construction rather
     * than later.
     */
    private final SubProductColumnInfo columnInfo;
    /**
     * Link-list wrappers, built by the matching getter on its first call and returned on every
     * later call. Until that first call they are null, and none of the setters resets them.
     */
    private RealmList<Image> imagesRealmList;
    private RealmList<StackItem> stackItemsRealmList;
    private RealmList<TransactionItem> transactionItemsRealmList;
    private RealmList<Video> videosRealmList;

    /**
     * Field names in the same order as the columns initTable adds, from id through videos. The
     * list is wrapped as unmodifiable, so callers of getFieldNames cannot change it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("active");
        fieldNames.add("createdDate");
        fieldNames.add("isService");
        fieldNames.add("liked");
        fieldNames.add("modifiedDate");
        fieldNames.add("name");
        fieldNames.add("outOfStock");
        fieldNames.add("overview");
        fieldNames.add("price");
        fieldNames.add("priceOld");
        fieldNames.add("promoDesc");
        fieldNames.add("promoEligibleDiscount");
        fieldNames.add("promoEligibleUnits");
        fieldNames.add("promoFromDate");
        fieldNames.add("promoMinUnits");
        fieldNames.add("promoToDate");
        fieldNames.add("sortOrder");
        fieldNames.add("stock_level");
        fieldNames.add("supplementInfo");
        fieldNames.add("weblink");
        fieldNames.add("weightKg");
        fieldNames.add("images");
        fieldNames.add("parentProduct");
        fieldNames.add("promoProduct");
        fieldNames.add("stackItems");
        fieldNames.add("transactionItems");
        fieldNames.add("videos");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Stores only the column indices. realm and row stay unset, and any accessor, hashCode or
     * equals called before they are assigned dereferences a null field.
     */
    SubProductRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (SubProductColumnInfo) columnInfo;
    }

    @Override
    @SuppressWarnings("cast")
    public long getId() {
        // Each accessor starts with realm.checkIfValid, so using a proxy whose Realm is no longer
        // valid fails before the row is touched.
        realm.checkIfValid();
        // getLong already returns a long, so this cast changes nothing; the
        // SuppressWarnings("cast") above covers it.
        return (long) row.getLong(columnInfo.idIndex);
    }

    @Override
    public void setId(long value) {
        realm.checkIfValid();
        // Writes directly to the id column, which initTable makes the indexed primary key. copy
        // and both JSON loaders also call this after the row already exists.
        row.setLong(columnInfo.idIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public boolean isActive() {
        realm.checkIfValid();
        // active is stored in a non-nullable BOOLEAN column, so the read always yields true or
        // false and never null.
        return (boolean) row.getBoolean(columnInfo.activeIndex);
    }

    @Override
    public void setActive(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.activeIndex, value);
    }

    @Override
    public Date getCreatedDate() {
        realm.checkIfValid();
        // Date columns are created nullable, so the null flag is checked first and null is
        // returned instead of reading a date from an empty cell.
        if (row.isNull(columnInfo.createdDateIndex)) {
            return null;
        }
        return row.getDate(columnInfo.createdDateIndex);
    }

    @Override
    public void setCreatedDate(Date value) {
        realm.checkIfValid();
        // A null Date marks the cell null and returns early; any other value is stored with
        // setDate. getCreatedDate then reads the same null back.
        if (value == null) {
            row.setNull(columnInfo.createdDateIndex);
            return;
        }
        row.setDate(columnInfo.createdDateIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public boolean isService() {
        realm.checkIfValid();
        // isService and setIsService below follow the same non-nullable boolean pattern as active,
        // but use their own column index.
        return (boolean) row.getBoolean(columnInfo.isServiceIndex);
    }

    @Override
    public void setIsService(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.isServiceIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public boolean isLiked() {
        realm.checkIfValid();
        // liked is another non-nullable boolean; copy, update and the JSON loaders all go through
        // this pair.
        return (boolean) row.getBoolean(columnInfo.likedIndex);
    }

    @Override
    public void setLiked(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.likedIndex, value);
    }

    @Override
    public Date getModifiedDate() {
        realm.checkIfValid();
        // modifiedDate follows the same nullable-date rule as createdDate: a null flag reads back
        // as null.
        if (row.isNull(columnInfo.modifiedDateIndex)) {
            return null;
        }
        return row.getDate(columnInfo.modifiedDateIndex);
    }

    @Override
    public void setModifiedDate(Date value) {
        realm.checkIfValid();
        // Clearing modifiedDate goes through setNull, which update relies on when the source
        // object's date is null.
        if (value == null) {
            row.setNull(columnInfo.modifiedDateIndex);
            return;
        }
        row.setDate(columnInfo.modifiedDateIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getName() {
        // Unlike the Date getters, no isNull check comes before this read; the value is whatever
        // row.getString returns for the nullable name column.
        realm.checkIfValid();
        return (String) row.getString(columnInfo.nameIndex);
    }

    @Override
    public void setName(String value) {
        realm.checkIfValid();
        // The name column is nullable, so null is stored as a null cell. toString prints the text
        // "null" for it.
        if (value == null) {
            row.setNull(columnInfo.nameIndex);
            return;
        }
        row.setString(columnInfo.nameIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public boolean isOutOfStock() {
        realm.checkIfValid();
        // outOfStock is a plain boolean column; JSON input that gives it null is rejected before
        // this setter is reached.
        return (boolean) row.getBoolean(columnInfo.outOfStockIndex);
    }

    @Override
    public void setOutOfStock(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.outOfStockIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getOverview() {
        realm.checkIfValid();
        // overview is a nullable STRING column read without a null check, like name.
        return (String) row.getString(columnInfo.overviewIndex);
    }

    @Override
    public void setOverview(String value) {
        realm.checkIfValid();
        // setOverview stores null as a null cell; both JSON loaders pass null here when the key
        // holds JSON null.
        if (value == null) {
            row.setNull(columnInfo.overviewIndex);
            return;
        }
        row.setString(columnInfo.overviewIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public double getPrice() {
        realm.checkIfValid();
        // price is a non-nullable DOUBLE column, so a fresh row reads back whatever default the
        // table gives it until a value is written.
        return (double) row.getDouble(columnInfo.priceIndex);
    }

    @Override
    public void setPrice(double value) {
        realm.checkIfValid();
        // Stores the double unchanged; no rounding or range check is done here.
        row.setDouble(columnInfo.priceIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public double getPriceOld() {
        realm.checkIfValid();
        // priceOld uses its own DOUBLE column and has the same non-null rule as price.
        return (double) row.getDouble(columnInfo.priceOldIndex);
    }

    @Override
    public void setPriceOld(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.priceOldIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getPromoDesc() {
        realm.checkIfValid();
        // promoDesc is a nullable string, handled like name and overview.
        return (String) row.getString(columnInfo.promoDescIndex);
    }

    @Override
    public void setPromoDesc(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.promoDescIndex);
            return;
        }
        row.setString(columnInfo.promoDescIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public double getPromoEligibleDiscount() {
        realm.checkIfValid();
        // promoEligibleDiscount is a non-nullable DOUBLE column, read and written without
        // conversion.
        return (double) row.getDouble(columnInfo.promoEligibleDiscountIndex);
    }

    @Override
    public void setPromoEligibleDiscount(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.promoEligibleDiscountIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int getPromoEligibleUnits() {
        realm.checkIfValid();
        // INTEGER columns hold long values, and the cast keeps only the low 32 bits.
        // setPromoEligibleUnits writes only int values, so a round trip through this pair is
        // exact; a larger value written by other means would be truncated, for example 4294967297
        // reads back as 1.
        return (int) row.getLong(columnInfo.promoEligibleUnitsIndex);
    }

    @Override
    public void setPromoEligibleUnits(int value) {
        realm.checkIfValid();
        // The int argument widens to long implicitly, so every int value, including negatives, is
        // stored exactly.
        row.setLong(columnInfo.promoEligibleUnitsIndex, value);
    }

    @Override
    public Date getPromoFromDate() {
        realm.checkIfValid();
        // promoFromDate is a nullable date, so a null flag reads back as null.
        if (row.isNull(columnInfo.promoFromDateIndex)) {
            return null;
        }
        return row.getDate(columnInfo.promoFromDateIndex);
    }

    @Override
    public void setPromoFromDate(Date value) {
        realm.checkIfValid();
        if (value == null) {
            // A null promoFromDate clears the cell; otherwise the Date goes through setDate.
            row.setNull(columnInfo.promoFromDateIndex);
            return;
        }
        row.setDate(columnInfo.promoFromDateIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int getPromoMinUnits() {
        realm.checkIfValid();
        // promoMinUnits uses the same long-to-int narrowing as promoEligibleUnits.
        return (int) row.getLong(columnInfo.promoMinUnitsIndex);
    }

    @Override
    public void setPromoMinUnits(int value) {
        realm.checkIfValid();
        row.setLong(columnInfo.promoMinUnitsIndex, value);
    }

    @Override
    public Date getPromoToDate() {
        realm.checkIfValid();
        // promoToDate is handled like the other three nullable dates.
        if (row.isNull(columnInfo.promoToDateIndex)) {
            return null;
        }
        return row.getDate(columnInfo.promoToDateIndex);
    }

    @Override
    public void setPromoToDate(Date value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.promoToDateIndex);
            return;
        }
        row.setDate(columnInfo.promoToDateIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int getSortOrder() {
        realm.checkIfValid();
        // sortOrder is stored as INTEGER and narrowed to int on read.
        return (int) row.getLong(columnInfo.sortOrderIndex);
    }

    @Override
    public void setSortOrder(int value) {
        realm.checkIfValid();
        // setSortOrder widens the int to long before storing it.
        row.setLong(columnInfo.sortOrderIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public int getStock_level() {
        realm.checkIfValid();
        // stock_level keeps its underscore name in the column, in FIELD_NAMES and in the JSON
        // keys, so all three must stay the same.
        return (int) row.getLong(columnInfo.stock_levelIndex);
    }

    @Override
    public void setStock_level(int value) {
        realm.checkIfValid();
        row.setLong(columnInfo.stock_levelIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getSupplementInfo() {
        realm.checkIfValid();
        // supplementInfo is a nullable string read without a null check.
        return (String) row.getString(columnInfo.supplementInfoIndex);
    }

    @Override
    public void setSupplementInfo(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.supplementInfoIndex);
            return;
        }
        row.setString(columnInfo.supplementInfoIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String getWeblink() {
        realm.checkIfValid();
        // weblink is another nullable string; the value is stored and returned as given, without
        // parsing.
        return (String) row.getString(columnInfo.weblinkIndex);
    }

    @Override
    public void setWeblink(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.weblinkIndex);
            return;
        }
        row.setString(columnInfo.weblinkIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public double getWeightKg() {
        realm.checkIfValid();
        // weightKg is a non-nullable DOUBLE column, like price.
        return (double) row.getDouble(columnInfo.weightKgIndex);
    }

    @Override
    public void setWeightKg(double value) {
        realm.checkIfValid();
        row.setDouble(columnInfo.weightKgIndex, value);
    }

    @Override
    public RealmList<Image> getImages() {
        realm.checkIfValid();
        // use the cached value if available
        if (imagesRealmList != null) {
            return imagesRealmList;
        } else {
            // The list wraps the link view of this row's images column, so adding to or removing
            // from the returned list changes the links stored in the row.
            LinkView linkView = row.getLinkList(columnInfo.imagesIndex);
            imagesRealmList = new RealmList<Image>(Image.class, linkView, realm);
            return imagesRealmList;
        }
    }

    @Override
    public void setImages(RealmList<Image> value) {
        realm.checkIfValid();
        // Replaces the whole list. The links are cleared before any element is checked, so an
        // element that fails a check leaves only the earlier elements linked, and a null value
        // leaves the list empty.
        LinkView links = row.getLinkList(columnInfo.imagesIndex);
        links.clear();
        if (value == null) {
            return;
        }
        // The cast lets the loop treat each element as a RealmObject and read its realm and row
        // fields for the checks and the link.
        for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
            if (!(linkedObject.isValid())) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            // The Realms are compared by reference, so an object held by another Realm instance is
            // rejected even if that instance opened the same file.
            if (linkedObject.realm != realm) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            // Only the target's row index is stored, so the link follows that row and not the Java
            // object that was passed in.
            links.add(linkedObject.row.getIndex());
        }
    }

    @Override
    public Product getParentProduct() {
        realm.checkIfValid();
        // A missing link reads as null. Otherwise realm.get wraps the linked row index as a
        // Product. Unlike the list getters, nothing is cached, so every call repeats the lookup.
        if (row.isNullLink(columnInfo.parentProductIndex)) {
            return null;
        }
        return realm.get(Product.class, row.getLink(columnInfo.parentProductIndex));
    }

    @Override
    public void setParentProduct(Product value) {
        realm.checkIfValid();
        // null removes the link through nullifyLink. Any other value must be a valid object of
        // this same Realm instance, or IllegalArgumentException is thrown before the link changes.
        if (value == null) {
            row.nullifyLink(columnInfo.parentProductIndex);
            return;
        }
        if (!(value.isValid())) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        // Points the single link at the Product's row index; the previous link, if any, is
        // overwritten.
        row.setLink(columnInfo.parentProductIndex, value.row.getIndex());
    }

    @Override
    public PromoProduct getPromoProduct() {
        realm.checkIfValid();
        // promoProduct is a single link to the PromoProduct table, read the same way as
        // parentProduct.
        if (row.isNullLink(columnInfo.promoProductIndex)) {
            return null;
        }
        return realm.get(PromoProduct.class, row.getLink(columnInfo.promoProductIndex));
    }

    @Override
    public void setPromoProduct(PromoProduct value) {
        // Same rules as setParentProduct: null clears the link, while an invalid object or one
        // from another Realm instance throws before anything is written.
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.promoProductIndex);
            return;
        }
        if (!(value.isValid())) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.promoProductIndex, value.row.getIndex());
    }

    @Override
    public RealmList<StackItem> getStackItems() {
        realm.checkIfValid();
        // use the cached value if available
        if (stackItemsRealmList != null) {
            return stackItemsRealmList;
        } else {
            // Wraps the stackItems link view the first time and keeps it in stackItemsRealmList
            // for later calls.
            LinkView linkView = row.getLinkList(columnInfo.stackItemsIndex);
            stackItemsRealmList = new RealmList<StackItem>(StackItem.class, linkView, realm);
            return stackItemsRealmList;
        }
    }

    @Override
    public void setStackItems(RealmList<StackItem> value) {
        realm.checkIfValid();
        // Like setImages, this clears first and then links each element in order; a null value
        // leaves the list empty.
        LinkView links = row.getLinkList(columnInfo.stackItemsIndex);
        links.clear();
        if (value == null) {
            return;
        }
        for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
            if (!(linkedObject.isValid())) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            if (linkedObject.realm != realm) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            // A duplicate element in value is linked twice, because each element's row index is
            // added without any check against the earlier ones.
            links.add(linkedObject.row.getIndex());
        }
    }

    @Override
    public RealmList<TransactionItem> getTransactionItems() {
        realm.checkIfValid();
        // use the cached value if available
        if (transactionItemsRealmList != null) {
            return transactionItemsRealmList;
        } else {
            // transactionItems follows the same lazy, cached list pattern as images.
            LinkView linkView = row.getLinkList(columnInfo.transactionItemsIndex);
            transactionItemsRealmList = new RealmList<TransactionItem>(TransactionItem.class, linkView, realm);
            return transactionItemsRealmList;
        }
    }

    @Override
    public void setTransactionItems(RealmList<TransactionItem> value) {
        realm.checkIfValid();
        // The same clear-then-check loop as the other list setters, so a failing element leaves
        // the list holding only the elements before it.
        LinkView links = row.getLinkList(columnInfo.transactionItemsIndex);
        links.clear();
        if (value == null) {
            return;
        }
        for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
            if (!(linkedObject.isValid())) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            if (linkedObject.realm != realm) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            links.add(linkedObject.row.getIndex());
        }
    }

    @Override
    public RealmList<Video> getVideos() {
        realm.checkIfValid();
        // use the cached value if available
        if (videosRealmList != null) {
            return videosRealmList;
        } else {
            // videos is the last link list; the wrapper is built once and reused.
            LinkView linkView = row.getLinkList(columnInfo.videosIndex);
            videosRealmList = new RealmList<Video>(Video.class, linkView, realm);
            return videosRealmList;
        }
    }

    @Override
    public void setVideos(RealmList<Video> value) {
        realm.checkIfValid();
        // Clears the video links, then adds the row index of each valid element from this Realm
        // instance.
        LinkView links = row.getLinkList(columnInfo.videosIndex);
        links.clear();
        if (value == null) {
            return;
        }
        for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
            if (!(linkedObject.isValid())) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            if (linkedObject.realm != realm) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Creates class_SubProduct with its 28 columns when it does not exist yet, and returns the
     * existing table unchanged otherwise. Existing tables are checked by validateTable, not here.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_SubProduct")) {
            Table table = transaction.getTable("class_SubProduct");
            // The third argument is the nullable flag: false for the long, int, boolean and double
            // fields, true for every Date and String field. validateTable later requires exactly
            // this split.
            table.addColumn(RealmFieldType.INTEGER, "id", false);
            table.addColumn(RealmFieldType.BOOLEAN, "active", false);
            table.addColumn(RealmFieldType.DATE, "createdDate", true);
            table.addColumn(RealmFieldType.BOOLEAN, "isService", false);
            table.addColumn(RealmFieldType.BOOLEAN, "liked", false);
            table.addColumn(RealmFieldType.DATE, "modifiedDate", true);
            table.addColumn(RealmFieldType.STRING, "name", true);
            table.addColumn(RealmFieldType.BOOLEAN, "outOfStock", false);
            table.addColumn(RealmFieldType.STRING, "overview", true);
            table.addColumn(RealmFieldType.DOUBLE, "price", false);
            table.addColumn(RealmFieldType.DOUBLE, "priceOld", false);
            table.addColumn(RealmFieldType.STRING, "promoDesc", true);
            table.addColumn(RealmFieldType.DOUBLE, "promoEligibleDiscount", false);
            table.addColumn(RealmFieldType.INTEGER, "promoEligibleUnits", false);
            table.addColumn(RealmFieldType.DATE, "promoFromDate", true);
            table.addColumn(RealmFieldType.INTEGER, "promoMinUnits", false);
            table.addColumn(RealmFieldType.DATE, "promoToDate", true);
            table.addColumn(RealmFieldType.INTEGER, "sortOrder", false);
            table.addColumn(RealmFieldType.INTEGER, "stock_level", false);
            table.addColumn(RealmFieldType.STRING, "supplementInfo", true);
            table.addColumn(RealmFieldType.STRING, "weblink", true);
            table.addColumn(RealmFieldType.DOUBLE, "weightKg", false);
            // A link column needs its target table, so each target's own initTable runs first
            // whenever that table is missing.
            if (!transaction.hasTable("class_Image")) {
                ImageRealmProxy.initTable(transaction);
            }
            // images becomes a LIST link to class_Image; the column order from here on matches the
            // order of the link fields in FIELD_NAMES.
            table.addColumnLink(RealmFieldType.LIST, "images", transaction.getTable("class_Image"));
            if (!transaction.hasTable("class_Product")) {
                ProductRealmProxy.initTable(transaction);
            }
            // parentProduct is an OBJECT link, meaning at most one target row, unlike the LIST
            // columns.
            table.addColumnLink(RealmFieldType.OBJECT, "parentProduct", transaction.getTable("class_Product"));
            if (!transaction.hasTable("class_PromoProduct")) {
                PromoProductRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "promoProduct", transaction.getTable("class_PromoProduct"));
            if (!transaction.hasTable("class_StackItem")) {
                StackItemRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "stackItems", transaction.getTable("class_StackItem"));
            if (!transaction.hasTable("class_TransactionItem")) {
                TransactionItemRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "transactionItems", transaction.getTable("class_TransactionItem"));
            if (!transaction.hasTable("class_Video")) {
                VideoRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "videos", transaction.getTable("class_Video"));
            // The search index and the primary key are both set on id. validateTable rejects a
            // file that lacks either one.
            table.addSearchIndex(table.getColumnIndex("id"));
            table.setPrimaryKey("id");
            return table;
        }
        // An existing table is returned as it is, with no check of its columns; validateTable does
        // that separately.
        return transaction.getTable("class_SubProduct");
    }

    /**
     * Checks an existing file against this class and returns the column indices, or throws
     * RealmMigrationNeededException carrying the file path on the first mismatch. The checks run
     * in this order: the table exists, it has exactly 28 columns, and then each field is present
     * with the right type and nullability.
     */
    public static SubProductColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_SubProduct")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The SubProduct class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_SubProduct");
        // The count must be exact, so one extra column fails here just as a missing one does.
        // Example: a file with 29 columns throws "expected 28 but was 29".
        if (table.getColumnCount() != 28) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 28 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Reads the name and type of positions 0 to 27 into a map. This depends on the count check
        // above, which guarantees those 28 positions exist.
        for (long i = 0; i < 28; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the per-field checks because the nullability and link-target checks below
        // take their column positions from it.
        final SubProductColumnInfo columnInfo = new SubProductColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'id' in existing Realm file.");
        }
        // A primitive long cannot hold null, so a nullable id column is rejected.
        if (table.isColumnNullable(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'id' does support null values in the existing Realm file. Use corresponding boxed type for field 'id' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // Compares the primary key column with the position of the id column. A table with no
        // primary key, or with a key on another column, fails here.
        if (table.getPrimaryKey() != table.getColumnIndex("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'id' in existing Realm file. Add @PrimaryKey.");
        }
        // The id column must also carry a search index, matching what initTable sets.
        if (!table.hasSearchIndex(table.getColumnIndex("id"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("active")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'active' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("active") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'active' in existing Realm file.");
        }
        // Booleans, ints, longs and doubles all need non-nullable columns; each such field has
        // this same check.
        if (table.isColumnNullable(columnInfo.activeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'active' does support null values in the existing Realm file. Use corresponding boxed type for field 'active' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("createdDate")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'createdDate' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("createdDate") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'createdDate' in existing Realm file.");
        }
        // The reverse applies to Date fields: their columns must be nullable, because the model
        // type can hold null.
        if (!table.isColumnNullable(columnInfo.createdDateIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'createdDate' is required. Either set @Required to field 'createdDate' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("isService")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'isService' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("isService") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'isService' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.isServiceIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'isService' does support null values in the existing Realm file. Use corresponding boxed type for field 'isService' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("liked")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'liked' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("liked") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'liked' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.likedIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'liked' does support null values in the existing Realm file. Use corresponding boxed type for field 'liked' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("modifiedDate")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'modifiedDate' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("modifiedDate") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'modifiedDate' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.modifiedDateIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'modifiedDate' is required. Either set @Required to field 'modifiedDate' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("name")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'name' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("name") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'name' in existing Realm file.");
        }
        // String columns must also be nullable, so a file that made name required fails here.
        if (!table.isColumnNullable(columnInfo.nameIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'name' is required. Either set @Required to field 'name' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("outOfStock")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'outOfStock' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("outOfStock") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'outOfStock' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.outOfStockIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'outOfStock' does support null values in the existing Realm file. Use corresponding boxed type for field 'outOfStock' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("overview")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'overview' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("overview") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'overview' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.overviewIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'overview' is required. Either set @Required to field 'overview' or migrate using io.realm.internal.Table.convertColumnToNullable().");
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
        if (!columnTypes.containsKey("priceOld")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'priceOld' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("priceOld") != RealmFieldType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'priceOld' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.priceOldIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'priceOld' does support null values in the existing Realm file. Use corresponding boxed type for field 'priceOld' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("promoDesc")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'promoDesc' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("promoDesc") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'promoDesc' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.promoDescIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'promoDesc' is required. Either set @Required to field 'promoDesc' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("promoEligibleDiscount")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'promoEligibleDiscount' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("promoEligibleDiscount") != RealmFieldType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'promoEligibleDiscount' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.promoEligibleDiscountIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'promoEligibleDiscount' does support null values in the existing Realm file. Use corresponding boxed type for field 'promoEligibleDiscount' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("promoEligibleUnits")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'promoEligibleUnits' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("promoEligibleUnits") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'promoEligibleUnits' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.promoEligibleUnitsIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'promoEligibleUnits' does support null values in the existing Realm file. Use corresponding boxed type for field 'promoEligibleUnits' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("promoFromDate")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'promoFromDate' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("promoFromDate") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'promoFromDate' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.promoFromDateIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'promoFromDate' is required. Either set @Required to field 'promoFromDate' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("promoMinUnits")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'promoMinUnits' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("promoMinUnits") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'promoMinUnits' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.promoMinUnitsIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'promoMinUnits' does support null values in the existing Realm file. Use corresponding boxed type for field 'promoMinUnits' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("promoToDate")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'promoToDate' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("promoToDate") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'promoToDate' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.promoToDateIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'promoToDate' is required. Either set @Required to field 'promoToDate' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("sortOrder")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'sortOrder' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("sortOrder") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'sortOrder' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.sortOrderIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'sortOrder' does support null values in the existing Realm file. Use corresponding boxed type for field 'sortOrder' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("stock_level")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'stock_level' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("stock_level") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'stock_level' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.stock_levelIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'stock_level' does support null values in the existing Realm file. Use corresponding boxed type for field 'stock_level' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("supplementInfo")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'supplementInfo' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("supplementInfo") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'supplementInfo' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.supplementInfoIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'supplementInfo' is required. Either set @Required to field 'supplementInfo' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("weblink")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'weblink' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("weblink") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'weblink' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.weblinkIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'weblink' is required. Either set @Required to field 'weblink' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("weightKg")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'weightKg' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("weightKg") != RealmFieldType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'weightKg' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.weightKgIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'weightKg' does support null values in the existing Realm file. Use corresponding boxed type for field 'weightKg' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // For each link field the column must exist, have the expected link type, and point to a
        // target table with the expected schema.
        if (!columnTypes.containsKey("images")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'images'");
        }
        if (columnTypes.get("images") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Image' for field 'images'");
        }
        // The target table is looked up by its name. If it is missing, the error names both the
        // class table and the field that needs it.
        if (!transaction.hasTable("class_Image")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Image' for field 'images'");
        }
        Table table_3 = transaction.getTable("class_Image");
        // Compares the schema of the column's actual link target with the class_Image table, so a
        // link that points to a table shaped differently fails even when the column type is LIST.
        if (!table.getLinkTarget(columnInfo.imagesIndex).hasSameSchema(table_3)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'images': '" + table.getLinkTarget(columnInfo.imagesIndex).getName() + "' expected - was '" + table_3.getName() + "'");
        }
        if (!columnTypes.containsKey("parentProduct")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'parentProduct' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        // parentProduct must be an OBJECT link, not a LIST.
        if (columnTypes.get("parentProduct") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Product' for field 'parentProduct'");
        }
        if (!transaction.hasTable("class_Product")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Product' for field 'parentProduct'");
        }
        Table table_4 = transaction.getTable("class_Product");
        // Checks that the link target of parentProduct has the same schema as class_Product.
        if (!table.getLinkTarget(columnInfo.parentProductIndex).hasSameSchema(table_4)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'parentProduct': '" + table.getLinkTarget(columnInfo.parentProductIndex).getName() + "' expected - was '" + table_4.getName() + "'");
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
        Table table_5 = transaction.getTable("class_PromoProduct");
        // Same target-schema check for promoProduct against class_PromoProduct.
        if (!table.getLinkTarget(columnInfo.promoProductIndex).hasSameSchema(table_5)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'promoProduct': '" + table.getLinkTarget(columnInfo.promoProductIndex).getName() + "' expected - was '" + table_5.getName() + "'");
        }
        if (!columnTypes.containsKey("stackItems")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'stackItems'");
        }
        if (columnTypes.get("stackItems") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'StackItem' for field 'stackItems'");
        }
        if (!transaction.hasTable("class_StackItem")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_StackItem' for field 'stackItems'");
        }
        Table table_6 = transaction.getTable("class_StackItem");
        // stackItems must be a LIST whose target matches class_StackItem.
        if (!table.getLinkTarget(columnInfo.stackItemsIndex).hasSameSchema(table_6)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'stackItems': '" + table.getLinkTarget(columnInfo.stackItemsIndex).getName() + "' expected - was '" + table_6.getName() + "'");
        }
        if (!columnTypes.containsKey("transactionItems")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'transactionItems'");
        }
        if (columnTypes.get("transactionItems") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'TransactionItem' for field 'transactionItems'");
        }
        if (!transaction.hasTable("class_TransactionItem")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_TransactionItem' for field 'transactionItems'");
        }
        Table table_7 = transaction.getTable("class_TransactionItem");
        // transactionItems is checked against class_TransactionItem.
        if (!table.getLinkTarget(columnInfo.transactionItemsIndex).hasSameSchema(table_7)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'transactionItems': '" + table.getLinkTarget(columnInfo.transactionItemsIndex).getName() + "' expected - was '" + table_7.getName() + "'");
        }
        if (!columnTypes.containsKey("videos")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'videos'");
        }
        if (columnTypes.get("videos") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Video' for field 'videos'");
        }
        if (!transaction.hasTable("class_Video")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Video' for field 'videos'");
        }
        Table table_8 = transaction.getTable("class_Video");
        // videos is the last field checked; passing it means every one of the 28 columns has been
        // accepted.
        if (!table.getLinkTarget(columnInfo.videosIndex).hasSameSchema(table_8)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'videos': '" + table.getLinkTarget(columnInfo.videosIndex).getName() + "' expected - was '" + table_8.getName() + "'");
        }
        // The indices returned here are the ones every proxy for this class is constructed with.
        return columnInfo;
    }

    public static List<String> getFieldNames() {
        // Returns the shared unmodifiable list, so the same instance comes back on every call.
        return FIELD_NAMES;
    }

    /**
     * With update true and a usable id in json, reuses the row holding that id; otherwise creates
     * a new row. It then writes only the keys present in json, so absent keys leave their columns
     * unchanged. A JSON null for a non-nullable field throws after the row already exists.
     * Example: {"id":5,"price":null} finds or creates row 5, sets id to 5, then throws on price.
     */
    public static SubProduct createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        SubProduct obj = null;
        if (update) {
            Table table = realm.getTable(SubProduct.class);
            long pkColumnIndex = table.getPrimaryKey();
            // org.json's isNull is true both for a missing key and for JSON null, so in either
            // case no lookup is made and a new row is created below.
            if (!json.isNull("id")) {
                // findFirstLong returns -1 when no row holds the id, which leaves obj null and
                // falls through to creation.
                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
                if (rowIndex != -1L) {
                    // Builds the proxy by hand and binds it to the found row; the realm and row
                    // fields must be set here because the constructor does not set them.
                    obj = new SubProductRealmProxy(realm.schema.getColumnInfo(SubProduct.class));
                    obj.realm = realm;
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            if (json.has("id")) {
                if (json.isNull("id")) {
                    // A present but null id still creates an object, with a null key; the id check
                    // a few lines below then throws.
                    obj = realm.createObject(SubProduct.class, null);
                } else {
                    obj = realm.createObject(SubProduct.class, json.getLong("id"));
                }
            } else {
                // With no id key at all, the object is created without a key value, and id keeps
                // whatever value that leaves.
                obj = realm.createObject(SubProduct.class);
            }
        }
        if (json.has("id")) {
            if (json.isNull("id")) {
                throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
            } else {
                // Writes the id again, even when the row was just created or found with this
                // value.
                obj.setId((long) json.getLong("id"));
            }
        }
        if (json.has("active")) {
            if (json.isNull("active")) {
                throw new IllegalArgumentException("Trying to set non-nullable field active to null.");
            } else {
                obj.setActive((boolean) json.getBoolean("active"));
            }
        }
        if (json.has("createdDate")) {
            if (json.isNull("createdDate")) {
                obj.setCreatedDate(null);
            } else {
                // A date may arrive as a string, which is parsed by JsonUtils.stringToDate, or as
                // a number, read with getLong as milliseconds since the epoch. Example: 0 gives 1
                // January 1970 UTC.
                Object timestamp = json.get("createdDate");
                if (timestamp instanceof String) {
                    obj.setCreatedDate(JsonUtils.stringToDate((String) timestamp));
                } else {
                    obj.setCreatedDate(new Date(json.getLong("createdDate")));
                }
            }
        }
        if (json.has("isService")) {
            if (json.isNull("isService")) {
                // Each non-nullable field rejects JSON null, and every field written before this
                // point stays written.
                throw new IllegalArgumentException("Trying to set non-nullable field isService to null.");
            } else {
                obj.setIsService((boolean) json.getBoolean("isService"));
            }
        }
        if (json.has("liked")) {
            if (json.isNull("liked")) {
                throw new IllegalArgumentException("Trying to set non-nullable field liked to null.");
            } else {
                obj.setLiked((boolean) json.getBoolean("liked"));
            }
        }
        if (json.has("modifiedDate")) {
            if (json.isNull("modifiedDate")) {
                obj.setModifiedDate(null);
            } else {
                Object timestamp = json.get("modifiedDate");
                if (timestamp instanceof String) {
                    obj.setModifiedDate(JsonUtils.stringToDate((String) timestamp));
                } else {
                    obj.setModifiedDate(new Date(json.getLong("modifiedDate")));
                }
            }
        }
        if (json.has("name")) {
            if (json.isNull("name")) {
                obj.setName(null);
            } else {
                // A non-null name is stored as the string getString returns; JSON null clears the
                // column.
                obj.setName((String) json.getString("name"));
            }
        }
        if (json.has("outOfStock")) {
            if (json.isNull("outOfStock")) {
                throw new IllegalArgumentException("Trying to set non-nullable field outOfStock to null.");
            } else {
                obj.setOutOfStock((boolean) json.getBoolean("outOfStock"));
            }
        }
        if (json.has("overview")) {
            if (json.isNull("overview")) {
                obj.setOverview(null);
            } else {
                obj.setOverview((String) json.getString("overview"));
            }
        }
        if (json.has("price")) {
            if (json.isNull("price")) {
                throw new IllegalArgumentException("Trying to set non-nullable field price to null.");
            } else {
                // Doubles are read with getDouble; a missing key skips the field entirely instead
                // of writing zero.
                obj.setPrice((double) json.getDouble("price"));
            }
        }
        if (json.has("priceOld")) {
            if (json.isNull("priceOld")) {
                throw new IllegalArgumentException("Trying to set non-nullable field priceOld to null.");
            } else {
                obj.setPriceOld((double) json.getDouble("priceOld"));
            }
        }
        if (json.has("promoDesc")) {
            if (json.isNull("promoDesc")) {
                obj.setPromoDesc(null);
            } else {
                obj.setPromoDesc((String) json.getString("promoDesc"));
            }
        }
        if (json.has("promoEligibleDiscount")) {
            if (json.isNull("promoEligibleDiscount")) {
                throw new IllegalArgumentException("Trying to set non-nullable field promoEligibleDiscount to null.");
            } else {
                obj.setPromoEligibleDiscount((double) json.getDouble("promoEligibleDiscount"));
            }
        }
        if (json.has("promoEligibleUnits")) {
            if (json.isNull("promoEligibleUnits")) {
                throw new IllegalArgumentException("Trying to set non-nullable field promoEligibleUnits to null.");
            } else {
                // Int fields are read with getInt and stored through the int setters.
                obj.setPromoEligibleUnits((int) json.getInt("promoEligibleUnits"));
            }
        }
        if (json.has("promoFromDate")) {
            if (json.isNull("promoFromDate")) {
                obj.setPromoFromDate(null);
            } else {
                Object timestamp = json.get("promoFromDate");
                if (timestamp instanceof String) {
                    obj.setPromoFromDate(JsonUtils.stringToDate((String) timestamp));
                } else {
                    obj.setPromoFromDate(new Date(json.getLong("promoFromDate")));
                }
            }
        }
        if (json.has("promoMinUnits")) {
            if (json.isNull("promoMinUnits")) {
                throw new IllegalArgumentException("Trying to set non-nullable field promoMinUnits to null.");
            } else {
                obj.setPromoMinUnits((int) json.getInt("promoMinUnits"));
            }
        }
        if (json.has("promoToDate")) {
            if (json.isNull("promoToDate")) {
                obj.setPromoToDate(null);
            } else {
                Object timestamp = json.get("promoToDate");
                if (timestamp instanceof String) {
                    obj.setPromoToDate(JsonUtils.stringToDate((String) timestamp));
                } else {
                    obj.setPromoToDate(new Date(json.getLong("promoToDate")));
                }
            }
        }
        if (json.has("sortOrder")) {
            if (json.isNull("sortOrder")) {
                throw new IllegalArgumentException("Trying to set non-nullable field sortOrder to null.");
            } else {
                obj.setSortOrder((int) json.getInt("sortOrder"));
            }
        }
        if (json.has("stock_level")) {
            if (json.isNull("stock_level")) {
                throw new IllegalArgumentException("Trying to set non-nullable field stock_level to null.");
            } else {
                obj.setStock_level((int) json.getInt("stock_level"));
            }
        }
        if (json.has("supplementInfo")) {
            if (json.isNull("supplementInfo")) {
                obj.setSupplementInfo(null);
            } else {
                obj.setSupplementInfo((String) json.getString("supplementInfo"));
            }
        }
        if (json.has("weblink")) {
            if (json.isNull("weblink")) {
                obj.setWeblink(null);
            } else {
                obj.setWeblink((String) json.getString("weblink"));
            }
        }
        if (json.has("weightKg")) {
            if (json.isNull("weightKg")) {
                throw new IllegalArgumentException("Trying to set non-nullable field weightKg to null.");
            } else {
                obj.setWeightKg((double) json.getDouble("weightKg"));
            }
        }
        // A JSON null list empties the links. An array replaces them: the list is cleared, then
        // each element is created or updated through ImageRealmProxy with the same update flag and
        // appended in array order.
        if (json.has("images")) {
            if (json.isNull("images")) {
                obj.setImages(null);
            } else {
                // When obj is a SubProductRealmProxy, getImages returns the same cached list every
                // time, so the repeated calls in the loop all add to one list.
                obj.getImages().clear();
                JSONArray array = json.getJSONArray("images");
                for (int i = 0; i < array.length(); i++) {
                    Image item = ImageRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getImages().add(item);
                }
            }
        }
        if (json.has("parentProduct")) {
            if (json.isNull("parentProduct")) {
                obj.setParentProduct(null);
            } else {
                // The nested object goes to ProductRealmProxy with the same update flag, and the
                // result is then linked through setParentProduct.
                Product parentProductObj = ProductRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("parentProduct"), update);
                obj.setParentProduct(parentProductObj);
            }
        }
        if (json.has("promoProduct")) {
            if (json.isNull("promoProduct")) {
                obj.setPromoProduct(null);
            } else {
                // promoProduct is handled like parentProduct; JSON null removes the link.
                PromoProduct promoProductObj = PromoProductRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("promoProduct"), update);
                obj.setPromoProduct(promoProductObj);
            }
        }
        if (json.has("stackItems")) {
            if (json.isNull("stackItems")) {
                obj.setStackItems(null);
            } else {
                // stackItems replaces the stored list in array order, like images.
                obj.getStackItems().clear();
                JSONArray array = json.getJSONArray("stackItems");
                for (int i = 0; i < array.length(); i++) {
                    StackItem item = StackItemRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getStackItems().add(item);
                }
            }
        }
        if (json.has("transactionItems")) {
            if (json.isNull("transactionItems")) {
                obj.setTransactionItems(null);
            } else {
                // transactionItems is cleared and refilled from the array, with each element
                // passed to TransactionItemRealmProxy.
                obj.getTransactionItems().clear();
                JSONArray array = json.getJSONArray("transactionItems");
                for (int i = 0; i < array.length(); i++) {
                    TransactionItem item = TransactionItemRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getTransactionItems().add(item);
                }
            }
        }
        if (json.has("videos")) {
            if (json.isNull("videos")) {
                obj.setVideos(null);
            } else {
                // videos follows the same clear-and-refill rule as the other lists.
                obj.getVideos().clear();
                JSONArray array = json.getJSONArray("videos");
                for (int i = 0; i < array.length(); i++) {
                    Video item = VideoRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getVideos().add(item);
                }
            }
        }
        return obj;
    }

    /**
     * Always creates a new row, without a key value, and never looks for an existing one. Fields
     * are applied in the order they appear in the stream, and unknown names are skipped. Example:
     * {"id":3,"foo":1} gives a new object with id 3 and ignores foo.
     */
    public static SubProduct createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        SubProduct obj = realm.createObject(SubProduct.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                if (reader.peek() == JsonToken.NULL) {
                    // The null token is consumed before the throw, so the reader has moved past
                    // the value when the exception propagates.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
                } else {
                    obj.setId((long) reader.nextLong());
                }
            } else if (name.equals("active")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field active to null.");
                } else {
                    obj.setActive((boolean) reader.nextBoolean());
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
                    // Any other token is read with nextString and parsed by
                    // JsonUtils.stringToDate.
                    obj.setCreatedDate(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("isService")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field isService to null.");
                } else {
                    obj.setIsService((boolean) reader.nextBoolean());
                }
            } else if (name.equals("liked")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field liked to null.");
                } else {
                    obj.setLiked((boolean) reader.nextBoolean());
                }
            } else if (name.equals("modifiedDate")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setModifiedDate(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        obj.setModifiedDate(new Date(timestamp));
                    }
                } else {
                    obj.setModifiedDate(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("name")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setName(null);
                } else {
                    obj.setName((String) reader.nextString());
                }
            } else if (name.equals("outOfStock")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field outOfStock to null.");
                } else {
                    obj.setOutOfStock((boolean) reader.nextBoolean());
                }
            } else if (name.equals("overview")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setOverview(null);
                } else {
                    obj.setOverview((String) reader.nextString());
                }
            } else if (name.equals("price")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field price to null.");
                } else {
                    obj.setPrice((double) reader.nextDouble());
                }
            } else if (name.equals("priceOld")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field priceOld to null.");
                } else {
                    obj.setPriceOld((double) reader.nextDouble());
                }
            } else if (name.equals("promoDesc")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setPromoDesc(null);
                } else {
                    obj.setPromoDesc((String) reader.nextString());
                }
            } else if (name.equals("promoEligibleDiscount")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field promoEligibleDiscount to null.");
                } else {
                    obj.setPromoEligibleDiscount((double) reader.nextDouble());
                }
            } else if (name.equals("promoEligibleUnits")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field promoEligibleUnits to null.");
                } else {
                    // nextInt reads the number into an int for the int field.
                    obj.setPromoEligibleUnits((int) reader.nextInt());
                }
            } else if (name.equals("promoFromDate")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setPromoFromDate(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        obj.setPromoFromDate(new Date(timestamp));
                    }
                } else {
                    obj.setPromoFromDate(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("promoMinUnits")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field promoMinUnits to null.");
                } else {
                    obj.setPromoMinUnits((int) reader.nextInt());
                }
            } else if (name.equals("promoToDate")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setPromoToDate(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        obj.setPromoToDate(new Date(timestamp));
                    }
                } else {
                    obj.setPromoToDate(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("sortOrder")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field sortOrder to null.");
                } else {
                    obj.setSortOrder((int) reader.nextInt());
                }
            } else if (name.equals("stock_level")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field stock_level to null.");
                } else {
                    obj.setStock_level((int) reader.nextInt());
                }
            } else if (name.equals("supplementInfo")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setSupplementInfo(null);
                } else {
                    obj.setSupplementInfo((String) reader.nextString());
                }
            } else if (name.equals("weblink")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setWeblink(null);
                } else {
                    obj.setWeblink((String) reader.nextString());
                }
            } else if (name.equals("weightKg")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field weightKg to null.");
                } else {
                    obj.setWeightKg((double) reader.nextDouble());
                }
            } else if (name.equals("images")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setImages(null);
                } else {
                    // Each array element is read by ImageRealmProxy.createUsingJsonStream, which
                    // consumes one object from the same reader. Because the row is new, the list
                    // is appended to without being cleared first.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Image item = ImageRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getImages().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("parentProduct")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setParentProduct(null);
                } else {
                    // The nested object is read from the current position of the stream, so it
                    // becomes a new Product row before it is linked.
                    Product parentProductObj = ProductRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setParentProduct(parentProductObj);
                }
            } else if (name.equals("promoProduct")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setPromoProduct(null);
                } else {
                    PromoProduct promoProductObj = PromoProductRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setPromoProduct(promoProductObj);
                }
            } else if (name.equals("stackItems")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setStackItems(null);
                } else {
                    // stackItems elements are each created as new StackItem rows and appended in
                    // stream order.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        StackItem item = StackItemRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getStackItems().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("transactionItems")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setTransactionItems(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        TransactionItem item = TransactionItemRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getTransactionItems().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("videos")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setVideos(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Video item = VideoRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getVideos().add(item);
                    }
                    reader.endArray();
                }
            } else {
                // Unknown names have their value skipped, whole nested objects and arrays
                // included, so parsing continues with the next name.
                reader.skipValue();
            }
        }
        // Closes the object that beginObject opened; the reader ends positioned after it.
        reader.endObject();
        return obj;
    }

    public static SubProduct copyOrUpdate(Realm realm, SubProduct object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // An object already in a Realm with the same path is returned unchanged. This compares
        // paths, whereas the link setters compare Realm instances.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        SubProduct realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(SubProduct.class);
            long pkColumnIndex = table.getPrimaryKey();
            // The id is read from the source object and looked up in the primary key column.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            if (rowIndex == -1L) {
                // With no matching row, the update request turns into a plain copy, but copy still
                // receives the original update flag for its children.
                canUpdate = false;
            } else {
                realmObject = new SubProductRealmProxy(realm.schema.getColumnInfo(SubProduct.class));
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // The found row is cached under the source object before update runs, so a nested
                // reference back to this object reuses the row instead of copying it again.
                cache.put(object, (RealmObjectProxy) realmObject);
            }
        }
        // Chooses update for an existing row and copy for a new one.
        return canUpdate ? update(realm, realmObject, object, cache) : copy(realm, object, update, cache);
    }

    public static SubProduct copy(Realm realm, SubProduct newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // Creates the row with the source id and caches it at once, so links met during the copy
        // that point back to this object resolve to the new row.
        SubProduct realmObject = realm.createObject(SubProduct.class, newObject.getId());
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // Sets id again to the same value, then copies every scalar field, nulls included, one
        // setter each.
        realmObject.setId(newObject.getId());
        realmObject.setActive(newObject.isActive());
        realmObject.setCreatedDate(newObject.getCreatedDate());
        realmObject.setIsService(newObject.isService());
        realmObject.setLiked(newObject.isLiked());
        realmObject.setModifiedDate(newObject.getModifiedDate());
        realmObject.setName(newObject.getName());
        realmObject.setOutOfStock(newObject.isOutOfStock());
        realmObject.setOverview(newObject.getOverview());
        realmObject.setPrice(newObject.getPrice());
        realmObject.setPriceOld(newObject.getPriceOld());
        realmObject.setPromoDesc(newObject.getPromoDesc());
        realmObject.setPromoEligibleDiscount(newObject.getPromoEligibleDiscount());
        realmObject.setPromoEligibleUnits(newObject.getPromoEligibleUnits());
        realmObject.setPromoFromDate(newObject.getPromoFromDate());
        realmObject.setPromoMinUnits(newObject.getPromoMinUnits());
        realmObject.setPromoToDate(newObject.getPromoToDate());
        realmObject.setSortOrder(newObject.getSortOrder());
        realmObject.setStock_level(newObject.getStock_level());
        realmObject.setSupplementInfo(newObject.getSupplementInfo());
        realmObject.setWeblink(newObject.getWeblink());
        realmObject.setWeightKg(newObject.getWeightKg());

        RealmList<Image> imagesList = newObject.getImages();
        // A null source list is skipped. Otherwise each element is taken from the cache when it is
        // already there and is copied or updated recursively when it is not, so shared elements
        // map to one row.
        if (imagesList != null) {
            RealmList<Image> imagesRealmList = realmObject.getImages();
            for (int i = 0; i < imagesList.size(); i++) {
                Image imagesItem = (Image) cache.get(imagesList.get(i));
                if (imagesItem != null) {
                    imagesRealmList.add(imagesItem);
                } else {
                    imagesRealmList.add(ImageRealmProxy.copyOrUpdate(realm, imagesList.get(i), update, cache));
                }
            }
        }

        // A null source link is written as null; a non-null one is resolved through the cache or
        // copied with the same update flag.
        Product parentProductObj = newObject.getParentProduct();
        if (parentProductObj != null) {
            Product cacheparentProduct = (Product) cache.get(parentProductObj);
            if (cacheparentProduct != null) {
                realmObject.setParentProduct(cacheparentProduct);
            } else {
                realmObject.setParentProduct(ProductRealmProxy.copyOrUpdate(realm, parentProductObj, update, cache));
            }
        } else {
            realmObject.setParentProduct(null);
        }

        // promoProduct uses the same cache-first rule as parentProduct.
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

        RealmList<StackItem> stackItemsList = newObject.getStackItems();
        // stackItems elements are appended in source order; nothing is cleared, because the row is
        // new.
        if (stackItemsList != null) {
            RealmList<StackItem> stackItemsRealmList = realmObject.getStackItems();
            for (int i = 0; i < stackItemsList.size(); i++) {
                StackItem stackItemsItem = (StackItem) cache.get(stackItemsList.get(i));
                if (stackItemsItem != null) {
                    stackItemsRealmList.add(stackItemsItem);
                } else {
                    stackItemsRealmList.add(StackItemRealmProxy.copyOrUpdate(realm, stackItemsList.get(i), update, cache));
                }
            }
        }

        RealmList<TransactionItem> transactionItemsList = newObject.getTransactionItems();
        // transactionItems follows the same cache-first append as stackItems.
        if (transactionItemsList != null) {
            RealmList<TransactionItem> transactionItemsRealmList = realmObject.getTransactionItems();
            for (int i = 0; i < transactionItemsList.size(); i++) {
                TransactionItem transactionItemsItem = (TransactionItem) cache.get(transactionItemsList.get(i));
                if (transactionItemsItem != null) {
                    transactionItemsRealmList.add(transactionItemsItem);
                } else {
                    transactionItemsRealmList.add(TransactionItemRealmProxy.copyOrUpdate(realm, transactionItemsList.get(i), update, cache));
                }
            }
        }

        RealmList<Video> videosList = newObject.getVideos();
        // videos is the last list copied before the new object is returned.
        if (videosList != null) {
            RealmList<Video> videosRealmList = realmObject.getVideos();
            for (int i = 0; i < videosList.size(); i++) {
                Video videosItem = (Video) cache.get(videosList.get(i));
                if (videosItem != null) {
                    videosRealmList.add(videosItem);
                } else {
                    videosRealmList.add(VideoRealmProxy.copyOrUpdate(realm, videosList.get(i), update, cache));
                }
            }
        }

        return realmObject;
    }

    /**
     * Overwrites every field except id, which already matches, with the source values, nulls
     * included. Linked objects are copied or updated with update forced to true, so nested rows
     * with matching keys are reused.
     */
    static SubProduct update(Realm realm, SubProduct realmObject, SubProduct newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setActive(newObject.isActive());
        realmObject.setCreatedDate(newObject.getCreatedDate());
        realmObject.setIsService(newObject.isService());
        realmObject.setLiked(newObject.isLiked());
        realmObject.setModifiedDate(newObject.getModifiedDate());
        realmObject.setName(newObject.getName());
        realmObject.setOutOfStock(newObject.isOutOfStock());
        realmObject.setOverview(newObject.getOverview());
        realmObject.setPrice(newObject.getPrice());
        realmObject.setPriceOld(newObject.getPriceOld());
        realmObject.setPromoDesc(newObject.getPromoDesc());
        realmObject.setPromoEligibleDiscount(newObject.getPromoEligibleDiscount());
        realmObject.setPromoEligibleUnits(newObject.getPromoEligibleUnits());
        realmObject.setPromoFromDate(newObject.getPromoFromDate());
        realmObject.setPromoMinUnits(newObject.getPromoMinUnits());
        realmObject.setPromoToDate(newObject.getPromoToDate());
        realmObject.setSortOrder(newObject.getSortOrder());
        realmObject.setStock_level(newObject.getStock_level());
        realmObject.setSupplementInfo(newObject.getSupplementInfo());
        realmObject.setWeblink(newObject.getWeblink());
        realmObject.setWeightKg(newObject.getWeightKg());
        RealmList<Image> imagesList = newObject.getImages();
        RealmList<Image> imagesRealmList = realmObject.getImages();
        // The existing links are cleared before the refill, so the result holds exactly the source
        // elements in order; a null source list leaves the list empty.
        imagesRealmList.clear();
        if (imagesList != null) {
            for (int i = 0; i < imagesList.size(); i++) {
                Image imagesItem = (Image) cache.get(imagesList.get(i));
                if (imagesItem != null) {
                    imagesRealmList.add(imagesItem);
                } else {
                    imagesRealmList.add(ImageRealmProxy.copyOrUpdate(realm, imagesList.get(i), true, cache));
                }
            }
        }

        Product parentProductObj = newObject.getParentProduct();
        if (parentProductObj != null) {
            Product cacheparentProduct = (Product) cache.get(parentProductObj);
            if (cacheparentProduct != null) {
                realmObject.setParentProduct(cacheparentProduct);
            } else {
                // The Product is copied or updated with update true, then linked; a null source
                // link clears the link.
                realmObject.setParentProduct(ProductRealmProxy.copyOrUpdate(realm, parentProductObj, true, cache));
            }
        } else {
            realmObject.setParentProduct(null);
        }

        PromoProduct promoProductObj = newObject.getPromoProduct();
        if (promoProductObj != null) {
            PromoProduct cachepromoProduct = (PromoProduct) cache.get(promoProductObj);
            if (cachepromoProduct != null) {
                realmObject.setPromoProduct(cachepromoProduct);
            } else {
                realmObject.setPromoProduct(PromoProductRealmProxy.copyOrUpdate(realm, promoProductObj, true, cache));
            }
        } else {
            realmObject.setPromoProduct(null);
        }

        RealmList<StackItem> stackItemsList = newObject.getStackItems();
        RealmList<StackItem> stackItemsRealmList = realmObject.getStackItems();
        // stackItems is cleared and refilled the same way as images.
        stackItemsRealmList.clear();
        if (stackItemsList != null) {
            for (int i = 0; i < stackItemsList.size(); i++) {
                StackItem stackItemsItem = (StackItem) cache.get(stackItemsList.get(i));
                if (stackItemsItem != null) {
                    stackItemsRealmList.add(stackItemsItem);
                } else {
                    stackItemsRealmList.add(StackItemRealmProxy.copyOrUpdate(realm, stackItemsList.get(i), true, cache));
                }
            }
        }

        RealmList<TransactionItem> transactionItemsList = newObject.getTransactionItems();
        RealmList<TransactionItem> transactionItemsRealmList = realmObject.getTransactionItems();
        // transactionItems likewise ends up holding exactly the source elements.
        transactionItemsRealmList.clear();
        if (transactionItemsList != null) {
            for (int i = 0; i < transactionItemsList.size(); i++) {
                TransactionItem transactionItemsItem = (TransactionItem) cache.get(transactionItemsList.get(i));
                if (transactionItemsItem != null) {
                    transactionItemsRealmList.add(transactionItemsItem);
                } else {
                    transactionItemsRealmList.add(TransactionItemRealmProxy.copyOrUpdate(realm, transactionItemsList.get(i), true, cache));
                }
            }
        }

        RealmList<Video> videosList = newObject.getVideos();
        RealmList<Video> videosRealmList = realmObject.getVideos();
        // videos is cleared last; the same realmObject that came in is returned.
        videosRealmList.clear();
        if (videosList != null) {
            for (int i = 0; i < videosList.size(); i++) {
                Video videosItem = (Video) cache.get(videosList.get(i));
                if (videosItem != null) {
                    videosRealmList.add(videosItem);
                } else {
                    videosRealmList.add(VideoRealmProxy.copyOrUpdate(realm, videosList.get(i), true, cache));
                }
            }
        }
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object returns this fixed text before any getter runs, since every getter
        // would otherwise fail its validity check.
        if (!isValid()) {
            return "Invalid object";
        }
        // The output looks like "SubProduct = [{id:5},{active:true},...]", with one brace group
        // per field in column order.
        StringBuilder stringBuilder = new StringBuilder("SubProduct = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{active:");
        stringBuilder.append(isActive());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{createdDate:");
        // The nullable fields print the text "null"; each of them is read twice, once for the test
        // and once for the value.
        stringBuilder.append(getCreatedDate() != null ? getCreatedDate() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isService:");
        stringBuilder.append(isService());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{liked:");
        stringBuilder.append(isLiked());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{modifiedDate:");
        stringBuilder.append(getModifiedDate() != null ? getModifiedDate() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(getName() != null ? getName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{outOfStock:");
        stringBuilder.append(isOutOfStock());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{overview:");
        stringBuilder.append(getOverview() != null ? getOverview() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{price:");
        stringBuilder.append(getPrice());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{priceOld:");
        stringBuilder.append(getPriceOld());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{promoDesc:");
        stringBuilder.append(getPromoDesc() != null ? getPromoDesc() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{promoEligibleDiscount:");
        stringBuilder.append(getPromoEligibleDiscount());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{promoEligibleUnits:");
        stringBuilder.append(getPromoEligibleUnits());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{promoFromDate:");
        stringBuilder.append(getPromoFromDate() != null ? getPromoFromDate() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{promoMinUnits:");
        stringBuilder.append(getPromoMinUnits());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{promoToDate:");
        stringBuilder.append(getPromoToDate() != null ? getPromoToDate() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sortOrder:");
        stringBuilder.append(getSortOrder());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{stock_level:");
        stringBuilder.append(getStock_level());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{supplementInfo:");
        stringBuilder.append(getSupplementInfo() != null ? getSupplementInfo() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{weblink:");
        stringBuilder.append(getWeblink() != null ? getWeblink() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{weightKg:");
        stringBuilder.append(getWeightKg());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{images:");
        // Lists print only their size, for example RealmList<Image>[3], not their elements.
        stringBuilder.append("RealmList<Image>[").append(getImages().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{parentProduct:");
        // Single links print just the type name or "null", without the linked object.
        stringBuilder.append(getParentProduct() != null ? "Product" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{promoProduct:");
        stringBuilder.append(getPromoProduct() != null ? "PromoProduct" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{stackItems:");
        stringBuilder.append("RealmList<StackItem>[").append(getStackItems().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{transactionItems:");
        stringBuilder.append("RealmList<TransactionItem>[").append(getTransactionItems().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{videos:");
        stringBuilder.append("RealmList<Video>[").append(getVideos().size()).append("]");
        stringBuilder.append("}");
        // The closing bracket follows the videos group with no comma.
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Combines the Realm path, the table name and the row index, so two proxies on the same
        // row hash alike. realm and row must be set, because both are dereferenced.
        int result = 17;
        final String realmName = realm.getPath();
        final String tableName = row.getTable().getName();
        final long rowIndex = row.getIndex();

        // Starting from 17, each part is folded in as 31 times the running result plus its hash; a
        // null path or table name adds 0.
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the high 32 bits of the row index onto the low 32. Example: index 5 gives 5, and
        // index 4294967297 gives 4294967296, which becomes 0 after the int cast.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class must match exactly, so a plain SubProduct or any other subclass is never equal
        // to this proxy.
        if (o == null || getClass() != o.getClass()) return false;

        SubProductRealmProxy aSubProduct = (SubProductRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aSubProduct.realm.getPath();
        // The paths are compared by value, with two null paths counting as equal.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aSubProduct.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The objects are equal when they share the path, the table name and the row index, which
        // are the same parts hashCode uses, so equal proxies also hash alike.
        if (row.getIndex() != aSubProduct.row.getIndex()) return false;

        return true;
    }

    public static String getTableName() {
        // The same name that initTable and validateTable use for this class's table.
        return "class_SubProduct";
    }
}
