/*
 * Creates one product pool per product and links each product back to the pool that carries it.
 * addNoProtocolProdPool saves the new pools and returns only the ids that saved, and those ids are
 * what addProdEntry expects next. addProdEntry maps each loaded pool's goods id to its pool id,
 * then adds a protocol entry to every matching product before saving all of them.
 */
package kd.scm.ent.business.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.ent.business.service.EntProdPoolCommandService;

/**
 * @description 商品池命令服务实现
 */
public class EntProdPoolCommandServiceImpl implements EntProdPoolCommandService {

	@Override
	public List<Object> addNoProtocolProdPool(DynamicObject[] products) {
		DynamicObject[] prodPools = new DynamicObject[products.length];
		for (int i = 0; i < products.length; i++) {
			// 无协议的商品池，只关联商品
			prodPools[i] = BusinessDataServiceHelper.newDynamicObject("ent_prodpool");
			prodPools[i].set("goods_id", products[i].getPkValue());
		}
		// A pool whose save fails is left out of the returned ids, so addProdEntry later gives its
		// product no entry.
		return OperationServiceHelper.executeOperate("save", "ent_prodpool", prodPools, OperateOption.create())
				.getSuccessPkIds();
	}

	@Override
	public void addProdEntry(List<Object> poolIds, DynamicObject[] products) {
		DynamicObject[] prodPools = BusinessDataServiceHelper.load("ent_prodpool", "id,goods",
				new QFilter[]{new QFilter("id", "in", poolIds)});
		Map<Long, Long> goodsAndPoolMap = new HashMap<>(prodPools.length);
		for (DynamicObject prodPool : prodPools) {
			// If two loaded pools carry the same goods, the later one overwrites the earlier in
			// the map.
			goodsAndPoolMap.put(prodPool.getLong("goods_id"), prodPool.getLong("id"));
		}
		for (DynamicObject product : products) {
			Long poolId = goodsAndPoolMap.get(product.getLong("id"));
			// A product with no pool among the given ids gets no entry but is still saved below.
			if (poolId != null) {
				DynamicObject entry = product.getDynamicObjectCollection("protocolentry").addNew();
				entry.set("prodpool_id", poolId);
			}
		}
		SaveServiceHelper.save(products);
	}
}
