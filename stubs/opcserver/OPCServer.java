package opcserver;

import com.ab.logix.tags.Tag;
import com.ab.logix.tags.Tags;

import java.io.IOException;

/**
 * Stand-in for an OPC server, reached by access path. Its items are the tags of the stand-in
 * controller (com.ab.logix.tags.Tags, loaded from the same file) that the access path names: each
 * item has the Logix type name of its tag and a value held in memory.
 */
public class OPCServer {

    private final Tag items;
    private boolean connected = true;

    private OPCServer(Tag items) {
        this.items = items;
    }

    /**
     * Opens a connection to the server of the given access path.
     */
    public static OPCServer connect(String accessPath) throws IOException {
        return new OPCServer(Tags.getControllerTags(accessPath));
    }

    public void disconnect() {
        connected = false;
    }

    public String getItemType(String itemName) throws Exception {
        return item(itemName).getType();
    }

    public Object read(String itemName) throws Exception {
        return item(itemName).getValue();
    }

    public void write(String itemName, Object value) throws Exception {
        item(itemName).write(value);
    }

    private Tag item(String itemName) throws Exception {
        if (!connected) {
            throw new IOException("not connected to the OPC server");
        }
        return items.getMember(itemName);
    }
}
