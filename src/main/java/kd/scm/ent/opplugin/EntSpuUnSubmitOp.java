package kd.scm.ent.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 企业中心，SPU商品库，库存组织UN提交操作插件
 */
@Deprecated
public class EntSpuUnSubmitOp  extends AbstractOperationServicePlugIn {



}
