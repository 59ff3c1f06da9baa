// Stand-in for Realm's io.realm.internal.Table (Realm 0.8x): an in-memory table.
package io.realm.internal;

import io.realm.RealmFieldType;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Columns and rows of one model class. Row indexes never change: a removed row stays as a
 * tombstone (its cells can still be read), links to it are cleared and it leaves every list.
 */
public class Table {

    private static final long NO_PRIMARY_KEY = -2;

    final ImplicitTransaction group;
    private final String name;
    private final List<String> columnNames = new ArrayList<String>();
    private final List<RealmFieldType> columnTypes = new ArrayList<RealmFieldType>();
    private final List<Boolean> columnNullable = new ArrayList<Boolean>();
    private final List<Table> linkTargets = new ArrayList<Table>();
    private final Set<Long> searchIndexes = new HashSet<Long>();
    private long primaryKey = NO_PRIMARY_KEY;
    final List<Object[]> rows = new ArrayList<Object[]>();
    private final BitSet removed = new BitSet();

    Table(ImplicitTransaction group, String name) {
        this.group = group;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long addColumn(RealmFieldType type, String name, boolean nullable) {
        return addColumn(type, name, nullable, null);
    }

    public long addColumnLink(RealmFieldType type, String name, Table target) {
        return addColumn(type, name, type == RealmFieldType.OBJECT, target);
    }

    private long addColumn(RealmFieldType type, String name, boolean nullable, Table target) {
        synchronized (group) {
            columnNames.add(name);
            columnTypes.add(type);
            columnNullable.add(nullable);
            linkTargets.add(target);
            int column = columnNames.size() - 1;
            for (int i = 0; i < rows.size(); i++) {
                Object[] cells = new Object[column + 1];
                System.arraycopy(rows.get(i), 0, cells, 0, column);
                cells[column] = defaultValue(column);
                rows.set(i, cells);
            }
            return column;
        }
    }

    private Object defaultValue(int column) {
        switch (columnTypes.get(column)) {
            case INTEGER: return 0L;
            case BOOLEAN: return false;
            case DOUBLE: return 0d;
            case FLOAT: return 0f;
            case STRING: return columnNullable.get(column) ? null : "";
            case LIST: return new ArrayList<Long>();
            default: return null;
        }
    }

    public void addSearchIndex(long columnIndex) {
        synchronized (group) {
            searchIndexes.add(columnIndex);
        }
    }

    public boolean hasSearchIndex(long columnIndex) {
        synchronized (group) {
            return searchIndexes.contains(columnIndex);
        }
    }

    /**
     * An empty name removes the primary key.
     */
    public void setPrimaryKey(String columnName) {
        synchronized (group) {
            primaryKey = columnName.length() == 0 ? NO_PRIMARY_KEY : getColumnIndex(columnName);
        }
    }

    public long getPrimaryKey() {
        synchronized (group) {
            return primaryKey;
        }
    }

    public long getColumnIndex(String columnName) {
        synchronized (group) {
            return columnNames.indexOf(columnName);
        }
    }

    public long getColumnCount() {
        synchronized (group) {
            return columnNames.size();
        }
    }

    public String getColumnName(long columnIndex) {
        synchronized (group) {
            return columnNames.get((int) columnIndex);
        }
    }

    public RealmFieldType getColumnType(long columnIndex) {
        synchronized (group) {
            return columnTypes.get((int) columnIndex);
        }
    }

    public boolean isColumnNullable(long columnIndex) {
        synchronized (group) {
            return columnNullable.get((int) columnIndex);
        }
    }

    public Table getLinkTarget(long columnIndex) {
        synchronized (group) {
            return linkTargets.get((int) columnIndex);
        }
    }

    /**
     * Same column names and types in the same order.
     */
    public boolean hasSameSchema(Table other) {
        synchronized (group) {
            return other == this || (columnNames.equals(other.columnNames) && columnTypes.equals(other.columnTypes));
        }
    }

    /**
     * Index of the first live row whose column holds value, or -1.
     */
    public long findFirstLong(long columnIndex, long value) {
        synchronized (group) {
            for (int i = 0; i < rows.size(); i++) {
                Object cell = rows.get(i)[(int) columnIndex];
                if (!removed.get(i) && cell != null && (Long) cell == value) {
                    return i;
                }
            }
            return -1;
        }
    }

    public Row getUncheckedRow(long rowIndex) {
        return new Row(this, rowIndex);
    }

    /**
     * Number of row indexes handed out, removed rows included.
     */
    public long size() {
        // Removed rows are still counted here. In Realm's own Table, removing a row lowers the
        // size.
        synchronized (group) {
            return rows.size();
        }
    }

    public long addEmptyRow() {
        synchronized (group) {
            Object[] cells = new Object[columnNames.size()];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = defaultValue(i);
            }
            rows.add(cells);
            return rows.size() - 1;
        }
    }

    /**
     * Removes the row: it becomes invalid, links to it read null and it leaves every link list.
     */
    public void remove(long rowIndex) {
        synchronized (group) {
            if (removed.get((int) rowIndex)) {
                return;
            }
            // Only a removal mark is set here, so every other row keeps its index. Realm's own
            // Table deletes the row, and rows after it take lower indexes.
            removed.set((int) rowIndex);
            for (Table table : group.tables()) {
                for (int column = 0; column < table.linkTargets.size(); column++) {
                    if (table.linkTargets.get(column) != this) {
                        continue;
                    }
                    for (Object[] cells : table.rows) {
                        if (table.columnTypes.get(column) == RealmFieldType.LIST) {
                            List<?> links = (List<?>) cells[column];
                            while (links.remove(Long.valueOf(rowIndex))) {
                                // every occurrence leaves the list
                            }
                        } else if (Long.valueOf(rowIndex).equals(cells[column])) {
                            cells[column] = null;
                        }
                    }
                }
            }
        }
    }

    boolean isRemoved(long rowIndex) {
        synchronized (group) {
            return removed.get((int) rowIndex);
        }
    }

    Object get(long columnIndex, long rowIndex) {
        synchronized (group) {
            return rows.get((int) rowIndex)[(int) columnIndex];
        }
    }

    void set(long columnIndex, long rowIndex, Object value) {
        synchronized (group) {
            rows.get((int) rowIndex)[(int) columnIndex] = value;
        }
    }
}
