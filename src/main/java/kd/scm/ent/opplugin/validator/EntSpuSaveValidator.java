/*
 * Rejects saving an SPU when BizPartnerUtil.haveEnterMall returns false, adding the same
 * not-entered-mall message to every selected data entity; when it returns true nothing is
 * reported.
 */
package kd.scm.ent.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.BizPartnerUtil;

public class EntSpuSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (!BizPartnerUtil.haveEnterMall()) {
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("您尚未入驻商城，无法进行此操作，请先提交“入驻申请”。",
                        "EntProdSpuEdit_1", "scm-ent-formplugin"));
            }
        }
    }
}
