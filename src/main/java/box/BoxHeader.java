package box;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import stream.StreamCursor;

/**
 * A box header: a 4-byte big-endian size that counts the header too, a 4-byte type and, for a
 * {@code uuid} box, the 16-byte extended type in {@code payload}. At the end of the stream size is -1.
 */
public class BoxHeader {
    public final long size;
    public final String type;
    public final byte[] payload;

    public BoxHeader(StreamCursor cursor) throws IOException {
        byte[] head = cursor.isAtEnd() ? null : cursor.readBytes(8);
        // The mask reads the size as unsigned, so bytes FF FF FF FE give 4294967294, not -2.
        size = head == null ? -1 : ByteBuffer.wrap(head).getInt() & 0xFFFFFFFFL;
        type = head == null ? null : new String(head, 4, 4, StandardCharsets.ISO_8859_1);
        // Only a uuid box reads 16 more bytes. At the end of the stream type is null, so payload
        // stays null.
        payload = "uuid".equals(type) ? cursor.readBytes(16) : null;
    }
}
