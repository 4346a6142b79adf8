/*
 * Adjusts batch import of product request bills. Before each bill is saved, new products are
 * created in ent_prodmanage, and they are deleted again if that bill then fails. beforeSave checks
 * each imported bill against the stored request with the same bill number, creates products for
 * goods numbers not yet known, and caches the created ids in an app cache keyed by bill number.
 * save reads that cache for each failed bill and deletes those products. The two methods share
 * only that cache, so both rely on billno as the key.
 */
package kd.scm.ent.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;

public class EntProdRequestImportOp extends BatchImportPlugin {
    private static final Log log = LogFactory.getLog(EntProdRequestImportOp.class.getName());


    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        for (ImportBillData data : billdatas) {
            // Rows arrive as nested maps; goods is itself a map that holds number and name.
            List<Object> entryCol = (List<Object>) data.getData().get("entryentity");//获取构造的数据
            Set<String> goodNumSet = new HashSet<>(1024);
            String billno = String.valueOf(data.getData().get("billno"));
            // 清除上次导入缓存的商品id，失败回滚只删除本次新增的商品
            AppCache.get(billno).remove("pks");
            for (int i = 0; i < entryCol.size(); i++) {
                Map<String, Object> row = (Map<String, Object>) entryCol.get(i);
                if (null != row.get("goods")) {
                    Map<String, Object> goodsMap = (Map<String, Object>) row.get("goods");
                    goodNumSet.add(String.valueOf(goodsMap.get("number")));
                }
            }
            Map<String, Object> supplierMap = (Map<String, Object>) data.getData().get("supplier");
            Map<String, Object> protocolMap = (Map<String, Object>) data.getData().get("protocolid");
            // A bill without a protocol goes to the normal save with no products created.
            if (null == protocolMap)
                continue;
            Object supNumber = supplierMap.get("number");
            Object proBillno = protocolMap.get("billno");

            QFilter prodFilter = new QFilter("billno", "=", billno);
            DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest", "org,bizpartner,curr,supplier.id,supplier.number,protocolid.billno", prodFilter.toArray());
            // Products are created only for a bill whose number already exists as an
            // ent_prodrequest; the first matching row supplies partner, supplier, currency and
            // org.
            if (prodRequests.size() == 0)
                continue;

            long bizpartner = prodRequests.get(0).getLong("bizpartner");//业务往来单位
            long supplierId = prodRequests.get(0).getLong("supplier.id");//供应商
            long curr = prodRequests.get(0).getLong("curr");//币种
            String number = prodRequests.get(0).getString("supplier.number");//供应商编码
            String pbillno = prodRequests.get(0).getString("protocolid.billno");//采购协议
            Long org = prodRequests.get(0).getLong("org");
            // The imported supplier number and protocol bill number must both equal the stored
            // ones; otherwise the bill passes on unchanged.
            if (null != supNumber && supNumber.equals(number) && null != proBillno && proBillno.equals(pbillno)) {
                Set<String> removeSet = new HashSet<>(1024);
                //判断导入里的所有商品是否存在于ent_prodmanage中
                QFilter qFilter = new QFilter("number", "in", goodNumSet);
                String selectors = "number,status";
                DynamicObjectCollection prodmanages = QueryServiceHelper.query("ent_prodmanage", selectors, qFilter.toArray());
                StringBuilder saveGoodsStr = new StringBuilder();
                // Every existing number goes into removeSet, and those in status A are also listed
                // for the error message.
                for (DynamicObject prod : prodmanages) {
                    removeSet.add(prod.getString("number"));
                    //判断状态是否是暂存
                    if ("A".equals(prod.getString("status"))) {
                        saveGoodsStr.append(prod.getString("number")).append(',');
                    }

                }
                // Example: goods G1, G2 and G3, where G2 exists in status A, log the message for
                // "G2" once the trailing comma is cut, and no product of this bill is created. If
                // G1 and G2 exist in other statuses, only G3 is left to create.
                if (saveGoodsStr.length() > 0) {
                    saveGoodsStr.setLength(saveGoodsStr.length() - 1);
                    String msg = ResManager.loadKDString("导入失败，商品“{0}”已存在暂存状态的商品。", "EntProdRequestImportOp_0",
                            "scm-ent-opplugin", saveGoodsStr);
                    logger.log(data.getStartRowIndex(), msg);
                    continue;
                }
                goodNumSet.removeAll(removeSet);

                List<DynamicObject> entProdmanageList = new ArrayList<>(1024);
                List<String> entProdNumberList = new ArrayList<>(1024);
                for (int i = 0; i < entryCol.size(); i++) {
                    Map<String, Object> row = (Map<String, Object>) entryCol.get(i);
                    if (null != row.get("goods")) {
                        Map<String, Object> goodsMap = (Map<String, Object>) row.get("goods");
                        // A row is kept when its number is new or missing, so rows without a
                        // number are still created.
                        if (null != goodsMap.get("number") && !goodNumSet.contains(String.valueOf(goodsMap.get("number"))))
                            continue;
                        DynamicObject entProdmanage = createEntProdmanage(row, bizpartner, curr, supplierId, org);
                        entProdmanageList.add(entProdmanage);
                        // The number is captured before saving so it can be written back
                        // afterwards.
                        entProdNumberList.add(entProdmanage.getString("number"));
                    }
                }

                if (entProdmanageList.size() > 0) {
                    //调用保存接口将数据保存到ent_prodmanage
                    OperateOption saveOption = OperateOption.create();
                    saveOption.setVariableValue("isStrict", "false");
                    saveOption.setVariableValue("ishasright", "true");
                    OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ent_prodmanage", entProdmanageList.toArray(new DynamicObject[0]), saveOption);
                    if (!saveResult.isSuccess()) {
                        // Throwing stops this import instead of logging a row error, and nothing
                        // has been cached yet for this bill.
                        throw new KDBizException(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
                    }

                    //保存成功的商品id放到缓存
                    String pks = SerializationUtils.toJsonString(saveResult.getSuccessPkIds());
                    IAppCache appCache = AppCache.get(billno);
                    // Stored as a JSON list of success primary keys; save reads it back under the
                    // same bill number.
                    appCache.put("pks", pks);

                    //保存编码
                    for (int i = 0; i < entProdmanageList.size(); i++) {
                        DynamicObject info = entProdmanageList.get(i);
                        info.set("number", entProdNumberList.get(i));
                    }
                    SaveServiceHelper.save(entProdmanageList.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The base save runs first; its data, when present, is a list of per-bill maps with a
        // success flag.
        ApiResult result = super.save(rowdatas, logger);
        // When there is no data, the result is returned untouched.
        if (null == result.getData()) {
            return result;
        } else {
            List<Map<String, Object>> billResults = (List<Map<String, Object>>) result.getData();
            // Each failed bill rolls back the goods created for it, cached under its own bill number.
            for (int i = 0; i < billResults.size(); i++) {
                // Result i is paired with the bill at index i of rowdatas, so the two lists must
                // keep the same order.
                if ((boolean) billResults.get(i).get("success"))
                    continue;
                // 将正常新增的商品删除掉
                IAppCache appCache = AppCache.get(String.valueOf(rowdatas.get(i).getData().get("billno")));
                String pks = appCache.get("pks", String.class);
                if (pks == null)
                    continue;
                // After JSON parsing the ids may be numbers or strings, so each is converted to a
                // Long through its string form.
                List pkList = SerializationUtils.fromJsonString(pks, List.class);
                List<Long> longPkList = new ArrayList<>(1024);
                for (Object id : pkList) {
                    longPkList.add(Long.parseLong(String.valueOf(id)));
                }

                //调用接口删除
                OperateOption deleteOption = OperateOption.create();
                deleteOption.setVariableValue("isStrict", "false");
                deleteOption.setVariableValue("ishasright", "true");
                OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "ent_prodmanage", longPkList.toArray(), deleteOption);
                if (!deleteResult.isSuccess()) {
                    // A failed delete is only logged; the import result is returned unchanged.
                    log.error(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
                }
                // The entry is removed whether or not the delete succeeded, so the same ids are
                // not tried again.
                appCache.remove("pks");
            }

            return result;
        }
    }

    /**
     * Builds an unsaved ent_prodmanage from one import row, using the request's partner, currency,
     * supplier and org.
     */
    private DynamicObject createEntProdmanage(Map<String, Object> row, long bizpartner, long curr, long supId, Long org) {
        DynamicObject entGood = ORM.create().newDynamicObject("ent_prodmanage");
        if (null != row.get("goods")) {//名称编号
            Map<String, Object> goodsMap = (Map<String, Object>) row.get("goods");
            // The name falls back to the goods number when no name was imported.
            if (null == goodsMap.get("name"))
                entGood.set("name", goodsMap.get("number"));
            else
                entGood.set("name", goodsMap.get("name"));
            entGood.set("number", goodsMap.get("number"));
        }
        entGood.set("barcode", row.get("barcode"));
        Object goodsprice = row.get("price");
        if (null != goodsprice) {
            entGood.set("price", new BigDecimal(String.valueOf(goodsprice)));
        }
        entGood.set("taxtype", "1");
        Object goodstaxprice = row.get("taxprice");
        if (null != goodstaxprice) {
            entGood.set("taxprice", new BigDecimal(String.valueOf(goodstaxprice)));

            // When a tax price is given it is also written to price, replacing any price from the
            // row.
            entGood.set("price", new BigDecimal(String.valueOf(goodstaxprice)));
        }
        if (null != row.get("unit")) {
            // Unit and category are set only when a lookup finds a match, since getBdVal returns 0
            // when nothing matches.
            Long bdVal = getBdVal(row, "unit", "bd_measureunits");
            if (bdVal != 0)
                entGood.set("unit", bdVal);
        }

        if (null != row.get("class")) {
            Long bdVal = getBdVal(row, "class", "mdr_goodsclass");
            if (bdVal != 0)
                entGood.set("category", bdVal);
        }

        entGood.set("remark", "");
        entGood.set("origin", "1");
        entGood.set("status", "A");                            //暂存
        entGood.set("enable", "1");
        entGood.set("mallstatus", "F");
        entGood.set("source", "1");
        entGood.set("standard", 944841720602823680L);
        entGood.set("creator_id", RequestContext.get().getCurrUserId());
        // The current user's business partner, when the context has one, takes precedence over the
        // request's.
        if (null == RequestContext.get().getBizPartnerId())
            entGood.set("bizpartner", bizpartner);                       //业务往来单位
        else
            entGood.set("bizpartner", RequestContext.get().getBizPartnerId());                       //业务往来单位
        entGood.set("supplier_id", supId);
        entGood.set("createorg", org);
        entGood.set("curr", curr);
        return entGood;
    }

    /**
     * 描述：按编码或名称查询基础资料ID，未找到时返回0
     *
     *
     * @param row 行数据
     * @param columnName 列名
     * @param bdName 基础资料名
     * @return java.lang.Long
     */
    private Long getBdVal(Map<String, Object> row, String columnName, String bdName) {
        // Matches on number or name, so a value with only a name can still resolve; when several
        // records match, the first row returned is used.
        Map<String, Object> valueMap = (Map<String, Object>) row.get(columnName);
        Object number = valueMap.get("number");
        Object name = valueMap.get("name");
        if (null == name && null == number)
            return 0L;
        QFilter bdQfilter = new QFilter("number", "=", number);
        bdQfilter.or(new QFilter("name", "=", name));
        DynamicObjectCollection bdCol = QueryServiceHelper.query(bdName, "id,number", bdQfilter.toArray());
        if (bdCol.size() > 0) {
            return bdCol.get(0).getLong("id");
        } else {
            return 0L;
        }
    }
}
