// Stand-in of the host platform's DynamicObject: a record or entry row, its entity and an ordered
// map of property to value. A reference to another record is held as that record's id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The host's view of the values, in order. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.contains(".")) {
            String[] steps = name.split("\\.");
            Object cur = this;
            for (int i = 0; i < steps.length; i++) {
                if (cur instanceof Number) {
                    if (i == steps.length - 1 && "id".equals(steps[i])) {
                        return cur;
                    }
                    cur = ORM.find(((Number) cur).longValue());
                }
                if (!(cur instanceof DynamicObject)) {
                    return null;
                }
                cur = ((DynamicObject) cur).get(steps[i]);
            }
            return cur;
        }
        if (name.endsWith("_id")) {
            return idOf(get(name.substring(0, name.length() - 3)));
        }
        // An unknown name gives null in this stub, while the platform's DynamicObject throws for a
        // property its type lacks.
        return null;
    }

    /** The id a value stands for: a record's pk or the number itself. */
    public static Object idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? value : null;
    }

    public void set(String name, Object value) {
        if (value instanceof Integer || value instanceof Short) {
            value = ((Number) value).longValue();
        }
        if (name.endsWith("_id") && !values.containsKey(name)) {
            values.put(name.substring(0, name.length() - 3), idOf(value));
        } else {
            values.put(name, value);
        }
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || "".equals(v) ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String text = v.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ORM.find(((Number) v).longValue());
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(name);
        values.put(name, rows);
        return rows;
    }
}
