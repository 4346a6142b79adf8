/*
 * Sets the checkrefentityids option to ent_prodpool before validators are added, naming the entity
 * for the reference check that deletion of product pool bills runs.
 */
package kd.scm.ent.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @description 商品池单据-删除插件类
 */
public class EntProdPoolDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 引用校验
		OperateOption option = this.getOption();
		option.setVariableValue("checkrefentityids", "ent_prodpool");
	}
}
