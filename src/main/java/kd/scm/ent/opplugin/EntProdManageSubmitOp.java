/*
 * Handles submission of products that have no protocol. It names the fields the operation and its
 * barcode validator need. After the transaction it creates product pools for the submitted
 * products, adds their product entries, then links each pool back to its product. The linking step
 * reads products from the database by id instead of using the in-memory entities, so it sees the
 * pool ids as stored on each protocol entry.
 */
package kd.scm.ent.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.ent.business.service.EntProdPoolCommandService;
import kd.scm.ent.business.service.impl.EntProdPoolCommandServiceImpl;
import kd.scm.ent.opplugin.validator.EntProdManageBarcodeValidator;

/**
 * @description 商品维护提交(非协议)插件类
 */
public class EntProdManageSubmitOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Fields added here are loaded onto the operation's data entities; later reads such as
		// barcode, supplier or protocolentry.prodpool depend on them.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("taxrateid");
		fieldKeys.add("taxprice");
		fieldKeys.add("taxrate");
		fieldKeys.add("price");
		fieldKeys.add("createorg");
		fieldKeys.add("unit");
		fieldKeys.add("status");
		fieldKeys.add("protocolentry.protocol");
		fieldKeys.add("protocolentry.prodpool");
		fieldKeys.add("barcode");
		fieldKeys.add("supplier");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Calling super first keeps the base class's validators; the barcode validator is added
		// after them.
		super.onAddValidators(e);
		e.addValidator(new EntProdManageBarcodeValidator());
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// 非协议商品提交逻辑：将商品加入商品池
		createNewProdPool(e.getDataEntities());
		
		// 将商品池与商品关联
		this.addProdPoolRelate(e.getDataEntities());
	}
	
	/**
	 * 创建一个新的商品池
	 * 
	 * @param dataEntities 商品
	 */
	private void createNewProdPool(DynamicObject[] dataEntities) {
		EntProdPoolCommandService prodPoolCommandService = new EntProdPoolCommandServiceImpl();
		// The second call takes the primary keys returned by the first, so it must run after the
		// pools are created.
		List<Object> successPkIds = prodPoolCommandService.addNoProtocolProdPool(dataEntities);
		prodPoolCommandService.addProdEntry(successPkIds, dataEntities);
	}
	
	private void addProdPoolRelate(DynamicObject[] dataEntities){
		//针对每个商品的商品池进行关联 获取商品跟商品池的ID 
		Set<Long> prodIds = new HashSet<>(dataEntities.length);
		for (DynamicObject dynamicObject : dataEntities) {
			prodIds.add(dynamicObject.getLong("id"));
		}
		DynamicObjectCollection prods = QueryServiceHelper.query("ent_prodmanage","id,protocolentry.prodpool prodpool", new QFilter[]{new QFilter("id", "in", prodIds)});
		Map<Long,Long> prodPoolAndProdMap = new HashMap<>(dataEntities.length);
		for (DynamicObject prod:prods){
			// The map is keyed by pool id and the query gives one row per protocol entry, so if
			// two products share a pool the later row wins.
			prodPoolAndProdMap.put(prod.getLong("prodpool"),prod.getLong("id"));
		}
		DynamicObject[] prodPools = BusinessDataServiceHelper.load("ent_prodpool", "id,goods", new QFilter[]{new QFilter("id", "in", prodPoolAndProdMap.keySet())});
		for (DynamicObject prodPool :prodPools){
			prodPool.set("goods_id",prodPoolAndProdMap.get(prodPool.getLong("id")));
		}
		SRMStoreDataTraceHelper.saveStoreData(prodPools);
	}
}
