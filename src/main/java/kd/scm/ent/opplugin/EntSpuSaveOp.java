/*
 * Attaches EntSpuSaveValidator to the SPU save operation and loads no extra fields.
 */
package kd.scm.ent.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scm.ent.opplugin.validator.EntSpuSaveValidator;

public class EntSpuSaveOp extends AbstractOperationServicePlugIn{

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new EntSpuSaveValidator());
	}

}
