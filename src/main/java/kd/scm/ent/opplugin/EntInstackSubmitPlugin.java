/*
 * Adds the header and entry-row fields that the submit validator reads to the loaded property set.
 * It then registers that validator to run on each stock-in bill being submitted.
 */
package kd.scm.ent.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.ent.opplugin.validator.EntInstackSubmitValidator;

/**
 * 入库单提交校验
 */
public class EntInstackSubmitPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Field keys appended to this list are loaded into the data entities that the operation
		// and its validators receive.
		List<String> filds = e.getFieldKeys();
		filds.add("supplier");
		filds.add("bizpartner");
		filds.add("biztype");
		filds.add("entryentity.goods");
		filds.add("entryentity.goods.status");
		filds.add("entryentity.qty");
		filds.add("entryentity.newqty");
		filds.add("entryentity.availableqty");
		filds.add("entryentity.currentqty");
		filds.add("entryentity.unit");
		filds.add("entryentity.goodsclass");
	}
	
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.getValidators().add(new EntInstackSubmitValidator());
    }

}
