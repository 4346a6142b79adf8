// Stand-in of the suite's shared DynamicObjectUtil: selector lists from the properties the stored
// records of an entity hold.
package kd.scm.common.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

public class DynamicObjectUtil {

    public static String getSelectfields(String entity, boolean withEntry) {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject rec : ORM.records(entity)) {
            for (Map.Entry<String, Object> e : rec.getValues().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    names.add(e.getKey());
                }
            }
        }
        return String.join(",", names);
    }

    public static String getEntrySelectfields(String selectors, String entity, String entry, boolean withSubEntry) {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject rec : ORM.records(entity)) {
            for (DynamicObject row : rec.getDynamicObjectCollection(entry)) {
                row.getValues().keySet().forEach(name -> names.add(entry + "." + name));
            }
        }
        return names.isEmpty() ? selectors : selectors + "," + String.join(",", names);
    }
}
