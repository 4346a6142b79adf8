/*
 * Checks each record being saved in two exclusive steps, so a record gets at most one error.
 * First, isUsed looks for attribute value or attribute rows that point at the record's key, and a
 * referenced record is refused. An unreferenced record then faces the origin and supplier rule:
 * origin "2" fails, and origin "1" fails when its supplier id is not in the list fetched once
 * before the loop.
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

public class EntProdAttributeClassSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            // isUsed is asked for each record, so only a referenced record fails here and skips
            // the origin check.
            Boolean isUsed = this.isUsed(new ExtendedDataEntity[]{dataEntity});
            if(isUsed) {
                String msg = ResManager.loadKDString("数据已被引用，禁止供应商端修改，请联系采购方处理。","EntProdattributeclassSaveValidator_0","scm-ent-opplugin",new Object[0]);
                this.addErrorMessage(dataEntity, msg);
            } else {
                String origin = dataEntity.getDataEntity().getString("origin");
                Long supplier = dataEntity.getDataEntity().getLong("supplier.id");
                // Example: origin "1" with supplier 300 fails against a list holding 100 and 200,
                // while supplier 100 passes. Any origin other than "1" or "2" passes.
                if("2".equals(origin) || ("1".equals(origin) && !supIdList.contains(supplier))) {
                    String msg = ResManager.loadKDString("该数据为其它组织创建，可查看引用，不允许修改。","EntProdattributeclassSaveValidator_1","scm-ent-opplugin",new Object[0]);
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }

    /**
     * Returns TRUE if at least one ent_prodattributevalue row has its group field among the keys,
     * or at least one ent_prodattribute row has its prodattributename field among them. Only
     * whether rows come back matters, so only number is selected.
     */
    private Boolean isUsed (ExtendedDataEntity[] dataEntities){
        Set<Long> idSet = new HashSet<>(1024);
        for (ExtendedDataEntity dataEntity : dataEntities){
            // Each key must be a Long, or this cast throws ClassCastException.
            idSet.add((Long) dataEntity.getBillPkId());
        }
        DynamicObjectCollection prodAttributeValueDyoCol = null;
        DynamicObjectCollection prodAttributeDyoCol = null;
        // With no keys both collections stay null, and CollectionUtils.isNotEmpty treats null as
        // empty, so the result is FALSE.
        if (idSet.size()>0){
            QFilter filter = new QFilter("group", "in", idSet);
            prodAttributeValueDyoCol = QueryServiceHelper.query("ent_prodattributevalue", "number", new QFilter[]{filter});
            QFilter idFilter = new QFilter("prodattributename", "in", idSet);
            prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattribute", "number", new QFilter[]{idFilter});
        }
        if (CollectionUtils.isNotEmpty(prodAttributeValueDyoCol) || CollectionUtils.isNotEmpty(prodAttributeDyoCol)){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
