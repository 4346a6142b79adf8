/*
 * Reports, per bill, the goods numbers that appear in more than one entry of that bill, joined
 * into one comma-separated message. Bills whose protocol is marked differentarea are skipped, and
 * entries without goods are ignored.
 */
package kd.scm.ent.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 重复录入相同商品时的校验
 */
public class EntMaterialValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            // Counts are keyed by goods number and kept per bill, so only a number entered twice
            // in the same bill is an error.
            Map<String,Integer> materialMap = new HashMap<String,Integer>(1024);
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            
            //如果选择的合同是不同地区协议，则跳过校验
	        DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
	        // Bills on a region-purchasing protocol are not checked.
	        if (null != protocol && protocol.getBoolean("differentarea"))
	        	continue;
            
            DynamicObjectCollection entryCols = dataEntity.getDynamicObjectCollection("entryentity");

            //重复的商品累计值统计
            for (DynamicObject row : entryCols) {
                // Entries without goods are skipped in both passes, so every number looked up in
                // the second pass was counted here, and the unboxing at the count lookup cannot
                // meet null.
                if(null == row.getDynamicObject("goods"))
                	continue;
                String materialNumber = row.getDynamicObject("goods").getString("number");
                
                int count = 0;
                if(null != materialMap.get(materialNumber))
                	count = materialMap.get(materialNumber);
                count++;
                materialMap.put(materialNumber,count);
            }
            
            //校验非重复商品是否已经存在
            StringBuilder strBuilder = new StringBuilder();
            // A set is used so a number entered three times is listed once. The listed order
            // follows the HashSet, not the entry order.
            Set<String> numberSet = new HashSet<String>(1024);
            for (DynamicObject row : entryCols) {
                if(null == row.getDynamicObject("goods"))
                	continue;
                String materialNumber = row.getDynamicObject("goods").getString("number");
                int count = materialMap.get(materialNumber);
                if (count > 1) {
                    numberSet.add(materialNumber);
                }
            }

            //设置重复录入的错误提示-begin
            for (String number : numberSet) {
                strBuilder.append(number).append(',');
            }

            if (strBuilder.length() > 0) {
                // Drops the trailing comma, so "A,B," becomes "A,B".
                String msg = strBuilder.substring(0, strBuilder.length() - 1);
                addErrorMessage(extendedDataEntity, ResManager
                    .loadKDString("这些商品重复录入，请修改：{0}", "EntMaterialValidator_0", "scm-ent-opplugin", new Object[]{msg}));

            }
        }
    }

}
