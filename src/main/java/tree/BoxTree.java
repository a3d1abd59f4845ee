package tree;

import handler.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * A box and the boxes inside it; the root, made with no arguments, stands for the whole stream.
 */
public class BoxTree {
    public final String type;
    public final long size;
    public final byte[] payload;
    /**
     * Filled in the order the boxes appear in the stream.
     */
    public final List<BoxTree> children = new ArrayList<>();
    public Handler handler;

    public BoxTree() {
        // The root has a null type, size 0 and no payload.
        this(null, 0, null);
    }

    public BoxTree(String type, long size, byte[] payload) {
        this.type = type;
        this.size = size;
        this.payload = payload;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
