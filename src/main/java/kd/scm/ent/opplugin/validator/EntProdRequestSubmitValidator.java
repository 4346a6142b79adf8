/*
 * Checks product listing requests before submit in three passes over the selected bills. The first
 * pass maps goods numbers and ids to the bill listing them, for bills in billstatus A only; two
 * batch queries then use these maps, one flagging numbers found more than once in pmm_prodmanage,
 * one flagging goods with an ent_prodchange_manage record in billstatus B or cfmstatus A. The last
 * pass checks each bill's status, its tiered price rows and goods shared between bills, with
 * prodMap shared across all bills.
 */
package kd.scm.ent.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 提交校验逻辑
 */
public class EntProdRequestSubmitValidator extends AbstractValidator {


    @Override
    public void validate() {
        Map<Long, String> prodMap = new HashMap<>();//用于校验是否重复提交同一商品
        Map<String, ExtendedDataEntity> prodNumbers = new HashMap<>(dataEntities.length);
        Map<Long, ExtendedDataEntity> prodIdAndDynMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                DynamicObject goods = entry.getDynamicObject("goods");
                // A goods listed in several billstatus-A bills keeps only the last bill seen in
                // both maps, so the query errors below land on that bill.
                if (goods != null && dataEntity.getString("billstatus").equals("A")) {
                    long prod_id = goods.getLong("id");
                    prodNumbers.put(goods.getString("number"), extendedDataEntity);
                    prodIdAndDynMap.put(prod_id, extendedDataEntity);
                }
            }
        }
        // 商品管理中存在重复的商品编码时，弹出错误提示
        QFilter prodQFilter = new QFilter("number", "in", prodNumbers.keySet());
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "number", prodQFilter.toArray());
        Set<String> numberCheck = new HashSet<>(prods.size()); // 不允许出现重复的商品编码
        for (DynamicObject prod : prods) {
            String number = prod.getString("number");
            // The query returns one row per pmm_prodmanage record, so a number seen again is a
            // duplicate; rows X, X, X give two errors, both on the bill mapped to X.
            if (numberCheck.contains(number)) {
                String message = ResManager.loadKDString("商品编码“%s”在商品管理存在重复，请联系管理员处理。", "PmmProdAuditcfm_3", "scm-pmm-formplugin");
                addErrorMessage(prodNumbers.get(number), String.format(message, number));
            } else {
                numberCheck.add(number);
            }
        }

        // 进行中的商品变更单不允许提交
        QFilter qFilter = new QFilter("prod", "in", prodIdAndDynMap.keySet());
        qFilter.and(new QFilter("billstatus", "=", "B").or("cfmstatus", "=", "A"));
        DynamicObjectCollection prodChgs = QueryServiceHelper.query("ent_prodchange_manage", "prod.id prod,prod.number prodnumber", qFilter.toArray());
        // Each matching change record adds one error to the bill mapped to its prod id.
        for (DynamicObject prodChg : prodChgs) {
            String message = ResManager.loadKDString("商品%s存在进行中的变更单，不允许提交。", "EntProdRequestSubmitValidator_2", "scm-ent-opplugin");
            addErrorMessage(prodIdAndDynMap.get(prodChg.getLong("prod")), String.format(message, prodChg.getString("prodnumber")));
        }

        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject prodReqBill = rowDataEntity.getDataEntity();

            // The status checks exclude each other: cfmstatus C or D rejects first, then a
            // billstatus other than A or D, and only the remaining bills get their entries
            // checked.
            if (null != prodReqBill.getString("cfmstatus") && (prodReqBill.getString("cfmstatus").equals("C") || prodReqBill.getString("cfmstatus").equals("D"))) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("不同意的上架申请不允许再次提交。", "EntProdRequestSubmitValidator_0", "scm-ent-opplugin"));
            } else if (!prodReqBill.getString("billstatus").equals("A") && !prodReqBill.getString("billstatus").equals("D")) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("此单据已提交，不允许再次提交。", "EntProdRequestSubmitValidator_1", "scm-ent-opplugin"));
            } else {
                DynamicObjectCollection entries = prodReqBill.getDynamicObjectCollection("entryentity");
                DynamicObject protocol = prodReqBill.getDynamicObject("protocolid");
                for (DynamicObject entry : entries) {
                    DynamicObject prod = entry.getDynamicObject("goods");
                    int seq = entry.getInt("seq");
                    String pricetype = entry.getString("pricetype");
                    // Price type B needs at least one tiered price row; an empty subentry reports
                    // the row's seq and skips the goods check for that entry.
                    if ("B".equals(pricetype)) {
                        DynamicObjectCollection subEntry = entry.getDynamicObjectCollection("subentryentity");
                        if (subEntry.size() == 0) {
                            this.addErrorMessage(rowDataEntity,
                                    MessageFormat.format(ResManager.loadKDString("第{0}行没有设置阶梯价。", "EntProdRequestSubmitValidator_5", "scm-ent-opplugin"), seq));
                            continue;
                        }
                    }
                    // Entries without goods take no part in the duplicate check.
                    if (null == prod) {
                        continue;
                    }
                    Long prodid = prod.getLong("id");
                    // 除跨区协议外，同一商品不允许在多张单据中同时提交
                    if (null != prodMap.get(prodid) && (null == protocol || !protocol.getBoolean("differentarea"))) {
                        this.addErrorMessage(rowDataEntity, MessageFormat.format(ResManager.loadKDString("单据“{0}”和单据“{1}”有相同的商品“{2}”，不能同时提交。", "EntProdRequestSubmitValidator_3", "scm-ent-opplugin"), prodReqBill.getString("billno"), prodMap.get(prodid), prod.getString("number")));
                    } else {
                        prodMap.put(prodid, prodReqBill.getString("billno"));
                    }
                }
            }
        }
    }
}
