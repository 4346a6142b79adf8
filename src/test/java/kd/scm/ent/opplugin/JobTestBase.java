package kd.scm.ent.opplugin;

import java.util.List;

import org.junit.Before;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.Imports;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * Runs jobs as the host does: an empty store, user 7 of business partner 500, operations through the
 * registry. JSON text may use single quotes.
 */
public abstract class JobTestBase {

	@Before
	public void emptyStore() {
		ORM.clear();
		RequestContext.set(new RequestContext(7L, 500L));
	}

	protected static JSONObject json(String text) {
		return JSON.parseObject(text.replace('\'', '"'), Feature.OrderedField);
	}

	/** Fills the store: {'entity': [records]}. */
	protected static void store(String text) {
		ORM.fill(json(text));
	}

	protected static OperationResult run(String operation, String entity, Object... pksOrObjects) {
		return OperationServiceHelper.executeOperate(operation, entity, pksOrObjects, OperateOption.create());
	}

	/** A new record of the entity from JSON, as a run file's objects. */
	protected static DynamicObject record(String entity, String text) {
		return ORM.toRecord(entity, json(text));
	}

	protected static DynamicObject load(String entity, long id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	protected static String messages(OperationResult result) {
		return ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
	}

	/** Imports the rows (a JSON array); the logger gets the messages by row. */
	protected static ApiResult importRows(String entity, String rows, ImportLogger logger) {
		List<JSONObject> list = JSON.parseArray(rows.replace('\'', '"')).toJavaList(JSONObject.class);
		return Imports.run(entity, list, logger);
	}
}
