/*
 * Checks each selected product listing request before it is resubmitted: its confirm status must
 * be C or D, the goods that qualify are gathered from its entries, and, when it is tied to a
 * protocol, those goods are looked up in ent_prodpool under that protocol. validate builds a fresh
 * goods set per bill and hands it with the bill to resubmitProtocolCheck, which adds at most one
 * error per call. preparePropertys names the fields these checks read.
 */
package kd.scm.ent.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * Validates resubmitting a product listing request. Every selected bill is checked on its own.
 */
public class EntProdRequestReSubmitValidator extends AbstractValidator {
    /**
     * Adds the bill, protocol and entry fields read below to the base set, so they are requested
     * for the data entities passed to validate.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("cfmstatus");
        propertys.add("protocolid.id");
        propertys.add("protocolid.protocolstatus");
        propertys.add("biztype");
        propertys.add("protocolstatus");
        propertys.add("entryentity.goods");
        propertys.add("entryentity.entryresult");
        return propertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
            Set<Long> goodIds = new HashSet<>(1024); //重新提交时需校验的商品
            String cfmStatus = info.getString("cfmstatus");
            // Only confirm status C or D can be resubmitted. Any other status stops this bill's
            // checks with the single-bill message, and the protocol check does not run.
            if (!"C".equals(cfmStatus) && !"D".equals(cfmStatus)) {
                String msg = ResManager.loadKDString("仅支持选择一条需重新修改的申请单重新提交申请。", "EntPriceRequestReSubmitValidator_5", "scm-ent-opplugin");
                this.addErrorMessage(dataEntity, msg);
                continue;
            }
            if ("C".equals(cfmStatus)) { //上次审核不同意，可再次提交
                for (DynamicObject row : entryCol) {
                    String result = row.getString("entryresult");
                    // Rows without goods are skipped before goods.id is read.
                    if (null == row.get("goods")) {
                        continue;
                    }
                    long good = row.getLong("goods.id");
                    // With status C only rows whose entryresult is "0" are kept, e.g. results
                    // "0","1","0" on goods 11, 12, 13 give {11, 13}; a goods id of 0 is never
                    // kept.
                    if ("0".equals(result) && (0 != good)) {
                        goodIds.add(good);
                    }
                }
            }
            if ("D".equals(cfmStatus)) { //撤销后，可重新提交审核
                for (DynamicObject row : entryCol) {
                    if (null == row.get("goods")) {
                        continue;
                    }
                    long good = row.getLong("goods.id");
                    // With status D every row with a non-zero goods id is kept, whatever its
                    // entryresult.
                    if (0 != good) {
                        goodIds.add(good);
                    }
                }
            }

            // A bill without a protocol, or with protocol id 0, ends its checks here with no
            // error.
            if (null == info.get("protocolid") || (info.getLong("protocolid.id") == 0)) { //商城快速协议上架申请校验
                continue;
            }
            this.resubmitProtocolCheck(goodIds, dataEntity);
        }
    }

    /**
     * Rejects at once when biztype is "1" and the protocol status is C or D; otherwise one
     * ent_prodpool query for these goods under this protocol decides, and a single matching row is
     * enough to reject.
     */
    private void resubmitProtocolCheck(Set<Long> goodIds, ExtendedDataEntity dataEntity) {
        DynamicObject info = dataEntity.getDataEntity();
        long protocolid = info.getLong("protocolid.id");
        String biztype = info.getString("biztype");

        String protocolStatus = info.getString("protocolid.protocolstatus");
        if ("1".equals(biztype) && ("C".equals(protocolStatus) || "D".equals(protocolStatus))) {
            String msg = ResManager.loadKDString("商城协议已失效/已终止，无法快速申请。", "EntPriceRequestReSubmitValidator_2", "scm-ent-opplugin");
            this.addErrorMessage(dataEntity, msg);
            return;
        }

        //校验重新提交商品是否关联协议并上架
        QFilter qFilter = new QFilter("goods", "in", goodIds);
        qFilter.and(new QFilter("protocol", "=", protocolid));
        if ("1".equals(biztype)) { //上架申请校验
            // For biztype "1" a pool row in SOLD or UNSOLD counts as a conflict; for any other
            // biztype a row in neither of those statuses counts.
            qFilter.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal())
                    .or("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
        } else { //下架申请校验
            qFilter.and(new QFilter("mallstatus", "!=", MallStatusEnum.SOLD.getVal())
                    .and("mallstatus", "!=", MallStatusEnum.UNSOLD.getVal()));
        }
        DynamicObjectCollection goodPools = QueryServiceHelper.query("ent_prodpool", "id", qFilter.toArray()
        );
        if (goodPools.size() > 0) {
            String msg = ResManager.loadKDString("部分商品已关联协议并上架，无法快速申请。", "EntPriceRequestReSubmitValidator_3", "scm-ent-opplugin");
            // Only biztype "2" gets the delisting message; every other biztype keeps the listing
            // message.
            if ("2".equals(biztype)) {
                msg = ResManager.loadKDString("部分商品已下架，无法快速申请。", "EntPriceRequestReSubmitValidator_4", "scm-ent-opplugin");
            }
            this.addErrorMessage(dataEntity, msg);
            return;
        }
    }
}
