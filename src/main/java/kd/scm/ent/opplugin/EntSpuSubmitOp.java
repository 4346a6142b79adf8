/*
 * Prepares the fields of an SPU record and its SKU map, base attribute, sale attribute and sale
 * attribute value entries, then registers two validators for the submit operation, which receive
 * these fields on each entity.
 */
package kd.scm.ent.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.ent.opplugin.validator.EntSpuSubmitCheckValidator;
import kd.scm.ent.opplugin.validator.EntSpuSubmitValidator;

/**
 * spu 提交插件
 * 
 */
public class EntSpuSubmitOp extends AbstractOperationServicePlugIn{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Each SKU map row also loads its linked product's status and enable flag, so these are
		// available alongside the row's confirm status.
		List<String> filds = e.getFieldKeys();
		filds.add("number");//spu编码
		filds.add("id");//id
		filds.add("spuskumapentry");
		filds.add("spuskumapentry.confirmstatus");	
		filds.add("spuskumapentry.goods");
		
		filds.add("baseattributeentry");
		filds.add("saleattributeentry");
		filds.add("saleattributeentry.seq");
		filds.add("spuskumapentry");
		
		filds.add("spuskumapentry.goods.status");
		
		filds.add("spuskumapentry.goods.enable");
		 
        // Row sequence numbers are loaded for the SKU map and sale attribute entries.
        filds.add("spuskumapentry.seq");
        filds.add("saleatrvalueentry");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// EntSpuSubmitValidator is registered before EntSpuSubmitCheckValidator.
		e.addValidator(new EntSpuSubmitValidator());
		e.addValidator(new EntSpuSubmitCheckValidator());
	}
}
