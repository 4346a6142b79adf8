// Stand-in of the suite's shared ProdEffectStatusEnum.
package kd.scm.malcore.enums;

public enum ProdEffectStatusEnum {
    INVALID("B");

    private final String val;

    ProdEffectStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
