/*
 * The delete loads number and id onto each record and registers EntSurChargeValidator so that its
 * checks run on them.
 */
package kd.scm.ent.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.ent.opplugin.validator.EntSurChargeValidator;

public class EntSurChargeDeleteOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Adding these keys makes the framework load number and id onto the entities that the
        // validator receives.
        List<String> filds = e.getFieldKeys();
        filds.add("number");
        filds.add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new EntSurChargeValidator());

    }


}
