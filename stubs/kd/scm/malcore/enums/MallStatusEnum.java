// Stand-in of the suite's shared MallStatusEnum.
package kd.scm.malcore.enums;

public enum MallStatusEnum {
    UNSOLD("A"),
    SOLD("B"),
    SOLDOUT("C");

    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
