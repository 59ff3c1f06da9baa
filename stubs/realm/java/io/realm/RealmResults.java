// Stand-in for Realm's io.realm.RealmResults (Realm 0.8x).
package io.realm;

import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The live result of a query: after a commit it runs its query again (and sorts again if it was
 * sorted); rows removed in the meantime drop out at once.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final RealmQuery<E> query;
    private String[] sortFields = new String[0];
    private Sort[] sortOrders = new Sort[0];
    private List<Long> rows;
    private long version = -1;
    private long removals;

    RealmResults(Realm realm, Class<E> clazz, RealmQuery<E> query) {
        this.realm = realm;
        this.clazz = clazz;
        this.query = query;
    }

    private List<Long> rows() {
        RealmStore store = realm.store();
        if (version != store.version) {
            version = store.version;
            removals = store.removals;
            rows = query.find();
            sortRows();
        } else if (removals != store.removals) {
            removals = store.removals;
            Table table = realm.getTable(clazz);
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (!table.getUncheckedRow(rows.get(i)).isAttached()) {
                    rows.remove(i);
                }
            }
        }
        return rows;
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public E get(int location) {
        return realm.get(clazz, rows().get(location));
    }

    public E first() {
        return get(0);
    }

    /**
     * Removes every object of these results from the store.
     */
    @Override
    public void clear() {
        // No write transaction is needed here; Realm throws IllegalStateException when clear() is
        // called outside one.
        Table table = realm.getTable(clazz);
        for (Long row : rows()) {
            table.remove(row);
        }
        rows.clear();
        realm.store().removals++;
        removals = realm.store().removals;
    }

    public void sort(String fieldName) {
        sort(new String[] { fieldName }, new Sort[] { Sort.ASCENDING });
    }

    public void sort(String fieldName, Sort sortOrder) {
        sort(new String[] { fieldName }, new Sort[] { sortOrder });
    }

    public void sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        sort(new String[] { fieldName1, fieldName2 }, new Sort[] { sortOrder1, sortOrder2 });
    }

    /**
     * Sorts in place; the order is kept when the results are refreshed.
     */
    private void sort(String[] fieldNames, Sort[] orders) {
        Table table = realm.getTable(clazz);
        for (String fieldName : fieldNames) {
            if (table.getColumnIndex(fieldName) < 0) {
                throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + table.getName());
            }
        }
        sortFields = fieldNames;
        sortOrders = orders;
        rows();
        sortRows();
    }

    private void sortRows() {
        if (sortFields.length == 0) {
            return;
        }
        final Table table = realm.getTable(clazz);
        final long[] columns = new long[sortFields.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = table.getColumnIndex(sortFields[i]);
        }
        Collections.sort(rows, new Comparator<Long>() {
            @Override
            public int compare(Long left, Long right) {
                Row leftRow = table.getUncheckedRow(left);
                Row rightRow = table.getUncheckedRow(right);
                for (int i = 0; i < columns.length; i++) {
                    int result = compareValues(value(leftRow, columns[i]), value(rightRow, columns[i]));
                    if (result != 0) {
                        return sortOrders[i] == Sort.DESCENDING ? -result : result;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Nulls first; strings ignore case first.
     */
    @SuppressWarnings("unchecked")
    private static int compareValues(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof String) {
            int result = String.CASE_INSENSITIVE_ORDER.compare((String) left, (String) right);
            return result != 0 ? result : ((String) left).compareTo((String) right);
        }
        return ((Comparable<Object>) left).compareTo(right);
    }

    /**
     * The value of a scalar or link cell (a link as its target row index), null when null.
     */
    static Object value(Row row, long column) {
        switch (row.getTable().getColumnType(column)) {
            case INTEGER: return row.getLong(column);
            case BOOLEAN: return row.getBoolean(column);
            case DOUBLE: return row.getDouble(column);
            case FLOAT: return row.getFloat(column);
            case STRING: return row.getString(column);
            case DATE: return row.getDate(column);
            case OBJECT: return row.isNullLink(column) ? null : row.getLink(column);
            default: throw new IllegalArgumentException("Cannot compare the list column " + row.getTable().getColumnName(column));
        }
    }
}
