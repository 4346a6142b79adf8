/*
 * Rejects deleting each record that fails an origin and supplier check: origin "2" always fails,
 * and origin "1" fails when the record's supplier id is missing from the id list that
 * BizPartnerUtil.getSupplierByUserOfBizPartner returns. Any other origin, null included, passes.
 */
package kd.scm.ent.opplugin.validator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.BizPartnerUtil;

public class EntProdAttributeClassDelValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Fetched once per validate call, so every record in the batch is checked against the same
        // supplier list.
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            String origin = dataEntity.getDataEntity().getString("origin");
            Long supplier = dataEntity.getDataEntity().getLong("supplier.id");
            if("2".equals(origin) || ("1".equals(origin) && !supIdList.contains(supplier))) {
                String msg = ResManager.loadKDString("该数据为其它组织创建，可查看引用，不允许删除。","EntProdAttributeClassDelValidator_0","scm-ent-opplugin",new Object[0]);
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
