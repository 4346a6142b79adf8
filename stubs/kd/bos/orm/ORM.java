// Stand-in of the host platform's ORM. It also keeps the stand-in's in-memory store: one table per
// table name, ids unique across all tables, deep copies in and out.
package kd.bos.orm;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Registry;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long maxId;

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(Registry.tableOf(entity), k -> new LinkedHashMap<>());
    }

    /** Empties the store. */
    public static void clear() {
        TABLES.clear();
        maxId = 0;
    }

    /** Copies of the records of an entity's table, in store order, as records of that entity. */
    public static List<DynamicObject> records(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject rec : table(entity).values()) {
            result.add(copy(rec, entity, false));
        }
        return result;
    }

    /** Copies of every stored record, as records of the entity they were saved as. */
    public static List<DynamicObject> all() {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<Long, DynamicObject> table : TABLES.values()) {
            for (DynamicObject rec : table.values()) {
                result.add(copy(rec, rec.getDynamicObjectType().getName(), false));
            }
        }
        return result;
    }

    /** A copy of the stored record or entry row with that id, any table; null when none. */
    public static DynamicObject find(long id) {
        for (Map<Long, DynamicObject> table : TABLES.values()) {
            for (DynamicObject rec : table.values()) {
                DynamicObject found = find(rec, id);
                if (found != null) {
                    return copy(found, found.getDynamicObjectType().getName(), false);
                }
            }
        }
        return null;
    }

    private static DynamicObject find(DynamicObject obj, long id) {
        Object pk = obj.getPkValue();
        if (pk instanceof Number && ((Number) pk).longValue() == id) {
            return obj;
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject found = find(row, id);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /** Stores a deep copy (insert or replace by id); a missing id, here and on entry rows, is given. */
    public static void save(DynamicObject obj) {
        giveIds(obj);
        DynamicObject stored = copy(obj, obj.getDynamicObjectType().getName(), true);
        table(stored.getDynamicObjectType().getName()).put(((Number) stored.getPkValue()).longValue(), stored);
    }

    private static void giveIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (!(pk instanceof Number) || ((Number) pk).longValue() == 0) {
            obj.set("id", ++maxId);
        } else {
            maxId = Math.max(maxId, ((Number) pk).longValue());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(ORM::giveIds);
            }
        }
    }

    private static DynamicObject copy(DynamicObject src, String entity, boolean forStore) {
        DynamicObject dst = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, row.getDynamicObjectType().getName(), forStore));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                Object pk = ((DynamicObject) v).getPkValue();
                v = forStore && pk != null ? pk : copy((DynamicObject) v, ((DynamicObject) v).getDynamicObjectType().getName(), forStore);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            dst.getValues().put(e.getKey(), v);
        }
        return dst;
    }

    /** Removes the record with that id from the entity's table; true when there was one. */
    public static boolean remove(String entity, Object id) {
        return id instanceof Number && table(entity).remove(((Number) id).longValue()) != null;
    }

    /** Fills the store from JSON: {"entity": [records]}. */
    public static void fill(JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            for (Object rec : (List<?>) e.getValue()) {
                save(toRecord(e.getKey(), (Map<?, ?>) rec));
            }
        }
    }

    /**
     * JSON or import data as a record: arrays are entry rows, integers Long, decimals BigDecimal; a
     * map with id is that id, one with number, billno or name the id of a stored record holding
     * that value; any other map an embedded value.
     */
    public static DynamicObject toRecord(String entity, Map<?, ?> data) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<?, ?> e : data.entrySet()) {
            String name = String.valueOf(e.getKey());
            Object v = e.getValue();
            if (v instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(name);
                for (Object row : (List<?>) v) {
                    rows.add(toRecord(name, (Map<?, ?>) row));
                }
                v = rows;
            } else if (v instanceof Map) {
                v = reference(name, (Map<?, ?>) v);
            } else if (v instanceof Integer || v instanceof Long || v instanceof Short) {
                v = ((Number) v).longValue();
            } else if (v instanceof Number) {
                v = new BigDecimal(v.toString());
            }
            obj.getValues().put(name, v);
        }
        return obj;
    }

    private static Object reference(String name, Map<?, ?> map) {
        if (map.get("id") != null) {
            return Long.valueOf(map.get("id").toString());
        }
        for (String key : new String[]{"number", "billno", "name"}) {
            if (map.containsKey(key)) {
                for (Map<Long, DynamicObject> table : TABLES.values()) {
                    for (DynamicObject rec : table.values()) {
                        if (map.get(key) != null && String.valueOf(map.get(key)).equals(rec.getString(key))) {
                            return rec.getPkValue();
                        }
                    }
                }
                return null;
            }
        }
        return toRecord(name, map);
    }

    /** The store as JSON: {"table": [records]}, dates as "yyyy-MM-dd HH:mm:ss". */
    public static JSONObject dump() {
        JSONObject result = new JSONObject(true);
        for (Map.Entry<String, Map<Long, DynamicObject>> e : TABLES.entrySet()) {
            JSONArray recs = new JSONArray();
            e.getValue().values().forEach(rec -> recs.add(toJson(rec)));
            result.put(e.getKey(), recs);
        }
        return result;
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(toJson(row)));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toJson((DynamicObject) v);
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            }
            json.put(e.getKey(), v);
        }
        return json;
    }
}
