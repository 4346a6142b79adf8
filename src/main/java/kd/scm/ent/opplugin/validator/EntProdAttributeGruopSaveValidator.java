/*
 * Checks each attribute group being saved. isUsed first asks whether any ent_prodattribute row has
 * this group's key in its prodattributegroup field, and a referenced group gets one error.
 * Otherwise the origin and supplier rule applies: origin "2" fails, and origin "1" fails when the
 * supplier id is not in the list fetched once before the loop.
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

import org.apache.commons.collections4.CollectionUtils;

public class EntProdAttributeGruopSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            // isUsed is asked for each record, so only a referenced record fails here and skips
            // the origin check.
            Boolean isUsed = this.isUsed(new ExtendedDataEntity[]{dataEntity});
            if(isUsed) {
                String msg = ResManager.loadKDString("数据已被引用，禁止供应商端修改，请联系采购方处理。","EntProdAttributeGruopSaveValidator_0","scm-ent-opplugin",new Object[0]);
                this.addErrorMessage(dataEntity, msg);
            } else {
                String origin = dataEntity.getDataEntity().getString("origin");
                Long supplier = dataEntity.getDataEntity().getLong("supplier.id");
                // Example: origin "1", supplier 300, list of 100 and 200 fails. Origin null or any
                // value besides "1" and "2" passes.
                if("2".equals(origin) || ("1".equals(origin) && !supIdList.contains(supplier))) {
                    String msg = ResManager.loadKDString("该数据为其它组织创建，可查看引用，不允许修改。","EntProdAttributeGruopSaveValidator_1","scm-ent-opplugin",new Object[0]);
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }

    /**
     * Returns TRUE only when the ent_prodattribute query returns rows. With an empty key set the
     * collection stays null, CollectionUtils.isNotEmpty reads null as empty, and the result is
     * FALSE.
     */
    private Boolean isUsed(ExtendedDataEntity[] dataEntities){
        Set<Long> idSet = new HashSet<>(1024);
        for (ExtendedDataEntity dataEntity : dataEntities){
            // The primary key must be a Long, or this cast throws ClassCastException.
            idSet.add((Long) dataEntity.getBillPkId());
        }
        DynamicObjectCollection prodAttributeDyoCol = null;
        if (idSet.size()>0){
            QFilter filter = new QFilter("prodattributegroup", "in", idSet);
            prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattribute", "number", new QFilter[]{filter});
        }
        if (CollectionUtils.isNotEmpty(prodAttributeDyoCol)){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
