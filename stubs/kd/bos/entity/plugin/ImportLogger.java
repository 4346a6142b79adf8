// Stand-in of the host platform's ImportLogger: the messages of an import by row, and the failures.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> logs = new ArrayList<>();
    private int failed;

    public ImportLogger log(Integer row, String message) {
        logs.add("row " + row + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    /** The host's view: "row N: message" lines in order. */
    public List<String> getLogs() {
        return logs;
    }

    public int getFailed() {
        return failed;
    }

    /** One message an import plugin gives for a row. */
    public static class ImportLog {
        private final String message;

        public ImportLog(String property, String message) {
            this.message = property + ": " + message;
        }

        public String getMessage() {
            return message;
        }
    }
}
