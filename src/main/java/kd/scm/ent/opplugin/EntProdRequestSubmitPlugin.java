/*
 * Handles operations on request bills (ent_prodrequest), with real work only for submit in the
 * first hook. Before the transaction, every entry whose pricetype is A has its subentryentity rows
 * emptied. After the transaction, on submit, a pmm_prodaudit process is started for each bill. For
 * any operation key, the after hook then collects the entries whose product has status A, sets
 * cfmstatus to A on the stored bills, and copies taxprice, price and shopprice onto those products
 * (ent_prodmanage) through setCfmstatus and setProductTaxprice. onPreparePropertys supplies the
 * fields these hooks read.
 */
package kd.scm.ent.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.ent.opplugin.validator.EntProdProtocolValidator;
import kd.scm.ent.opplugin.validator.EntProdRequestBarcodeValidator;
import kd.scm.ent.opplugin.validator.EntProdRequestProtocolUniqueValidator;
import kd.scm.ent.opplugin.validator.EntProdRequestProtocolValidator;
import kd.scm.ent.opplugin.validator.EntProdRequestSubmitValidator;

public class EntProdRequestSubmitPlugin extends AbstractOperationServicePlugIn{
	/**
	 * Used only to record the error details of a failed product save in setProductTaxprice.
	 */
	private static Log log = LogFactory.getLog(EntProdRequestSubmitPlugin.class);
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] objs = e.getDataEntities();
		if(objs.length == 0) {
			return;
		}
		// The key is compared without regard to case, and any other key leaves the entities
		// untouched.
		if("submit".equalsIgnoreCase(key)) {
			for (DynamicObject obj : objs) {
				Long id = obj.getLong("id");
				// A zero id marks a bill not yet saved. The hook sets that bill's confirm status to
				// A and stops, so bills after it in the batch are not touched.
				if(id == 0) {
					obj.set("cfmstatus", "A");
					return;
				}else {
					// Only reached for bills with a nonzero id, so only bills that are already
					// stored are trimmed.
					DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entryentity");
					for(DynamicObject row : entrys) {
						// For entries with price type A, the sub-entry rows are cleared and the
						// emptied collection is set back on the row, so none of those rows are
						// submitted with the bill.
						if("A".equals(row.getString("pricetype"))) {
							DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
							subentryentity.clear();
							row.set("subentryentity", subentryentity);
						}
					}
				} 
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		
		// This runs outside the operation transaction. A process is started with the submit
		// event for each data entity, keyed by its id.
		if (StringUtils.equals(operationKey, "submit")) {
			for (DynamicObject obj : e.getDataEntities()) {
				Object id = obj.get("id");
				// 触发工作流
				WorkflowServiceHelper.tryTriggerProcess(id.toString(), "submit", "pmm_prodaudit", null);
			}
		}
		// From here on, the code is not guarded by the submit check and runs for whatever
		// operation key reaches this hook.
		DynamicObject[] objs = e.getDataEntities();
		// The capacity is the entity count divided by 0.75 and truncated, so 3 entities give 4,
		// which is enough for one id per entity without growing.
		List<Long> ids = new ArrayList<>((int)(objs.length / .75));
		// Maps a product id to the request entry that refers to it; if several entries in the
		// batch share a product, the last one visited supplies the prices.
		HashMap<Long, DynamicObject> goodsMap = new HashMap<>();
		for (DynamicObject obj : objs) {
			long id = obj.getLong("id");
			DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry : entries) {
				DynamicObject goods = entry.getDynamicObject("goods");
				// Entries with no product, or whose loaded product status is not A, add no prices.
				if(goods == null || !"A".equals(goods.getString("status"))) {
					continue;
				}
				goodsMap.put(goods.getLong("id"), entry);
			}
			// The entries are mapped before this test, but a zero id sets cfmstatus in memory and
			// returns, so setCfmstatus is not called for any bill in the batch.
			if(id == 0) {
				obj.set("cfmstatus", "A");
				return;
			}else {
				ids.add(id);
			}
		}
		// Only nonzero ids reach this call, one per data entity.
		setCfmstatus(ids,goodsMap);
	}


	/**
	 * Reloads the bills by id with only cfmstatus and the entry products, sets cfmstatus to A on
	 * each, and saves them. Product prices are written first, and a price save whose result
	 * reports failure is only logged, so the bill save still follows.
	 */
	public void setCfmstatus(List<Long> ids,HashMap<Long,DynamicObject> goodsMap) {
		QFilter filter = new QFilter("id", QCP.in, ids);
		QFilter[] filters= new QFilter[]{filter};
		// Works on fresh copies, not on the operation's entities, because this runs after the
		// transaction has finished.
		DynamicObject[] requests = BusinessDataServiceHelper.load("ent_prodrequest", "cfmstatus,entryentity.goods", filters);
		for (DynamicObject request : requests) {
			request.set("cfmstatus", "A");
		}
		setProductTaxprice(goodsMap);
		SaveServiceHelper.save(requests);
	}
	
	/**
	 * Loads the products keyed in goodsMap with all header fields plus the protocolentry fields
	 * chosen by DynamicObjectUtil, overwrites their three price fields from the matching request
	 * entry, and saves them through the platform save operation instead of a direct save.
	 */
	public void setProductTaxprice(HashMap<Long,DynamicObject> goodsMap) {
		QFilter idFilter = new QFilter("id",QCP.in , goodsMap.keySet());
		QFilter statusFilter = new QFilter("status" ,QCP.equals , "A");
		// Status A is tested again on the stored product, so a product whose status has changed
		// since the bill was loaded is skipped even though goodsMap holds an entry for it.
		QFilter[] goodsfilters = new QFilter[]{idFilter.and(statusFilter)};
		String selectors = DynamicObjectUtil.getSelectfields("ent_prodmanage",false);
		selectors = DynamicObjectUtil.getEntrySelectfields(selectors, "ent_prodmanage", "protocolentry",false);
		DynamicObject[] goodses = BusinessDataServiceHelper.load("ent_prodmanage",selectors, goodsfilters);
		for(DynamicObject goods : goodses) {
			DynamicObject billGoods = goodsMap.get(goods.getLong("id"));
			if(billGoods != null) {
				goods.set("taxprice", billGoods.get("taxprice"));
				goods.set("price", billGoods.get("price"));
				goods.set("shopprice", billGoods.get("shopprice"));
			}
		}
		// When no product matches, no save operation is run.
		if (goodses.length > 0) {
			OperateOption option = OperateOption.create();
			// Both option values are passed as strings, "true" and "false", to the ent_prodmanage
			// save operation.
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict",String.valueOf(false));
			OperationResult saveOpRes = OperationServiceHelper.executeOperate("save", "ent_prodmanage", goodses, option);
			// A failed result does not throw here; its error and validation details are only
			// logged at info level.
			if (!saveOpRes.isSuccess()) {
				log.info(ExceptionUtil.getErrorInfoDetails(saveOpRes.getAllErrorOrValidateInfo()));
			}
		}
	}
	
	/**
	 * Five validators are registered in this order for every operation bound to this plugin.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new EntProdRequestSubmitValidator());
		e.addValidator(new EntProdRequestProtocolValidator());
		e.addValidator(new EntProdProtocolValidator());
		e.addValidator(new EntProdRequestProtocolUniqueValidator());
		e.addValidator(new EntProdRequestBarcodeValidator());
	}
	
	/**
	 * The hooks read entryentity.goods.status, entryentity.pricetype, the three entry prices and
	 * subentryentity from these fields; any field left out would be absent from the data entities.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("goods");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("cfmstatus");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("protocolid");
		e.getFieldKeys().add("protocolid.differentarea");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("protocolid.billno");
		e.getFieldKeys().add("protocolid.name");
		e.getFieldKeys().add("protocolid.protocolstatus");
		e.getFieldKeys().add("entryentity.goods");
		e.getFieldKeys().add("entryentity.goods.name");
		e.getFieldKeys().add("entryentity.goods.status");
		e.getFieldKeys().add("entryentity.class");
		e.getFieldKeys().add("entryentity.taxprice");
		e.getFieldKeys().add("entryentity.price");
		e.getFieldKeys().add("entryentity.shopprice");
		e.getFieldKeys().add("entryentity.protocolentry");
		e.getFieldKeys().add("entryentity.goods.number");
		e.getFieldKeys().add("entryentity.goods.thumbnail");
		e.getFieldKeys().add("entryentity.priceeffectdate");
		e.getFieldKeys().add("entryentity.priceinvaliddate");
        e.getFieldKeys().add("subentryentity.qtyfrom");
        e.getFieldKeys().add("entryentity.pricetype");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("entryentity.barcode");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("entryentity.protocolentry.purplanid.id");
	}
}
