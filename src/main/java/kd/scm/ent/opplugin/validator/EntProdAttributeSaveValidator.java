/*
 * Checks each product attribute being saved. isUsed asks whether any ent_prodmanage record lists
 * this attribute's key in its prodattributeentry entries, and a referenced attribute is refused.
 * An unreferenced one then faces the origin and supplier rule: origin "2" fails, and origin "1"
 * fails when its supplier id is not in the list fetched once before the loop.
 */
package kd.scm.ent.opplugin.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 产品属性保存校验
 */
public class EntProdAttributeSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            // isUsed is asked for each record, so only a referenced record fails here and skips
            // the origin check.
            Boolean isUsed = this.isUsed(new ExtendedDataEntity[]{dataEntity});
            if(isUsed) {
                String msg = ResManager.loadKDString("数据已被引用，不支持修改。","EntProdAttributeSaveValidator_0","scm-ent-opplugin",new Object[0]);
                this.addErrorMessage(dataEntity, msg);
            } else {
                // Reached only when this record is not referenced.
                String origin = dataEntity.getDataEntity().getString("origin");
                Long supplier = dataEntity.getDataEntity().getLong("supplier.id");
                if("2".equals(origin) || ("1".equals(origin) && !supIdList.contains(supplier))) {
                    String msg = ResManager.loadKDString("该数据为其它组织创建，可查看引用，不允许修改。","EntProdAttributeSaveValidator_1","scm-ent-opplugin",new Object[0]);
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }

    private Boolean isUsed (ExtendedDataEntity[] dataEntities){
        Set<Long> idSet = new HashSet<>(1024);
        for (ExtendedDataEntity dataEntity : dataEntities){
            // A key that is not a Long makes this cast throw ClassCastException.
            idSet.add((Long) dataEntity.getBillPkId());
        }
        DynamicObjectCollection prodManageDyoCol = null;
        if (idSet.size()>0){
            // The field path reaches into the prodattributeentry entry rows, so one matching entry
            // in any ent_prodmanage record is enough to make the result non-empty.
            QFilter filter = new QFilter("prodattributeentry.prodattribute", "in", idSet);
            prodManageDyoCol = QueryServiceHelper.query("ent_prodmanage", "number", new QFilter[]{filter});
        }
        // With no keys the collection stays null, and CollectionUtils.isNotEmpty treats null as
        // empty, so FALSE is returned.
        if (CollectionUtils.isNotEmpty(prodManageDyoCol)){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
