/*
 * Runs the batch import of purchase packages and, before save, drops each bill that fails its
 * checks, logging the row number with a localized message. beforeSave first requires name and
 * createorg through checkImportValid, then calls validEntrys. That method walks the entry rows
 * twice. The first pass checks goods presence and the organization's purchase flag, normalizes qty
 * and allows at most one primary item. The second pass matches goods numbers against getGoodsMap,
 * requires one shared supplier from the user's supplier list, and writes supplier, source and unit
 * references into the data. Failed bills are removed through the iterator so that only passing
 * bills reach the save.
 */
package kd.scm.ent.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.malcore.enums.SaleStatusEnum;

/**
 * 导入套餐处理插件
 */
public class EntPackageSelectionImportOp extends BatchImportPlugin {
    /**
     * Returning true makes this plugin always take the batch import path.
     */
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billdata = iterator.next();
            JSONObject data = billdata.getData();

            // A bill with no data is skipped and stays in the list without being logged or
            // removed.
            if (Objects.isNull(data)) {
                continue;
            }
            // Header problems are concatenated into one message, so a bill missing both fields
            // gets a single log entry.
            StringBuilder msg = checkImportValid(billdata);

            if (msg.length() > 0) {
                logger.log(data.getObject("rowNum", Integer.class), msg.toString());
                logger.fail();
                // Removing through the iterator, not the list, keeps the ongoing iteration over
                // billdatas valid.
                iterator.remove();
                continue;
            }

