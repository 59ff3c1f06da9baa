// Stand-in for Realm's io.realm.RealmObjectSchema (Realm 0.8x).
package io.realm;

import io.realm.internal.Table;

import java.util.Date;

/**
 * Adds fields to the table of one class during a migration.
 */
public class RealmObjectSchema {

    private final Table table;

    RealmObjectSchema(Table table) {
        this.table = table;
    }

    /**
     * Adds a column for long, int, boolean, double, float, String or Date; boxed and object types
     * are nullable.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        RealmFieldType type;
        // byte, short and byte[] fields are rejected here, while Realm's addField also accepts
        // them (and their boxed forms).
        if (fieldType == long.class || fieldType == int.class || fieldType == Long.class || fieldType == Integer.class) {
            type = RealmFieldType.INTEGER;
        } else if (fieldType == boolean.class || fieldType == Boolean.class) {
            type = RealmFieldType.BOOLEAN;
        } else if (fieldType == double.class || fieldType == Double.class) {
            type = RealmFieldType.DOUBLE;
        } else if (fieldType == float.class || fieldType == Float.class) {
            type = RealmFieldType.FLOAT;
        } else if (fieldType == String.class) {
            type = RealmFieldType.STRING;
        } else if (fieldType == Date.class) {
            type = RealmFieldType.DATE;
        } else {
            throw new IllegalArgumentException("Unsupported field type " + fieldType);
        }
        long column = table.addColumn(type, fieldName, !fieldType.isPrimitive());
        // Only PRIMARY_KEY is acted on here. Realm also applies INDEXED (a search index) and
        // REQUIRED (a non-nullable boxed column), which this stub ignores.
        for (FieldAttribute attribute : attributes) {
            if (attribute == FieldAttribute.PRIMARY_KEY) {
                table.addSearchIndex(column);
                table.setPrimaryKey(fieldName);
            }
        }
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        table.addColumnLink(RealmFieldType.OBJECT, fieldName, objectSchema.table);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        table.addColumnLink(RealmFieldType.LIST, fieldName, objectSchema.table);
        return this;
    }
}
