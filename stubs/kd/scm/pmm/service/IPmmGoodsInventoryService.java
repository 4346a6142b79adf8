// Stand-in of the outside inventory service the project calls by name through DispatchServiceHelper.
package kd.scm.pmm.service;

import java.util.List;

import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

public interface IPmmGoodsInventoryService {

    List<GoodsInventory> queryGoodsInventory(List<GoodsInventoryHandleSku> skus);

    void modifyGoodsCurrentInventoryQty(GoodsInventoryHandleParam param);
}
