/*
 * Registers EntProductCombineSubmitValidator for the bill submit operation and loads the bill
 * number and each entry's product type, so both are present on the data entities the validator
 * receives.
 */
package kd.scm.ent.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.ent.opplugin.validator.EntProductCombineSubmitValidator;

/**
 * 单据提交操作插件
 * 
 * 
 */
public class EntProductCombineSubmitOp extends AbstractOperationServicePlugIn {

	// 单据编号
	public static final String BILL_NUMBER = "billno";
	// 分录信息上的商品类型
	public static final String BILL_ENTRY_PRODUCT_TYPE = "entryentity.product.prodtype";
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// 将订单号作为键值需要添加到参数"e"中
		List<String> keyList = e.getFieldKeys();
		keyList.add(BILL_ENTRY_PRODUCT_TYPE);
		keyList.add(BILL_NUMBER);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new EntProductCombineSubmitValidator());
	}
}
