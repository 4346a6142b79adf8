// Stand-in host internals: reads the project's registry src/main/resources/operations.properties,
// which names the classes each operation runs and the entities that share a table.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Registry {
    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Registry.class.getResourceAsStream("/operations.properties")) {
            PROPS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Registry() {
    }

    /** The table an entity's records are kept in. */
    public static String tableOf(String entity) {
        return PROPS.getProperty(entity, entity);
    }

    /** The new instances of the classes bound to a key, in order; none when the key is absent. */
    public static List<Object> instances(String key) {
        List<Object> result = new ArrayList<>();
        for (String name : PROPS.getProperty(key, "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    result.add(Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + name, e);
                }
            }
        }
        return result;
    }
}
