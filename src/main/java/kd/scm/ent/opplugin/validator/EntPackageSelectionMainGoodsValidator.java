/*
 * Limits each primary goods to at most six enabled packages. It counts primary entries per goods
 * across the batch, adds the number of audited (status C), enabled pmm_packageselection records
 * that already name the goods as primary, and flags every bill whose primary goods total is above
 * six.
 */
package kd.scm.ent.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 主商品校验器，主要处理一个主商品最多只能设置6个可用采购套餐的校验
 **/
public class EntPackageSelectionMainGoodsValidator extends AbstractValidator {

    /**
     * Adds the goods and isprimary fields so they are loaded on the bills before validate reads
     * them.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("number");
        propertys.add("name");
        propertys.add("entryentity.goods");
        propertys.add("entryentity.goods.id");
        propertys.add("entryentity.goods.number");
        propertys.add("entryentity.goods.name");
        propertys.add("entryentity.isprimary");
        return propertys;
    }

    @Override
    public void validate() {
        // Maps goods id to a running total: first the primary entries in this batch, then the
        // stored package counts added on top.
        Map<Long, Integer> goodsmap = new HashMap<Long, Integer>(this.dataEntities.length);
        Set<Long> mainGoodids = new HashSet<Long>(this.dataEntities.length);

        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");
            Long mainGoods = null;
            for (DynamicObject entry : entryentitys) {
                // Only entries that are primary and have goods are counted. Several primary
                // entries in one bill each add one.
                if (entry.getBoolean("isprimary") && entry.getDynamicObject("goods") != null) {
                    mainGoods = entry.getLong("goods.id");
                    mainGoodids.add(mainGoods);
                    if (goodsmap.get(mainGoods) != null) {
                        goodsmap.put(mainGoods, goodsmap.get(mainGoods) + 1);
                    } else {
                        goodsmap.put(mainGoods, 1);
                    }
                }
            }
        }

        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("entryentity.isprimary", "=", true);
        filter.and("entryentity.goods.id", "in", mainGoodids);
        DataSet ds = null;
        DataSet groupds = null;
        try {
            ds = QueryServiceHelper.queryDataSet("PackageSelectionMainGoodsValidator", "pmm_packageselection", "entryentity.goods.id", new QFilter[]{filter}, null);
            // Groups the query rows by goods id and counts them, giving the number of stored
            // packages per primary goods.
            groupds = ds.groupBy(new String[]{"entryentity.goods.id"}).count("count").finish();
            while (groupds.hasNext()) {
                Row row = groupds.next();
                Long mainGoods = row.getLong("entryentity.goods.id");
                if (goodsmap.get(mainGoods) != null) {
                    goodsmap.put(mainGoods, goodsmap.get(mainGoods) + row.getInteger("count"));
                } else {
                    goodsmap.put(mainGoods, row.getInteger("count"));
                }
            }
        } finally {
            // Both datasets are closed in finally, so they are released even if the query or the
            // grouping throws.
            if (ds != null) {
                ds.close();
            }
            if (groupds != null) {
                groupds.close();
            }
        }


        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");

            Long mainGoods = null;
            for (DynamicObject entry : entryentitys) {
                // The id is read before the primary check, and entries with a null id are passed
                // over.
                mainGoods = entry.getLong("goods.id");
                if (entry.getBoolean("isprimary") && mainGoods != null) {
                    if (goodsmap.get(mainGoods) != null) {
                        int count = goodsmap.get(mainGoods);
                        // For example, 1 in the batch plus 6 stored gives 7 and fails, while 1
                        // plus 5 gives 6 and passes. The error is added once for each primary
                        // entry over the limit, so a bill can get it more than once.
                        if (count > 6) {
                            String error = ResManager.loadKDString("一个主商品最多只能设置6个可用采购套餐，请修改商品信息或联系采购方禁用相关套餐。",
                                "EntPackageSelectionMainGoodsValidator_0", "scm-ent-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity, error);
                        }
                    }
                }

            }
        }

    }
}
