package kd.scm.ent.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 商品池命令服务
 */
public interface EntProdPoolCommandService {

	/**
	 * 为每个商品新建一个无协议的商品池
	 *
	 * @param products 商品
	 * @return 保存成功的商品池id
	 */
	List<Object> addNoProtocolProdPool(DynamicObject[] products);

	/**
	 * 为商品增加商品池分录，指向持有该商品的商品池，并保存商品
	 *
	 * @param poolIds 商品池id
	 * @param products 商品
	 */
	void addProdEntry(List<Object> poolIds, DynamicObject[] products);
}
