/*
 * Checks price-change requests on submit in three steps. First, goods numbers that exist more than
 * once in pmm_prodmanage are reported. Second, each bill's status is checked, product pools
 * repeated within the batch are flagged, and tier prices are checked. Third, pools that already
 * have pending requests (cfmstatus A) are reported. prodPoolIds links the second and third steps:
 * it records which bill first claimed each pool, and the third step sends its error to that bill.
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
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 调价申请提交校验
 */
public class EntPriceReqSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Maps each goods number to the last bill seen containing it, so a duplicate found in the
        // query is reported on that bill only.
        Map<String, ExtendedDataEntity> prodNumbers = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                DynamicObject goods = entry.getDynamicObject("goods");
                if (goods != null) {
                    //检查商品重复问题时需要多步处理-步骤1：记录商品编码-begin
                    prodNumbers.put(goods.getString("number"), extendedDataEntity);
                }
            }
        }
        //1.商品重复校验-begin
        QFilter prodQFilter = new QFilter("number", "in", prodNumbers.keySet());
        // One row is returned per pmm_prodmanage record, so a number seen again means more than
        // one record shares it. Three records with the same number give two errors.
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", "number", prodQFilter.toArray());

        Set<String> numberCheck = new HashSet<>(prods.size());
        //步骤2：通过校验找到的重复的商品
        for (DynamicObject prod : prods) {
            String number = prod.getString("number");
            if (numberCheck.contains(number)) {
                String message = ResManager.loadKDString("商品编码“%s”在商品管理存在重复，请联系管理员处理。", "EntPriceReqSubmitValidator_6", "scm-ent-opplugin", new Object[0]);
                addErrorMessage(prodNumbers.get(number), String.format(message, number));
            } else {
                numberCheck.add(number);
            }
        }
        //1.商品重复校验-end

        //2.商品同一新的调价申请中是否存在超过一个行记录
        Map<Long, ExtendedDataEntity> prodPoolIds = new HashMap<Long, ExtendedDataEntity>(this.getDataEntities().length);

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject priceReqBill = rowDataEntity.getDataEntity();
            // A bill with cfmstatus D is rejected before any other check.
            if (null != priceReqBill.getString("cfmstatus") && priceReqBill.getString("cfmstatus").equals("D")) {
                addErrorMessage(rowDataEntity, ResManager
                    .loadKDString("不同意的调价申请不允许再次提交。", "EntPriceReqSubmitValidator_0", "scm-ent-opplugin", new Object[0]));
            } else if (!priceReqBill.getString("billstatus").equals("A") && !priceReqBill.getString("billstatus").equals("D")) {
                addErrorMessage(rowDataEntity, ResManager
                    .loadKDString("此单据已提交，不允许再次提交。", "EntPriceReqSubmitValidator_1", "scm-ent-opplugin", new Object[0]));
            } else if (null != priceReqBill.getString("cfmstatus") && priceReqBill.getString("cfmstatus").equals("D")) {
                //基本操作校验以上-end
            } else {

                DynamicObjectCollection col = priceReqBill.getDynamicObjectCollection("entryentity");
                // Because of the checks above, billstatus is A or D here. Pool checks run only for
                // A, and the tier-price check at the second status test runs only for D.
                if (priceReqBill.getString("billstatus").equals("A")) {
                    for (DynamicObject entry : col) {
                        DynamicObject prodPool = entry.getDynamicObject("prodpool");
                        //上架状态及重复调价校验
                        if (null != prodPool && null != prodPool.getPkValue()) {
                            String mallStatus = prodPool.getString("mallstatus");
                            DynamicObject goods = entry.getDynamicObject("goods");
                            // The mall status must be UNSOLD or SOLD. Otherwise the error is added
                            // and continue skips registering the pool, so that pool is also left
                            // out of the pending-request query.
                            if (!MallStatusEnum.UNSOLD.getVal().equals(mallStatus) && !MallStatusEnum.SOLD.getVal().equals(mallStatus)) {
                                addErrorMessage(rowDataEntity, MessageFormat.format(ResManager
                                    .loadKDString("商品{0}不是待上架/已上架，不能提交调价申请。", "EntPriceReqSubmitValidator_3", "scm-ent-opplugin", new Object[0]), goods.getString("number")));
                                continue;
                            }
                            // When two bills in the batch use the same pool, both get the error.
                            // The first bill stays registered, so a third bill with that pool is
                            // flagged too, and the id stays in step 3.
                            if (prodPoolIds.containsKey(prodPool.getLong("id"))) {
                                addErrorMessage(rowDataEntity, MessageFormat.format(ResManager
                                    .loadKDString("商品{0}存在重复的调价申请单，不能提交。", "EntPriceReqSubmitValidator_4", "scm-ent-opplugin", new Object[0]), goods.getString("number")));
                                addErrorMessage(prodPoolIds.get(prodPool.getLong("id")), MessageFormat.format(ResManager
                                    .loadKDString("商品{0}存在重复的调价申请单，不能提交。", "EntPriceReqSubmitValidator_4", "scm-ent-opplugin", new Object[0]), goods.getString("number")));
                            } else {
                                prodPoolIds.put(prodPool.getLong("id"), rowDataEntity);
                            }
                        }
                    }
                }

                if (!priceReqBill.getString("billstatus").equals("A")) {
                    for (DynamicObject row : col) {
                        int seq = row.getInt("seq");
                        String pricetype = row.getString("pricetype");
                        // Price type B needs at least one sub entry, and the message names the row
                        // by its seq.
                        if ("B".equals(pricetype)) {
                            DynamicObjectCollection subEntry = row.getDynamicObjectCollection("subentryentity");
                            if (subEntry.size() == 0) {
                                addErrorMessage(rowDataEntity, MessageFormat.format(ResManager
                                    .loadKDString("第{0}行没有设置阶梯价。", "EntPriceReqSubmitValidator_5", "scm-ent-opplugin", new Object[0]), seq));
                            }
                        }
                    }//end for rows 阶梯价校验
                }
            }//end if
        }
        //2.商品同一新的调价申请中是否存在超过一个行记录-end

        //3.商品存在调价申请单存在待审批的调价申请单校验
        QFilter qFilter = new QFilter("cfmstatus", "=", "A");
        // Finds entries on pools registered in this batch that are already pending approval.
        qFilter.and("entryentity.prodpool", "in", prodPoolIds.keySet());
        DynamicObjectCollection priceReqBills = QueryServiceHelper.query("ent_pricerequest", "entryentity.prodpool prodpool,entryentity.prodpool.goods.number number", qFilter.toArray());
        // Each matching row adds an error to the bill registered for that pool, so one pool that
        // is pending in two requests adds the error twice.
        for (DynamicObject priceReqBill : priceReqBills) {
            addErrorMessage(prodPoolIds.get(priceReqBill.getLong("prodpool")), MessageFormat
                .format(ResManager.loadKDString("商品“{0}”有待审批的调价申请，不能再次提起调价申请。", "EntPriceReqSubmitValidator_2", "scm-ent-opplugin", new Object[0]), priceReqBill.getString("number")));
        }
        //3.商品存在调价申请单存在待审批的调价申请单校验-end
    }
}
