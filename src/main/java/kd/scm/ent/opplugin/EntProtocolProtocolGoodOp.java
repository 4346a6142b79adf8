/*
 * Loads the protocol and confirm status fields for the protocol goods operation and registers
 * EntProtocolProtocolGoodValidator, which receives the entities carrying them.
 */
package kd.scm.ent.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.ent.opplugin.validator.EntProtocolProtocolGoodValidator;

/**
 * 寻源协议商品维护操作插件
 *
 */
public class EntProtocolProtocolGoodOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("protocolstatus");
        e.getFieldKeys().add("confirmstatus");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // This is the only validator, so the operation's checks come entirely from it.
        e.addValidator(new EntProtocolProtocolGoodValidator());
    }

}
