/*
 * During the void operation, each SPU whose status is "E" has its enable flag set to "0", and the
 * ids of the goods on its spuskumapentry rows are gathered. Those goods are then loaded from
 * ent_prodmanage, and their spunumber is cleared and saved inside the same operation transaction.
 * onPreparePropertys must list every field read here, or the entities arrive without them.
 */
package kd.scm.ent.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 企业中心，SPU商品库，库存组织-作废操作插件
 */
public class EntSpuVoidOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Keys added here are loaded onto the entities that beginOperationTransaction receives,
        // down to the goods id on each mapping row.
        List<String> filds = e.getFieldKeys();
        filds.add("status");
        filds.add("enable");
        filds.add("spuskumapentry");
        filds.add("spuskumapentry.goods");
        filds.add("spuskumapentry.goods.id");
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        List<Object> allSkuIdList = new ArrayList<>(1024);

        for (DynamicObject dyo:dataEntities){
            String status = dyo.getString("status");
            if ("E".equals(status)) {
                //收集关联的SKU商品，并将“是否有效”改为“否”
                DynamicObjectCollection skuMapCol = dyo.getDynamicObjectCollection("spuskumapentry");
                if (!CollectionUtils.isEmpty(skuMapCol)) {

                    // Rows without goods are skipped, so getPkValue is never called on null.
                    List<Object> skuIdList = skuMapCol.stream().filter(m -> m.getDynamicObject("goods") != null).map(m -> m.getDynamicObject("goods").getPkValue()).collect(Collectors.toList());
                    allSkuIdList.addAll(skuIdList);
                }

                // The flag is set on the entity being operated on and is not saved by this method.
                dyo.set("enable", "0");

            }

        }

        //企业商城商品
        QFilter prdFilter = new QFilter("id", "in", allSkuIdList);
        // Only spunumber is loaded, since it is the one field this step changes.
        DynamicObject[] goods = BusinessDataServiceHelper.load("ent_prodmanage", "spunumber", prdFilter.toArray());
        for (DynamicObject dyo:goods){
            dyo.set("spunumber", null);
        }
        //保存清空SPU编码后的商品
        if (goods.length>0){
            // The save runs only when at least one matching good was found.
            SaveServiceHelper.save(goods);
        }


    }

}
