/*
 * Reports, per package bill, each entry whose goods id already appeared earlier in the same bill,
 * listing its number and name in one message together with the bill number.
 */
package kd.scm.ent.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description 套餐保存校验器，主要处理商品重复的校验
 **/
public class EntPackageSelectionSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");

            List<Object> goodsids = new ArrayList<>(entryentitys.size());
            StringBuilder msg = new StringBuilder(64);

            for (DynamicObject entry : entryentitys) {
                if (entry.get("goods.id") != null) {
                    // The first occurrence is not listed, but every later repeat is. For example,
                    // goods X in three entries appears twice in the message.
                    if (goodsids.contains(entry.get("goods.id"))) {
                        DynamicObject goods = entry.getDynamicObject("goods");

                        if (msg.length() > 0) {
                            msg.append(",");
                        }
                        msg.append(goods.getString("number")).append("  ").append(goods.getString("name"));
                    }
                    goodsids.add(entry.get("goods.id"));
                }
            }

            if (msg.length() > 0) {
                // The loaded text uses positional %1$s for the package number and %2$s for the
                // list of repeated goods.
                String error = String.format(ResManager.loadKDString("套餐%1$s包含重复商品：%2$s，请重新选择。",
                    "EntPackageSelectionSaveValidator_0", "scm-ent-opplugin", new Object[0]), info.getString("number"), msg.toString());
                addErrorMessage(extendedDataEntity, error);
            }
        }

    }
}
