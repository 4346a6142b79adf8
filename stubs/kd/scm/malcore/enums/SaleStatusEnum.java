// Stand-in of the suite's shared SaleStatusEnum.
package kd.scm.malcore.enums;

public enum SaleStatusEnum {
    SALE("A"),
    HIDE("B"),
    PARTSALE("C");

    private final String val;

    SaleStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
