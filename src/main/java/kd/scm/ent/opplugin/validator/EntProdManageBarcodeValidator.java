/*
 * Rejects a product record whose non-blank barcode is already used by another stored product of
 * the same supplier. It first gathers the barcodes and supplier ids of the whole batch and runs a
 * single query over pmm_prodmanage. It then pairs each record with each returned row and adds one
 * error per clashing row, worded by that row's status and origin.
 */
package kd.scm.ent.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A product's barcode must not clash with another product of the same supplier.
 */
public class EntProdManageBarcodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<String> barcodes = new ArrayList<>(1024);
        Set<Long> supIds = new HashSet<>(1024);
        for (final ExtendedDataEntity extendedDataEntity : getDataEntities()) {
        	final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        	// A blank barcode is never compared.
        	if (StringUtils.isNotBlank(dataEntity.getString("barcode"))) {
        		barcodes.add(dataEntity.getString("barcode"));
        		supIds.add(dataEntity.getLong("supplier.id"));
        	}
        }
        // When no record in the batch has a barcode, the query is skipped and nothing is reported.
        if (barcodes.size() > 0) {
        	QFilter qFilter = new QFilter("barcode", "in", barcodes);
        	// The two in-lists match any batch barcode with any batch supplier, so a row may pair
        	// one record's barcode with another record's supplier. For example, B1 under supplier
        	// 9 and B2 under supplier 8 can also fetch a B1 row of supplier 8. The loop below
        	// therefore rechecks barcode and supplier together, and that row clashes with nothing.
        	qFilter.and(new QFilter("supplier", "in", supIds));
        	String selectors = "id,barcode,supplier,origin,number,status";
        	DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", selectors, qFilter.toArray());
        	for (final ExtendedDataEntity extendedDataEntity : getDataEntities()) {
        		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        		String barcode = dataEntity.getString("barcode");
        		// Each clashing row adds its own message, so a record that clashes with three
        		// stored products gets three errors.
        		for (DynamicObject prod : prods) {
        			// An equal id means the product itself, so there is no clash.
        			if (StringUtils.isNotBlank(barcode) && barcode.equals(prod.getString("barcode"))
        					&& dataEntity.getLong("supplier.id") == prod.getLong("supplier")
        					&& dataEntity.getLong("id") != prod.getLong("id")) {
        				// Status "C" gets the general message. Otherwise origin "1" selects the
        				// supplier-side draft message, and any other origin the purchase-side one.
        				String prodNum = prod.getString("number");
        				if ("C".equals(prod.getString("status"))) {
        					addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品“{0}”与已有商品“{1}”的条形码冲突。",
        							"EntProdManageBarcodeValidator_0", "scm-ent-opplugin", dataEntity.getString("number"), prodNum));
        				} else if ("1".equals(prod.getString("origin"))) {
        					addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品“{0}”与已有供应商端暂存的商品“{1}”的条形码冲突。",
        							"EntProdManageBarcodeValidator_1", "scm-ent-opplugin", dataEntity.getString("number"), prodNum));
        				} else {
        					addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品“{0}”与已有采购端暂存的商品“{1}”的条形码冲突。",
        							"EntProdManageBarcodeValidator_2", "scm-ent-opplugin", dataEntity.getString("number"), prodNum));
        				}
        			}
        		}
        	}
        }
    }
}
