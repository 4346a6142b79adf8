/*
 * Finds barcode conflicts on request bills whose biztype is not "2". A first pass records, per
 * bill, which goods numbers use each barcode and which goods ids appear, and gathers all barcodes
 * and supplier ids. A second pass reports any barcode used by more than one goods number within
 * one bill. Finally, pmm_prodmanage is queried for products with those barcodes and suppliers. A
 * row is reported when its barcode belongs to another product that is not on the same bill, and
 * the wording depends on that product's status and origin.
 */
package kd.scm.ent.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EntProdRequestBarcodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The list may hold duplicate barcodes. It is used only as the value list of an "in"
        // filter.
        List<String> barcodes = new ArrayList<>(1024);
        Set<Long> supIds = new HashSet<>(1024);
        // Keyed by bill id, so the in-bill check never mixes barcodes from different bills.
        Map<Long, Map<String, Set<String>>> requestId_barcodeMap = new HashMap<>(1024);
        Map<Long, Set<Long>> requestId_goodsIdMap = new HashMap<>(1024);
        for (final ExtendedDataEntity extendedDataEntity : getDataEntities()) {
        	final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        	long id = dataEntity.getLong("id");
        	// Bills of biztype "2" get no entries in either map, so later lookups for them return
        	// null.
        	if(!"2".equals(dataEntity.getString("biztype"))) {
        		Map<String, Set<String>> barcodeMap = new HashMap<>(1024);
        		DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
        		Set<Long> goodsSet = new HashSet<>(1024);
        		for (DynamicObject row: entrys) {
        			 // A row takes part only if it has both goods and a non-empty barcode.
        			 if (null != row.getDynamicObject("goods") &&!StringUtils.isEmpty(row.getString("barcode"))){
        				 String barcode = row.getString("barcode");
        				 barcodes.add(barcode);
        				 // The supplier comes from the bill header, so every barcode of a bill is
        				 // tied to that one supplier.
        				 supIds.add(dataEntity.getLong("supplier.id"));
        				 Set<String> goodsNumberSet = new HashSet<>(1024);
        				 if(null != barcodeMap.get(barcode)) {
        					 goodsNumberSet = barcodeMap.get(barcode);
        				 }
        				 // A set of goods numbers, so the same goods repeated with one barcode
        				 // counts once. If barcode "X" is used by goods A and goods B, its set has
        				 // size 2.
        				 goodsNumberSet.add(row.getDynamicObject("goods").getString("number"));
        				 barcodeMap.put(barcode,goodsNumberSet);
        				 goodsSet.add(row.getDynamicObject("goods").getLong("id"));
                       }
                   }
        		requestId_goodsIdMap.put(id, goodsSet);
				requestId_barcodeMap.put(dataEntity.getLong("id"), barcodeMap);
        	}
	     }
        // 校验已经填写了条形码的商品
        StringBuilder stringBuilder = new StringBuilder();
        for (final ExtendedDataEntity extendedDataEntity : getDataEntities()) {
        	final DynamicObject dataEntity =  extendedDataEntity.getDataEntity();
        	Map<String, Set<String>> barcodeMap = requestId_barcodeMap.get(dataEntity.getLong("id"));
        	if(null != barcodeMap) {
        		for(Map.Entry<String, Set<String>> map : barcodeMap.entrySet()) {
        			// A barcode used by only one goods number is not a conflict.
        			if(map.getValue().size() > 1) {
        				stringBuilder.setLength(0);
        				 for (String key : map.getValue()) {
        					 stringBuilder.append(key).append(',');
                         }
        				addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品条形码“{0}”存在冲突的商品“{1}”。",
                      			 "EntProdRequestBarcodeValidator_3", "scm-ent-opplugin", map.getKey(),stringBuilder.subSequence(0, stringBuilder.length() - 1)));
        			}
        		}
        	}
        }
        if (barcodes.size() > 0) {
        	QFilter qFilter = new QFilter("barcode", "in", barcodes);
			// The two "in" filters also match barcode and supplier pairs that come from different
			// bills. The supplier-then-barcode map below narrows the results to exact pairs.
			qFilter.and(new QFilter("supplier", "in", supIds));
			 String selectors = "id,barcode,supplier,origin,number,status";
			 DynamicObjectCollection prods = QueryServiceHelper.query("pmm_prodmanage", selectors, qFilter.toArray());
			 Map<Long, Map<String, DynamicObject>> sup_BarcodeMap = new HashMap<>(1024);
			 for (DynamicObject info : prods) {
				 Long supId = info.getLong("supplier");
				 String barcode = info.getString("barcode");
				 Map<String, DynamicObject> barcode_goodMap = new HashMap<>(1024);
				 if (null != sup_BarcodeMap.get(supId)) {
					 barcode_goodMap = sup_BarcodeMap.get(supId);
				 }
				 // When several products share a supplier and barcode, only the last one read is
				 // kept for comparison.
				 barcode_goodMap.put(barcode,info);
				 sup_BarcodeMap.put(supId,barcode_goodMap);
			 }
			 if(sup_BarcodeMap.size() > 0) {
				 // This pass also visits biztype "2" bills, but their null goods set keeps them
				 // from being reported.
				 for (final ExtendedDataEntity extendedDataEntity : getDataEntities()) {
					 DynamicObject dataEntity = extendedDataEntity.getDataEntity();
					 DynamicObjectCollection  entrys = dataEntity.getDynamicObjectCollection("entryentity");
					 // A supplier with no matching products yields a null map, and all of that
					 // bill's rows are then passed over.
					 long supId = dataEntity.getLong("supplier.id");
					 Map<String, DynamicObject> barcode_goodMap = sup_BarcodeMap.get(supId);
					 Set<Long> goodsSet =	requestId_goodsIdMap.get(dataEntity.getLong("id"));
					 for (DynamicObject row : entrys) {		 
						 if (null != row.getDynamicObject("goods")
	                                && !StringUtils.isEmpty(row.getString("barcode"))) {
							 if (null != barcode_goodMap && null != barcode_goodMap.get(row.getString("barcode"))) {
								 DynamicObject prod =  barcode_goodMap.get(row.getString("barcode"));
								 Long goodsId = prod.getLong("id");
								 String status = prod.getString("status");
								 String origin = prod.getString("origin");
								 String prodNum = prod.getString("number");
								 // A row whose goods is the matched product itself is not a
								 // conflict.
								 if(row.getDynamicObject("goods").getLong("id") != goodsId){
									 // Products that also appear on this bill are left to the
									 // in-bill check above. A biztype "2" bill has no goods set and
									 // is not checked.
									 if(null != goodsSet && !goodsSet.contains(goodsId)) {
										 // Status "C" gets the message for an existing product.
										 // Any other status gets a "temporarily saved" message,
										 // with origin "1" choosing the supplier-side wording and
										 // any other origin the purchaser-side wording.
										 if (status.equals("C")){
			                                    addErrorMessage(extendedDataEntity,
			                                            ResManager.loadKDString("商品“{0}”与已有商品“{1}”的条形码冲突。",
			                                                    "EntProdRequestBarcodeValidator_5", "scm-ent-opplugin", row.getDynamicObject("goods").getString("number"), prodNum));
			                                    
			                                } else {
			                                    if (origin.equals("1")){
			                                        addErrorMessage(extendedDataEntity,
			                                                ResManager.loadKDString("商品“{0}”与已有供应商端暂存的商品“{1}”的条形码冲突。",
			                                                        "EntProdRequestBarcodeValidator_1", "scm-ent-opplugin", row.getDynamicObject("goods").getString("number"), prodNum));
			                                        
			                                    } else {
			                                        addErrorMessage(extendedDataEntity,
			                                                ResManager.loadKDString("商品“{0}”与已有采购端暂存的商品“{1}”的条形码冲突。",
			                                                        "EntProdRequestBarcodeValidator_2", "scm-ent-opplugin", row.getDynamicObject("goods").getString("number"), prodNum));
			                                    }
			                    
			                                }
									 }
							
								 }
							 }
						 }
					 }
				 }					 
			 }
        }
    }
}
