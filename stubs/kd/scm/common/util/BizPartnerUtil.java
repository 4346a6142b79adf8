// Stand-in of the suite's shared BizPartnerUtil: the current user's business partner and its suppliers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {

    public static List<Long> getBizPartnerIds() {
        List<Long> ids = new ArrayList<>();
        if (RequestContext.get().getBizPartnerId() != null) {
            ids.add(RequestContext.get().getBizPartnerId());
        }
        return ids;
    }

    public static List<Long> getSupplierByUserOfBizPartner() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject supplier : suppliers()) {
            ids.add(supplier.getLong("id"));
        }
        return ids;
    }

    public static boolean haveEnterMall() {
        return suppliers().stream().anyMatch(supplier -> StringUtils.isNotBlank(supplier.getString("mallstatus")));
    }

    private static List<DynamicObject> suppliers() {
        return QueryServiceHelper.query("bd_supplier", "id,mallstatus",
                new QFilter("bizpartner", "in", getBizPartnerIds()).toArray());
    }
}
