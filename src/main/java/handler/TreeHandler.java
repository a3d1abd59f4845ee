package handler;

import box.BoxHeader;

import java.util.Set;

import parser.BoxHandler;
import tree.BoxTree;

/**
 * Builds a {@link BoxTree}: a container box becomes a node whose boxes are read by a handler of its
 * own, and a box with a payload becomes a leaf of the current node, whose next boxes this handler
 * goes on reading. Media data ({@code mdat}) and {@code uuid} boxes are skipped.
 */
public class TreeHandler extends BoxHandler<Handler> {
    /**
     * Only these types are descended into. Any other type with a payload becomes a leaf.
     */
    private static final Set<String> CONTAINERS =
            Set.of("moov", "trak", "mdia", "minf", "stbl", "dinf", "edts", "udta", "mvex", "moof", "traf");

    public TreeHandler(BoxTree reader) {
        super(reader);
    }

    @Override
    protected Handler createHandler() {
        return new Handler();
    }

    @Override
    protected BoxHandler createChild(BoxHeader header, byte[] payload) {
        // Every box handed over is recorded under the current node, whether it is a container or a
        // leaf.
        BoxTree child = new BoxTree(header.type, header.size, payload);
        reader.children.add(child);
        // A container gets a handler of its own for its inner boxes. A leaf keeps this handler, so
        // the next siblings join the same node.
        return payload == null ? new TreeHandler(child) : this;
    }

    @Override
    protected boolean hasPayload(BoxHeader header) {
        // A uuid box has header.payload set, so it is excluded. At the end of the stream type is
        // null.
        return header.type != null && header.payload == null && !header.type.equals("mdat");
    }

    @Override
    protected boolean isContainer(BoxHeader header) {
        return header.type != null && CONTAINERS.contains(header.type);
    }
}
