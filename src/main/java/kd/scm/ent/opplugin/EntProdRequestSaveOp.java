/*
 * Configures the save of product request bills. It loads header, protocol and entry fields,
 * including the protocol entry's purchase plan id, for the four validators it registers. It also
 * sets each bill's confirmation status before the transaction runs.
 */
package kd.scm.ent.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.ent.opplugin.validator.EntMaterialValidator;
import kd.scm.ent.opplugin.validator.EntProdProtocolValidator;
import kd.scm.ent.opplugin.validator.EntProdRequestBarcodeValidator;
import kd.scm.ent.opplugin.validator.EntProdRequestProtocolUniqueValidator;

/**
 * @description 商品需求单保存插件
 */
public class EntProdRequestSaveOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
		// cfmstatus must be loaded because beforeExecuteOperationTransaction writes it.
		e.getFieldKeys().add("cfmstatus");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("protocolid");
		e.getFieldKeys().add("protocolid");
		e.getFieldKeys().add("protocolid.differentarea");
		e.getFieldKeys().add("protocolid.billno");
		e.getFieldKeys().add("protocolid.name");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("entryentity.goods");// 选择商品
		e.getFieldKeys().add("entryentity.goods.name");// 选择商品名称
		e.getFieldKeys().add("entryentity.taxprice");// 含税单价
		e.getFieldKeys().add("entryentity.goods.number");//商品编码
		e.getFieldKeys().add("biztype");// 业务类型
		e.getFieldKeys().add("entryentity.barcode");// 商品条码
		e.getFieldKeys().add("supplier");// 供应商
		e.getFieldKeys().add("entryentity.protocolentry.purplanid.id");// 采购计划
		
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Runs before the save transaction, so the status set here is saved with the bill.
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();//获取所有单据
		for (DynamicObject info : objs) {
			info.set("cfmstatus", "E");//E表示已确认
		}
		
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// After any validators from the base class, these are added in order: material, protocol,
		// protocol uniqueness, then barcode.
		super.onAddValidators(e);
		e.addValidator(new EntMaterialValidator());
		e.addValidator(new EntProdProtocolValidator());
		e.addValidator(new EntProdRequestProtocolUniqueValidator());
		e.addValidator(new EntProdRequestBarcodeValidator());
	}
	
}
