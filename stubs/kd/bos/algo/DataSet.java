// Stand-in of the host platform's DataSet: query rows to iterate once, and a group-by count.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final Iterator<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /**
     * Close does nothing in this stub, while the platform's DataSet releases its query resources
     * when closed.
     */
    @Override
    public void close() {
    }

    public GroupBy groupBy(String[] fields) {
        return new GroupBy(fields);
    }

    /** The rows left, grouped by the key fields, one row a group. */
    public class GroupBy {
        private final String[] fields;
        private String countAlias;

        GroupBy(String[] fields) {
            this.fields = fields;
        }

        public GroupBy count(String alias) {
            countAlias = alias;
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
            while (rows.hasNext()) {
                DynamicObject row = rows.next();
                List<Object> key = new ArrayList<>();
                Arrays.stream(fields).forEach(f -> key.add(row.get(f)));
                DynamicObject group = groups.computeIfAbsent(key, k -> {
                    DynamicObject g = new DynamicObject(new DynamicObjectType("group"));
                    Arrays.stream(fields).forEach(f -> g.set(f, row.get(f)));
                    g.set(countAlias, 0L);
                    return g;
                });
                group.set(countAlias, group.getLong(countAlias) + 1);
            }
            return new DataSet(new ArrayList<>(groups.values()));
        }
    }
}
