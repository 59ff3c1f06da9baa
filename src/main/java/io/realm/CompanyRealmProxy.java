/*
 * Maps the Company model onto one table of a Realm database, so that each property read or write
 * goes straight to a stored row instead of a Java field. A CompanyRealmProxy instance keeps the
 * inherited realm and row references plus a shared CompanyColumnInfo, and every accessor checks
 * the Realm is still valid before touching the row by column index. Static helpers create the
 * table on first use, check an existing table against the expected nineteen columns, and turn JSON
 * objects, JSON streams or unmanaged Company instances into stored rows. Linked lists are handed
 * to the proxy classes of the linked types, which recurse the same way, and a shared identity
 * cache stops one object graph from being stored twice.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import valtetec.wischual.com.jt.Realm.Address;
import valtetec.wischual.com.jt.Realm.Company;
import valtetec.wischual.com.jt.Realm.Email;
import valtetec.wischual.com.jt.Realm.Image;
import valtetec.wischual.com.jt.Realm.Product;
import valtetec.wischual.com.jt.Realm.Social;
import valtetec.wischual.com.jt.Realm.Stack;
import valtetec.wischual.com.jt.Realm.Subcategory;
import valtetec.wischual.com.jt.Realm.Telephone;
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
 * Subclass of Company whose getters and setters are overridden to read and write the current row
 * rather than the fields of the plain model. The realm and row members it relies on are inherited,
 * and they are assigned after construction (see createOrUpdateUsingJsonObject and copyOrUpdate),
 * so an instance is unusable until both are set.
 */
