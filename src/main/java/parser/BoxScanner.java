/*
 * Walks the boxes of a stream in strict mode. It recurses into containers with an end offset that
 * bounds each level, reads payload bytes for boxes that want them and skips the rest. An
 * IOException stops the current level and is passed to the handler's onError.
 */
package parser;

import java.io.IOException;
import java.io.InputStream;

import stream.StreamCursor;
import box.BoxHeader;

/**
 * Parses the input stream and invokes the appropriate 'handler' methods for each box.
 */
public class BoxScanner {

    public static void scan(InputStream is, BoxHandler boxHandler) {
        StreamCursor cursor = new StreamCursor(is);
        cursor.setStrict(true);
        scanBoxes(cursor, -1, boxHandler);
    }

    private static void scanBoxes(StreamCursor cursor, long end, BoxHandler boxHandler) {
        try {
            // An end of -1 means no bound, so the top level runs until a header of size -1 arrives
            // or an error occurs.
            while (end == -1 || cursor.position() < end) {
                BoxHeader header = new BoxHeader(cursor);
                if (boxHandler.isContainer(header)) {
                    // The header has already used 8 bytes, so the end is the box start plus its
                    // size. For example, size 40 with the cursor at 108 gives an end of 140.
                    long newEnd = header.size + cursor.position() - 8;
                    scanBoxes(cursor, newEnd, boxHandler.descend(header));
                    continue;
                } else if (boxHandler.hasPayload(header)) {
                    long payloadLength = header.size - 8;
                    // Rejects negative lengths, lengths too big for an array, and payloads that
                    // would overrun the parent end. A size of 4, for example, gives -4.
                    if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE
                            || (end != -1 && cursor.position() + payloadLength > end)) {
                        throw new IOException("Invalid box size: " + header.size);
                    }
                    byte[] payload = cursor.readBytes((int) payloadLength);
                    // The returned child replaces the current handler for the rest of this level.
                    boxHandler = boxHandler.createChild(header, payload);
                    continue;
                } else if (header.payload != null) {
                    // the header took 24 bytes here
                    cursor.skip(header.size - 24);
                    continue;
                } else if (header.size > 1) {
                    // Other sized boxes are skipped by body length, which is size minus the 8
                    // header bytes.
                    cursor.skip(header.size - 8);
                    continue;
                } else if (header.size == -1) {
                    return;
                }
            }
        } catch (IOException e) {
            boxHandler.onError(e.getMessage());
        }
    }
}
