// Stand-in for Realm's io.realm.internal.ImplicitTransaction (Realm 0.8x): here it is the
// in-memory group of tables of one store (one per configuration path).
package io.realm.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tables of one store by name. All table, row and link list access synchronizes on it, so
 * the threads sharing the store see each other's writes.
 */
public class ImplicitTransaction {

    private final String path;
    private final Map<String, Table> tables = new LinkedHashMap<String, Table>();

    public ImplicitTransaction(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public synchronized boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /**
     * Returns the named table, creating an empty one if there is none yet.
     */
    public synchronized Table getTable(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(this, name);
            tables.put(name, table);
        }
        return table;
    }

    synchronized List<Table> tables() {
        return new ArrayList<Table>(tables.values());
    }
}
