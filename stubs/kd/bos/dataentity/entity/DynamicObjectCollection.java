// Stand-in of the host platform's DynamicObjectCollection: the entry rows of a record, or query rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;

    /** Rows of the entry (or entity) with that name. */
    public DynamicObjectCollection(String name) {
        this.type = new DynamicObjectType(name);
    }

    /** Adds a new empty row and gives it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