public class CompanyRealmProxy extends Company
    implements RealmObjectProxy {

    /**
     * Holds the position of each Company column in the table, found by name once so that accessors
     * can use fast numeric indexes. One instance is shared by every proxy of the same table, which
     * is why all index fields are final.
     */
    static final class CompanyColumnInfo extends ColumnInfo {

        /**
         * Index of the primary key column; the table sets it as both primary key and search index.
         */
        public final long idIndex;
        public final long activeIndex;
        public final long createdDateIndex;
        public final long likedIndex;
        public final long modifiedDateIndex;
        public final long nameIndex;
        public final long onlineOnlyIndex;
        public final long overviewIndex;
        public final long sortOrderIndex;
        public final long weblinkIndex;
        /**
         * The nine indexes from here down point to link-list columns rather than value columns;
         * each one is read through row.getLinkList, never through a scalar getter.
         */
        public final long addressesIndex;
        public final long associatedStackMOsIndex;
        public final long emailsIndex;
        public final long imagesIndex;
        public final long productsIndex;
        public final long socialsIndex;
        public final long subcategoriesIndex;
        public final long telephonesIndex;
        public final long videosIndex;

        /**
         * Looks up each of the nineteen columns by name under the "Company" class. Every index is
         * also put into a name-to-index map, so code that only knows a field name can find its
         * column.
         */
        CompanyColumnInfo(String path, Table table) {
            // Capacity of 19 matches the number of entries put below, so the map should not need
            // to grow while it is filled.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(19);
            this.idIndex = getValidColumnIndex(path, table, "Company", "id");
            indicesMap.put("id", this.idIndex);
            this.activeIndex = getValidColumnIndex(path, table, "Company", "active");
            indicesMap.put("active", this.activeIndex);
            this.createdDateIndex = getValidColumnIndex(path, table, "Company", "createdDate");
            indicesMap.put("createdDate", this.createdDateIndex);
            this.likedIndex = getValidColumnIndex(path, table, "Company", "liked");
            indicesMap.put("liked", this.likedIndex);
            this.modifiedDateIndex = getValidColumnIndex(path, table, "Company", "modifiedDate");
            indicesMap.put("modifiedDate", this.modifiedDateIndex);
            this.nameIndex = getValidColumnIndex(path, table, "Company", "name");
            indicesMap.put("name", this.nameIndex);
            this.onlineOnlyIndex = getValidColumnIndex(path, table, "Company", "onlineOnly");
            indicesMap.put("onlineOnly", this.onlineOnlyIndex);
            this.overviewIndex = getValidColumnIndex(path, table, "Company", "overview");
            indicesMap.put("overview", this.overviewIndex);
            this.sortOrderIndex = getValidColumnIndex(path, table, "Company", "sortOrder");
            indicesMap.put("sortOrder", this.sortOrderIndex);
            this.weblinkIndex = getValidColumnIndex(path, table, "Company", "weblink");
            indicesMap.put("weblink", this.weblinkIndex);
            this.addressesIndex = getValidColumnIndex(path, table, "Company", "addresses");
            indicesMap.put("addresses", this.addressesIndex);
            this.associatedStackMOsIndex = getValidColumnIndex(path, table, "Company", "associatedStackMOs");
            indicesMap.put("associatedStackMOs", this.associatedStackMOsIndex);
            this.emailsIndex = getValidColumnIndex(path, table, "Company", "emails");
            indicesMap.put("emails", this.emailsIndex);
            this.imagesIndex = getValidColumnIndex(path, table, "Company", "images");
            indicesMap.put("images", this.imagesIndex);
            this.productsIndex = getValidColumnIndex(path, table, "Company", "products");
            indicesMap.put("products", this.productsIndex);
            this.socialsIndex = getValidColumnIndex(path, table, "Company", "socials");
            indicesMap.put("socials", this.socialsIndex);
            this.subcategoriesIndex = getValidColumnIndex(path, table, "Company", "subcategories");
            indicesMap.put("subcategories", this.subcategoriesIndex);
            this.telephonesIndex = getValidColumnIndex(path, table, "Company", "telephones");
            indicesMap.put("telephones", this.telephonesIndex);
            this.videosIndex = getValidColumnIndex(path, table, "Company", "videos");
            indicesMap.put("videos", this.videosIndex);

            // Hands the finished name-to-index map to the ColumnInfo base class. It must come
            // after all nineteen puts, or the base would see only part of the map.
            setIndicesMap(indicesMap);
        }

    }
    /**
     * Cast once in the constructor to the Company-specific type, so each accessor reaches a typed
     * index field without casting again.
     */
    private final CompanyColumnInfo columnInfo;
    /**
     * Lazily created list wrappers, one per link column, filled on the first call to the matching
     * getter and then reused, so repeated getter calls return the same RealmList instance.
     */
    private RealmList<Address> addressesRealmList;
    private RealmList<Stack> associatedStackMOsRealmList;
    private RealmList<Email> emailsRealmList;
    private RealmList<Image> imagesRealmList;
    private RealmList<Product> productsRealmList;
    private RealmList<Social> socialsRealmList;
    private RealmList<Subcategory> subcategoriesRealmList;
    private RealmList<Telephone> telephonesRealmList;
    private RealmList<Video> videosRealmList;

    /**
     * Casts the given ColumnInfo to CompanyColumnInfo, so passing column info of another class
     * fails here with a ClassCastException rather than later with wrong column indexes.
     */
    CompanyRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (CompanyColumnInfo) columnInfo;
    }


    @Override
    public long getId() {
        // Every accessor starts with this check so that use of a closed or invalid Realm fails at
        // once instead of reaching the native row.
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.idIndex);
    }

    @Override
    public void setId(long value) {
        realm.checkIfValid();
        // Writes the primary key column directly; changing it moves this row to a different key
        // value without any lookup for duplicates in this method.
        row.setLong(columnInfo.idIndex, (long) value);
    }

    @Override
    public boolean isActive() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(columnInfo.activeIndex);
    }

    @Override
    public void setActive(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.activeIndex, (boolean) value);
    }

    @Override
    public Date getCreatedDate() {
        realm.checkIfValid();
        // The date columns are created nullable, so a stored null is mapped back to a Java null
        // instead of being passed to getDate.
        if (row.isNull(columnInfo.createdDateIndex)) {
            return null;
        }
        return (java.util.Date) row.getDate(columnInfo.createdDateIndex);
    }

    @Override
    public void setCreatedDate(Date value) {
        realm.checkIfValid();
        // A null Date is stored as a column null, and the early return keeps setDate from ever
        // receiving null.
        if (value == null) {
            row.setNull(columnInfo.createdDateIndex);
            return;
        }
        row.setDate(columnInfo.createdDateIndex, (java.util.Date) value);
    }

    @Override
    public boolean isLiked() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(columnInfo.likedIndex);
    }

    @Override
    public void setLiked(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.likedIndex, (boolean) value);
    }

    @Override
    public Date getModifiedDate() {
        realm.checkIfValid();
        if (row.isNull(columnInfo.modifiedDateIndex)) {
            return null;
        }
        return (java.util.Date) row.getDate(columnInfo.modifiedDateIndex);
    }

    @Override
    public void setModifiedDate(Date value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.modifiedDateIndex);
            return;
        }
        row.setDate(columnInfo.modifiedDateIndex, (java.util.Date) value);
    }

    @Override
    public String getName() {
        realm.checkIfValid();
        // Returns whatever the nullable string column holds, with no null branch here, unlike the
        // date getters above.
        return (java.lang.String) row.getString(columnInfo.nameIndex);
    }

    @Override
    public void setName(String value) {
        realm.checkIfValid();
        // Same null path as the date setters: the name column is nullable, so null clears it
        // instead of writing an empty string.
        if (value == null) {
            row.setNull(columnInfo.nameIndex);
            return;
        }
        row.setString(columnInfo.nameIndex, (String) value);
    }

    @Override
    public boolean isOnlineOnly() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(columnInfo.onlineOnlyIndex);
    }

    @Override
    public void setOnlineOnly(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.onlineOnlyIndex, (boolean) value);
    }

    @Override
    public String getOverview() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.overviewIndex);
    }

    @Override
    public void setOverview(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.overviewIndex);
            return;
        }
        row.setString(columnInfo.overviewIndex, (String) value);
    }

    @Override
    public int getSortOrder() {
        realm.checkIfValid();
        // The column stores a long, and this cast keeps only the low 32 bits; for example a stored
        // 4294967297 comes back as 1, while values set through setSortOrder always fit.
        return (int) row.getLong(columnInfo.sortOrderIndex);
    }

    @Override
    public void setSortOrder(int value) {
        realm.checkIfValid();
        // Widens the int to long for the integer column, so any int, negative ones included, is
        // stored unchanged.
        row.setLong(columnInfo.sortOrderIndex, (long) value);
    }

    @Override
    public String getWeblink() {
        realm.checkIfValid();
        // Like the other string getters, reads the column as is; null comes back only when a
        // setter or JSON import stored a null.
        return (java.lang.String) row.getString(columnInfo.weblinkIndex);
    }

    @Override
    public void setWeblink(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.weblinkIndex);
            return;
        }
        row.setString(columnInfo.weblinkIndex, (String) value);
    }

    /**
     * Returns a live list backed by the link column, so adding to or removing from it changes the
     * stored links at once. Built once per proxy and then served from the cached field.
     */
    @Override
    public RealmList<Address> getAddresses() {
        realm.checkIfValid();
        // use the cached value if available
        if (addressesRealmList != null) {
            return addressesRealmList;
        } else {
            // The LinkView is the native list of row references; the RealmList wraps it with the
            // Address class so that elements come back as typed objects.
            LinkView linkView = row.getLinkList(columnInfo.addressesIndex);
            addressesRealmList = new RealmList<Address>(Address.class, linkView, realm);
            return addressesRealmList;
        }
    }

    @Override
    public void setAddresses(RealmList<Address> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.addressesIndex);
        links.clear();
        if (value == null) {
            return;
        }
        // Each element is checked as it is added, so if a later element fails, the links already
        // added from earlier elements stay in the list after the exception.
        for (RealmObject linkedObject : value) {
            if (!linkedObject.isValid()) {
                throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
            }
            // Links can only point at rows of the same Realm instance, compared by reference,
            // because only the row index is stored below.
            if (linkedObject.realm != realm) {
                throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
            }
            // Only the row index of the linked object is stored; the Java object itself is not
            // kept, and the list getter will later wrap that row afresh.
            links.add(linkedObject.row.getIndex());
        }
    }

    /**
     * Lazily wraps the associatedStackMOs link column as a RealmList of Stack objects and caches
     * it, so later calls return the same live list.
     */
    @Override
    public RealmList<Stack> getAssociatedStackMOs() {
        realm.checkIfValid();
        // use the cached value if available
        if (associatedStackMOsRealmList != null) {
            return associatedStackMOsRealmList;
        } else {
            LinkView linkView = row.getLinkList(columnInfo.associatedStackMOsIndex);
            associatedStackMOsRealmList = new RealmList<Stack>(Stack.class, linkView, realm);
            return associatedStackMOsRealmList;
        }
    }

    @Override
    public void setAssociatedStackMOs(RealmList<Stack> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.associatedStackMOsIndex);
        links.clear();
        if (value == null) {
            return;
        }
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
     * Same lazy wrapper pattern for the emails link column: the first call builds the RealmList
     * over its LinkView, later calls reuse it.
     */
    @Override
    public RealmList<Email> getEmails() {
        realm.checkIfValid();
        // use the cached value if available
        if (emailsRealmList != null) {
            return emailsRealmList;
        } else {
            LinkView linkView = row.getLinkList(columnInfo.emailsIndex);
            emailsRealmList = new RealmList<Email>(Email.class, linkView, realm);
            return emailsRealmList;
        }
    }

    @Override
    public void setEmails(RealmList<Email> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.emailsIndex);
        links.clear();
        if (value == null) {
            return;
        }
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
     * Live, cached view of the images link column; edits to the returned list are stored links,
     * not a copy.
     */
    @Override
    public RealmList<Image> getImages() {
        realm.checkIfValid();
        // use the cached value if available
        if (imagesRealmList != null) {
            return imagesRealmList;
        } else {
            LinkView linkView = row.getLinkList(columnInfo.imagesIndex);
            imagesRealmList = new RealmList<Image>(Image.class, linkView, realm);
            return imagesRealmList;
        }
    }

    @Override
    public void setImages(RealmList<Image> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.imagesIndex);
        links.clear();
        if (value == null) {
            return;
        }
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
     * Wraps the products link column once and returns that same RealmList on every later call from
     * this proxy.
     */
    @Override
    public RealmList<Product> getProducts() {
        realm.checkIfValid();
        // use the cached value if available
        if (productsRealmList != null) {
            return productsRealmList;
        } else {
            LinkView linkView = row.getLinkList(columnInfo.productsIndex);
            productsRealmList = new RealmList<Product>(Product.class, linkView, realm);
            return productsRealmList;
        }
    }

    @Override
    public void setProducts(RealmList<Product> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.productsIndex);
        links.clear();
        if (value == null) {
            return;
        }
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
     * Cached live list over the socials link column, built from row.getLinkList on the first call.
     */
    @Override
    public RealmList<Social> getSocials() {
        realm.checkIfValid();
        // use the cached value if available
        if (socialsRealmList != null) {
            return socialsRealmList;
        } else {
            LinkView linkView = row.getLinkList(columnInfo.socialsIndex);
            socialsRealmList = new RealmList<Social>(Social.class, linkView, realm);
            return socialsRealmList;
        }
    }

    @Override
    public void setSocials(RealmList<Social> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.socialsIndex);
        links.clear();
        if (value == null) {
            return;
        }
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
     * Builds the Subcategory list wrapper on first use and keeps it in subcategoriesRealmList for
     * reuse.
     */
    @Override
    public RealmList<Subcategory> getSubcategories() {
        realm.checkIfValid();
        // use the cached value if available
        if (subcategoriesRealmList != null) {
            return subcategoriesRealmList;
        } else {
            LinkView linkView = row.getLinkList(columnInfo.subcategoriesIndex);
            subcategoriesRealmList = new RealmList<Subcategory>(Subcategory.class, linkView, realm);
            return subcategoriesRealmList;
        }
    }

    @Override
    public void setSubcategories(RealmList<Subcategory> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.subcategoriesIndex);
        links.clear();
        if (value == null) {
            return;
        }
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
     * Lazily built, cached view over the telephones link column; additions through it are written
     * to the table straight away.
     */
    @Override
    public RealmList<Telephone> getTelephones() {
        realm.checkIfValid();
        // use the cached value if available
        if (telephonesRealmList != null) {
            return telephonesRealmList;
        } else {
            LinkView linkView = row.getLinkList(columnInfo.telephonesIndex);
            telephonesRealmList = new RealmList<Telephone>(Telephone.class, linkView, realm);
            return telephonesRealmList;
        }
    }

    @Override
    public void setTelephones(RealmList<Telephone> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.telephonesIndex);
        links.clear();
        if (value == null) {
            return;
        }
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
     * Last of the cached list getters, wrapping the videos link column as a RealmList of Video
     * objects.
     */
    @Override
    public RealmList<Video> getVideos() {
        realm.checkIfValid();
        // use the cached value if available
        if (videosRealmList != null) {
            return videosRealmList;
        } else {
            LinkView linkView = row.getLinkList(columnInfo.videosIndex);
            videosRealmList = new RealmList<Video>(Video.class, linkView, realm);
            return videosRealmList;
        }
    }

    @Override
    public void setVideos(RealmList<Video> value) {
        realm.checkIfValid();
        LinkView links = row.getLinkList(columnInfo.videosIndex);
        links.clear();
        if (value == null) {
            return;
        }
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
     * Creates the "class_Company" table when it is missing, adding the ten value columns and then
     * nine link-list columns in the same order as FIELD_NAMES, for nineteen in all. Primitive
     * fields get non-nullable columns (false) and Date and String fields nullable ones (true),
     * which is exactly what validateTable checks later. A table that already exists is returned
     * untouched.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Company")) {
            Table table = transaction.getTable("class_Company");
            table.addColumn(RealmFieldType.INTEGER, "id", false);
            table.addColumn(RealmFieldType.BOOLEAN, "active", false);
            table.addColumn(RealmFieldType.DATE, "createdDate", true);
            table.addColumn(RealmFieldType.BOOLEAN, "liked", false);
            table.addColumn(RealmFieldType.DATE, "modifiedDate", true);
            table.addColumn(RealmFieldType.STRING, "name", true);
            table.addColumn(RealmFieldType.BOOLEAN, "onlineOnly", false);
            table.addColumn(RealmFieldType.STRING, "overview", true);
            table.addColumn(RealmFieldType.INTEGER, "sortOrder", false);
            table.addColumn(RealmFieldType.STRING, "weblink", true);
            // A link column needs its target table to exist, so each linked class's table is
            // created first, recursively through its own proxy, before the link column is added.
            if (!transaction.hasTable("class_Address")) {
                AddressRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "addresses", transaction.getTable("class_Address"));
            if (!transaction.hasTable("class_Stack")) {
                StackRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "associatedStackMOs", transaction.getTable("class_Stack"));
            if (!transaction.hasTable("class_Email")) {
                EmailRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "emails", transaction.getTable("class_Email"));
            if (!transaction.hasTable("class_Image")) {
                ImageRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "images", transaction.getTable("class_Image"));
            if (!transaction.hasTable("class_Product")) {
                ProductRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "products", transaction.getTable("class_Product"));
            if (!transaction.hasTable("class_Social")) {
                SocialRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "socials", transaction.getTable("class_Social"));
            if (!transaction.hasTable("class_Subcategory")) {
                SubcategoryRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "subcategories", transaction.getTable("class_Subcategory"));
            if (!transaction.hasTable("class_Telephone")) {
                TelephoneRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "telephones", transaction.getTable("class_Telephone"));
            if (!transaction.hasTable("class_Video")) {
                VideoRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.LIST, "videos", transaction.getTable("class_Video"));
            // The id column gets a search index and is then made the primary key; validateTable
            // rejects a table lacking either, and the findFirstLong lookups by id rely on this
            // column.
            table.addSearchIndex(table.getColumnIndex("id"));
            table.setPrimaryKey("id");
            return table;
        }
        // An existing table is returned as is; whether its columns match is left to validateTable.
        return transaction.getTable("class_Company");
    }

    /**
     * Checks that the stored Company table matches this class and, if it does, returns the column
     * indexes for proxies to use. Any mismatch throws RealmMigrationNeededException carrying the
     * Realm's path, so the caller learns a migration is needed instead of reading columns by wrong
     * indexes.
     */
    public static CompanyColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Company")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Company class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Company");
        // The column count must be exactly 19; a table with one extra or one missing column fails
        // here before any per-field check.
        if (table.getColumnCount() != 19) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 19 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Collects the name and type of each of the 19 columns into a map, so each field below can
        // be checked by name regardless of column order.
        for (long i = 0; i < 19; i++) {
           columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Column indexes are resolved here, before the per-field checks, because the nullability
        // and link-target checks below read them.
        final CompanyColumnInfo columnInfo = new CompanyColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'id' in existing Realm file.");
        }
        // Primitive fields (long, boolean, int) cannot hold null, so their columns must not be
        // nullable.
        if (table.isColumnNullable(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'id' does support null values in the existing Realm file. Use corresponding boxed type for field 'id' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // Compares the table's primary key column with the position of "id"; a table keyed on any
        // other column, or on none, is rejected.
        if (table.getPrimaryKey() != table.getColumnIndex("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'id' in existing Realm file. Add @PrimaryKey.");
        }
        // The id column must also carry a search index, as initTable adds one next to the primary
        // key.
        if (!table.hasSearchIndex(table.getColumnIndex("id"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("active")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'active' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("active") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'active' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.activeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'active' does support null values in the existing Realm file. Use corresponding boxed type for field 'active' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("createdDate")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'createdDate' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("createdDate") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Date' for field 'createdDate' in existing Realm file.");
        }
        // Date and String fields map to nullable columns, so here the check is reversed: a
        // non-nullable column is what fails.
        if (!table.isColumnNullable(columnInfo.createdDateIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'createdDate' is required. Either set @Required to field 'createdDate' or migrate using io.realm.internal.Table.convertColumnToNullable().");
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
        if (!table.isColumnNullable(columnInfo.nameIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'name' is required. Either set @Required to field 'name' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("onlineOnly")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'onlineOnly' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("onlineOnly") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'onlineOnly' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.onlineOnlyIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'onlineOnly' does support null values in the existing Realm file. Use corresponding boxed type for field 'onlineOnly' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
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
        if (!columnTypes.containsKey("sortOrder")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'sortOrder' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("sortOrder") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'sortOrder' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.sortOrderIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'sortOrder' does support null values in the existing Realm file. Use corresponding boxed type for field 'sortOrder' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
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
        // From here on the nine link-list fields are checked in four steps each: the column
        // exists, it is of LIST type, the linked class table exists, and the column's link target
        // has the same schema as that table.
        if (!columnTypes.containsKey("addresses")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'addresses'");
        }
        if (columnTypes.get("addresses") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Address' for field 'addresses'");
        }
        if (!transaction.hasTable("class_Address")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Address' for field 'addresses'");
        }
        Table table_3 = transaction.getTable("class_Address");
        // hasSameSchema compares the table the column actually links to with the class_Address
        // table, catching a list column that points at some other class.
        if (!table.getLinkTarget(columnInfo.addressesIndex).hasSameSchema(table_3)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'addresses': '" + table.getLinkTarget(columnInfo.addressesIndex).getName() + "' expected - was '" + table_3.getName() + "'");
        }
        if (!columnTypes.containsKey("associatedStackMOs")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'associatedStackMOs'");
        }
        if (columnTypes.get("associatedStackMOs") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Stack' for field 'associatedStackMOs'");
        }
        if (!transaction.hasTable("class_Stack")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Stack' for field 'associatedStackMOs'");
        }
        Table table_4 = transaction.getTable("class_Stack");
        if (!table.getLinkTarget(columnInfo.associatedStackMOsIndex).hasSameSchema(table_4)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'associatedStackMOs': '" + table.getLinkTarget(columnInfo.associatedStackMOsIndex).getName() + "' expected - was '" + table_4.getName() + "'");
        }
        if (!columnTypes.containsKey("emails")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'emails'");
        }
        if (columnTypes.get("emails") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Email' for field 'emails'");
        }
        if (!transaction.hasTable("class_Email")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Email' for field 'emails'");
        }
        Table table_5 = transaction.getTable("class_Email");
        if (!table.getLinkTarget(columnInfo.emailsIndex).hasSameSchema(table_5)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'emails': '" + table.getLinkTarget(columnInfo.emailsIndex).getName() + "' expected - was '" + table_5.getName() + "'");
        }
        if (!columnTypes.containsKey("images")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'images'");
        }
        if (columnTypes.get("images") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Image' for field 'images'");
        }
        if (!transaction.hasTable("class_Image")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Image' for field 'images'");
        }
        Table table_6 = transaction.getTable("class_Image");
        if (!table.getLinkTarget(columnInfo.imagesIndex).hasSameSchema(table_6)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'images': '" + table.getLinkTarget(columnInfo.imagesIndex).getName() + "' expected - was '" + table_6.getName() + "'");
        }
        if (!columnTypes.containsKey("products")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'products'");
        }
        if (columnTypes.get("products") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Product' for field 'products'");
        }
        if (!transaction.hasTable("class_Product")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Product' for field 'products'");
        }
        Table table_7 = transaction.getTable("class_Product");
        if (!table.getLinkTarget(columnInfo.productsIndex).hasSameSchema(table_7)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'products': '" + table.getLinkTarget(columnInfo.productsIndex).getName() + "' expected - was '" + table_7.getName() + "'");
        }
        if (!columnTypes.containsKey("socials")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'socials'");
        }
        if (columnTypes.get("socials") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Social' for field 'socials'");
        }
        if (!transaction.hasTable("class_Social")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Social' for field 'socials'");
        }
        Table table_8 = transaction.getTable("class_Social");
        if (!table.getLinkTarget(columnInfo.socialsIndex).hasSameSchema(table_8)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'socials': '" + table.getLinkTarget(columnInfo.socialsIndex).getName() + "' expected - was '" + table_8.getName() + "'");
        }
        if (!columnTypes.containsKey("subcategories")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'subcategories'");
        }
        if (columnTypes.get("subcategories") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Subcategory' for field 'subcategories'");
        }
        if (!transaction.hasTable("class_Subcategory")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Subcategory' for field 'subcategories'");
        }
        Table table_9 = transaction.getTable("class_Subcategory");
        if (!table.getLinkTarget(columnInfo.subcategoriesIndex).hasSameSchema(table_9)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'subcategories': '" + table.getLinkTarget(columnInfo.subcategoriesIndex).getName() + "' expected - was '" + table_9.getName() + "'");
        }
        if (!columnTypes.containsKey("telephones")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'telephones'");
        }
        if (columnTypes.get("telephones") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Telephone' for field 'telephones'");
        }
        if (!transaction.hasTable("class_Telephone")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Telephone' for field 'telephones'");
        }
        Table table_10 = transaction.getTable("class_Telephone");
        if (!table.getLinkTarget(columnInfo.telephonesIndex).hasSameSchema(table_10)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'telephones': '" + table.getLinkTarget(columnInfo.telephonesIndex).getName() + "' expected - was '" + table_10.getName() + "'");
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
        Table table_11 = transaction.getTable("class_Video");
        if (!table.getLinkTarget(columnInfo.videosIndex).hasSameSchema(table_11)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'videos': '" + table.getLinkTarget(columnInfo.videosIndex).getName() + "' expected - was '" + table_11.getName() + "'");
        }
        return columnInfo;
    }

    /**
     * Field names in the same order as the columns built by initTable, wrapped as unmodifiable so
     * callers of getFieldNames cannot change the shared list.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("active");
        fieldNames.add("createdDate");
        fieldNames.add("liked");
        fieldNames.add("modifiedDate");
        fieldNames.add("name");
        fieldNames.add("onlineOnly");
        fieldNames.add("overview");
        fieldNames.add("sortOrder");
        fieldNames.add("weblink");
        fieldNames.add("addresses");
        fieldNames.add("associatedStackMOs");
        fieldNames.add("emails");
        fieldNames.add("images");
        fieldNames.add("products");
        fieldNames.add("socials");
        fieldNames.add("subcategories");
        fieldNames.add("telephones");
        fieldNames.add("videos");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Applies a JSON object to a Company row. With update true, a row whose id matches the JSON
     * "id" is reused; otherwise a new row is created. Only keys present in the JSON are written,
     * so missing keys keep the row's current values, and nested arrays are turned into linked
     * objects through the linked proxies with the same update flag.
     */
    @SuppressWarnings("cast")
    public static Company createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Company obj = null;
        if (update) {
            Table table = realm.getTable(Company.class);
            long pkColumnIndex = table.getPrimaryKey();
            // -1 means no row found; it stays -1 when "id" is absent or null, so no existing row
            // is looked up in those cases.
            long rowIndex = -1L;
            if (!json.isNull("id")) {
                rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
            }
            if (rowIndex != -1L) {
                // Builds a proxy over the found row by hand, with column info from the schema,
                // since the row already exists and must not be created again.
                obj = new CompanyRealmProxy(realm.schema.getColumnInfo(Company.class));
                obj.realm = realm;
                obj.row = table.getUncheckedRow(rowIndex);
            }
        }
        // Reached when update is false or no row matched. The id, when given, is passed at
        // creation because it is the primary key.
        if (obj == null) {
            if (json.has("id")) {
                if (json.isNull("id")) {
                    obj = (Company) realm.createObject(Company.class, null);
                } else {
                    obj = (Company) realm.createObject(Company.class, json.getLong("id"));
                }
            } else {
                obj = (Company) realm.createObject(Company.class);
            }
        }
        // The id is written again through the setter; a JSON null id throws here, after the object
        // was already created above.
        if (json.has("id")) {
            if (json.isNull("id")) {
                throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
            } else {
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
                // Dates are read as either a string parsed by JsonUtils.stringToDate or a number
                // taken as epoch milliseconds; for example 1000 becomes one second after the
                // epoch.
                Object timestamp = json.get("createdDate");
                if (timestamp instanceof String) {
                    obj.setCreatedDate(JsonUtils.stringToDate((String) timestamp));
                } else {
                    obj.setCreatedDate(new Date(json.getLong("createdDate")));
                }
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
                obj.setName((String) json.getString("name"));
            }
        }
        if (json.has("onlineOnly")) {
            if (json.isNull("onlineOnly")) {
                throw new IllegalArgumentException("Trying to set non-nullable field onlineOnly to null.");
            } else {
                obj.setOnlineOnly((boolean) json.getBoolean("onlineOnly"));
            }
        }
        if (json.has("overview")) {
            if (json.isNull("overview")) {
                obj.setOverview(null);
            } else {
                obj.setOverview((String) json.getString("overview"));
            }
        }
        if (json.has("sortOrder")) {
            if (json.isNull("sortOrder")) {
                throw new IllegalArgumentException("Trying to set non-nullable field sortOrder to null.");
            } else {
                // getInt reads the JSON number as an int before it is stored as a long in the
                // sortOrder column.
                obj.setSortOrder((int) json.getInt("sortOrder"));
            }
        }
        if (json.has("weblink")) {
            if (json.isNull("weblink")) {
                obj.setWeblink(null);
            } else {
                obj.setWeblink((String) json.getString("weblink"));
            }
        }
        // A JSON null empties the link list; an array replaces it: the list is cleared and each
        // element becomes an Address created or updated by its own proxy, then linked in array
        // order.
        if (json.has("addresses")) {
            if (json.isNull("addresses")) {
                obj.setAddresses(null);
            } else {
                obj.getAddresses().clear();
                JSONArray array = json.getJSONArray("addresses");
                for (int i = 0; i < array.length(); i++) {
                    Address item = AddressRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getAddresses().add(item);
                }
            }
        }
        // Same array rule for associatedStackMOs: clear the links, then create or update one Stack
        // per array element and append it.
        if (json.has("associatedStackMOs")) {
            if (json.isNull("associatedStackMOs")) {
                obj.setAssociatedStackMOs(null);
            } else {
                obj.getAssociatedStackMOs().clear();
                JSONArray array = json.getJSONArray("associatedStackMOs");
                for (int i = 0; i < array.length(); i++) {
                    Stack item = StackRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getAssociatedStackMOs().add(item);
                }
            }
        }
        // Email links are rebuilt from the array; each element goes through EmailRealmProxy with
        // the same update flag as the company.
        if (json.has("emails")) {
            if (json.isNull("emails")) {
                obj.setEmails(null);
            } else {
                obj.getEmails().clear();
                JSONArray array = json.getJSONArray("emails");
                for (int i = 0; i < array.length(); i++) {
                    Email item = EmailRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getEmails().add(item);
                }
            }
        }
        // Images follow the same clear-and-append pattern, so a JSON array of length 0 leaves the
        // company with no images.
        if (json.has("images")) {
            if (json.isNull("images")) {
                obj.setImages(null);
            } else {
                obj.getImages().clear();
                JSONArray array = json.getJSONArray("images");
                for (int i = 0; i < array.length(); i++) {
                    Image item = ImageRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getImages().add(item);
                }
            }
        }
        // Each product object in the array is created or updated and then linked, keeping the
        // array's order.
        if (json.has("products")) {
            if (json.isNull("products")) {
                obj.setProducts(null);
            } else {
                obj.getProducts().clear();
                JSONArray array = json.getJSONArray("products");
                for (int i = 0; i < array.length(); i++) {
                    Product item = ProductRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getProducts().add(item);
                }
            }
        }
        // Social entries are replaced with the objects built from the JSON array; a JSON null
        // clears them through setSocials(null).
        if (json.has("socials")) {
            if (json.isNull("socials")) {
                obj.setSocials(null);
            } else {
                obj.getSocials().clear();
                JSONArray array = json.getJSONArray("socials");
                for (int i = 0; i < array.length(); i++) {
                    Social item = SocialRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getSocials().add(item);
                }
            }
        }
        // Subcategories are rebuilt by clearing the links and appending one created-or-updated
        // Subcategory per array element.
        if (json.has("subcategories")) {
            if (json.isNull("subcategories")) {
                obj.setSubcategories(null);
            } else {
                obj.getSubcategories().clear();
                JSONArray array = json.getJSONArray("subcategories");
                for (int i = 0; i < array.length(); i++) {
                    Subcategory item = SubcategoryRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getSubcategories().add(item);
                }
            }
        }
        // Telephone links follow the same pattern; nested telephone objects may themselves update
        // existing rows when update is true.
        if (json.has("telephones")) {
            if (json.isNull("telephones")) {
                obj.setTelephones(null);
            } else {
                obj.getTelephones().clear();
                JSONArray array = json.getJSONArray("telephones");
                for (int i = 0; i < array.length(); i++) {
                    Telephone item = TelephoneRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    obj.getTelephones().add(item);
                }
            }
        }
        // Last list field: videos are cleared and re-linked from the array, or emptied by a JSON
        // null.
        if (json.has("videos")) {
            if (json.isNull("videos")) {
                obj.setVideos(null);
            } else {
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
     * Reads one JSON object from a stream into a new Company row, field by field in the order the
     * stream gives them. There is no update mode: a row is always created first, and unknown keys
     * are skipped rather than rejected. Arrays are read by handing the same reader to the linked
     * proxies, each of which consumes one object.
     */
    @SuppressWarnings("cast")
    public static Company createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Company obj = realm.createObject(Company.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                // The null token is consumed with skipValue before throwing, so the reader is
                // positioned past the value if the caller handles the exception.
                if (reader.peek() == JsonToken.NULL) {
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
                    // Only numbers of 0 or more are stored as epoch milliseconds; a negative
                    // number such as -5 is read and dropped, leaving the date as it was.
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        obj.setCreatedDate(new Date(timestamp));
                    }
                } else {
                    // Any token other than null or a number is read as a string and parsed by
                    // JsonUtils.stringToDate.
                    obj.setCreatedDate(JsonUtils.stringToDate(reader.nextString()));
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
            } else if (name.equals("onlineOnly")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field onlineOnly to null.");
                } else {
                    obj.setOnlineOnly((boolean) reader.nextBoolean());
                }
            } else if (name.equals("overview")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setOverview(null);
                } else {
                    obj.setOverview((String) reader.nextString());
                }
            } else if (name.equals("sortOrder")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field sortOrder to null.");
                } else {
                    // nextInt reads the number as an int; the setter then widens it for storage.
                    obj.setSortOrder((int) reader.nextInt());
                }
            } else if (name.equals("weblink")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setWeblink(null);
                } else {
                    obj.setWeblink((String) reader.nextString());
                }
            } else if (name.equals("addresses")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setAddresses(null);
                } else {
                    // The array is read element by element, each linked proxy reading one JSON
                    // object from the shared reader, and the result is appended to the live list.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Address item = AddressRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getAddresses().add(item);
                    }
                    // endArray must match the beginArray above, or the reader would be out of step
                    // for the next field name.
                    reader.endArray();
                }
            } else if (name.equals("associatedStackMOs")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setAssociatedStackMOs(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Stack item = StackRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getAssociatedStackMOs().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("emails")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setEmails(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Email item = EmailRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getEmails().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("images")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setImages(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Image item = ImageRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getImages().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("products")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setProducts(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Product item = ProductRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getProducts().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("socials")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setSocials(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Social item = SocialRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getSocials().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("subcategories")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setSubcategories(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Subcategory item = SubcategoryRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getSubcategories().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("telephones")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setTelephones(null);
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        Telephone item = TelephoneRealmProxy.createUsingJsonStream(realm, reader);
                        obj.getTelephones().add(item);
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
                // Unknown keys are skipped as whole values, nested objects included, so extra JSON
                // fields do not stop the import.
                reader.skipValue();
            }
        }
        // Closes the object opened by beginObject; a nested caller then continues with the next
        // array element or field.
        reader.endObject();
        return obj;
    }

    /**
     * Stores an unmanaged or foreign Company in this Realm. An object already managed by a Realm
     * with the same path is returned as is. With update true, a row with the same id is reused and
     * overwritten through update; otherwise, or when no row has that id, a new row is made through
     * copy.
     */
    public static Company copyOrUpdate(Realm realm, Company object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        Company realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(Company.class);
            long pkColumnIndex = table.getPrimaryKey();
            // Looks up the id in the primary key column; for example, id 42 stored at row 7 gives
            // 7, and an unknown id gives -1, which switches to copy.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            if (rowIndex == -1L) {
                canUpdate = false;
            } else {
                realmObject = new CompanyRealmProxy(realm.schema.getColumnInfo(Company.class));
                realmObject.realm = realm;
                realmObject.row = table.getUncheckedRow(rowIndex);
                // The source object is mapped to its proxy in the cache before its fields are
                // written, so linked objects that point back to it resolve to this row instead of
                // being copied again.
                cache.put(object, (RealmObjectProxy) realmObject);
            }
        }
        // update writes into the found row; copy creates a new row, passing the original update
        // flag on for the linked objects.
        return canUpdate ? update(realm, realmObject, object, cache) : copy(realm, object, update, cache);
    }

    /**
     * Creates a new row keyed by the source id and copies every field into it. Linked objects are
     * first looked up in the cache and otherwise stored through their own copyOrUpdate, so an
     * object reached twice in the graph is stored once.
     */
    public static Company copy(Realm realm, Company newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        Company realmObject = realm.createObject(Company.class, newObject.getId());
        // Registering the new proxy before the lists are copied lets cyclic links back to this
        // company reuse it instead of recursing without end.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setId(newObject.getId());
        realmObject.setActive(newObject.isActive());
        realmObject.setCreatedDate(newObject.getCreatedDate());
        realmObject.setLiked(newObject.isLiked());
        realmObject.setModifiedDate(newObject.getModifiedDate());
        realmObject.setName(newObject.getName());
        realmObject.setOnlineOnly(newObject.isOnlineOnly());
        realmObject.setOverview(newObject.getOverview());
        realmObject.setSortOrder(newObject.getSortOrder());
        realmObject.setWeblink(newObject.getWeblink());

        // A null source list is skipped, leaving the new row's list untouched.
        RealmList<Address> addressesList = newObject.getAddresses();
        if (addressesList != null) {
            RealmList<Address> addressesRealmList = realmObject.getAddresses();
            for (int i = 0; i < addressesList.size(); i++) {
                // The cache is keyed by the source objects, so a linked Address copied earlier
                // during this same call is reused here.
                Address addressesItem = (Address) cache.get(addressesList.get(i));
                if (addressesItem != null) {
                    addressesRealmList.add(addressesItem);
                } else {
                    // Objects not yet seen are stored through their own proxy, which registers
                    // them in the same cache.
                    addressesRealmList.add(AddressRealmProxy.copyOrUpdate(realm, addressesList.get(i), update, cache));
                }
            }
        }

        // Stack links are copied with the same cache-first rule, keeping shared Stack objects as
        // one row.
        RealmList<Stack> associatedStackMOsList = newObject.getAssociatedStackMOs();
        if (associatedStackMOsList != null) {
            RealmList<Stack> associatedStackMOsRealmList = realmObject.getAssociatedStackMOs();
            for (int i = 0; i < associatedStackMOsList.size(); i++) {
                Stack associatedStackMOsItem = (Stack) cache.get(associatedStackMOsList.get(i));
                if (associatedStackMOsItem != null) {
                    associatedStackMOsRealmList.add(associatedStackMOsItem);
                } else {
                    associatedStackMOsRealmList.add(StackRealmProxy.copyOrUpdate(realm, associatedStackMOsList.get(i), update, cache));
                }
            }
        }

        // Email links: cached targets are reused, others are stored by
        // EmailRealmProxy.copyOrUpdate with this call's update flag.
        RealmList<Email> emailsList = newObject.getEmails();
        if (emailsList != null) {
            RealmList<Email> emailsRealmList = realmObject.getEmails();
            for (int i = 0; i < emailsList.size(); i++) {
                Email emailsItem = (Email) cache.get(emailsList.get(i));
                if (emailsItem != null) {
                    emailsRealmList.add(emailsItem);
                } else {
                    emailsRealmList.add(EmailRealmProxy.copyOrUpdate(realm, emailsList.get(i), update, cache));
                }
            }
        }

        // Images are appended in source order, each resolved through the cache or stored fresh.
        RealmList<Image> imagesList = newObject.getImages();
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

        // Products go through the same cache lookup before falling back to
        // ProductRealmProxy.copyOrUpdate.
        RealmList<Product> productsList = newObject.getProducts();
        if (productsList != null) {
            RealmList<Product> productsRealmList = realmObject.getProducts();
            for (int i = 0; i < productsList.size(); i++) {
                Product productsItem = (Product) cache.get(productsList.get(i));
                if (productsItem != null) {
                    productsRealmList.add(productsItem);
                } else {
                    productsRealmList.add(ProductRealmProxy.copyOrUpdate(realm, productsList.get(i), update, cache));
                }
            }
        }

        // Social links are rebuilt the same way, one stored or cached Social per source element.
        RealmList<Social> socialsList = newObject.getSocials();
        if (socialsList != null) {
            RealmList<Social> socialsRealmList = realmObject.getSocials();
            for (int i = 0; i < socialsList.size(); i++) {
                Social socialsItem = (Social) cache.get(socialsList.get(i));
                if (socialsItem != null) {
                    socialsRealmList.add(socialsItem);
                } else {
                    socialsRealmList.add(SocialRealmProxy.copyOrUpdate(realm, socialsList.get(i), update, cache));
                }
            }
        }

        // Subcategories keep the source order and reuse cached rows where the same object appears
        // again.
        RealmList<Subcategory> subcategoriesList = newObject.getSubcategories();
        if (subcategoriesList != null) {
            RealmList<Subcategory> subcategoriesRealmList = realmObject.getSubcategories();
            for (int i = 0; i < subcategoriesList.size(); i++) {
                Subcategory subcategoriesItem = (Subcategory) cache.get(subcategoriesList.get(i));
                if (subcategoriesItem != null) {
                    subcategoriesRealmList.add(subcategoriesItem);
                } else {
                    subcategoriesRealmList.add(SubcategoryRealmProxy.copyOrUpdate(realm, subcategoriesList.get(i), update, cache));
                }
            }
        }

        // Telephones are resolved through the cache first, then stored through their own proxy.
        RealmList<Telephone> telephonesList = newObject.getTelephones();
        if (telephonesList != null) {
            RealmList<Telephone> telephonesRealmList = realmObject.getTelephones();
            for (int i = 0; i < telephonesList.size(); i++) {
                Telephone telephonesItem = (Telephone) cache.get(telephonesList.get(i));
                if (telephonesItem != null) {
                    telephonesRealmList.add(telephonesItem);
                } else {
                    telephonesRealmList.add(TelephoneRealmProxy.copyOrUpdate(realm, telephonesList.get(i), update, cache));
                }
            }
        }

        // Last list copied: Video elements are appended after cache lookup or a recursive
        // copyOrUpdate.
        RealmList<Video> videosList = newObject.getVideos();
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
     * Overwrites an existing row with the values of an unmanaged Company. The id is not written,
     * since the row was found by that id. Each list is cleared and rebuilt, and linked objects are
     * stored with update forced to true, so their existing rows are also overwritten rather than
     * duplicated.
     */
    static Company update(Realm realm, Company realmObject, Company newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setActive(newObject.isActive());
        realmObject.setCreatedDate(newObject.getCreatedDate());
        realmObject.setLiked(newObject.isLiked());
        realmObject.setModifiedDate(newObject.getModifiedDate());
        realmObject.setName(newObject.getName());
        realmObject.setOnlineOnly(newObject.isOnlineOnly());
        realmObject.setOverview(newObject.getOverview());
        realmObject.setSortOrder(newObject.getSortOrder());
        realmObject.setWeblink(newObject.getWeblink());

        RealmList<Address> addressesList = newObject.getAddresses();
        RealmList<Address> addressesRealmList = realmObject.getAddresses();
        // The clear comes before the null test, so a source with a null list leaves the stored
        // list empty rather than unchanged.
        addressesRealmList.clear();
        if (addressesList != null) {
            for (int i = 0; i < addressesList.size(); i++) {
                Address addressesItem = (Address) cache.get(addressesList.get(i));
                if (addressesItem != null) {
                    addressesRealmList.add(addressesItem);
                } else {
                    // update true here means a linked Address whose id already exists overwrites
                    // that row.
                    addressesRealmList.add(AddressRealmProxy.copyOrUpdate(realm, addressesList.get(i), true, cache));
                }
            }
        }

        RealmList<Stack> associatedStackMOsList = newObject.getAssociatedStackMOs();
        RealmList<Stack> associatedStackMOsRealmList = realmObject.getAssociatedStackMOs();
        // Stack links are cleared and rebuilt from the source, reusing cached Stack rows first.
        associatedStackMOsRealmList.clear();
        if (associatedStackMOsList != null) {
            for (int i = 0; i < associatedStackMOsList.size(); i++) {
                Stack associatedStackMOsItem = (Stack) cache.get(associatedStackMOsList.get(i));
                if (associatedStackMOsItem != null) {
                    associatedStackMOsRealmList.add(associatedStackMOsItem);
                } else {
                    associatedStackMOsRealmList.add(StackRealmProxy.copyOrUpdate(realm, associatedStackMOsList.get(i), true, cache));
                }
            }
        }

        RealmList<Email> emailsList = newObject.getEmails();
        RealmList<Email> emailsRealmList = realmObject.getEmails();
        // Email links are emptied first; with a null source they stay empty.
        emailsRealmList.clear();
        if (emailsList != null) {
            for (int i = 0; i < emailsList.size(); i++) {
                Email emailsItem = (Email) cache.get(emailsList.get(i));
                if (emailsItem != null) {
                    emailsRealmList.add(emailsItem);
                } else {
                    emailsRealmList.add(EmailRealmProxy.copyOrUpdate(realm, emailsList.get(i), true, cache));
                }
            }
        }

        RealmList<Image> imagesList = newObject.getImages();
        RealmList<Image> imagesRealmList = realmObject.getImages();
        // Images are replaced wholesale, each element resolved through the cache or stored with
        // update on.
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

        RealmList<Product> productsList = newObject.getProducts();
        RealmList<Product> productsRealmList = realmObject.getProducts();
        // Product links are rebuilt in source order after the clear.
        productsRealmList.clear();
        if (productsList != null) {
            for (int i = 0; i < productsList.size(); i++) {
                Product productsItem = (Product) cache.get(productsList.get(i));
                if (productsItem != null) {
                    productsRealmList.add(productsItem);
                } else {
                    productsRealmList.add(ProductRealmProxy.copyOrUpdate(realm, productsList.get(i), true, cache));
                }
            }
        }

        RealmList<Social> socialsList = newObject.getSocials();
        RealmList<Social> socialsRealmList = realmObject.getSocials();
        // Social links: clear, then re-add cached or updated Social rows.
        socialsRealmList.clear();
        if (socialsList != null) {
            for (int i = 0; i < socialsList.size(); i++) {
                Social socialsItem = (Social) cache.get(socialsList.get(i));
                if (socialsItem != null) {
                    socialsRealmList.add(socialsItem);
                } else {
                    socialsRealmList.add(SocialRealmProxy.copyOrUpdate(realm, socialsList.get(i), true, cache));
                }
            }
        }

        RealmList<Subcategory> subcategoriesList = newObject.getSubcategories();
        RealmList<Subcategory> subcategoriesRealmList = realmObject.getSubcategories();
        // Subcategories are cleared and refilled the same way, with update forced on for each.
        subcategoriesRealmList.clear();
        if (subcategoriesList != null) {
            for (int i = 0; i < subcategoriesList.size(); i++) {
                Subcategory subcategoriesItem = (Subcategory) cache.get(subcategoriesList.get(i));
                if (subcategoriesItem != null) {
                    subcategoriesRealmList.add(subcategoriesItem);
                } else {
                    subcategoriesRealmList.add(SubcategoryRealmProxy.copyOrUpdate(realm, subcategoriesList.get(i), true, cache));
                }
            }
        }

        RealmList<Telephone> telephonesList = newObject.getTelephones();
        RealmList<Telephone> telephonesRealmList = realmObject.getTelephones();
        // Telephone links are replaced from the source list.
        telephonesRealmList.clear();
        if (telephonesList != null) {
            for (int i = 0; i < telephonesList.size(); i++) {
                Telephone telephonesItem = (Telephone) cache.get(telephonesList.get(i));
                if (telephonesItem != null) {
                    telephonesRealmList.add(telephonesItem);
                } else {
                    telephonesRealmList.add(TelephoneRealmProxy.copyOrUpdate(realm, telephonesList.get(i), true, cache));
                }
            }
        }

        RealmList<Video> videosList = newObject.getVideos();
        RealmList<Video> videosRealmList = realmObject.getVideos();
        // Video links, the last list, follow the same clear-and-refill rule.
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


    /**
     * Lists every value field with its current stored value and each link list only as its element
     * type and size, for example RealmList<Address>[3]. An invalid proxy gives the fixed text
     * instead, since reading its row would fail.
     */
    @Override
    public String toString() {
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Company = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{active:");
        stringBuilder.append(isActive());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{createdDate:");
        stringBuilder.append(getCreatedDate() != null ? getCreatedDate() : "null");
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
        stringBuilder.append("{onlineOnly:");
        stringBuilder.append(isOnlineOnly());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{overview:");
        stringBuilder.append(getOverview() != null ? getOverview() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sortOrder:");
        stringBuilder.append(getSortOrder());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{weblink:");
        stringBuilder.append(getWeblink() != null ? getWeblink() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{addresses:");
        stringBuilder.append("RealmList<Address>[").append(getAddresses().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{associatedStackMOs:");
        stringBuilder.append("RealmList<Stack>[").append(getAssociatedStackMOs().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{emails:");
        stringBuilder.append("RealmList<Email>[").append(getEmails().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{images:");
        stringBuilder.append("RealmList<Image>[").append(getImages().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{products:");
        stringBuilder.append("RealmList<Product>[").append(getProducts().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{socials:");
        stringBuilder.append("RealmList<Social>[").append(getSocials().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{subcategories:");
        stringBuilder.append("RealmList<Subcategory>[").append(getSubcategories().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{telephones:");
        stringBuilder.append("RealmList<Telephone>[").append(getTelephones().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{videos:");
        stringBuilder.append("RealmList<Video>[").append(getVideos().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines the Realm path, table name and row index, so proxies over the same row hash alike.
     * For example, row 5 adds (int)(5 ^ 0) = 5, and a row index of 2^32 + 3 folds its high and low
     * halves to 1 ^ 3 = 2.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // XOR of the upper and lower 32 bits keeps both halves of the long index in the int
        // result.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they are of the same class and point at the same row index of the
     * same table in a Realm with the same path; the field values are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass equality means an unmanaged Company, or a subclass, never equals a proxy, even
        // with the same id.
        if (o == null || getClass() != o.getClass()) return false;

        CompanyRealmProxy aCompany = (CompanyRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aCompany.realm.getPath();
        // Null-aware comparison: two null paths match, while one null and one non-null do not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aCompany.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aCompany.row.getIndex()) return false;

        return true;
    }

    /**
     * Same table name used by initTable and validateTable, so all three refer to one table.
     */
    public static String getTableName() {
        return "class_Company";
    }

}
