/*
 * Submit operation for purchase packages. It loads the header and entry fields the validator and
 * the transaction step need, registers EntPackageSelectionSaveValidator, and inside the
 * transaction moves the primary entry of each package to the front. Only the first entry with
 * isprimary set is moved. The rows are then renumbered so that seq equals their position.
 */
package kd.scm.ent.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.ent.opplugin.validator.EntPackageSelectionSaveValidator;

/**
 * 采购套餐提交操作插件
 */
public class EntPackageSelectionSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("entryentity.goods.id");
        e.getFieldKeys().add("entryentity.goods.number");
        e.getFieldKeys().add("entryentity.goods.name");
        e.getFieldKeys().add("entryentity.isprimary");
        e.getFieldKeys().add("entryentity.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EntPackageSelectionSaveValidator());
    }

    /**
     * 采购套餐提交事务操作
     * 按照分录是否主商品进行排序
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
            boolean isprimary = false;
            // The loop breaks right after the first primary entry is moved, so the remove and
            // reinsert never shift rows that are still to be visited.
            for (int i = 0, size = entrys.size(); i < size; i++) {
                DynamicObject entry = entrys.get(i);
                if (entry.getBoolean("isprimary")) {
                    entrys.remove(i);
                    // This seq value is overwritten by the renumbering below. For entries A, B
                    // (primary) and C, the order becomes B, A, C with seq 0, 1 and 2.
                    entry.set("seq", 0);
                    entrys.add(0, entry);
                    isprimary = true;
                    break;
                }
            }
            // When no entry is primary, the order and seq values stay as loaded.
            if (isprimary) {
                for (int i = 0, size = entrys.size(); i < size; i++) {
                    DynamicObject entry = entrys.get(i);
                    entry.set("seq", i);
                }
            }
        }

    }

}
