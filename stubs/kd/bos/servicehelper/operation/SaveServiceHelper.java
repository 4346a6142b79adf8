// Stand-in of the host platform's SaveServiceHelper: stores the records as they are.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            ORM.save(obj);
        }
    }

    public static void save(DynamicObjectType type, DynamicObject[] objs) {
        save(objs);
    }
}
