// Stand-in of the host platform's OperationServiceHelper: runs an operation as the registry
// (operations.properties) binds it: plugins, validators, the transaction events and the operation's
// own effect on the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import host.Registry;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class OperationServiceHelper {
    private static final List<String> STATUS_OPERATIONS = Arrays.asList("submit", "audit", "unsubmit", "unaudit");
    private static final List<String> STATUS_VALUES = Arrays.asList("B", "C", "A", "A");

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pksOrObjects,
            OperateOption option) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<DynamicObject> entities = new ArrayList<>();
        for (Object pkOrObject : pksOrObjects) {
            DynamicObject obj = pkOrObject instanceof DynamicObject ? (DynamicObject) pkOrObject
                    : BusinessDataServiceHelper.loadSingle(pkOrObject, entity);
            if (obj != null) {
                entities.add(obj);
            }
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        List<AbstractValidator> registered = new ArrayList<>();
        for (Object instance : Registry.instances(entity + "." + operationKey)) {
            if (instance instanceof AbstractOperationServicePlugIn) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instance;
                plugin.setOption(opOption);
                plugin.onPreparePropertys(new PreparePropertysEventArgs());
                AddValidatorsEventArgs args = new AddValidatorsEventArgs();
                plugin.onAddValidators(args);
                validators.addAll(args.getValidators());
                plugins.add(plugin);
            } else {
                registered.add((AbstractValidator) instance);
            }
        }
        validators.addAll(registered);

        ExtendedDataEntity[] extended = entities.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : validators) {
            validator.setDataEntities(extended);
            validator.preparePropertys();
            validator.validate();
            for (Object[] message : validator.getMessages()) {
                result.fail((String) message[1]);
                if (message[0] != null) {
                    failed.add(((ExtendedDataEntity) message[0]).getDataEntity());
                }
            }
        }
        DynamicObject[] valid = entities.stream().filter(obj -> !failed.contains(obj)).toArray(DynamicObject[]::new);
        if (valid.length == 0) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.fail(before.getCancelMessage());
                return result;
            }
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, valid);
        plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
        // A plugin that throws after this line leaves the saved changes in the store, while the
        // platform runs the begin event, the operation and the end event in one database
        // transaction that is rolled back.
        DynamicObject[] done = effect(operationKey, entity, valid, opOption, result);
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, done);
        plugins.forEach(plugin -> plugin.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(operationKey, done);
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(after));
        return result;
    }

    /** The operation's own effect on the store; gives the data entities that went through. */
    private static DynamicObject[] effect(String operationKey, String entity, DynamicObject[] objs,
            OperateOption option, OperationResult result) {
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject obj : objs) {
            if ("delete".equals(operationKey)) {
                String referrer = referrer(entity, obj, option);
                if (referrer != null) {
                    result.fail(entity + " " + obj.getPkValue() + " is referenced by " + referrer + " and cannot be deleted.");
                    continue;
                }
                ORM.remove(entity, obj.getPkValue());
            } else {
                int status = STATUS_OPERATIONS.indexOf(operationKey);
                if (status >= 0) {
                    obj.set(obj.getValues().containsKey("billstatus") ? "billstatus" : "status", STATUS_VALUES.get(status));
                } else if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
                    obj.set("enable", "enable".equals(operationKey) ? "1" : "0");
                } else if ("outworkflow".equals(operationKey)) {
                    WorkflowServiceHelper.endProcess(obj.getPkValue());
                }
                ORM.save(obj);
            }
            done.add(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return done.toArray(new DynamicObject[0]);
    }

    /**
     * When option checkrefentityids names the entity, the first stored record that holds the
     * record's id, unless option ignorerefentityids names that record's entity; else null.
     */
    private static String referrer(String entity, DynamicObject obj, OperateOption option) {
        if (!tables(option.getVariableValue("checkrefentityids")).contains(Registry.tableOf(entity))) {
            return null;
        }
        Set<String> ignored = tables(option.getVariableValue("ignorerefentityids"));
        long id = ((Number) obj.getPkValue()).longValue();
        for (DynamicObject rec : ORM.all()) {
            String recEntity = rec.getDynamicObjectType().getName();
            if (!ignored.contains(Registry.tableOf(recEntity)) && !obj.getPkValue().equals(rec.getPkValue()) && holds(rec, id)) {
                return recEntity + " " + rec.getPkValue();
            }
        }
        return null;
    }

    private static Set<String> tables(String entities) {
        Set<String> tables = new HashSet<>();
        for (String name : entities == null ? new String[0] : entities.split(",")) {
            tables.add(Registry.tableOf(name.trim()));
        }
        return tables;
    }

    private static boolean holds(DynamicObject obj, long id) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof Long && (Long) v == id
                    || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).stream().anyMatch(row -> holds(row, id))) {
                return true;
            }
        }
        return false;
    }
}
