/*
 * Unaudits request bills. Before the transaction, each bill's cfmstatus is set to E. The bills the
 * workflow service reports as in process are gathered, and a single outworkflow operation on
 * pmm_prodaudit is then run for that whole set.
 */
package kd.scm.ent.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 商品发布_反审核，修改确认状态并撤销工作流
 *
 */
public class EntProdRequestUnAuditPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // cfmstatus has to be loaded so that the value set before the transaction is part of what
        // the operation saves.
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        Set<Long> workFlowIdSet = new HashSet<>();
        for (DynamicObject info : objs) {
            // The status is set on every bill, whether or not it has a running process.
            info.set("cfmstatus", "E");
            // The process check takes the id as a string, while the set keeps it as a Long for the
            // operation call.
            if (WorkflowServiceHelper.inProcess(info.getString("id"))) {
                workFlowIdSet.add(info.getLong("id"));
            }
        }

        //撤销工作流
        if (!workFlowIdSet.isEmpty()) {
            // Only reached when at least one bill is in process; the Long ids go to the operation
            // as an Object array, with isStrict passed as the string "false".
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            OperationResult operationResult = OperationServiceHelper.executeOperate("outworkflow", "pmm_prodaudit",
                    workFlowIdSet.toArray(), option);
            CommonUtil.check(operationResult);
        }
    }
}
