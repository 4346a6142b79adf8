// Stand-in of the suite's shared GoodsInventoryHandleParam: the bills sent to the inventory service.
package kd.scm.malcore.domain;

import java.util.List;

public class GoodsInventoryHandleParam {
    private List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList;

    public List<GoodsInventoryHandleOrder> getGoodsInventoryHandleOrderList() {
        return goodsInventoryHandleOrderList;
    }

    public void setGoodsInventoryHandleOrderList(List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList) {
        this.goodsInventoryHandleOrderList = goodsInventoryHandleOrderList;
    }
}