            //校验套餐导入校验逻辑校验
            JSONObject createorg = data.getObject("createorg", JSONObject.class);
            // validEntrys logs its own message, so this branch only calls fail and drops the bill.
            boolean validEntryResult = validEntrys(data, logger, createorg);
            if (!validEntryResult) {
                logger.fail();
                iterator.remove();
            }
        }
    }

    /**
     * 校验套餐导入逻辑校验
     * @param data
     * @param logger
     * @param org
     * @return
     */
    private boolean validEntrys(JSONObject data, ImportLogger logger, JSONObject org) {

        JSONObject goods;
        // Entries are read as JSON objects. If the list is absent or empty, all entry checks are
        // skipped and the bill passes.
        List<JSONObject> entryentity = data.getObject("entryentity", List.class);
        boolean isprimary;
        //自采单位
        DynamicObjectCollection purOrgCol = QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{new QFilter("number", "=", org.getString("number")),
                        new QFilter("fispurchase", "=", true)});
        if (!CollectionUtils.isEmpty(entryentity)) {
            isprimary = false;
            goods = null;
            Iterator<JSONObject> entryIts = entryentity.iterator();
            // Goods numbers collected in the first pass feed a single batched lookup in
            // getGoodsMap.
            List<String> prodmanageList = new ArrayList<>(entryentity.size());
            while (entryIts.hasNext()) {
                JSONObject entry = entryIts.next();
                goods = entry.getJSONObject("goods");
                if (goods == null) {
                    logger.log(data.getObject("rowNum", Integer.class),
                            ResManager.loadKDString("\u201c\u5546\u54c1\u7f16\u7801\u201d\u4e3a\u7a7a\uff0c\u8be5\u884c\u4e0d\u5f15\u5165\u3002",
                                    "EntPackageSelectionImportOp_2", "scm-ent-opplugin", new Object[]{}));
                    return false;
                }
                prodmanageList.add(goods.getString("number"));
                if (purOrgCol == null || purOrgCol.size() == 0) {
                    logger.log(data.getObject("rowNum", Integer.class),
                            ResManager.loadKDString("\u201c\u5ba1\u6279\u5355\u4f4d\u201d\u8f93\u5165\u503c\u4e0d\u5408\u6cd5\uff0c\u8bf7\u68c0\u67e5\u540e\u5f15\u5165\u3002",
                                    "EntPackageSelectionImportOp_3", "scm-ent-opplugin", new Object[]{}));
                    return false;

                }
                BigDecimal qty = entry.getBigDecimal("qty");
                // A positive qty is rounded to a whole number with HALF_DOWN: 2.5 becomes 2 and
                // 2.6 becomes 3. A null, zero or negative qty is replaced by 1.
                if (qty != null && BigDecimal.ZERO.compareTo(qty) < 0) {
                    qty = qty.setScale(0, BigDecimal.ROUND_HALF_DOWN);
                    entry.put("qty", qty);
                } else {
                    entry.put("qty", BigDecimal.ONE);
                }
                // isprimary remembers that an earlier entry was primary, so a second primary entry
                // fails the whole bill.
                if (isprimary && entry.getBooleanValue("isprimary")) {
                    logger.log(data.getObject("rowNum", Integer.class),
                            ResManager.loadKDString("\u4e00\u4e2a\u91c7\u8d2d\u5957\u9910\u53ea\u80fd\u6709\u4e00\u4e2a\u4e3b\u5546\u54c1\uff0c\u8bf7\u68c0\u67e5\u540e\u5f15\u5165\u3002",
                                    "EntPackageSelectionImportOp_4", "scm-ent-opplugin", new Object[]{}));
                    return false;
                }
                if (entry.getBooleanValue("isprimary")) {
                    isprimary = true;
                }
            }
            // These are the supplier ids linked to the current user's business partner; each
            // entry's goods supplier must be one of them.
            List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            Map<String, DynamicObject> goodsMap = getGoodsMap(prodmanageList);
            Iterator<JSONObject> entryIt = entryentity.iterator();
            long firstSupplierid = 0;
            long supplierid = 0;
            // i counts processed entries so that the first entry's supplier becomes the reference
            // every later entry is compared with.
            int i = 0;
            while (entryIt.hasNext()) {
                JSONObject entry = entryIt.next();
                goods = entry.getJSONObject("goods");
                if (goods == null) {
                    entryIts.remove();
                    continue;
                }
                String goodsnumber = goods.getString("number");
                // A number absent from the map means no goods passed getGoodsMap's filters for
                // that number.
                if (!goodsMap.containsKey(goodsnumber)) {
                    logger.log(data.getObject("rowNum", Integer.class),
                            ResManager.loadKDString("\u201c\u5546\u54c1\u7f16\u7801\u201d\u4e0d\u6b63\u786e\u6216\u8005\u5728\u5f53\u524d\u7ec4\u7ec7\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u540e\u5f15\u5165\u3002",
                                    "EntPackageSelectionImportOp_5", "scm-ent-opplugin", new Object[]{}));
                    return false;
                }
                DynamicObject goodsData = goodsMap.get(goods.getString("number"));
                if (i == 0) {
                    firstSupplierid = goodsData.getLong("supplier.id");
                }
                supplierid = goodsData.getLong("supplier.id");
                if (!supIdList.contains(goodsData.get("supplier.id"))) {
                    logger.log(data.getObject("rowNum", Integer.class),
                            ResManager.loadKDString("\u201c\u5546\u54c1\u7f16\u7801\u201d\u4e0d\u6b63\u786e\u6216\u8005\u5728\u5f53\u524d\u7ec4\u7ec7\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u540e\u5f15\u5165\u3002",
                                    "EntPackageSelectionImportOp_6", "scm-ent-opplugin", new Object[]{}));
                    return false;
                }
                // With goods from suppliers 5, 5 and 7, the third entry fails here, because 7
                // differs from the first entry's 5.
                if (supplierid != firstSupplierid) {
                    logger.log(data.getObject("rowNum", Integer.class),
                            ResManager.loadKDString("\u201c\u5546\u54c1\u7f16\u7801\u201d\u4e0d\u5c5e\u4e8e\u540c\u4e00\u4e2a\u5546\u5bb6\uff0c\u8bf7\u68c0\u67e5\u540e\u5f15\u5165\u3002",
                                    "EntPackageSelectionImportOp_7", "scm-ent-opplugin", new Object[]{}));
                    return false;
                }
                // headsupplier is rewritten for every entry, but since all suppliers must equal
                // the first, its final value is the first entry's supplier.
                Map<String, Object> supplierMap = new HashMap<>();
                supplierMap.put("importprop", "id");
                supplierMap.put("id", supplierid);
                data.put("headsupplier", supplierMap);
                entry.put("source", "pmm_prodmanage");
                // Each entry's unit is taken from the matched goods record, replacing whatever
                // unit the import row carried.
                Map<String, Object> unitMap = new HashMap<>();
                unitMap.put("importprop", "id");
                unitMap.put("id", goodsData.getLong("unit.id"));
                entry.put("unit", unitMap);
                i++;
            }
        }
        return true;
    }

    /**
     * Loads in one query the goods whose number is in the list, with source 1, status C and a sale
     * status of SALE or PARTSALE, keyed by number. When rows share a number, the last one returned
     * is kept. An empty list returns an empty map without querying.
     */
    private Map<String, DynamicObject> getGoodsMap(List<String> selfGoodsNumbers) {
        Map<String, DynamicObject> goodsMap = new HashMap<>();
        if (!selfGoodsNumbers.isEmpty()) {
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("number", "in", selfGoodsNumbers));
            qFilters.add(new QFilter("source", "=", "1"));
            // 合并销售状态
            qFilters.add(new QFilter("protocolentry.prodpool.salestatus", "=", SaleStatusEnum.SALE.getVal()).or(
                    new QFilter("protocolentry.prodpool.salestatus", "=", SaleStatusEnum.PARTSALE.getVal())));
            qFilters.add(new QFilter("status", "=", "C"));
            DynamicObjectCollection selfGoodsEntryCol = QueryServiceHelper.query("pmm_prodmanage",
                    "id,name,unit.id,supplier.id,number ,source",
                    qFilters.toArray(new QFilter[0]));
            for (DynamicObject selfGoodsEntry : selfGoodsEntryCol) {
                goodsMap.put(selfGoodsEntry.getString("number"), selfGoodsEntry);
            }
        }
        return goodsMap;
    }

    /**
     * 校验导入的数据
     *
     * @param data
     * @return
     */
    private StringBuilder checkImportValid(ImportBillData data) {
        // Only presence is checked: each null field adds one message, and an empty builder means
        // the header passed.
        Map<String, Object> createOrgData = (Map<String, Object>) data.getData().get("createorg");
        Map<String, Object> nameData = (Map<String, Object>) data.getData().get("name");

        StringBuilder msg = new StringBuilder();
        if (nameData == null) {
            msg.append(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u5957\u9910\u540d\u79f0\u201d\u3002",
                    "EntPackageSelectionImportOp_0", "scm-ent-opplugin", new Object[]{}));
        }
        if (createOrgData == null) {
            msg.append(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u5ba1\u6279\u5355\u4f4d\u201d\u3002",
                    "EntPackageSelectionImportOp_1", "scm-ent-opplugin", new Object[]{}));
        }
        return msg;
    }
}
