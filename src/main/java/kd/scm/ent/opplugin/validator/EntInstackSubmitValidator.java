/*
 * Checks inventory-adjustment bills on submit. It collects each entry's goods, new quantity and
 * shown current quantity, asks the pmm inventory service for the live inventory of those goods,
 * and flags a bill when its new quantity is below the locked quantity or when the current quantity
 * has changed since the bill was filled in. For goods with unlimited inventory, the locked
 * quantity is summed from submitted mal_order entries instead. Entries whose goods were deleted
 * are reported and left out of the service query, while goods that are not audited are reported
 * but still checked.
 */
package kd.scm.ent.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

/**
 * @description 进销存提交校验器，主要处理数量的比较校验
 **/
public class EntInstackSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // These maps are keyed by goods id. When the same goods appears in several entries or
        // bills, each later put replaces the earlier one, so the last entry seen decides the bill,
        // quantity and current quantity used below.
        Map<Long, ExtendedDataEntity> goodsIdAndDynMap = new HashMap<>(extendedDataEntities.length);
        Map<Long, GoodsInventoryHandleSku> goodsIdAndQtyMap = new HashMap<>(extendedDataEntities.length);
        Map<Long, BigDecimal> goodsIdAndCurrentQtyMap = new HashMap<>(extendedDataEntities.length);

        List<GoodsInventoryHandleSku> skuList = new ArrayList<>(extendedDataEntities.length);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                DynamicObject goods = entry.getDynamicObject("goods");
                // Only this entry is passed over; the later entries and bills are still checked.
                if (goods == null) {
                    addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("部分商品已被删除，请重新选择。", "EntInstackSubmitValidator_1", "scm-ent-opplugin", new Object[]{}));
                    // 跳过该分录，继续校验
                    continue;
                }
                if (!BillStatusEnum.AUDIT.getVal().equals(goods.getString("status"))) {
                    addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("商品{0}数据状态不是已审核，不能进行库存调整。", "EntInstackSubmitValidator_2", "scm-ent-opplugin", new Object[]{goods.getString("number")}));
                    // 不跳出循环
                }
                // The id is read from the entry's goods_id field, not from the goods object
                // checked above.
                long goodsId = entry.getLong("goods_id");

                GoodsInventoryHandleSku sku = new GoodsInventoryHandleSku();
                sku.setGoodsId(goodsId);
                sku.setGoodsNumber(goods.getString("number"));
                sku.setQty(entry.getBigDecimal("newqty"));
                skuList.add(sku);

                goodsIdAndDynMap.put(goodsId, extendedDataEntity);
                goodsIdAndQtyMap.put(goodsId, sku);
                goodsIdAndCurrentQtyMap.put(goodsId, entry.getBigDecimal("currentqty"));
            }
        }

        // The loop below walks this returned list, so only goods the service returns are compared.
        List<GoodsInventory> goodsInventories = (List<GoodsInventory>) DispatchServiceHelper.invokeBizService("scm", "pmm",
            "IPmmGoodsInventoryService", "queryGoodsInventory", new Object[]{skuList});

        // Unlimited goods have no locked quantity of their own, so their ids are gathered to look
        // up open orders.
        List<Long> noInventoryGoodsIds = goodsInventories.stream().filter(GoodsInventory::isUnlimited).map(GoodsInventory::getGoodsId).collect(Collectors.toList());
        Map<Long, BigDecimal> goodsIdAndMalOrderQtyMap = new HashMap<>(noInventoryGoodsIds.size());
        QFilter qFilter = new QFilter("entryentity.goods", "in", noInventoryGoodsIds);
        qFilter.and("billstatus", "=", BillStatusEnum.SUBMIT.getVal());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mal_order",
            "entryentity.goods goods,entryentity.qty qty", qFilter.toArray(), null)) {
            // Quantities are summed per goods id. For example, submitted order entries of 3 and 5
            // for the same goods give a locked quantity of 8.
            dataSet.forEach(row -> {
                BigDecimal qty = goodsIdAndMalOrderQtyMap.getOrDefault(row.getLong("goods"), BigDecimal.ZERO);
                qty = qty.add(row.getBigDecimal("qty"));
                goodsIdAndMalOrderQtyMap.put(row.getLong("goods"), qty);
            });
        }

        for (GoodsInventory goodsInventory : goodsInventories) {

            GoodsInventoryHandleSku sku = goodsIdAndQtyMap.get(goodsInventory.getGoodsId());
            ExtendedDataEntity extendedDataEntity = goodsIdAndDynMap.get(goodsInventory.getGoodsId());

            BigDecimal lockedQty;
            if (goodsInventory.isUnlimited()) {
                lockedQty = goodsIdAndMalOrderQtyMap.getOrDefault(goodsInventory.getGoodsId(), BigDecimal.ZERO);
            } else {
                lockedQty = goodsInventory.getLockedQty();
            }

            // A new quantity equal to the locked quantity passes. With a locked quantity of 8, a
            // new quantity of 5 is an error and 8 is not.
            if (sku.getQty().compareTo(lockedQty) < 0) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("商品{0}调整后数量须>=锁定库存量。", "EntInstackSubmitValidator_0", "scm-ent-opplugin", new Object[]{sku.getGoodsNumber(), lockedQty}));
            }
            BigDecimal currentqty = goodsIdAndCurrentQtyMap.get(goodsInventory.getGoodsId());
            // compareTo ignores scale, so 10 and 10.00 count as the same and raise no error.
            if (goodsInventory.getCurrentQty().compareTo(currentqty) != 0) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("商品{0}现有库存量发生变化，请重新调整。", "EntInstackSubmitValidator_3", "scm-ent-opplugin", new Object[]{sku.getGoodsNumber()}));
            }
        }
    }
}
