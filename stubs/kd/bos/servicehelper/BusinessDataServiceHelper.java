// Stand-in of the host platform's BusinessDataServiceHelper: loads whole records from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** Whole records: the selectors are not used to trim. */
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        return QueryServiceHelper.records(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] found = load(entity, null, new QFilter("id", "=", pk).toArray());
        return found.length > 0 ? found[0] : null;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return ORM.create().newDynamicObject(entity);
    }

    /** The stand-in has no cache: nothing to clear. */
    public static void removeCache(DynamicObjectType type) {
    }
}
