// Stand-in of the suite's shared ProdTypeConstant.
package kd.scm.malcore.constant;

public class ProdTypeConstant {
    public static final Long PRODUCT_TYPE_NORMAL_ID = 1L;
}
