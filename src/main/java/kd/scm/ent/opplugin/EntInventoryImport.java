/*
 * Checks each imported inventory row before it is saved and fills its reference fields from the
 * matching goods record. beforeImportData first rejects a row whose goods name or number already
 * appears in ent_inventory. It then looks the goods up in ent_prodmanage among the business
 * partners from BizPartnerUtil and copies its category, unit, supplier and business-partner ids
 * into the row. A row is rejected by adding a localized log entry and returning false.
 */
package kd.scm.ent.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 导入库存验证，数据处理插件
 */
public class EntInventoryImport implements IImportPlugin {

	private static final Log logger = LogFactory.getLog(EntInventoryImport.class);

	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
			List<ImportLogger.ImportLog> importlogs) {

		boolean flag = true;

		Object goods = data.get("goods");
		ImportLogger.ImportLog importLog;
		DynamicObject goodsFull = null;

		//校验，本商品在库存列表是否已经存在了
		Set<Long> pkIds = new HashSet<>();
		// Only a JSON object goods value is checked. Any other value leaves pkIds empty and
		// goodsFull null, so the row ends in the not-found branch and is rejected.
		if (goods instanceof JSONObject) {
			pkIds.addAll(checkGoodsInv((JSONObject) goods));
		}
		// Any existing inventory id rejects the row at once, before the goods lookup or any field
		// filling.
		if (pkIds.size() > 0) {
			importLog = new ImportLogger.ImportLog("id", ResManager.loadKDString(
					"\u672c\u5546\u54c1\u5df2\u7ecf\u5728\u5e93\u5b58\u5217\u8868\u5b58\u5728\uff0c\u8bf7\u4f7f\u7528\u5e93\u5b58\u8c03\u6574\u4fee\u6539\u5e93\u5b58\u91cf\u3002", "EntInventoryImport_0",
					"scm-ent-opplugin", new Object[0]));
			importlogs.add(importLog);
			return false;
		}

		//根据名称或编码查询商品信息
		if (goods instanceof JSONObject) {
			goodsFull = checkGoods((JSONObject) goods);
		}
		if (goodsFull != null) {
			//商品分类，单位，商家信息填充
			Long category_id = goodsFull.getLong("category_id");
			// Each reference field is written as a one-entry map holding only the id taken from
			// the loaded goods record.
			Map<String, Object> classData = new HashMap<>(1);
			classData.put("id", category_id);
			data.put("goodsclass", classData);

			Long unit_id = goodsFull.getLong("unit_id");
			Map<String, Object> unitData = new HashMap<>(1);
			unitData.put("id", unit_id);
			data.put("unit", unitData);

			Long bizpartner_id = goodsFull.getLong("bizpartner_id");
			Long supplier_id = goodsFull.getLong("supplier_id");
			Map<String, Object> supplierData = new HashMap<>(1);
			Map<String, Object> bizPartnerData = new HashMap<>(1);
			supplierData.put("id", supplier_id);
			data.put("supplier", supplierData);
			bizPartnerData.put("id", bizpartner_id);
			data.put("bizpartner", bizPartnerData);
		} else {
			importLog = new ImportLogger.ImportLog("id", ResManager.loadKDString(
					"\u7cfb\u7edf\u4e2d\u6ca1\u6709\u8be5\u5546\u54c1\u6216\u8005\u4f60\u7684\u516c\u53f8\u672a\u6ce8\u518c\u8be5\u5546\u54c1\uff0c\u4e0d\u5141\u8bb8\u5bfc\u5165\u5e93\u5b58\u3002", "EntInventoryImport_1",
					"scm-ent-opplugin", new Object[0]));
			importlogs.add(importLog);
			flag = false;
		}
		return flag;
	}

	/**
	 * 根据填写进来的存放物数据，查询商品数据
	 *
	 * @param goods 填写过来的存放物数据
	 * @return 商品数据
	 */
	private DynamicObject checkGoods(JSONObject goods) {

		// The search is limited to goods whose bizpartner is among BizPartnerUtil's ids. Name and
		// number are ANDed on top when present, so a row giving both must match both.
		QFilter qFilter = new QFilter("bizpartner", "in", BizPartnerUtil.getBizPartnerIds());
		if (goods.containsKey("name")) {
			qFilter.and(new QFilter("name", "=", goods.getString("name")));
		}
		if (goods.containsKey("number")) {
			qFilter.and(new QFilter("number", "=", goods.getString("number")));
		}
		List<Long> pkIds = new ArrayList<>(1);
		try (DataSet dataSet = QueryServiceHelper
				.queryDataSet("EntInventoryImport", "ent_prodmanage", "id", new QFilter[]{qFilter}, "id", 1)) {
			dataSet.forEach(row -> pkIds.add(row.getLong("id")));
		}
		DynamicObject prodManage = null;
		if (!pkIds.isEmpty()) {
			prodManage = BusinessDataServiceHelper.loadSingle(pkIds.get(0), "ent_prodmanage");
		}
		return prodManage;
	}

	/**
	 * 根据填写进来的存放物数据，查询库存表是否有相同的商品数据
	 *
	 * @param goods 填写过来的存放物数据
	 * @return 库存数据id集合
	 */
	private Set<Long> checkGoodsInv(JSONObject goods) {

		QFilter qFilter = null;
		// Unlike checkGoods, the number condition replaces the name condition when both keys are
		// present, so only the number is matched.
		if (goods.containsKey("name")) {
			qFilter = new QFilter("goods.name", "=", goods.getString("name"));
		}
		if (goods.containsKey("number")) {
			qFilter = new QFilter("goods.number", "=", goods.getString("number"));
		}
		Set<Long> pkIds = new HashSet<>();
		try (DataSet dataSet = QueryServiceHelper
				.queryDataSet("EntInventoryImport", "ent_inventory", "id", new QFilter[]{qFilter}, "id")) {
			dataSet.forEach(row -> pkIds.add(row.getLong("id")));
		}
		return pkIds;
	}

}
