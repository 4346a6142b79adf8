/*
 * Submitting a supplier request first resets the request and fills it from its supplier, then
 * marks the supplier and starts approval. Inside the transaction, each request has its suggestion
 * cleared and cfmstatus set to "A". Its linkman and phone are copied from the supplier, and its
 * group is taken from bd_suppliergroupdetail rows under the standard numbered JBFLBZ. After the
 * transaction, the linked bd_supplier records get mallstatus "A", and for the operation key submit
 * a workflow is tried for each request.
 */
package kd.scm.ent.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class EntSupRequestSubmitPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make the framework load the request fields that the two transaction steps
        // read and write.
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("supplier.id");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("linkman");
        e.getFieldKeys().add("phone");
        e.getFieldKeys().add("suggestion");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // An empty batch returns early, so no query is built from an empty id set.
        if (objs.length == 0) return;

        // 供应商ID
        Set<Long> supplierIdSet = new HashSet<>(objs.length);
        for (DynamicObject obj : objs) {
            // Each request is expected to have a supplier; its id is gathered so that all group
            // details are loaded in one query.
            supplierIdSet.add(obj.getDynamicObject("supplier").getLong("id"));
        }
        //供应商分组明细
        DynamicObject[] supplierGroupDetailArray = BusinessDataServiceHelper.load("bd_suppliergroupdetail",
                "id,standard,group,supplier", new QFilter[]{new QFilter("supplier", QCP.in, supplierIdSet)});
        //供应商分组集合
        Map<Long, Long> supplierIdAndGroupIdMap = new HashMap<>(supplierGroupDetailArray.length);
        DynamicObject standard;
        for (DynamicObject supplierGroupDetail : supplierGroupDetailArray) {
            standard = supplierGroupDetail.getDynamicObject("standard");
            // Only details under the JBFLBZ standard go into the map; if one supplier had several
            // such rows, the last one loaded would win.
            if ("JBFLBZ".equals(standard.getString("number"))) {
                supplierIdAndGroupIdMap.put(supplierGroupDetail.getDynamicObject("supplier")
                        .getLong("id"), supplierGroupDetail.getDynamicObject("group").getLong("id"));
            }
        }

        for (DynamicObject obj : objs) {
            // The suggestion is cleared and cfmstatus is reset to "A" on every submit, whatever
            // the earlier values were.
            obj.set("suggestion", "");
            obj.set("cfmstatus", "A");
            DynamicObject supplier = obj.getDynamicObject("supplier");
            //供应商分组
            Long groupId = supplierIdAndGroupIdMap.get(supplier.getLong("id"));
            // A supplier with no JBFLBZ detail leaves the request's group unchanged.
            if (groupId != null) {
                obj.set("group", groupId);
            }
            obj.set("linkman", supplier.getString("linkman"));
            // The phone comes from the supplier's bizpartner_phone field.
            obj.set("phone", supplier.getString("bizpartner_phone"));
        }
    }



    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        if (objs.length == 0) return;

        Set<Long> supplierIdSet = new HashSet<Long>(objs.length);
        // 回写供应商商城状态为“A”
        for (DynamicObject obj : objs) {
            // The supplier id is read through the dotted key supplier.id, which onPreparePropertys
            // loads.
            supplierIdSet.add(obj.getLong("supplier.id"));
            updateSupplier(supplierIdSet);
        }
        // The workflow is tried only for operation key "submit", once for each data entity's id.
        if (StringUtils.equals(e.getOperationKey(), "submit")) {
            for (DynamicObject obj : objs) {
                Object id = obj.get("id");
                // The request id is passed as a string, with intoworkflow and pmm_supplieraudit as
                // the other arguments and null for the last.
                WorkflowServiceHelper.tryTriggerProcess(id.toString(), "intoworkflow", "pmm_supplieraudit", null);
            }
        }
    }

    /**
     * Null or empty input returns at once, and so does a query that finds no suppliers.
     */
    private void updateSupplier(Set<Long> supplierIds) {
        if (supplierIds == null || supplierIds.isEmpty()) {
            return;
        }
        DynamicObject[] supplierObjs = BusinessDataServiceHelper.load("bd_supplier", "mallstatus",
                new QFilter[]{new QFilter("id", QCP.in, supplierIds)});
        if (supplierObjs.length == 0) {
            return;
        }
        for (DynamicObject supplierObj : supplierObjs) {
            supplierObj.set("mallstatus", "A");
        }
        // The type of the first loaded record is used for the whole save, since all the records
        // come from bd_supplier.
        SaveServiceHelper.save(supplierObjs[0].getDynamicObjectType(), supplierObjs);
    }

}
