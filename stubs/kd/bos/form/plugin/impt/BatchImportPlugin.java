// Stand-in of the host platform's BatchImportPlugin: beforeSave, then save, which runs the save
// operation on each bill as a record.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {
    private String entity;

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Saves each bill by the save operation; the data holds one map a bill with its success. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Map<String, Object>> bills = new ArrayList<>();
        for (ImportBillData bill : rowdatas) {
            DynamicObject record = ORM.toRecord(entity, bill.getData());
            OperationResult result = OperationServiceHelper.executeOperate("save", entity, new Object[]{record},
                    OperateOption.create());
            Map<String, Object> billResult = new HashMap<>();
            billResult.put("rowNum", bill.getStartRowIndex());
            billResult.put("success", result.isSuccess());
            bills.add(billResult);
            if (!result.isSuccess()) {
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    logger.log(bill.getStartRowIndex(), info.getMessage());
                }
                logger.fail();
            }
        }
        ApiResult apiResult = new ApiResult();
        apiResult.setData(bills);
        return apiResult;
    }

    /** The host's import run of an entity's bills. */
    public ApiResult importBills(String entity, List<ImportBillData> bills, ImportLogger logger) {
        this.entity = entity;
        beforeSave(bills, logger);
        return save(bills, logger);
    }
}
