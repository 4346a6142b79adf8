/*
 * Takes product pool rows down from sale. Inside the transaction each row is set to hidden and
 * invalid, and the products it points to get the current time as their download date. After the
 * transaction the cached entity data of both pool entity types is dropped.
 */
package kd.scm.ent.opplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.malcore.enums.ProdEffectStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;

public class EntProdPoolDownloadOp extends AbstractOperationServicePlugIn {

    /**
     * Description: 下载时加载字段
     *
     * @param e 事件源单对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("salestatus");
        fieldKeys.add("effectstatus");
        fieldKeys.add("protocol.id");
        fieldKeys.add("goods.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The loop changes status on the entities this operation saves and collects distinct goods
        // ids; a row with no goods only has its status changed.
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> prodIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            dynamicObject.set("salestatus", SaleStatusEnum.HIDE.getVal());
            dynamicObject.set("effectstatus", ProdEffectStatusEnum.INVALID.getVal());
            DynamicObject goods = dynamicObject.getDynamicObject("goods");
            if (goods != null){
                prodIds.add(goods.getLong("id"));
            }
        }
        // 将当前时间作为下载时间写回关联商品
        Date now = TimeServiceHelper.now();
        QFilter qFilter = new QFilter("id", "in", prodIds);
        // Only downloaddate is loaded, and the goods ids are used as pmm_prodmanage primary keys.
        DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage","downloaddate",qFilter.toArray());
        for (DynamicObject prod:prods){
            prod.set("downloaddate",now);
        }
        // These products are saved separately from the operation's own entities, within the
        // transaction step.
        SaveServiceHelper.save(prods);
    }

    /**
     * 清除商品池缓存
     *
     * @param e 事件源单对象
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 清除商品池缓存
        BusinessDataServiceHelper
                .removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_prodpool").getDynamicObjectType());
        BusinessDataServiceHelper
                .removeCache(BusinessDataServiceHelper.newDynamicObject("ent_prodpool").getDynamicObjectType());
    }
}
