/*
 * Checks that the goods on listing (biztype "1") and delisting (biztype "2") request bills do not
 * already exist, or are not already pending, under the same protocol entry. validate first splits
 * the bills' goods ids and protocol ids by biztype. It then calls check once for each biztype that
 * has goods. check queries matching product-pool rows and confirmed requests, and counts them by a
 * goods-protocol-entry key. A second pass over the bills attaches an error to each row whose key
 * was found.
 */
package kd.scm.ent.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.scm.malcore.enums.MallStatusEnum;

public class EntProdProtocolValidator extends AbstractValidator {
	/**
	 * Code for listing requests. It is compared with each bill's biztype and also reused as the
	 * biztype value in the request query filter.
	 */
	private static String  BIZTYPE_UPLOAD = "1";//上架
	private static String  BIZTYPE_DOWNLOAD = "2";//下架
    @Override
    public void validate() {
        // The four sets are filled per biztype. Goods and protocols from bills of any other
        // biztype are not collected and take no part in either check.
        final Set<Long> uploadProdIds = new HashSet<>(1024);
        final Set<Long> downloadProdIds = new HashSet<>(1024);
        final Set<Long> uploadProtocolIds = new HashSet<>(1024);
        final Set<Long> downloadProtocolIds = new HashSet<>(1024);
        final ExtendedDataEntity[] dataEntities = getDataEntities();
        for (final ExtendedDataEntity extendedDataEntity : dataEntities) {
        	final DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
        	final String biztype = dynamicObject.getString("biztype");
        	final Long protocolid = dynamicObject.getLong("protocolid_id");
        	// A bill whose biztype is neither constant adds nothing to the sets. Later, check also
        	// skips it, because neither call's biztype matches.
        	if(BIZTYPE_UPLOAD.equals(biztype)) {
        		uploadProtocolIds.add(protocolid);
        	}else if(BIZTYPE_DOWNLOAD.equals(biztype)) {
        		downloadProtocolIds.add(protocolid);
        	}
        	DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryCol) {
                // Rows without goods are skipped here and in the message pass, so both passes see
                // the same rows.
                if (null != row.getDynamicObject("goods")) {
					final Long goods = row.getDynamicObject("goods").getLong("id");
					if (BIZTYPE_UPLOAD.equals(biztype)) {
						uploadProdIds.add(goods);
					} else if (BIZTYPE_DOWNLOAD.equals(biztype)) {
						downloadProdIds.add(goods);
					}
                }
            }
		}
        //分别校验上架和下架
        if(!uploadProdIds.isEmpty()) {
        	// Each check call runs its own two queries. A biztype with no goods rows triggers no
        	// query at all.
        	check(uploadProdIds,uploadProtocolIds,BIZTYPE_UPLOAD);
        }
        if(!downloadProdIds.isEmpty()) {
        	check(downloadProdIds,downloadProtocolIds,BIZTYPE_DOWNLOAD);
        }
    }

	/**
	 * 校验商品在协议中是否已存在上架/下架记录或申请
	 */
	private void check(Set<Long> prodIds , Set<Long> protocolIds,String biztype) {
		// Maps each goods-protocol-entry key to the number of pool and request records found for
		// it.
		final Map<String,Integer> progoodCountMap = new HashMap<>(1024);
        // 查询协议内的商品
    	QFilter qFilter = new QFilter("goods", "in", prodIds);
    	// Restricting to the bills' protocols means a goods held under some other protocol is not
    	// counted.
    	qFilter.and(new QFilter("protocol", "in", protocolIds));
    	if(BIZTYPE_UPLOAD.equals(biztype)) {//上架
    		// For listing, pool rows already in SOLD or UNSOLD status count as existing. For
    		// delisting, rows in any other status count instead.
    		qFilter.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal()).or("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
        }else {//下架
        	qFilter.and("mallstatus", "not in",Arrays.asList(MallStatusEnum.SOLD.getVal(),MallStatusEnum.UNSOLD.getVal()));
        }
        // Only goods, protocol and protocolentry are selected, because they are all the counting
        // key needs.
        final DynamicObjectCollection prodPools = QueryServiceHelper.query("ent_prodpool", "goods,protocol,protocolentry", qFilter.toArray());
    	
         // 本次新增修改的商品
    	QFilter requestFilter = new QFilter("entryentity.goods", "in", prodIds);
        requestFilter.and(new QFilter("protocolid", "in", protocolIds));
    	// Only requests with cfmstatus "A" are counted as pending.
    	requestFilter.and(new QFilter("cfmstatus", "=", "A"));
    	if(BIZTYPE_UPLOAD.equals(biztype)) {
    		requestFilter.and("biztype", "=", BIZTYPE_UPLOAD);
        }else {
        	requestFilter.and("biztype", "=", BIZTYPE_DOWNLOAD);
        }
        // The aliases rename the request columns to goods, protocol and protocolentry. After the
        // merge below, request rows are then read with the same field names as pool rows.
        final DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest", "entryentity.goods goods,protocolid protocol,entryentity.protocolentry protocolentry", requestFilter.toArray());
        // Merging lets a single counting loop cover both sources.
        prodPools.addAll(prodRequests);
        final StringBuilder strBuffer = new StringBuilder();//组合下
        // 同一商品有多条数据说明已经存在相同的商品
        for (DynamicObject info : prodPools) {
            strBuffer.setLength(0);
            // The key is goods-protocol-protocolentry. For example, goods 100, protocol 200 and
            // entry 300 give "100-200-300". The message pass below must build the same format, or no row
            // will ever match.
            strBuffer.append(info.getLong("goods")).append('-')
                    .append(info.getLong("protocol")).append('-')
                    .append(info.getLong("protocolentry"));
            int count = 0;
            // Missing keys start at zero, so after the loop each value is the number of records
            // sharing that key.
            if (progoodCountMap.containsKey(strBuffer.toString())) {
                count = progoodCountMap.get(strBuffer.toString());
            }
            count++;
            progoodCountMap.put(strBuffer.toString(), count);

        }
        // The message pass walks the same bills again and looks up each row's key in the counts.
        for (final ExtendedDataEntity extendedDataEntity : dataEntities) {
        	final DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
        	// Only bills of the biztype being checked take part in this pass.
        	if(biztype.equals(dynamicObject.getString("biztype"))
        			&& (null == dynamicObject.getString("cfmstatus") ||  dynamicObject.getString("cfmstatus").equals("E"))) {//只校验新增的和草稿的
        		// protocolName stays empty when the bill has no protocol linked, and that choice
        		// decides which listing message is used.
        		String protocolName = "";
            	if(dynamicObject.getDynamicObject("protocolid")!=null) {
            		protocolName = dynamicObject.getDynamicObject("protocolid").getString("billno");
        		}
            	final Long protocolid = dynamicObject.getLong("protocolid_id");
            	DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entryCol) {
                	strBuffer.setLength(0);
                	if (null != row.getDynamicObject("goods")) {
                		final Long goods = row.getDynamicObject("goods").getLong("id");
        	            String goodName = row.getDynamicObject("goods").getString("name");
        	            final Long protocolentryId = row.getLong("protocolentry_id");
        	            // The protocol part comes from the bill header (protocolid_id), and the
        	            // entry part comes from the row.
        	            strBuffer.append(goods).append('-').append(protocolid).append('-').append(protocolentryId);
        	            if (progoodCountMap.containsKey(strBuffer.toString())) {
        	                final int count = progoodCountMap.get(strBuffer.toString());
        	                // Any count of one or more is a clash. For example, if the pool holds
        	                // goods 100 under protocol 200, entry 300, a bill row with the same
        	                // values yields "100-200-300" and is reported.
        	                if (count >= 1) {// 存在重复数据
        	                	// There are three messages: listing with a protocol name, listing
        	                	// without one, and delisting.
        	                	if(StringUtils.isNotBlank(protocolName) && BIZTYPE_UPLOAD.equals(biztype)) {//商城协议非空
        	                		addErrorMessage(extendedDataEntity,
        	                                ResManager.loadKDString("商品{0}已关联商城协议{1}或正在上架申请中", "PmmProdProtocolValidator_0", "scm-pmm-opplugin", goodName,protocolName));
        	                		// continue moves on to the next row. Each clashing row adds
        	                		// its own message, so one bill can collect several errors.
        	                		continue;
        	                	}else if(StringUtils.isBlank(protocolName) && BIZTYPE_UPLOAD.equals(biztype)) {//商城协议为空
        	                		addErrorMessage(extendedDataEntity,
        	                                ResManager.loadKDString("商品{0}已上架或正在上架申请中", "PmmProdProtocolValidator_1", "scm-pmm-opplugin", goodName));
        	                		continue;
        	                	}else {//下架
        	                		addErrorMessage(extendedDataEntity,
        	                                ResManager.loadKDString("商品{0}已下架或正在下架申请中", "PmmProdProtocolValidator_2", "scm-pmm-opplugin", goodName));
        	                	}
        	                }
        	            }
                	}
				}
        	}
		}
		
	}
}
