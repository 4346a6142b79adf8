// Stand-in of the suite's shared BillStatusEnum.
package kd.scm.common.enums;

public enum BillStatusEnum {
    SUBMIT("B"),
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
