// Stand-in of the host platform's CollectionUtils (kd.bos.entity.plugin.support.util).
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }
}
