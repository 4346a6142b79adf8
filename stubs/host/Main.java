// Stand-in host: the host's part of a run. Reads a run file, fills the store, sets the request
// context, runs the steps in order and prints each step's result, then the store as JSON.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        JSONObject run = JSON.parseObject(text, Feature.OrderedField);
        JSONObject context = run.getJSONObject("context");
        if (context != null) {
            RequestContext.set(new RequestContext(context.getLongValue("userId"), context.getLong("bizPartnerId")));
        }
        ORM.clear();
        if (run.getJSONObject("data") != null) {
            ORM.fill(run.getJSONObject("data"));
        }
        JSONArray steps = run.getJSONArray("steps");
        for (int i = 0; i < (steps == null ? 0 : steps.size()); i++) {
            JSONObject step = steps.getJSONObject(i);
            String entity = step.getString("entity");
            String operation = step.getString("operation");
            System.out.println("== step " + (i + 1) + ": " + entity + "." + operation);
            try {
                if ("import".equals(operation)) {
                    printImport(entity, step.getJSONArray("rows").toJavaList(JSONObject.class));
                } else {
                    printOperation(entity, operation, step);
                }
            } catch (RuntimeException e) {
                System.out.println("failure: " + e);
            }
        }
        System.out.println("== store");
        System.out.println(JSON.toJSONString(ORM.dump(), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    private static void printOperation(String entity, String operation, JSONObject step) {
        List<Object> targets = new ArrayList<>();
        if (step.getJSONArray("ids") != null) {
            step.getJSONArray("ids").forEach(id -> targets.add(Long.valueOf(id.toString())));
        }
        if (step.getJSONArray("objects") != null) {
            step.getJSONArray("objects").forEach(obj -> targets.add(ORM.toRecord(entity, (JSONObject) obj)));
        }
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, targets.toArray(),
                OperateOption.create());
        System.out.println((result.isSuccess() ? "success" : "failure") + ", ids that went through: " + result.getSuccessPkIds());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("  message: " + info.getMessage());
        }
    }

    private static void printImport(String entity, List<JSONObject> rows) {
        ImportLogger logger = new ImportLogger();
        ApiResult result = Imports.run(entity, rows, logger);
        for (String log : logger.getLogs()) {
            System.out.println("  log " + log);
        }
        System.out.println("  bills: " + JSON.toJSONString(result.getData()));
    }
}
