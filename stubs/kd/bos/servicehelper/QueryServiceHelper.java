// Stand-in of the host platform's QueryServiceHelper: rows over the in-memory store, one per record,
// or one per row of the entry collection that a selected field or filter path starts with.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(entity);
        List<String[]> selected = new ArrayList<>();
        List<String> paths = paths(filters);
        for (String field : fields.split(",")) {
            String[] pathAndAlias = field.trim().split("\\s+");
            selected.add(pathAndAlias);
            paths.add(pathAndAlias[0]);
        }
        for (DynamicObject rec : ORM.records(entity)) {
            for (Function<String, Object> row : rows(rec, paths)) {
                if (passes(row, filters)) {
                    DynamicObject out = new DynamicObject(new DynamicObjectType(entity));
                    for (String[] s : selected) {
                        Object v = row.apply(s[0]);
                        out.getValues().put(s[s.length - 1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                    result.add(out);
                }
            }
        }
        return result;
    }

    /**
     * In this stub algoKey is not used, and the rows come from query over the in-memory store and
     * are then sorted and cut to top in Java, whereas the platform's QueryServiceHelper hands the
     * query, its ordering and its row limit to the database.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
            int top) {
        List<DynamicObject> rows = new ArrayList<>(query(entity, fields, filters));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> keys = Arrays.asList(orderBy.split(","));
            Collections.reverse(keys);
            for (String key : keys) {
                String[] fieldAndWay = key.trim().split("\\s+");
                Comparator<DynamicObject> byField = Comparator.comparing(r -> r.get(fieldAndWay[0]),
                        Comparator.nullsFirst(QueryServiceHelper::compare));
                rows.sort(fieldAndWay.length > 1 && "desc".equalsIgnoreCase(fieldAndWay[1]) ? byField.reversed() : byField);
            }
        }
        return new DataSet(top >= 0 && rows.size() > top ? rows.subList(0, top) : rows);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Copies of the stored records of an entity any of whose rows pass the filters. */
    public static List<DynamicObject> records(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        List<String> paths = paths(filters);
        for (DynamicObject rec : ORM.records(entity)) {
            if (rows(rec, paths).stream().anyMatch(row -> passes(row, filters))) {
                result.add(rec);
            }
        }
        return result;
    }

    private static List<String> paths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                f.collectPaths(paths);
            }
        }
        return paths;
    }

    private static boolean passes(Function<String, Object> row, QFilter[] filters) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row));
    }

    /** How each path reads on each row of a record: split by the first entry collection a path starts with. */
    private static List<Function<String, Object>> rows(DynamicObject rec, List<String> paths) {
        for (String path : paths) {
            String entry = path.split("\\.")[0];
            Object entryRows = rec.getValues().get(entry);
            if (entryRows instanceof DynamicObjectCollection) {
                List<Function<String, Object>> rows = new ArrayList<>();
                List<DynamicObject> list = ((DynamicObjectCollection) entryRows).isEmpty()
                        ? Collections.singletonList(null) : (DynamicObjectCollection) entryRows;
                for (DynamicObject row : list) {
                    rows.add(p -> !p.equals(entry) && !p.startsWith(entry + ".") ? rec.get(p)
                            : row == null ? null : p.equals(entry) ? row : row.get(p.substring(entry.length() + 1)));
                }
                return rows;
            }
        }
        return Collections.singletonList(rec::get);
    }
}
