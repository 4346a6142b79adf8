/*
 * Reverses a protocol confirmation after the operation transaction. Each protocol is reloaded by
 * id with only its status and confirm fields. protocolstatus is set to A, confirmstatus to B,
 * confirmor and confirmdate are cleared, and the copies are saved directly.
 */
package kd.scm.ent.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 寻源协议撤销确认操作插件
 *
 */
public class EntProtocolUnConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("protocolstatus");
        e.getFieldKeys().add("confirmstatus");
        e.getFieldKeys().add("confirmor");
        e.getFieldKeys().add("confirmdate");
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Duplicate ids collapse in the set, and 1024 is only its starting capacity.
        final Set<Long> idSet = new HashSet<>(1024);
        final DynamicObject[] dataEntities = e.getDataEntities();
        for (final DynamicObject dyn : dataEntities) {
            idSet.add(dyn.getLong("id"));
        }
        final QFilter qFilter = new QFilter("id", "in", idSet);
        final String selectors = "protocolstatus,confirmstatus,confirmor,confirmdate";
        final DynamicObject[] priceprotocols = BusinessDataServiceHelper.load(
                "ent_protocol", selectors, qFilter.toArray());
        // The same values are set on every protocol, regardless of the status confirmation chose,
        // so a protocol marked C or B returns to A.
        for (final DynamicObject dyn : priceprotocols) {
            dyn.set("protocolstatus", "A");
            dyn.set("confirmstatus", "B");
            dyn.set("confirmor", null);
            dyn.set("confirmdate", null);
        }
        // If nothing was loaded, no save is made.
        if (priceprotocols.length > 0) {
            SaveServiceHelper.save(priceprotocols);
        }
    }

}
