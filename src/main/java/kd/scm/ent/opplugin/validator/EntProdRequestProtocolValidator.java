/*
 * Runs pre-submit checks on each request bill: the linked protocol's status, the presence of at
 * least one goods row, and the required fields of each row. Errors build up per bill. Only the
 * protocol-status error stops the remaining checks for that bill.
 */
package kd.scm.ent.opplugin.validator;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class EntProdRequestProtocolValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (final ExtendedDataEntity rowDataEntity : getDataEntities()) {
        	final DynamicObject dataEntity = rowDataEntity.getDataEntity();

        	DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
        	if(protocol !=null) {
        		String protocolStatus = protocol.getString("protocolstatus");
                // Protocol status "C" or "D" ends validation of this bill through continue, so
                // none of its row errors are reported.
                if ("C".equals(protocolStatus) || "D".equals(protocolStatus)) {//协议失效/终止，上架申请单不能提交。
                    addErrorMessage(rowDataEntity,
                            ResManager.loadKDString("协议已失效/终止，上架申请单不能提交。", "EntProdRequestProtocolValidator_6", "scm-ent-opplugin"));
                    continue;
                }
        	}

            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            // The flag stays true when no row has goods, and also when the entry collection is
            // empty.
            boolean isEmptyGoods = true;

            for (DynamicObject row: entrys) {
                DynamicObject goods = row.getDynamicObject("goods");
				if (null != goods) {
					isEmptyGoods = false;
				}

            }
            // A bill without goods gets one error, and the per-row checks are skipped.
            if(isEmptyGoods) {
            	addErrorMessage(rowDataEntity, ResManager.loadKDString("至少录入一条商品信息", "EntProdRequestProtocolValidator_7", "scm-ent-opplugin"));
            }else {
                for (DynamicObject row: entrys) {

                     DynamicObject goods = row.getDynamicObject("goods");
                     DynamicObject goodClass = row.getDynamicObject("class");
                     DynamicObject protocolentry = row.getDynamicObject("protocolentry");
                     Date priceEffectDate = row.getDate("priceeffectdate");
                     Date priceInvalidDate = row.getDate("priceinvaliddate");
                     // Goods code and goods class are required only on rows that are not linked to
                     // a protocol entry.
                     if(null == protocolentry ) {
                     	if (null == goods) {
                             addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写“商品明细”第{0}行的“商品编码”。",
                                     "EntProdRequestProtocolValidator_0", "scm-ent-opplugin", row.getInt("seq")));
                         }

                         if (null == goodClass) {
                             addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写“商品明细”第{0}行的“商品分类”。",
                                     "EntProdRequestProtocolValidator_1", "scm-ent-opplugin", row.getInt("seq")));
                         }
                     }
                     // compareTo treats any scale of zero as zero, so a settlement price of 0.00
                     // is also reported.
                     if (goods !=null && row.getBigDecimal("taxprice").compareTo(BigDecimal.ZERO) == 0) {
                    	 int seq = row.getInt("seq");
                         String message = ResManager.loadKDString("请填写“商品明细”第{0}行的“结算价”。",
                                 "EntProdRequestProtocolValidator_5", "scm-ent-opplugin", seq);
						addErrorMessage(rowDataEntity, message);
                     }

                     // The price effective and expiry dates are required only when the bill header
                     // has a protocol.
                     if (null != goods && null == priceEffectDate && protocol !=null) {
                         addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写“商品明细”第{0}行的“价格生效日期”。",
                                 "EntProdRequestProtocolValidator_3", "scm-ent-opplugin", row.getInt("seq")));
                     }

                     if (null != goods && null == priceInvalidDate && protocol !=null) {
                         addErrorMessage(rowDataEntity, ResManager.loadKDString("请填写“商品明细”第{0}行的“价格失效日期”。",
                                 "EntProdRequestProtocolValidator_4", "scm-ent-opplugin", row.getInt("seq")));
                     }
                     // A missing thumbnail field and an empty one both fail. The message names the
                     // goods as name(number), for example "Pen(P001)".
                     if (null != goods &&  (null == goods.get("thumbnail") || StringUtils.isEmpty(goods.getString("thumbnail")))) {
                     	String name = goods.getString("name");
						String number = goods.getString("number");
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append(name).append('(').append(number).append(')');
                    	  addErrorMessage(rowDataEntity, ResManager.loadKDString("商品：{0}需完善商品主图信息，请检查。",
                                  "EntProdRequestProtocolValidator_2", "scm-ent-opplugin", stringBuilder.toString()));
                    }
                }
            }

        }

    }
}
