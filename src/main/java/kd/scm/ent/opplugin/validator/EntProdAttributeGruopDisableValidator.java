/*
 * Stops disabling an attribute group whose origin is "2", or whose origin is "1" with a supplier
 * id absent from the fetched supplier list. The list is loaded once and used for every record in
 * the batch.
 */
package kd.scm.ent.opplugin.validator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.BizPartnerUtil;

public class EntProdAttributeGruopDisableValidator extends AbstractValidator {
    @Override
    public void validate() {
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            String origin = dataEntity.getDataEntity().getString("origin");
            Long supplier = dataEntity.getDataEntity().getLong("supplier.id");
            if("2".equals(origin) || ("1".equals(origin) && !supIdList.contains(supplier))) {
                String msg = ResManager.loadKDString("该数据为其他方创建，可查看引用，不允许启用禁用。","EntProdAttributeGruopDisableValidator_0","scm-ent-opplugin",new Object[0]);
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
