/*
 * Deleting SKU goods is blocked while the goods are still referenced, and their pool records are
 * removed after the delete has run. Before the transaction, the ids of the valid entities are
 * checked in turn against mal_order, ent_instock and audited ent_prodrequest rows. The first check
 * that finds a match cancels the whole operation with a message. After the transaction, the
 * pmm_prodpool records named in each good's protocolentry rows are deleted.
 */
package kd.scm.ent.opplugin.delete;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 企业中心删除商品(SKU)操作插件
 */
public class EntProdManageDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> filds = e.getFieldKeys();
        filds.add("number");
        filds.add("id");
        // protocolentry.prodpool is loaded so that afterExecuteOperationTransaction can find the
        // pool records to delete.
        filds.add("protocolentry.prodpool");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The option ignorerefentityids is given the comma-separated entity names pmm_prodpool and
        // ent_prodpool.
        this.getOption().setVariableValue("ignorerefentityids","pmm_prodpool,ent_prodpool");
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // The capacity is the count divided by the 0.75 load factor; for example, 3 entities give
        // (int) 4.0 = 4.
        List<Object> idList = new ArrayList<>((int) (validExtDataEntities.size() / .75));

        for (ExtendedDataEntity dataEntity : validExtDataEntities) {
            idList.add(dataEntity.getDataEntity().getPkValue());
        }

        // One filter on the entry goods id is shared by all three queries, so every check looks
        // only at rows that reference the goods being deleted.
        QFilter entrygoodsIdFilter = new QFilter("entryentity.goods.id", "in", idList);
        QFilter[] filters = new QFilter[]{entrygoodsIdFilter};
        // 商城订单 校验
        try ( DataSet orderDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mal_order", "id,billno,entryentity.goods.number", filters, "entryentity.goods.number") ) {
            Set<String> goodNumberSet = new HashSet<>();
            // Goods numbers go into a set, so a good named on several order rows is listed only
            // once.
            orderDataSet.forEach(row -> goodNumberSet.add(row.getString("entryentity.goods.number")));
            // Any match cancels the whole batch, not just the matching goods. The message is the
            // "goods" text, then each number followed by a newline, then the reason; for example,
            // numbers A1 and B2 give the text, A1, a newline, B2, a newline, and then the reason.
            if (goodNumberSet.size() > 0){
                StringBuilder msgSb = new StringBuilder();
                msgSb.append(ResManager.loadKDString("商品", "EntProdManageDeleteOp_0", "scm-ent-opplugin"));
                for (String goodNumber : goodNumberSet) {
                    msgSb.append(goodNumber).append('\n');
                }
                msgSb.append(ResManager.loadKDString("有关联商城订单，不允许删除。", "EntProdManageDeleteOp_1", "scm-ent-opplugin"));
                e.setCancel(true);
                e.setCancelMessage(msgSb.toString());
                // Returning here skips the later checks, so only the first failing check's message
                // is shown.
                return;
            }
        }

        // 库存调整 校验
        try (DataSet instockDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ent_instock", "id,entryentity.goods.number", filters, "entryentity.goods.number")){
            Set<String> goodNumberSet = new HashSet<>();
            instockDataSet.forEach(row -> goodNumberSet.add(row.getString("entryentity.goods.number")));
            // This check builds the same message as the order check, with the stock adjustment
            // reason instead.
            if (goodNumberSet.size() > 0){
                StringBuilder msgSb = new StringBuilder();
                msgSb.append(ResManager.loadKDString("商品", "EntProdManageDeleteOp_0", "scm-ent-opplugin"));
                for (String goodNumber : goodNumberSet) {
                    msgSb.append(goodNumber).append('\n');
                }
                msgSb.append(ResManager.loadKDString("有关联库存调整，不允许删除。", "EntProdManageDeleteOp_3", "scm-ent-opplugin"));
                e.setCancel(true);
                e.setCancelMessage(msgSb.toString());
                return;
            }
        }


        // 上架申请
        entrygoodsIdFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        try ( DataSet requestDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ent_prodrequest","id,entryentity.goods.id", entrygoodsIdFilter.toArray(), "entryentity.goods.id")) {
            Set<String> goodNumberSet = new HashSet<>();
            // The set holds goods ids, and the message below is fixed text that names no goods.
            requestDataSet.forEach(row -> goodNumberSet.add(row.getString("entryentity.goods.id")));
            if (goodNumberSet.size() > 0){
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("“上架申请”的“商品编码”引用了此数据，不能被删除。", "EntProdManageDeleteOp_4", "scm-ent-opplugin"));
            }
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> prodPoolIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolEntry) {
                // Each protocol row is expected to have a prodpool. Ids from all deleted goods are
                // gathered so that one delete call removes them all.
                prodPoolIds.add(entry.getDynamicObject("prodpool").getLong("id"));
            }
        }
        DeleteServiceHelper.delete("pmm_prodpool", new QFilter[]{new QFilter("id", "in", prodPoolIds)});
    }
}
