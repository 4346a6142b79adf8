/*
 * Requires each submitted combined product bill to list at least one normal product, meaning an
 * entry whose product type pk equals ProdTypeConstant.PRODUCT_TYPE_NORMAL_ID. The first loop over
 * the entries only makes sure each has a product, so the second loop can read product types
 * without a null check on the product.
 */
package kd.scm.ent.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.malcore.constant.ProdTypeConstant;

/**
 * @Description 在提交之前我们需要进行对该组合商品的校验
 */
public class EntProductCombineSubmitValidator extends AbstractValidator {
    public static final String BILL_NUMBER = "billno";
    public static final String BILL_ENTRY = "entryentity";
    public static final String ENTRY_PRODUCT = "product";
    public static final String PRODUCT_TYPE = "prodtype";

    @Override
    public void validate() {
        //在提交之前我们需要进行对该组合商品的校验
        //1、首先单据下分录必须存在商品
        //2、分录商品中必须存在至少一个普通商品
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // These holders are shared across bills and reassigned in every iteration before they are
        // read.
        DynamicObject model = null;
        DynamicObjectCollection entryColl = null;
        DynamicObject productModel =null;
        DynamicObject productTypeModel =null;
        bills:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            model = dataEntity.getDataEntity();
            entryColl = model.getDynamicObjectCollection(BILL_ENTRY);
            //假设我们不存在普通商品
            boolean containsNormal = false;
            //我们首先需要去判断该分录下是否有商品
            for (DynamicObject entry : entryColl){
                // An entry with no product passes this bill over with no error; the bills after it
                // are still checked.
                if (null == entry.getDynamicObject(ENTRY_PRODUCT)){
                    continue bills;
                }
            }
            //当分录下存在商品时
            for (DynamicObject entry : entryColl){
                //获取商品model
                productModel = entry.getDynamicObject(ENTRY_PRODUCT);
                //获取商品类型model
                productTypeModel = productModel.getDynamicObject(PRODUCT_TYPE);
                // A null product type is not normal; the first normal entry ends the scan.
                if (null != productTypeModel && ProdTypeConstant.PRODUCT_TYPE_NORMAL_ID.equals(productTypeModel.getPkValue())){
                    //意味着我们找到了
                    containsNormal = true;
                    break;
                }
            }
            // A bill with no entries passes the first loop, finds nothing in the second and is
            // reported here.
            if (!containsNormal){
                // The bill number fills {0} in the message.
                String msg = ResManager.loadKDString("组合商品编码{0}关联商品信息中应存在至少一个普通商品。", "EntProductCombineSubmitValidator_0", "scm-ent-opplugin",model.getString(BILL_NUMBER));
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
