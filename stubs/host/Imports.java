// Stand-in host internals: an import run, as the host makes it, of rows into an entity through the
// import plugin the registry names (<entity>.import).
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Imports {

    private Imports() {
    }

    /** Imports the rows; the logger gets the messages by row, the result one map a row with its success. */
    public static ApiResult run(String entity, List<JSONObject> rows, ImportLogger logger) {
        Object plugin = Registry.instances(entity + ".import").get(0);
        if (plugin instanceof BatchImportPlugin) {
            List<ImportBillData> bills = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).putIfAbsent("rowNum", i + 1);
                bills.add(new ImportBillData(rows.get(i), i + 1));
            }
            return ((BatchImportPlugin) plugin).importBills(entity, bills, logger);
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean success = ((IImportPlugin) plugin).beforeImportData(rows.get(i), new HashMap<>(), logs);
            if (success) {
                OperationResult saved = OperationServiceHelper.executeOperate("save", entity,
                        new Object[]{ORM.toRecord(entity, rows.get(i))}, OperateOption.create());
                success = saved.isSuccess();
                saved.getAllErrorOrValidateInfo().forEach(info -> logs.add(new ImportLogger.ImportLog("save", info.getMessage())));
            }
            for (ImportLogger.ImportLog log : logs) {
                logger.log(i + 1, log.getMessage());
            }
            if (!success) {
                logger.fail();
            }
            Map<String, Object> result = new HashMap<>();
            result.put("rowNum", i + 1);
            result.put("success", success);
            results.add(result);
        }
        ApiResult apiResult = new ApiResult();
        apiResult.setData(results);
        return apiResult;
    }
}
