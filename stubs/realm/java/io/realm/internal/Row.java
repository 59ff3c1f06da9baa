// Stand-in for Realm's row accessor (UncheckedRow, Realm 0.8x): one row of an in-memory Table.
package io.realm.internal;

import java.util.Date;
import java.util.List;

/**
 * Reads and writes the cells of one row. A link cell holds the target row index, a list cell
 * the target row indexes in order.
 */
public class Row {

    private final Table table;
    private final long index;

    Row(Table table, long index) {
        this.table = table;
        this.index = index;
    }

    public Table getTable() {
        return table;
    }

    public long getIndex() {
        return index;
    }

    /**
     * False once the row has been removed.
     */
    public boolean isAttached() {
        return !table.isRemoved(index);
    }

    public long getLong(long columnIndex) {
        return (Long) table.get(columnIndex, index);
    }

    public void setLong(long columnIndex, long value) {
        table.set(columnIndex, index, value);
    }

    public boolean getBoolean(long columnIndex) {
        return (Boolean) table.get(columnIndex, index);
    }

    public void setBoolean(long columnIndex, boolean value) {
        table.set(columnIndex, index, value);
    }

    public double getDouble(long columnIndex) {
        return (Double) table.get(columnIndex, index);
    }

    public void setDouble(long columnIndex, double value) {
        table.set(columnIndex, index, value);
    }

    public float getFloat(long columnIndex) {
        return (Float) table.get(columnIndex, index);
    }

    public void setFloat(long columnIndex, float value) {
        table.set(columnIndex, index, value);
    }

    public String getString(long columnIndex) {
        return (String) table.get(columnIndex, index);
    }

    public void setString(long columnIndex, String value) {
        table.set(columnIndex, index, value);
    }

    public Date getDate(long columnIndex) {
        Date date = (Date) table.get(columnIndex, index);
        return date == null ? null : new Date(date.getTime());
    }

    public void setDate(long columnIndex, Date value) {
        // A null date throws NullPointerException here, whereas Realm's row throws
        // IllegalArgumentException and takes nulls through setNull.
        table.set(columnIndex, index, new Date(value.getTime()));
    }

    public boolean isNull(long columnIndex) {
        return table.get(columnIndex, index) == null;
    }

    public void setNull(long columnIndex) {
        table.set(columnIndex, index, null);
    }

    public boolean isNullLink(long columnIndex) {
        return table.get(columnIndex, index) == null;
    }

    public void nullifyLink(long columnIndex) {
        table.set(columnIndex, index, null);
    }

    public long getLink(long columnIndex) {
        return (Long) table.get(columnIndex, index);
    }

    public void setLink(long columnIndex, long targetRowIndex) {
        table.set(columnIndex, index, targetRowIndex);
    }

    @SuppressWarnings("unchecked")
    public LinkView getLinkList(long columnIndex) {
        return new LinkView((List<Long>) table.get(columnIndex, index), table.group);
    }
}
