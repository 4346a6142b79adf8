/*
 * Blocks unauditing of products that are still in use. Each product first passes local checks on
 * origin, spunumber and its protocol entries; those that pass are keyed by id in idAndDynMap and
 * then run through three batch queries in turn: open listing requests in ent_prodrequest, SPUs not
 * in status E in ent_spu, and ent_prodchange_manage records. Each query removes a product from the
 * map as it reports it, so a product gets at most one error and later queries ask only about
 * products not yet reported.
 */
package kd.scm.ent.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MallStatusEnum;

public class EntProdUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Map<Long, ExtendedDataEntity> idAndDynMap = new HashMap<>(dataEntities.length);
        products:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // Any origin other than "1", including null, is rejected.
            if (!"1".equals(dynamicObject.getString("origin"))) { // 采购方维护的商品
                addErrorMessage(dataEntity, ResManager.loadKDString("不能反审核采购方维护的商品。", "EntProdUnAuditValidator_3", "scm-ent-opplugin"));
                continue;
            }
            if (StringUtils.isNotBlank(dynamicObject.getString("spunumber"))) { // 存在SPU
                addErrorMessage(dataEntity, ResManager.loadKDString("商品已关联SPU，不允许反审核。", "EntProdUnAuditValidator_4", "scm-ent-opplugin"));
                continue;
            }
            // The first entry that has a protocol, or whose pool is SOLD or UNSOLD, reports and
            // passes the product over. A product whose entries all pass, or that has none, goes
            // into the map for the queries.
            DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolEntry) {
                DynamicObject protocol = entry.getDynamicObject("protocol");
                if (protocol != null) { // 存在关联的商品协议
                    addErrorMessage(dataEntity, ResManager.loadKDString("商品已关联协议，不允许反审核。", "EntProdUnAuditValidator_0", "scm-ent-opplugin"));
                    continue products;
                }
                DynamicObject prodPool = entry.getDynamicObject("prodpool");
                // A protocol entry without a protocol must carry a prodpool, since its mall status
                // is read directly.
                if (MallStatusEnum.SOLD.getVal().equals(prodPool.getString("mallstatus"))
                        || MallStatusEnum.UNSOLD.getVal().equals(prodPool.getString("mallstatus"))) { // 存在待上架或已上架
                    addErrorMessage(dataEntity, ResManager.loadKDString("商品待上架/已上架，不允许反审核。", "EntProdUnAuditValidator_1", "scm-ent-opplugin"));
                    continue products;
                }
            }
            idAndDynMap.put(dynamicObject.getLong("id"), dataEntity);
        }
        // With every product already rejected locally, no query is run.
        if (idAndDynMap.isEmpty()) return;
        // 上架申请中的商品不允许反审核
        QFilter qFilter = new QFilter("entryentity.goods", "in", idAndDynMap.keySet());
        // Requests in cfmstatus A or E count as in progress.
        qFilter.and(new QFilter("cfmstatus", "=", "A").or("cfmstatus", "=", "E"));
        DynamicObjectCollection prodAudits = QueryServiceHelper.query("ent_prodrequest", "entryentity.goods goods", qFilter.toArray()
        );
        for (DynamicObject prodAudit : prodAudits) {
            // remove both finds the bill and drops it from later checks, so a product in several
            // matching requests is reported once.
            ExtendedDataEntity dataEntity = idAndDynMap.remove(prodAudit.getLong("goods"));
            if (dataEntity != null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("商品已发起上架申请，不允许反审核，请走商品信息变更流程。", "EntProdUnAuditValidator_2", "scm-ent-opplugin"));
            }
        }
        if (idAndDynMap.isEmpty()) return;

        // 商品已被SPU关联，不允许反审核
        QFilter spuQFilter = new QFilter("spuskumapentry.goods", "in", idAndDynMap.keySet());
        spuQFilter.and("status", "!=", "E");
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ent_spu",
                "id,number,spuskumapentry.goods goods", spuQFilter.toArray(), "id");
        try {
            dataSet.forEach(row -> {
                ExtendedDataEntity dataEntity = idAndDynMap.remove(row.getLong("goods"));
                if (dataEntity != null) {
                    // The SPU number fills {0} in the message.
                    addErrorMessage(dataEntity, ResManager.loadKDString("商品已被SPU“{0}”关联，不允许反审核。", "EntProdUnAuditValidator_5", "scm-ent-opplugin", row.getString("number")));
                }
            });
        } finally {
            // Closing in finally releases the dataset even when a row handler throws.
            if (dataSet != null)
                dataSet.close();
        }

        // 商品已关联商品变更管理单，不允许反审核
        QFilter infoChangeQFilter = new QFilter("prod", "in", idAndDynMap.keySet());
        dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ent_prodchange_manage", "id,prod", infoChangeQFilter.toArray(), null);
        try {
            dataSet.forEach(row -> {
                // Any change record for the product rejects it, whatever that record's status.
                ExtendedDataEntity dataEntity = idAndDynMap.remove(row.getLong("prod"));
                if (dataEntity != null) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("商品已关联商品变更管理单，不允许反审核。", "EntProdUnAuditValidator_6", "scm-ent-opplugin"));
                }
            });
        } finally {
            if (dataSet != null)
                dataSet.close();
        }
    }
}
