// Stand-in for Realm's io.realm.FieldAttribute (Realm 0.8x).
package io.realm;

/**
 * Attributes of a field added through RealmObjectSchema.addField.
 */
public enum FieldAttribute {
    /**
     * The Realm library also has INDEXED and REQUIRED.
     */
    PRIMARY_KEY
}
