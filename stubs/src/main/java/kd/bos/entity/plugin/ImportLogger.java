// Stand-in for the platform: the log of an import: messages by row, and whether the import failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> messages = new ArrayList<>();
    private boolean failed;

    public ImportLogger log(int rowIndex, String message) {
        messages.add("row " + rowIndex + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failed = true;
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }
}
