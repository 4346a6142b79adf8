/*
 * Rejects protocols. protocolstatus is cleared and confirmstatus is set to D twice: first on the
 * operation's in-memory entities before the transaction, then on copies reloaded by id after it,
 * which are saved directly with SaveServiceHelper.
 */
package kd.scm.ent.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 寻源协议驳回操作插件
 *
 */
public class EntProtocolRejectOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both fields must be loaded for the changes made before the transaction to be written by
        // the operation's save.
        e.getFieldKeys().add("protocolstatus");
        e.getFieldKeys().add("confirmstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        for (final DynamicObject dyn : dataEntities) {
            // A null protocolstatus leaves the rejected protocol with no status value at all.
            dyn.set("protocolstatus", null);
            dyn.set("confirmstatus", "D");
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Only the ids are taken from the operation's entities; the values saved here come from
        // the fresh loads.
        final Set<Long> idSet = new HashSet<>(1024);
        final DynamicObject[] dataEntities = e.getDataEntities();
        for (final DynamicObject dyn : dataEntities) {
            idSet.add(dyn.getLong("id"));
        }
        final QFilter qFilter = new QFilter("id", "in", idSet);
        final String selectors = "protocolstatus,confirmstatus";
        final DynamicObject[] priceprotocols = BusinessDataServiceHelper.load(
                "ent_protocol", selectors, qFilter.toArray());
        for (final DynamicObject dyn : priceprotocols) {
            dyn.set("protocolstatus", null);
            dyn.set("confirmstatus", "D");
        }
        // If the ids match no stored protocol, the save is skipped.
        if (priceprotocols.length > 0) {
            SaveServiceHelper.save(priceprotocols);
        }

    }

}
