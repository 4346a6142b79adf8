// Stand-in of the suite's shared GoodsInventoryHandleSku: one goods line sent to the inventory service.
package kd.scm.malcore.domain;

import java.math.BigDecimal;

public class GoodsInventoryHandleSku {
    private Long goodsId;
    private String goodsNumber;
    private BigDecimal qty;
    private Long unit;
    private Long category;
    private Long supplier;
    private Long bizpartner;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public Long getCategory() {
        return category;
    }

    public void setCategory(Long category) {
        this.category = category;
    }

    public Long getSupplier() {
        return supplier;
    }

    public void setSupplier(Long supplier) {
        this.supplier = supplier;
    }

    public Long getBizpartner() {
        return bizpartner;
    }

    public void setBizpartner(Long bizpartner) {
        this.bizpartner = bizpartner;
    }
}
