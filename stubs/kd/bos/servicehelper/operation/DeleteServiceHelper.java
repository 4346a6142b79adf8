// Stand-in of the host platform's DeleteServiceHelper: removes the matching records from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject rec : QueryServiceHelper.records(entity, filters)) {
            count += ORM.remove(entity, rec.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
