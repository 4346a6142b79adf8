/*
 * After listing requests are deleted, any good on their entry rows whose status is "A" is itself
 * deleted from ent_prodmanage through the delete operation. Goods with any other status, and rows
 * without goods, are left as they are. A failed delete is only logged and does not raise an error
 * here.
 */
package kd.scm.ent.opplugin.delete;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 上架申请单删除操作插件。
 */
public class EntProdRequestDeletePlugin extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(EntProdRequestDeletePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The goods status is loaded because afterExecuteOperationTransaction picks goods by it.
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("entryentity.goods.status");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> goodIds = new ArrayList<Long>(1024);
        for (DynamicObject info : dataEntities) {
            DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryCol) {
                DynamicObject good = row.getDynamicObject("goods");

                // The null check skips rows that have no goods. A good that appears on several
                // rows is added once for each of those rows.
                if (null != good && "A".equals(good.getString("status"))) {
                    goodIds.add(good.getLong("id"));
                }
            }
        }
        if (goodIds.size() > 0) {
            deleteSaveGoods(goodIds);
        }
    }

    private void deleteSaveGoods(List<Long> goodIds) {
        if (goodIds.size() > 0) {
            OperateOption deleteOption = OperateOption.create();
            // The delete runs with isStrict set to "false" and ishasright set to "true", passed as
            // string option values.
            deleteOption.setVariableValue("isStrict", "false");
            deleteOption.setVariableValue("ishasright", "true");
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "ent_prodmanage",
                    goodIds.toArray(), deleteOption);
            // On failure, the error and validation details are written to the log and the method
            // returns normally.
            if (!deleteResult.isSuccess()) {
                log.error(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
            }
        }
    }
}
