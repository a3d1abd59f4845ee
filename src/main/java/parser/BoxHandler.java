/*
 * Base for per-level box handlers. The constructor builds the subclass's Handler and registers it
 * on the shared BoxTree, so createHandler runs during super construction, before subclass fields
 * are set. BoxScanner asks isContainer and hasPayload for each header, then calls descend or
 * createChild to get the next handler.
 */
package parser;

import handler.Handler;

import java.io.IOException;

import tree.BoxTree;
import box.BoxHeader;

/**
 * Decides how each box found while scanning is handled and forwards events to its {@link Handler}.
 */
public abstract class BoxHandler<T extends Handler> {
    protected T handler;
    protected BoxTree reader;

    public BoxHandler(BoxTree reader) {
        this.reader = reader;
        this.handler = createHandler();
        reader.setHandler(handler);
    }

    public void onError(String msg) {
        handler.onError(msg);
    }

    /**
     * A container box has no payload of its own, so its child receives null.
     */
    protected BoxHandler descend(BoxHeader header) throws IOException {
        return createChild(header, null);
    }

    protected abstract T createHandler();

    protected abstract BoxHandler createChild(BoxHeader header, byte[] payload) throws IOException;

    protected abstract boolean hasPayload(BoxHeader header);

    protected abstract boolean isContainer(BoxHeader header);

}
