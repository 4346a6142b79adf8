/*
 * Rejects surcharge schemes that products already use. For each data entity, checkAlloted looks
 * for ent_prodmanage rows whose supplier belongs to the current user's business partners and whose
 * surchargeid matches the scheme id. Any hit adds an error naming the scheme number.
 */
package kd.scm.ent.opplugin.validator;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * @description: 商城运营-平台附加费用设置删除校验。校验方案是否存在引用。
 */
public class EntSurChargeValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			StringBuilder errorMsg = new StringBuilder();
			DynamicObject dyo = dataEntity.getDataEntity();
			Long id = dyo.getLong("id");
			String number = dyo.getString("number");

			if (checkAlloted(id)) {
				errorMsg.append(MessageFormat.format(ResManager.loadKDString("方案{0}在商品上存在引用，不能删除。", "EntSurChargeValidator_0", "scm-ent-opplugin", new Object[0]), number));
			}

			// An empty builder means no reference was found, so the entity passes with no message.
			if (errorMsg.length() > 0) {
				this.addMessage(dataEntity, errorMsg.toString());
			}
		}
	}

	/**
	 * Returns true on any matching product row. The supplier filter ignores references from
	 * suppliers not tied to the current user.
	 */
	private boolean checkAlloted(Long id) {
		List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
		QFilter filters = new QFilter("supplier", "in", supIdList);
		filters.and(new QFilter("surchargeid", "match", String.valueOf(id)));

		DynamicObjectCollection dyoCol= QueryServiceHelper.query("ent_prodmanage","id,supplier",new QFilter[]{filters});
		if( null!=dyoCol && dyoCol.size()>0 ){
			return true;
		}
		return false;
	}

}
