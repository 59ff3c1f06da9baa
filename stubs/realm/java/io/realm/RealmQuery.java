// Stand-in for Realm's io.realm.RealmQuery (Realm 0.8x).
package io.realm;

import io.realm.internal.LinkView;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Conditions on one model class. Conditions are joined by AND; or() starts a new group, and a row
 * matches if all conditions of any group match. A field name may be a dotted path through links
 * ("parentProduct.id") and link lists ("products.id", which matches if any element matches); a
 * null link or null value never matches.
 */
public class RealmQuery<E extends RealmObject> {

    private enum Operator { EQUAL, LESS_THAN_OR_EQUAL, GREATER_THAN }

    private static final class Condition {
        final String[] path;
        final Operator operator;
        final Object value;

        Condition(String fieldName, Operator operator, Object value) {
            this.path = fieldName.split("\\.");
            this.operator = operator;
            this.value = value;
        }
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<List<Condition>> groups = new ArrayList<List<Condition>>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<Condition>());
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, Operator.EQUAL, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, Operator.EQUAL, value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return add(fieldName, Operator.LESS_THAN_OR_EQUAL, value);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return add(fieldName, Operator.GREATER_THAN, value);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Condition>());
        return this;
    }

    /**
     * The field name and type are not checked when a condition is added. Here a missing field
     * throws only once the query runs. A field of another type gives false for equalTo and
     * ClassCastException for the date comparisons. Realm checks both as the condition is added and
     * throws IllegalArgumentException.
     */
    private RealmQuery<E> add(String fieldName, Operator operator, Object value) {
        groups.get(groups.size() - 1).add(new Condition(fieldName, operator, value));
        return this;
    }

    /**
     * Live results: they re-run this query after each commit.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<E>(realm, clazz, this);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        RealmResults<E> results = findAll();
        results.sort(fieldName);
        return results;
    }

    /**
     * The first matching object in table order, or null.
     */
    public E findFirst() {
        List<Long> rows = find();
        return rows.isEmpty() ? null : realm.get(clazz, rows.get(0));
    }

    /**
     * Indexes of the matching live rows, in table order.
     */
    List<Long> find() {
        realm.checkIfValid();
        Table table = realm.getTable(clazz);
        List<Long> found = new ArrayList<Long>();
        long size = table.size();
        for (long i = 0; i < size; i++) {
            Row row = table.getUncheckedRow(i);
            if (row.isAttached() && matches(row)) {
                found.add(i);
            }
        }
        return found;
    }

    private boolean matches(Row row) {
        for (List<Condition> group : groups) {
            boolean all = true;
            for (Condition condition : group) {
                if (!matches(row, condition, 0)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Row row, Condition condition, int step) {
        Table table = row.getTable();
        long column = table.getColumnIndex(condition.path[step]);
        if (column < 0) {
            throw new IllegalArgumentException("Field '" + condition.path[step] + "' does not exist in " + table.getName());
        }
        if (step < condition.path.length - 1) {
            Table target = table.getLinkTarget(column);
            if (table.getColumnType(column) == RealmFieldType.LIST) {
                LinkView links = row.getLinkList(column);
                for (long i = 0; i < links.size(); i++) {
                    if (matches(target.getUncheckedRow(links.getTargetRowIndex(i)), condition, step + 1)) {
                        return true;
                    }
                }
                return false;
            }
            return !row.isNullLink(column) && matches(target.getUncheckedRow(row.getLink(column)), condition, step + 1);
        }
        Object value = RealmResults.value(row, column);
        if (value == null || condition.value == null) {
            return value == condition.value;
        }
        switch (condition.operator) {
            case EQUAL:
                return value.equals(condition.value);
            case LESS_THAN_OR_EQUAL:
                return ((Date) value).compareTo((Date) condition.value) <= 0;
            default:
                return ((Date) value).compareTo((Date) condition.value) > 0;
        }
    }
}
