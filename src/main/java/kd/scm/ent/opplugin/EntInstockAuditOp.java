/*
 * On audit, each stock-in bill is turned into an inventory order, and all orders go in one call to
 * a pmm service method that modifies current goods inventory quantities. onPreparePropertys loads
 * the bill number, the header partners and the entry goods, quantities and unit that
 * beginOperationTransaction later reads. Each bill becomes one order tagged with the entity name
 * and the operation name submit. Each entry row becomes one SKU carrying that row's newqty plus
 * the bill's supplier and business partner.
 */
package kd.scm.ent.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

/**
 * 入库单审核
 */
public class EntInstockAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		List<String> filds = e.getFieldKeys();
		filds.add("billno");
		filds.add("supplier");
		filds.add("bizpartner");
		filds.add("biztype");
		filds.add("entryentity.goods");
		filds.add("entryentity.qty");
		filds.add("entryentity.newqty");
		filds.add("entryentity.availableqty");
		filds.add("entryentity.unit");
		filds.add("entryentity.goodsclass");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		// Every bill in this operation goes into a single parameter object, so the inventory
		// service is invoked once rather than once per bill.
		DynamicObject[] dataEntities = e.getDataEntities();
		//传递操作的参数
		GoodsInventoryHandleParam goodsInventoryHandleParam = new GoodsInventoryHandleParam();

		//获取单据的集合
		List<GoodsInventoryHandleOrder> goodsInventoryHandleOrders = new ArrayList<GoodsInventoryHandleOrder>(
				dataEntities.length);

		for (DynamicObject dynamicObject : dataEntities) {
			//组装goodsInventoryHandleOrder
			GoodsInventoryHandleOrder goodsInventoryHandleOrder = new GoodsInventoryHandleOrder();
			goodsInventoryHandleOrder.setBillNo(dynamicObject.getString("billno"));
			goodsInventoryHandleOrder.setEntityName("ent_instock");
			goodsInventoryHandleOrder.setOperationName("submit");//固定写法
			//获取单据中的sku信息，和入库单sku的集合
			DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
			List<GoodsInventoryHandleSku> goodsInventoryHandleSkus = new ArrayList<GoodsInventoryHandleSku>(
					entryEntity.size());
			for (DynamicObject entry : entryEntity) {
				GoodsInventoryHandleSku goodsInventoryHandleSku = new GoodsInventoryHandleSku();
				DynamicObject goods = entry.getDynamicObject("goods");
				// The quantity sent for a row is newqty, not qty.
				BigDecimal newqty = entry.getBigDecimal("newqty");//取本次入库的可用数量newqty

				goodsInventoryHandleSku.setGoodsId(goods.getLong("id"));
				goodsInventoryHandleSku.setGoodsNumber(goods.getString("number"));
				goodsInventoryHandleSku.setQty(newqty);
				goodsInventoryHandleSku.setUnit(entry.getLong("unit_id"));
				goodsInventoryHandleSku.setCategory(goods.getLong("category_id"));
				// Supplier and business partner come from the bill header, so every SKU of one
				// bill carries the same pair.
				goodsInventoryHandleSku.setSupplier(dynamicObject.getLong("supplier_id"));
				goodsInventoryHandleSku.setBizpartner(dynamicObject.getLong("bizpartner_id"));
				goodsInventoryHandleSkus.add(goodsInventoryHandleSku);
			}
			goodsInventoryHandleOrder.setSkuList(goodsInventoryHandleSkus);//单据Sku具体内容
			goodsInventoryHandleOrders.add(goodsInventoryHandleOrder);//多个单据的集合
		}

		goodsInventoryHandleParam.setGoodsInventoryHandleOrderList(goodsInventoryHandleOrders);
		// The service is addressed by cloud, app and service name, and its method is called by
		// name with the one parameter object as its only argument.
		DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsInventoryService",
				"modifyGoodsCurrentInventoryQty", new Object[]{goodsInventoryHandleParam});
	}
}
