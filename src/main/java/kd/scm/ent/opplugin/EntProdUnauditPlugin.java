/*
 * Unaudits product records. EntProdUnAuditValidator checks the batch first. When the transaction
 * begins, the auditor and audit date are cleared in memory. When it ends, every product pool
 * referenced by the records' protocol entries is loaded and has its goods reference set to null,
 * and the pools are saved through SRMStoreDataTraceHelper. The pool update therefore runs inside
 * the same operation transaction as the record changes.
 */
package kd.scm.ent.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.ent.opplugin.validator.EntProdUnAuditValidator;

public class EntProdUnauditPlugin extends AbstractOperationServicePlugIn{

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // deleteProdPoolRelation reads the protocolentry.prodpool paths, and auditor and auditdate
        // must be loaded for beginOperationTransaction to clear them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("auditor");// 审核人
        fieldKeys.add("auditdate");// 审核日期
        fieldKeys.add("number");//商品编码
        fieldKeys.add("origin");//导入数据来源
        fieldKeys.add("spunumber");
        fieldKeys.add("protocolentry.prodpool");
        fieldKeys.add("protocolentry.prodpool.mallstatus");
        fieldKeys.add("protocolentry.protocol");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	e.addValidator(new EntProdUnAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // The values are cleared on the operation's own entities, so the operation's save writes
        // the empty values.
        for (DynamicObject dataEntity : dataEntities) {
            // 清除单据中的审核人
            dataEntity.set("auditor", null);
            // 清除单据中的审核时间
            dataEntity.set("auditdate", null);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // Runs at the end of the transaction, after the records have been changed in memory.
        deleteProdPoolRelation(dataEntities);
    }



    /**
     * 删除商品和商品池关系
     *
     * @param dataEntities 单据数据包
     */
    private void deleteProdPoolRelation(DynamicObject[] dataEntities) {
    	// Duplicates across protocol entries and records collapse into one load.
    	Set<Long> prodPoolIds = new HashSet<>(dataEntities.length);

        for (DynamicObject dynamicObject : dataEntities) {
            // Records without protocol entries add no pool ids.
            DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");

            for (DynamicObject entry: protocolEntry) {
            	prodPoolIds.add(entry.getDynamicObject("prodpool").getLong("id"));
            }

        }

        // Only id and goods are loaded, which is all that is needed to clear the goods reference
        // on each pool.
        DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool",
                "id,goods", new QFilter[]{new QFilter("id", "in", prodPoolIds)});

        for (DynamicObject prodPool : prodPools) {
            // The reference is cleared whichever product the pool held, not only the product being
            // unaudited.
            prodPool.set("goods",null);
        }

        SRMStoreDataTraceHelper.saveStoreData(prodPools);
    }
}
