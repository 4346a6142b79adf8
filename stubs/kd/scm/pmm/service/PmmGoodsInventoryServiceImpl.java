// Stand-in of the outside inventory service: works on the ent_inventory table (goods, currentqty,
// lockedqty, unlimited, unit, goodsclass, supplier, bizpartner).
package kd.scm.pmm.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

public class PmmGoodsInventoryServiceImpl implements IPmmGoodsInventoryService {
    private static final String INVENTORY = "ent_inventory";

    @Override
    public List<GoodsInventory> queryGoodsInventory(List<GoodsInventoryHandleSku> skus) {
        List<GoodsInventory> result = new ArrayList<>();
        for (GoodsInventoryHandleSku sku : skus) {
            DynamicObject stock = find(sku.getGoodsId());
            if (stock != null) {
                GoodsInventory inventory = new GoodsInventory();
                inventory.setGoodsId(sku.getGoodsId());
                inventory.setCurrentQty(stock.getBigDecimal("currentqty"));
                inventory.setLockedQty(stock.getBigDecimal("lockedqty"));
                inventory.setUnlimited(stock.getBoolean("unlimited"));
                result.add(inventory);
            }
        }
        return result;
    }

    @Override
    public void modifyGoodsCurrentInventoryQty(GoodsInventoryHandleParam param) {
        for (GoodsInventoryHandleOrder order : param.getGoodsInventoryHandleOrderList()) {
            for (GoodsInventoryHandleSku sku : order.getSkuList()) {
                DynamicObject stock = find(sku.getGoodsId());
                if (stock == null) {
                    stock = ORM.create().newDynamicObject(INVENTORY);
                    stock.set("goods", sku.getGoodsId());
                    stock.set("unit", sku.getUnit());
                    stock.set("goodsclass", sku.getCategory());
                    stock.set("supplier", sku.getSupplier());
                    stock.set("bizpartner", sku.getBizpartner());
                }
                stock.set("currentqty", sku.getQty());
                ORM.save(stock);
            }
        }
    }

    private static DynamicObject find(Long goodsId) {
        List<DynamicObject> found = QueryServiceHelper.records(INVENTORY, new QFilter("goods", "=", goodsId).toArray());
        return found.isEmpty() ? null : found.get(0);
    }
}
