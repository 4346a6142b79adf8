// Stand-in of the host platform's DispatchServiceHelper: calls the stand-in of the one outside
// service the project calls, IPmmGoodsInventoryService; anything else throws.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.scm.pmm.service.IPmmGoodsInventoryService;
import kd.scm.pmm.service.PmmGoodsInventoryServiceImpl;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        // The platform's helper calls any service registered under the named cloud and app, not
        // just this one.
        if (!"IPmmGoodsInventoryService".equals(service)) {
            throw new UnsupportedOperationException("no service " + cloud + "." + app + "." + service);
        }
        IPmmGoodsInventoryService target = new PmmGoodsInventoryServiceImpl();
        for (Method m : IPmmGoodsInventoryService.class.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                }
            }
        }
        throw new UnsupportedOperationException("no method " + service + "." + method);
    }
}
