/*
 * Rejects each selected protocol whose id appears as entryentity.protocol in some pmm_prodaudit
 * record. All selected ids go into idSet, one query removes every id found in an audit, and each
 * protocol whose id is gone gets the error.
 */
package kd.scm.ent.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EntProtocolProtocolGoodValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> idSet = new HashSet<>(1024);

        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject protocol = rowDataEntity.getDataEntity();
            idSet.add(protocol.getLong("id"));
        }

        QFilter qFilter = new QFilter("entryentity.protocol", "in", idSet);
        DynamicObjectCollection pmmProdauditInfos = QueryServiceHelper.query(
                "pmm_prodaudit", "id,entryentity.protocol", qFilter.toArray()
        );
        for (DynamicObject info : pmmProdauditInfos) {
            // After this loop idSet holds only ids with no audit record, so a missing id marks a
            // protocol already in an audit.
            idSet.remove(info.getLong("entryentity.protocol"));
        }

        String msg = ResManager.loadKDString("该协议关联的商品正在上架申请中，不支持重复关联商品。", "EntProtocolProtocolGoodValidator_0", "scm-ent-opplugin");
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject protocol = rowDataEntity.getDataEntity();
            if (!idSet.contains(protocol.getLong("id"))) {
                this.addErrorMessage(rowDataEntity, msg);
            }
        }
    }
}
