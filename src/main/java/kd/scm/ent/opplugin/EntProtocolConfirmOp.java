/*
 * Confirms protocols (ent_protocol). After the operation transaction, each protocol is reloaded by
 * id. Its protocolstatus is set from prosource, effectdate and invaliddate, compared with the
 * server's current time. confirmstatus is set to C, the current user and time are stamped as
 * confirmor and confirmdate, and the reloaded copies are saved directly.
 */
package kd.scm.ent.opplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * 寻源协议确认操作插件
 *
 */
public class EntProtocolConfirmOp extends AbstractOperationServicePlugIn {

    /**
     * 准备字段
     * @param e
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("protocolstatus");
        e.getFieldKeys().add("confirmstatus");
        e.getFieldKeys().add("effectdate");
        e.getFieldKeys().add("invaliddate");
        e.getFieldKeys().add("confirmor");
        e.getFieldKeys().add("confirmdate");
        e.getFieldKeys().add("prosource");
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Ids are deduplicated, and 1024 is only the starting capacity.
        final Set<Long> idSet = new HashSet<>(1024);
        final DynamicObject[] dataEntities = e.getDataEntities();
        for (final DynamicObject dyn : dataEntities) {
            idSet.add(dyn.getLong("id"));
        }
        final QFilter qFilter = new QFilter("id", "in", idSet);
        final String selectors = "effectdate,invaliddate,protocolstatus,confirmstatus,confirmor,confirmdate,prosource";
        final DynamicObject[] priceprotocols = BusinessDataServiceHelper.load(
                "ent_protocol", selectors, qFilter.toArray());
        // A single timestamp serves both the date tests and confirmdate, so the two agree.
        final Date curDate = TimeServiceHelper.now();
        for (final DynamicObject dyn : priceprotocols) {
            final Date effectdate = dyn.getDate("effectdate");
            final Date invaliddate = dyn.getDate("invaliddate");
            final String prosource = dyn.getString("prosource");
            //协议状态修改
            if ("2".equals(prosource)
                    || (effectdate.before(curDate) && (null == invaliddate || (null != invaliddate
                    && DateUtil.string2date(DateUtil.getFormatEndDate(invaliddate),
                    "yyyy-MM-dd HH:mm:ss").after(curDate))))) {
                // Status B applies when prosource is "2", or when effectdate is before now and
                // invaliddate is either empty or, as formatted by getFormatEndDate and parsed with
                // yyyy-MM-dd HH:mm:ss, after now.
                dyn.set("protocolstatus", "B");
            }
            if (!"2".equals(prosource) && null != invaliddate
                    && DateUtil.string2date(DateUtil.getFormatEndDate(invaliddate),
                    "yyyy-MM-dd HH:mm:ss").before(curDate)) {
                // For any other source, an invaliddate that parses to a time before now gives C. A
                // protocol that passes neither test keeps its stored status; for example, one
                // whose effectdate is still ahead and whose invaliddate is later than now.
                dyn.set("protocolstatus", "C");
            }
            // The confirm fields are set on every loaded protocol, whatever the status outcome.
            dyn.set("confirmstatus", "C");
            dyn.set("confirmor", RequestContext.get().getCurrUserId());
            dyn.set("confirmdate", curDate);
        }
        // If the ids match no stored protocol, no save is made.
        if (priceprotocols.length > 0) {
            SaveServiceHelper.save(priceprotocols);
        }

    }

}
