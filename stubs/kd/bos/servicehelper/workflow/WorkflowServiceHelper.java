// Stand-in of the host platform's WorkflowServiceHelper: a started process is a wf_process record
// (businesskey, entity, event) until operation outworkflow ends it.
package kd.bos.servicehelper.workflow;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class WorkflowServiceHelper {
    private static final String PROCESS = "wf_process";

    public static void tryTriggerProcess(String businessKey, String event, String entity, Map<String, Object> variables) {
        DynamicObject process = ORM.create().newDynamicObject(PROCESS);
        process.set("businesskey", businessKey);
        process.set("entity", entity);
        process.set("event", event);
        ORM.save(process);
    }

    public static boolean inProcess(String businessKey) {
        return !QueryServiceHelper.records(PROCESS, new QFilter("businesskey", "=", businessKey).toArray()).isEmpty();
    }

    /** Ends the processes of a record. */
    public static void endProcess(Object businessKey) {
        DeleteServiceHelper.delete(PROCESS, new QFilter("businesskey", "=", String.valueOf(businessKey)).toArray());
    }
}
