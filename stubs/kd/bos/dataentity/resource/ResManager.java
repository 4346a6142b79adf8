// Stand-in of the host platform's ResManager: no multi-language; the text itself, formatted with
// MessageFormat when parameters are given.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... params) {
        return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
    }
}
