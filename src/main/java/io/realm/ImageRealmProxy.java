/*
 * Binds the Image model to rows of the Realm table "class_Image". ImageColumnInfo looks up each
 * column's index once, and the proxy's getters and setters use those indices on the row the proxy
 * is bound to, after checking that its Realm is still usable. Static methods build the table
 * (initTable) or check an existing one (validateTable), create or update rows from JSON, and copy
 * unmanaged Image objects in, keyed by the "id" primary key. Linked objects are handled by the
 * proxies of their own types. A shared cache map lets those recursive calls reuse objects already
 * copied. A proxy works only after its realm and row fields are set.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import valtetec.wischual.com.jt.Realm.Advert;
import valtetec.wischual.com.jt.Realm.Category;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Image;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.PromoProduct;
import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Realm.SubProduct;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Realm.Video;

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
 * Managed subclass of Image: every property read or write goes to the database row held in the
 * inherited row field, not to plain Java fields. Values written through one proxy are therefore
 * seen by every other proxy bound to the same row.
 */
public class ImageRealmProxy extends Image
    implements RealmObjectProxy {

    /**
     * Holds the column number of each Image property in one concrete table. The numbers come from
     * the table's real layout in the file, looked up by property name, so they stay right even if
     * columns are not in declaration order. Instances are fetched from realm.schema by the JSON
     * and copy paths below and handed to the proxy constructor.
     */
    static final class ImageColumnInfo extends ColumnInfo {

        /**
         * Each field is a column number in class_Image. The field named sortGroupIndexIndex is the
         * column of the sortGroupIndex property, and sortIndexIndex is the column of sortIndex;
         * the doubled suffix is not a second level of indexing.
         */
        public final long idIndex;
        public final long captionIndex;
        public final long detailTextIndex;
        public final long heightIndex;
        public final long imageIndex;
        public final long overlayTextIndex;
        public final long sortGroupIndex;
        public final long sortGroupIndexIndex;
        public final long sortIndexIndex;
        public final long supplementaryIndex;
        public final long widthIndex;
        public final long advertIndex;
        public final long categoryIndex;
        public final long categoryOverviewIndex;
        public final long companyIndex;
        public final long productIndex;
        public final long promoProductIndex;
        public final long stackIndex;
        public final long subcategoryIndex;
        public final long subProductIndex;
        public final long videoIndex;

        /**
         * Resolves all 21 columns by class name "Image" and property name through the base class
         * helper. Each final field is assigned inside its put call, so the typed field and the map
         * entry always hold the same number.
         */
        ImageColumnInfo(String path, Table table) {
            // Initial capacity 21 equals the number of properties put below.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(21);
            indicesMap.put("id", (idIndex = getValidColumnIndex(path, table, "Image", "id")));
            indicesMap.put("caption", (captionIndex = getValidColumnIndex(path, table, "Image", "caption")));
            indicesMap.put("detailText", (detailTextIndex = getValidColumnIndex(path, table, "Image", "detailText")));
            indicesMap.put("height", (heightIndex = getValidColumnIndex(path, table, "Image", "height")));
            indicesMap.put("image", (imageIndex = getValidColumnIndex(path, table, "Image", "image")));
            indicesMap.put("overlayText", (overlayTextIndex = getValidColumnIndex(path, table, "Image", "overlayText")));
            indicesMap.put("sortGroup", (sortGroupIndex = getValidColumnIndex(path, table, "Image", "sortGroup")));
            indicesMap.put("sortGroupIndex", (sortGroupIndexIndex = getValidColumnIndex(path, table, "Image", "sortGroupIndex")));
            indicesMap.put("sortIndex", (sortIndexIndex = getValidColumnIndex(path, table, "Image", "sortIndex")));
            indicesMap.put("supplementary", (supplementaryIndex = getValidColumnIndex(path, table, "Image", "supplementary")));
            indicesMap.put("width", (widthIndex = getValidColumnIndex(path, table, "Image", "width")));
            indicesMap.put("advert", (advertIndex = getValidColumnIndex(path, table, "Image", "advert")));
            indicesMap.put("category", (categoryIndex = getValidColumnIndex(path, table, "Image", "category")));
            indicesMap.put("categoryOverview", (categoryOverviewIndex = getValidColumnIndex(path, table, "Image", "categoryOverview")));
            indicesMap.put("company", (companyIndex = getValidColumnIndex(path, table, "Image", "company")));
            indicesMap.put("product", (productIndex = getValidColumnIndex(path, table, "Image", "product")));
            indicesMap.put("promoProduct", (promoProductIndex = getValidColumnIndex(path, table, "Image", "promoProduct")));
            indicesMap.put("stack", (stackIndex = getValidColumnIndex(path, table, "Image", "stack")));
            indicesMap.put("subcategory", (subcategoryIndex = getValidColumnIndex(path, table, "Image", "subcategory")));
            indicesMap.put("subProduct", (subProductIndex = getValidColumnIndex(path, table, "Image", "subProduct")));
            indicesMap.put("video", (videoIndex = getValidColumnIndex(path, table, "Image", "video")));

            // Registers the name-to-index map with the ColumnInfo base class; it has the same 21
            // entries as the typed fields above.
            setIndicesMap(indicesMap);
        }
    }

    /**
     * Column numbers used by every accessor of this proxy. It is set once in the constructor, so a
     * proxy given column info for a different table would read the wrong columns.
     */
    private final ImageColumnInfo columnInfo;
    /**
     * Property names in the same order as the columns initTable adds, and the same set that
     * ImageColumnInfo and validateTable look up. getFieldNames hands out this one shared list.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("caption");
        fieldNames.add("detailText");
        fieldNames.add("height");
        fieldNames.add("image");
        fieldNames.add("overlayText");
        fieldNames.add("sortGroup");
        fieldNames.add("sortGroupIndex");
        fieldNames.add("sortIndex");
        fieldNames.add("supplementary");
        fieldNames.add("width");
        fieldNames.add("advert");
        fieldNames.add("category");
        fieldNames.add("categoryOverview");
        fieldNames.add("company");
        fieldNames.add("product");
        fieldNames.add("promoProduct");
        fieldNames.add("stack");
        fieldNames.add("subcategory");
        fieldNames.add("subProduct");
        fieldNames.add("video");
        // Wrapped as unmodifiable so callers of getFieldNames cannot alter the shared list.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The column info must be an ImageColumnInfo or the cast throws ClassCastException. The realm
     * and row fields are not set here; callers assign both right after construction, as the JSON
     * and copyOrUpdate paths do, and no accessor may run before that.
     */
    ImageRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (ImageColumnInfo) columnInfo;
    }

    @SuppressWarnings("cast")
    public long getId() {
        // Each getter and setter calls checkIfValid on the owning Realm before touching the row.
        // Any new accessor should keep this call first.
        realm.checkIfValid();
        // id lives in an INTEGER column, which holds a 64-bit value, so the long comes back
        // without narrowing.
        return (long) row.getLong(columnInfo.idIndex);
    }

    public void setId(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.idIndex, value);
    }

    @SuppressWarnings("cast")
    public String getCaption() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.captionIndex);
    }

    public void setCaption(String value) {
        realm.checkIfValid();
        // A null string is stored as a null cell instead of being passed to setString. initTable
        // creates caption as a nullable column, and detailText, image, overlayText and sortGroup
        // use the same pattern.
        if (value == null) {
            row.setNull(columnInfo.captionIndex);
            return;
        }
        row.setString(columnInfo.captionIndex, (String) value);
    }

    @SuppressWarnings("cast")
    public String getDetailText() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.detailTextIndex);
    }

    public void setDetailText(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.detailTextIndex);
            return;
        }
        row.setString(columnInfo.detailTextIndex, (String) value);
    }

    @SuppressWarnings("cast")
    public float getHeight() {
        realm.checkIfValid();
        // height and width are FLOAT columns, so the value is a 32-bit float both on write and on
        // read.
        return (float) row.getFloat(columnInfo.heightIndex);
    }

    public void setHeight(float value) {
        realm.checkIfValid();
        row.setFloat(columnInfo.heightIndex, value);
    }

    @SuppressWarnings("cast")
    public String getImage() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.imageIndex);
    }

    public void setImage(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.imageIndex);
            return;
        }
        row.setString(columnInfo.imageIndex, (String) value);
    }

    @SuppressWarnings("cast")
    public String getOverlayText() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.overlayTextIndex);
    }

    public void setOverlayText(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.overlayTextIndex);
            return;
        }
        row.setString(columnInfo.overlayTextIndex, (String) value);
    }

    @SuppressWarnings("cast")
    public String getSortGroup() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.sortGroupIndex);
    }

    public void setSortGroup(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.sortGroupIndex);
            return;
        }
        row.setString(columnInfo.sortGroupIndex, (String) value);
    }

    @SuppressWarnings("cast")
    public int getSortGroupIndex() {
        realm.checkIfValid();
        // sortGroupIndex is stored as a long in an INTEGER column. The int cast keeps only the low
        // 32 bits, so a stored 4294967297 would read as 1. Values written through the int setter
        // always read back unchanged.
        return (int) row.getLong(columnInfo.sortGroupIndexIndex);
    }

    public void setSortGroupIndex(int value) {
        realm.checkIfValid();
        // The int widens to long with no loss, so every int value fits the column.
        row.setLong(columnInfo.sortGroupIndexIndex, value);
    }

    @SuppressWarnings("cast")
    public int getSortIndex() {
        realm.checkIfValid();
        // Same long-to-int narrowing as sortGroupIndex; values written by setSortIndex round-trip
        // exactly.
        return (int) row.getLong(columnInfo.sortIndexIndex);
    }

    public void setSortIndex(int value) {
        realm.checkIfValid();
        row.setLong(columnInfo.sortIndexIndex, value);
    }

    @SuppressWarnings("cast")
    public boolean isSupplementary() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(columnInfo.supplementaryIndex);
    }

    public void setSupplementary(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.supplementaryIndex, value);
    }

    @SuppressWarnings("cast")
    public float getWidth() {
        realm.checkIfValid();
        return (float) row.getFloat(columnInfo.widthIndex);
    }

    public void setWidth(float value) {
        realm.checkIfValid();
        row.setFloat(columnInfo.widthIndex, value);
    }

    /**
     * A link column holds either nothing or a row number in the target table, here class_Advert.
     * An empty link reads as null. Otherwise realm.get is asked for a managed Advert bound to the
     * linked row number.
     */
    @SuppressWarnings("cast")
    public Advert getAdvert() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.advertIndex))
            return null;
        return (Advert)realm.get(Advert.class, row.getLink(columnInfo.advertIndex));
    }

    public void setAdvert(Advert value) {
        realm.checkIfValid();
        if (value == null) {
            // Null clears the link itself; the Advert row it pointed to is not removed.
            row.nullifyLink(columnInfo.advertIndex);
            return;
        }
        // The link stores only value.row.getIndex(), so the value must be a valid managed object
        // whose row lives in this Realm. Anything else is rejected with IllegalArgumentException
        // before the row is touched.
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        // Compared by reference to this proxy's Realm instance, not by file path. A valid object
        // from another Realm instance is rejected even when both open the same file.
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.advertIndex, value.row.getIndex());
    }

    /**
     * category and categoryOverview both link into class_Category but are separate columns. One
     * Image can point to two different Category rows, or to the same row twice.
     */
    @SuppressWarnings("cast")
    public Category getCategory() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.categoryIndex))
            return null;
        return (Category)realm.get(Category.class, row.getLink(columnInfo.categoryIndex));
    }

    public void setCategory(Category value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.categoryIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.categoryIndex, value.row.getIndex());
    }

    @SuppressWarnings("cast")
    public Category getCategoryOverview() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.categoryOverviewIndex))
            return null;
        return (Category)realm.get(Category.class, row.getLink(columnInfo.categoryOverviewIndex));
    }

    public void setCategoryOverview(Category value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.categoryOverviewIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.categoryOverviewIndex, value.row.getIndex());
    }

    /**
     * The remaining link accessors (company, product, promoProduct, stack, subcategory,
     * subProduct, video) repeat the advert pattern against their own target tables. An empty link
     * reads as null, setting null clears it, and a non-null value must be valid and belong to this
     * Realm instance.
     */
    @SuppressWarnings("cast")
    public Company getCompany() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.companyIndex))
            return null;
        return (Company)realm.get(Company.class, row.getLink(columnInfo.companyIndex));
    }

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
    public Product getProduct() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.productIndex))
            return null;
        return (Product)realm.get(Product.class, row.getLink(columnInfo.productIndex));
    }

    public void setProduct(Product value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.productIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.productIndex, value.row.getIndex());
    }

    @SuppressWarnings("cast")
    public PromoProduct getPromoProduct() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.promoProductIndex))
            return null;
        return (PromoProduct)realm.get(PromoProduct.class, row.getLink(columnInfo.promoProductIndex));
    }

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
        if (row.isNullLink(columnInfo.stackIndex))
            return null;
        return (Stack)realm.get(Stack.class, row.getLink(columnInfo.stackIndex));
    }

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
    public Subcategory getSubcategory() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.subcategoryIndex))
            return null;
        return (Subcategory)realm.get(Subcategory.class, row.getLink(columnInfo.subcategoryIndex));
    }

    public void setSubcategory(Subcategory value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.subcategoryIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.subcategoryIndex, value.row.getIndex());
    }

    @SuppressWarnings("cast")
    public SubProduct getSubProduct() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.subProductIndex))
            return null;
        return (SubProduct)realm.get(SubProduct.class, row.getLink(columnInfo.subProductIndex));
    }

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
    public Video getVideo() {
        realm.checkIfValid();
        if (row.isNullLink(columnInfo.videoIndex))
            return null;
        return (Video)realm.get(Video.class, row.getLink(columnInfo.videoIndex));
    }

    public void setVideo(Video value) {
        realm.checkIfValid();
        if (value == null) {
            row.nullifyLink(columnInfo.videoIndex);
            return;
        }
        if (!value.isValid()) {
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        }
        if (value.realm != this.realm) {
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        }
        row.setLink(columnInfo.videoIndex, value.row.getIndex());
    }

    /**
     * Creates class_Image with all 21 columns when the table is absent and returns it. When the
     * table already exists it is returned unchanged, and all checking is left to validateTable.
     * For a new table, the column order here fixes the column numbers, and it matches FIELD_NAMES.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if(!transaction.hasTable("class_Image")) {
            // class_Image is obtained, and so exists, before any linked type's initTable runs. If
            // a linked type's initTable links back to Image and checks hasTable the same way, it
            // finds this table present and does not re-enter this branch.
            Table table = transaction.getTable("class_Image");
            table.addColumn(RealmFieldType.INTEGER, "id", false);
            table.addColumn(RealmFieldType.STRING, "caption", true);
            table.addColumn(RealmFieldType.STRING, "detailText", true);
            table.addColumn(RealmFieldType.FLOAT, "height", false);
            table.addColumn(RealmFieldType.STRING, "image", true);
            table.addColumn(RealmFieldType.STRING, "overlayText", true);
            table.addColumn(RealmFieldType.STRING, "sortGroup", true);
            table.addColumn(RealmFieldType.INTEGER, "sortGroupIndex", false);
            table.addColumn(RealmFieldType.INTEGER, "sortIndex", false);
            table.addColumn(RealmFieldType.BOOLEAN, "supplementary", false);
            table.addColumn(RealmFieldType.FLOAT, "width", false);
            // addColumnLink needs the target Table, so each linked type's table is created first
            // through that type's initTable when missing. The getTable call after it then returns
            // the target.
            if (!transaction.hasTable("class_Advert")) {
                AdvertRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "advert", transaction.getTable("class_Advert"));
            if (!transaction.hasTable("class_Category")) {
                CategoryRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "category", transaction.getTable("class_Category"));
            // class_Category already exists from the check above, so categoryOverview links to the
            // same target table as category.
            if (!transaction.hasTable("class_Category")) {
                CategoryRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "categoryOverview", transaction.getTable("class_Category"));
            if (!transaction.hasTable("class_Company")) {
                CompanyRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "company", transaction.getTable("class_Company"));
            if (!transaction.hasTable("class_Product")) {
                ProductRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "product", transaction.getTable("class_Product"));
            if (!transaction.hasTable("class_PromoProduct")) {
                PromoProductRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "promoProduct", transaction.getTable("class_PromoProduct"));
            if (!transaction.hasTable("class_Stack")) {
                StackRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "stack", transaction.getTable("class_Stack"));
            if (!transaction.hasTable("class_Subcategory")) {
                SubcategoryRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "subcategory", transaction.getTable("class_Subcategory"));
            if (!transaction.hasTable("class_SubProduct")) {
                SubProductRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "subProduct", transaction.getTable("class_SubProduct"));
            if (!transaction.hasTable("class_Video")) {
                VideoRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "video", transaction.getTable("class_Video"));
            // id gets a search index and becomes the primary key. The findFirstLong lookups in
            // createOrUpdateUsingJsonObject and copyOrUpdate search this column, and validateTable
            // later demands both settings.
            table.addSearchIndex(table.getColumnIndex("id"));
            table.setPrimaryKey("id");
            return table;
        }
        // Existing table: no columns are added or checked here.
        return transaction.getTable("class_Image");
    }

    /**
     * Checks that an existing class_Image matches this class and returns its column numbers. Any
     * mismatch throws RealmMigrationNeededException carrying the file path. Checks run in a fixed
     * order and stop at the first failure: the table exists, it has exactly 21 columns, then per
     * field its presence, type and nullability. id also needs its primary key and index, and each
     * link needs its target table.
     */
    public static ImageColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Image")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Image class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Image");
        // The count must be exactly 21. A file with one extra column fails here even when every
        // expected field is present.
        if (table.getColumnCount() != 21) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 21 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Maps name to type for column numbers 0 through 20, so the checks below find a field by
        // name wherever it sits in the table.
        for (long i = 0; i < 21; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // The name-to-number lookup runs before the field checks, because the nullability and link
        // checks below read these column numbers.
        final ImageColumnInfo columnInfo = new ImageColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'id' in existing Realm file.");
        }
        // Primitive fields (id, height, sortGroupIndex, sortIndex, supplementary, width) must be
        // non-nullable columns. String fields (caption, detailText, image, overlayText, sortGroup)
        // must be nullable. Each failing field throws its own message.
        if (table.isColumnNullable(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'id' does support null values in the existing Realm file. Use corresponding boxed type for field 'id' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // The table's stored primary key must be the column number of id, as initTable sets it.
        if (table.getPrimaryKey() != table.getColumnIndex("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'id' in existing Realm file. Add @PrimaryKey.");
        }
        // id must also carry a search index, matching the addSearchIndex call in initTable.
        if (!table.hasSearchIndex(table.getColumnIndex("id"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("caption")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'caption' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("caption") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'caption' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.captionIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'caption' is required. Either set @Required to field 'caption' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("detailText")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'detailText' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("detailText") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'detailText' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.detailTextIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'detailText' is required. Either set @Required to field 'detailText' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("height")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'height' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("height") != RealmFieldType.FLOAT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'float' for field 'height' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.heightIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'height' does support null values in the existing Realm file. Use corresponding boxed type for field 'height' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("image")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'image' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("image") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'image' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.imageIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'image' is required. Either set @Required to field 'image' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("overlayText")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'overlayText' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("overlayText") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'overlayText' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.overlayTextIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'overlayText' is required. Either set @Required to field 'overlayText' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("sortGroup")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'sortGroup' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("sortGroup") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'sortGroup' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.sortGroupIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'sortGroup' is required. Either set @Required to field 'sortGroup' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("sortGroupIndex")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'sortGroupIndex' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("sortGroupIndex") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'sortGroupIndex' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.sortGroupIndexIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'sortGroupIndex' does support null values in the existing Realm file. Use corresponding boxed type for field 'sortGroupIndex' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("sortIndex")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'sortIndex' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("sortIndex") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'sortIndex' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.sortIndexIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'sortIndex' does support null values in the existing Realm file. Use corresponding boxed type for field 'sortIndex' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("supplementary")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'supplementary' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("supplementary") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'supplementary' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.supplementaryIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'supplementary' does support null values in the existing Realm file. Use corresponding boxed type for field 'supplementary' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("width")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'width' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("width") != RealmFieldType.FLOAT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'float' for field 'width' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.widthIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'width' does support null values in the existing Realm file. Use corresponding boxed type for field 'width' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("advert")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'advert' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("advert") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Advert' for field 'advert'");
        }
        // For each link the column must be of type OBJECT and the target class table must exist.
        // The table the column actually links to must also have the same schema as that class
        // table.
        if (!transaction.hasTable("class_Advert")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Advert' for field 'advert'");
        }
        // Fetched after hasTable confirmed it, so this lookup finds an existing table.
        Table table_20 = transaction.getTable("class_Advert");
        if (!table.getLinkTarget(columnInfo.advertIndex).hasSameSchema(table_20)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'advert': '" + table.getLinkTarget(columnInfo.advertIndex).getName() + "' expected - was '" + table_20.getName() + "'");
        }
        if (!columnTypes.containsKey("category")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'category' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("category") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Category' for field 'category'");
        }
        if (!transaction.hasTable("class_Category")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Category' for field 'category'");
        }
        Table table_21 = transaction.getTable("class_Category");
        if (!table.getLinkTarget(columnInfo.categoryIndex).hasSameSchema(table_21)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'category': '" + table.getLinkTarget(columnInfo.categoryIndex).getName() + "' expected - was '" + table_21.getName() + "'");
        }
        if (!columnTypes.containsKey("categoryOverview")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'categoryOverview' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("categoryOverview") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Category' for field 'categoryOverview'");
        }
        if (!transaction.hasTable("class_Category")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Category' for field 'categoryOverview'");
        }
        Table table_22 = transaction.getTable("class_Category");
        if (!table.getLinkTarget(columnInfo.categoryOverviewIndex).hasSameSchema(table_22)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'categoryOverview': '" + table.getLinkTarget(columnInfo.categoryOverviewIndex).getName() + "' expected - was '" + table_22.getName() + "'");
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
        Table table_23 = transaction.getTable("class_Company");
        if (!table.getLinkTarget(columnInfo.companyIndex).hasSameSchema(table_23)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'company': '" + table.getLinkTarget(columnInfo.companyIndex).getName() + "' expected - was '" + table_23.getName() + "'");
        }
        if (!columnTypes.containsKey("product")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'product' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("product") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Product' for field 'product'");
        }
        if (!transaction.hasTable("class_Product")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Product' for field 'product'");
        }
        Table table_24 = transaction.getTable("class_Product");
        if (!table.getLinkTarget(columnInfo.productIndex).hasSameSchema(table_24)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'product': '" + table.getLinkTarget(columnInfo.productIndex).getName() + "' expected - was '" + table_24.getName() + "'");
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
        Table table_25 = transaction.getTable("class_PromoProduct");
        if (!table.getLinkTarget(columnInfo.promoProductIndex).hasSameSchema(table_25)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'promoProduct': '" + table.getLinkTarget(columnInfo.promoProductIndex).getName() + "' expected - was '" + table_25.getName() + "'");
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
        Table table_26 = transaction.getTable("class_Stack");
        if (!table.getLinkTarget(columnInfo.stackIndex).hasSameSchema(table_26)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'stack': '" + table.getLinkTarget(columnInfo.stackIndex).getName() + "' expected - was '" + table_26.getName() + "'");
        }
        if (!columnTypes.containsKey("subcategory")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'subcategory' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("subcategory") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Subcategory' for field 'subcategory'");
        }
        if (!transaction.hasTable("class_Subcategory")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Subcategory' for field 'subcategory'");
        }
        Table table_27 = transaction.getTable("class_Subcategory");
        if (!table.getLinkTarget(columnInfo.subcategoryIndex).hasSameSchema(table_27)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'subcategory': '" + table.getLinkTarget(columnInfo.subcategoryIndex).getName() + "' expected - was '" + table_27.getName() + "'");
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
        Table table_28 = transaction.getTable("class_SubProduct");
        if (!table.getLinkTarget(columnInfo.subProductIndex).hasSameSchema(table_28)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'subProduct': '" + table.getLinkTarget(columnInfo.subProductIndex).getName() + "' expected - was '" + table_28.getName() + "'");
        }
        if (!columnTypes.containsKey("video")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'video' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("video") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Video' for field 'video'");
        }
        if (!transaction.hasTable("class_Video")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Video' for field 'video'");
        }
        Table table_29 = transaction.getTable("class_Video");
        if (!table.getLinkTarget(columnInfo.videoIndex).hasSameSchema(table_29)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'video': '" + table.getLinkTarget(columnInfo.videoIndex).getName() + "' expected - was '" + table_29.getName() + "'");
        }
        return columnInfo;
    }

    /**
     * Returns the shared unmodifiable list, ordered like the table's columns in initTable.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Builds or updates one Image from a JSON object. With update set and a non-null "id", an
     * existing row with that key is reused; otherwise a new row is created. Only keys present in
     * the JSON are written, so a field missing from the JSON keeps the row's current value. For
     * example, update true with an existing row 5 and {"id":5,"caption":null} finds row 5, clears
     * caption and leaves every other field untouched.
     */
    @SuppressWarnings("cast")
    public static Image createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Image obj = null;
        if (update) {
            Table table = realm.getTable(Image.class);
            long pkColumnIndex = table.getPrimaryKey();
            // The key lookup needs a non-null id. When "id" is absent or null, obj stays null and
            // the code falls through to creating a new row.
            if (!json.isNull("id")) {
                // findFirstLong searches the primary key column for the JSON id.
                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
                // -1 means no row with this primary key exists
                if (rowIndex != -1L) {
                    // Binds a fresh proxy to the found row. Column info comes from the schema, and
                    // realm and row are set before any accessor is called on it.
                    obj = new ImageRealmProxy(realm.schema.getColumnInfo(Image.class));
                    obj.realm = realm;
                    obj.row = table.getUncheckedRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            // Three creation cases: "id" present but null passes null as the key, a non-null id
            // passes the JSON long, and a missing "id" uses the keyless createObject overload. How
            // duplicate or null keys are handled is up to createObject.
            if (json.has("id")) {
                if (json.isNull("id")) {
                    obj = (Image) realm.createObject(Image.class, null);
                } else {
                    obj = (Image) realm.createObject(Image.class, json.getLong("id"));
                }
            } else {
                obj = (Image) realm.createObject(Image.class);
            }
        }
        // The null check comes after the object has been found or created above, so the exception
        // is thrown with that row already obtained.
        if (json.has("id")) {
            if (json.isNull("id")) {
                throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
            } else {
                // Writes the same key the row was found or created with.
                obj.setId((long) json.getLong("id"));
            }
        }
        if (json.has("caption")) {
            if (json.isNull("caption")) {
                obj.setCaption(null);
            } else {
                obj.setCaption((String) json.getString("caption"));
            }
        }
        if (json.has("detailText")) {
            if (json.isNull("detailText")) {
                obj.setDetailText(null);
            } else {
                obj.setDetailText((String) json.getString("detailText"));
            }
        }
        // height, sortGroupIndex, sortIndex, supplementary and width are non-nullable. A JSON null
        // throws IllegalArgumentException, and any fields already written earlier in this method
        // stay written.
        if (json.has("height")) {
            if (json.isNull("height")) {
                throw new IllegalArgumentException("Trying to set non-nullable field height to null.");
            } else {
                // getDouble reads the number as a double and the cast narrows it to float, so 0.1
                // is stored as the nearest float, about 0.100000001.
                obj.setHeight((float) json.getDouble("height"));
            }
        }
        if (json.has("image")) {
            if (json.isNull("image")) {
                obj.setImage(null);
            } else {
                obj.setImage((String) json.getString("image"));
            }
        }
        if (json.has("overlayText")) {
            if (json.isNull("overlayText")) {
                obj.setOverlayText(null);
            } else {
                obj.setOverlayText((String) json.getString("overlayText"));
            }
        }
        if (json.has("sortGroup")) {
            if (json.isNull("sortGroup")) {
                obj.setSortGroup(null);
            } else {
                obj.setSortGroup((String) json.getString("sortGroup"));
            }
        }
        if (json.has("sortGroupIndex")) {
            if (json.isNull("sortGroupIndex")) {
                throw new IllegalArgumentException("Trying to set non-nullable field sortGroupIndex to null.");
            } else {
                obj.setSortGroupIndex((int) json.getInt("sortGroupIndex"));
            }
        }
        if (json.has("sortIndex")) {
            if (json.isNull("sortIndex")) {
                throw new IllegalArgumentException("Trying to set non-nullable field sortIndex to null.");
            } else {
                obj.setSortIndex((int) json.getInt("sortIndex"));
            }
        }
        if (json.has("supplementary")) {
            if (json.isNull("supplementary")) {
                throw new IllegalArgumentException("Trying to set non-nullable field supplementary to null.");
            } else {
                obj.setSupplementary((boolean) json.getBoolean("supplementary"));
            }
        }
        if (json.has("width")) {
            if (json.isNull("width")) {
                throw new IllegalArgumentException("Trying to set non-nullable field width to null.");
            } else {
                obj.setWidth((float) json.getDouble("width"));
            }
        }
        // A nested object is passed to the target type's proxy with the same update flag, so the
        // linked object can also be matched by its own key when update is true. The managed result
        // is then linked. getJSONObject throws JSONException when the value is not a JSON object.
        if (json.has("advert")) {
            if (json.isNull("advert")) {
                obj.setAdvert(null);
            } else {
                Advert advertObj = AdvertRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("advert"), update);
                obj.setAdvert(advertObj);
            }
        }
        if (json.has("category")) {
            if (json.isNull("category")) {
                obj.setCategory(null);
            } else {
                Category categoryObj = CategoryRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("category"), update);
                obj.setCategory(categoryObj);
            }
        }
        if (json.has("categoryOverview")) {
            if (json.isNull("categoryOverview")) {
                obj.setCategoryOverview(null);
            } else {
                // categoryOverview goes through the Category proxy exactly like category, but the
                // result is stored in its own link column.
                Category categoryOverviewObj = CategoryRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("categoryOverview"), update);
                obj.setCategoryOverview(categoryOverviewObj);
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
        if (json.has("product")) {
            if (json.isNull("product")) {
                obj.setProduct(null);
            } else {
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
        if (json.has("subcategory")) {
            if (json.isNull("subcategory")) {
                obj.setSubcategory(null);
            } else {
                Subcategory subcategoryObj = SubcategoryRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("subcategory"), update);
                obj.setSubcategory(subcategoryObj);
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
        if (json.has("video")) {
            if (json.isNull("video")) {
                obj.setVideo(null);
            } else {
                Video videoObj = VideoRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("video"), update);
                obj.setVideo(videoObj);
            }
        }
        // Returns the managed object, found or created above and bound to its row.
        return obj;
    }

    /**
     * Creates a new Image row and fills it from a streaming JSON object. There is no update path
     * or key lookup here, and the row exists before any property is read. The reader must be
     * positioned at the start of an object; after endObject it is past that object. Properties are
     * applied in stream order.
     */
    @SuppressWarnings("cast")
    public static Image createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Image obj = realm.createObject(Image.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // A null token is consumed with skipValue before either throwing or storing null.
                // In the non-throwing case the reader therefore moves on to the next name.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
                } else {
                    obj.setId((long) reader.nextLong());
                }
            } else if (name.equals("caption")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setCaption(null);
                } else {
                    obj.setCaption((String) reader.nextString());
                }
            } else if (name.equals("detailText")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setDetailText(null);
                } else {
                    obj.setDetailText((String) reader.nextString());
                }
            } else if (name.equals("height")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field height to null.");
                } else {
                    // nextDouble narrowed to float, the same conversion as the JSON-object path.
                    obj.setHeight((float) reader.nextDouble());
                }
            } else if (name.equals("image")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setImage(null);
                } else {
                    obj.setImage((String) reader.nextString());
                }
            } else if (name.equals("overlayText")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setOverlayText(null);
                } else {
                    obj.setOverlayText((String) reader.nextString());
                }
            } else if (name.equals("sortGroup")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setSortGroup(null);
                } else {
                    obj.setSortGroup((String) reader.nextString());
                }
            } else if (name.equals("sortGroupIndex")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field sortGroupIndex to null.");
                } else {
                    // nextInt fails with NumberFormatException for a number that cannot be
                    // represented exactly as an int, such as 2.5.
                    obj.setSortGroupIndex((int) reader.nextInt());
                }
            } else if (name.equals("sortIndex")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field sortIndex to null.");
                } else {
                    obj.setSortIndex((int) reader.nextInt());
                }
            } else if (name.equals("supplementary")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field supplementary to null.");
                } else {
                    obj.setSupplementary((boolean) reader.nextBoolean());
                }
            } else if (name.equals("width")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field width to null.");
                } else {
                    obj.setWidth((float) reader.nextDouble());
                }
            } else if (name.equals("advert")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setAdvert(null);
                } else {
                    // The Advert proxy's stream method is handed the reader at the nested object's
                    // start. It must consume that whole object for this loop to stay aligned on
                    // the next name.
                    Advert advertObj = AdvertRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setAdvert(advertObj);
                }
            } else if (name.equals("category")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setCategory(null);
                } else {
                    Category categoryObj = CategoryRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setCategory(categoryObj);
                }
            } else if (name.equals("categoryOverview")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setCategoryOverview(null);
                } else {
                    // categoryOverview and category both read their nested object through the
                    // Category proxy's stream method.
                    Category categoryOverviewObj = CategoryRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setCategoryOverview(categoryOverviewObj);
                }
            } else if (name.equals("company")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setCompany(null);
                } else {
                    Company companyObj = CompanyRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setCompany(companyObj);
                }
            } else if (name.equals("product")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setProduct(null);
                } else {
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
            } else if (name.equals("subcategory")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setSubcategory(null);
                } else {
                    Subcategory subcategoryObj = SubcategoryRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setSubcategory(subcategoryObj);
                }
            } else if (name.equals("subProduct")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setSubProduct(null);
                } else {
                    SubProduct subProductObj = SubProductRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setSubProduct(subProductObj);
                }
            } else if (name.equals("video")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setVideo(null);
                } else {
                    Video videoObj = VideoRealmProxy.createUsingJsonStream(realm, reader);
                    obj.setVideo(videoObj);
                }
            } else {
                // An unknown name's value is skipped whole, including nested objects or arrays, so
                // extra JSON keys do not stop the import.
                reader.skipValue();
            }
        }
        // The loop has consumed every member, so the closing brace is next.
        reader.endObject();
        return obj;
    }

    /**
     * An object already belonging to a Realm whose file path equals the target's is returned as
     * is, with no copy. Paths are compared, not instances. Otherwise, with update set, an existing
     * row with the same id is reused and overwritten through update. If no such row exists, or
     * update is false, copy creates a new row.
     */
    public static Image copyOrUpdate(Realm realm, Image object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        Image realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(Image.class);
            long pkColumnIndex = table.getPrimaryKey();
            // The unmanaged object's id is the lookup key. -1 from findFirstLong turns the call
            // into a plain copy.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            // -1 means no row with this primary key exists
            if (rowIndex == -1L) {
                canUpdate = false;
            } else {
                realmObject = new ImageRealmProxy(realm.schema.getColumnInfo(Image.class));
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // Cached before update runs, so a link that leads back to this same object during
                // the recursive copies resolves to this proxy instead of producing another row.
                cache.put(object, (RealmObjectProxy) realmObject);
            }
        }
        return canUpdate ? update(realm, realmObject, object, cache) : copy(realm, object, update, cache);
    }

    /**
     * Creates a managed row keyed by newObject's id and copies every property into it. The cache
     * entry is added right after creation and before the links are followed, so a cycle back to
     * newObject finds this row. Each link is first looked up in the cache, keyed by the source
     * object; on a miss the target type's copyOrUpdate runs with the same update flag. A null link
     * is written explicitly as null.
     */
    public static Image copy(Realm realm, Image newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        Image realmObject = realm.createObject(Image.class, newObject.getId());
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // Writes the key again; createObject already received the same value.
        realmObject.setId(newObject.getId());
        realmObject.setCaption(newObject.getCaption());
        realmObject.setDetailText(newObject.getDetailText());
        realmObject.setHeight(newObject.getHeight());
        realmObject.setImage(newObject.getImage());
        realmObject.setOverlayText(newObject.getOverlayText());
        realmObject.setSortGroup(newObject.getSortGroup());
        realmObject.setSortGroupIndex(newObject.getSortGroupIndex());
        realmObject.setSortIndex(newObject.getSortIndex());
        realmObject.setSupplementary(newObject.isSupplementary());
        realmObject.setWidth(newObject.getWidth());
        Advert advertObj = newObject.getAdvert();
        if (advertObj != null) {
            // A cache hit means this linked object was already copied earlier in the same call
            // chain. Two Images sharing one Company then link to a single Company row.
            Advert cacheadvert = (Advert) cache.get(advertObj);
            if (cacheadvert != null) {
                realmObject.setAdvert(cacheadvert);
            } else {
                realmObject.setAdvert(AdvertRealmProxy.copyOrUpdate(realm, advertObj, update, cache));
            }
        } else {
            realmObject.setAdvert(null);
        }
        Category categoryObj = newObject.getCategory();
        if (categoryObj != null) {
            Category cachecategory = (Category) cache.get(categoryObj);
            if (cachecategory != null) {
                realmObject.setCategory(cachecategory);
            } else {
                realmObject.setCategory(CategoryRealmProxy.copyOrUpdate(realm, categoryObj, update, cache));
            }
        } else {
            realmObject.setCategory(null);
        }
        Category categoryOverviewObj = newObject.getCategoryOverview();
        if (categoryOverviewObj != null) {
            Category cachecategoryOverview = (Category) cache.get(categoryOverviewObj);
            if (cachecategoryOverview != null) {
                realmObject.setCategoryOverview(cachecategoryOverview);
            } else {
                realmObject.setCategoryOverview(CategoryRealmProxy.copyOrUpdate(realm, categoryOverviewObj, update, cache));
            }
        } else {
            realmObject.setCategoryOverview(null);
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
        Product productObj = newObject.getProduct();
        if (productObj != null) {
            Product cacheproduct = (Product) cache.get(productObj);
            if (cacheproduct != null) {
                realmObject.setProduct(cacheproduct);
            } else {
                realmObject.setProduct(ProductRealmProxy.copyOrUpdate(realm, productObj, update, cache));
            }
        } else {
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
        Subcategory subcategoryObj = newObject.getSubcategory();
        if (subcategoryObj != null) {
            Subcategory cachesubcategory = (Subcategory) cache.get(subcategoryObj);
            if (cachesubcategory != null) {
                realmObject.setSubcategory(cachesubcategory);
            } else {
                realmObject.setSubcategory(SubcategoryRealmProxy.copyOrUpdate(realm, subcategoryObj, update, cache));
            }
        } else {
            realmObject.setSubcategory(null);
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
        Video videoObj = newObject.getVideo();
        if (videoObj != null) {
            Video cachevideo = (Video) cache.get(videoObj);
            if (cachevideo != null) {
                realmObject.setVideo(cachevideo);
            } else {
                realmObject.setVideo(VideoRealmProxy.copyOrUpdate(realm, videoObj, update, cache));
            }
        } else {
            realmObject.setVideo(null);
        }
        return realmObject;
    }

    /**
     * Overwrites every property except id, since the row was found by that key, taking values from
     * the unmanaged newObject including nulls. A null caption clears the stored caption and a null
     * link clears the link. Linked objects recurse with update fixed to true, so nested objects
     * whose keys already exist are updated too.
     */
    static Image update(Realm realm, Image realmObject, Image newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setCaption(newObject.getCaption());
        realmObject.setDetailText(newObject.getDetailText());
        realmObject.setHeight(newObject.getHeight());
        realmObject.setImage(newObject.getImage());
        realmObject.setOverlayText(newObject.getOverlayText());
        realmObject.setSortGroup(newObject.getSortGroup());
        realmObject.setSortGroupIndex(newObject.getSortGroupIndex());
        realmObject.setSortIndex(newObject.getSortIndex());
        realmObject.setSupplementary(newObject.isSupplementary());
        realmObject.setWidth(newObject.getWidth());
        Advert advertObj = newObject.getAdvert();
        if (advertObj != null) {
            Advert cacheadvert = (Advert) cache.get(advertObj);
            if (cacheadvert != null) {
                realmObject.setAdvert(cacheadvert);
            } else {
                realmObject.setAdvert(AdvertRealmProxy.copyOrUpdate(realm, advertObj, true, cache));
            }
        } else {
            realmObject.setAdvert(null);
        }
        Category categoryObj = newObject.getCategory();
        if (categoryObj != null) {
            Category cachecategory = (Category) cache.get(categoryObj);
            if (cachecategory != null) {
                realmObject.setCategory(cachecategory);
            } else {
                realmObject.setCategory(CategoryRealmProxy.copyOrUpdate(realm, categoryObj, true, cache));
            }
        } else {
            realmObject.setCategory(null);
        }
        Category categoryOverviewObj = newObject.getCategoryOverview();
        if (categoryOverviewObj != null) {
            Category cachecategoryOverview = (Category) cache.get(categoryOverviewObj);
            if (cachecategoryOverview != null) {
                realmObject.setCategoryOverview(cachecategoryOverview);
            } else {
                realmObject.setCategoryOverview(CategoryRealmProxy.copyOrUpdate(realm, categoryOverviewObj, true, cache));
            }
        } else {
            realmObject.setCategoryOverview(null);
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
        Product productObj = newObject.getProduct();
        if (productObj != null) {
            Product cacheproduct = (Product) cache.get(productObj);
            if (cacheproduct != null) {
                realmObject.setProduct(cacheproduct);
            } else {
                realmObject.setProduct(ProductRealmProxy.copyOrUpdate(realm, productObj, true, cache));
            }
        } else {
            realmObject.setProduct(null);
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
        Stack stackObj = newObject.getStack();
        if (stackObj != null) {
            Stack cachestack = (Stack) cache.get(stackObj);
            if (cachestack != null) {
                realmObject.setStack(cachestack);
            } else {
                realmObject.setStack(StackRealmProxy.copyOrUpdate(realm, stackObj, true, cache));
            }
        } else {
            realmObject.setStack(null);
        }
        Subcategory subcategoryObj = newObject.getSubcategory();
        if (subcategoryObj != null) {
            Subcategory cachesubcategory = (Subcategory) cache.get(subcategoryObj);
            if (cachesubcategory != null) {
                realmObject.setSubcategory(cachesubcategory);
            } else {
                realmObject.setSubcategory(SubcategoryRealmProxy.copyOrUpdate(realm, subcategoryObj, true, cache));
            }
        } else {
            realmObject.setSubcategory(null);
        }
        SubProduct subProductObj = newObject.getSubProduct();
        if (subProductObj != null) {
            SubProduct cachesubProduct = (SubProduct) cache.get(subProductObj);
            if (cachesubProduct != null) {
                realmObject.setSubProduct(cachesubProduct);
            } else {
                realmObject.setSubProduct(SubProductRealmProxy.copyOrUpdate(realm, subProductObj, true, cache));
            }
        } else {
            realmObject.setSubProduct(null);
        }
        Video videoObj = newObject.getVideo();
        if (videoObj != null) {
            Video cachevideo = (Video) cache.get(videoObj);
            if (cachevideo != null) {
                realmObject.setVideo(cachevideo);
            } else {
                realmObject.setVideo(VideoRealmProxy.copyOrUpdate(realm, videoObj, true, cache));
            }
        } else {
            realmObject.setVideo(null);
        }
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid proxy returns a fixed placeholder before any getter runs, since every getter
        // begins with the Realm validity check.
        if (!isValid()) {
            return "Invalid object";
        }
        // Scalars are printed with their names. Links are reduced to the target type name or
        // "null", so the output never walks into linked objects and cannot loop. Example start:
        // "Image = [{id:5},{caption:null},{detailText:...}".
        StringBuilder stringBuilder = new StringBuilder("Image = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{caption:");
        stringBuilder.append(getCaption() != null ? getCaption() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{detailText:");
        stringBuilder.append(getDetailText() != null ? getDetailText() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{height:");
        stringBuilder.append(getHeight());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{image:");
        stringBuilder.append(getImage() != null ? getImage() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{overlayText:");
        stringBuilder.append(getOverlayText() != null ? getOverlayText() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sortGroup:");
        stringBuilder.append(getSortGroup() != null ? getSortGroup() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sortGroupIndex:");
        stringBuilder.append(getSortGroupIndex());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sortIndex:");
        stringBuilder.append(getSortIndex());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{supplementary:");
        stringBuilder.append(isSupplementary());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{width:");
        stringBuilder.append(getWidth());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{advert:");
        stringBuilder.append((getAdvert() != null ? "Advert" : "null"));
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{category:");
        stringBuilder.append((getCategory() != null ? "Category" : "null"));
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{categoryOverview:");
        stringBuilder.append((getCategoryOverview() != null ? "Category" : "null"));
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{company:");
        stringBuilder.append((getCompany() != null ? "Company" : "null"));
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{product:");
        stringBuilder.append((getProduct() != null ? "Product" : "null"));
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{promoProduct:");
        stringBuilder.append((getPromoProduct() != null ? "PromoProduct" : "null"));
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{stack:");
        stringBuilder.append((getStack() != null ? "Stack" : "null"));
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{subcategory:");
        stringBuilder.append((getSubcategory() != null ? "Subcategory" : "null"));
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{subProduct:");
        stringBuilder.append((getSubProduct() != null ? "SubProduct" : "null"));
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{video:");
        stringBuilder.append((getVideo() != null ? "Video" : "null"));
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Built from the Realm file path, table name and row number, never from property values, and
     * consistent with equals. Two proxies on the same row hash alike even when they come from
     * different Realm instances on the same file.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row number into 32 bits by XOR of its halves. Row 7 contributes 7, and
        // row 4294967303 (2^32 + 7) contributes 1 ^ 7 = 6.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they are the same class and point to the same row of the same
     * table in the same file. Property values are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means an unmanaged Image is never equal to a proxy, even with
        // identical values.
        if (o == null || getClass() != o.getClass()) return false;

        ImageRealmProxy otherImage = (ImageRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = otherImage.realm.getPath();
        // Null-safe comparison: two null paths count as equal, while a null and a non-null path do
        // not.
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = otherImage.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Row numbers are compared last, after file and table agree.
        if (row.getIndex() != otherImage.row.getIndex()) return false;

        return true;
    }

    /**
     * Same name that initTable and validateTable use for this model's table.
     */
    public static String getTableName() {
        return "class_Image";
    }

}
