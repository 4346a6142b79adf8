// Stand-in of the host platform's Row: one row of a DataSet, read by field alias.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public Long getLong(String field) {
        return get(field) == null ? null : values.getLong(field);
    }

    public Integer getInteger(String field) {
        return get(field) == null ? null : values.getInt(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return get(field) == null ? null : values.getBigDecimal(field);
    }
}
