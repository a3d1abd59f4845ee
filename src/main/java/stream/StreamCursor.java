package stream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream forward and counts the bytes taken. When strict, reading or skipping past the end
 * is an IOException; otherwise a read at the end comes back short and a skip stops there.
 */
public class StreamCursor {
    private final InputStream is;
    private long position;
    private boolean strict;

    public StreamCursor(InputStream is) {
        // Buffered so that isAtEnd can mark and reset, which a plain stream may not support.
        this.is = new BufferedInputStream(is);
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public long position() {
        return position;
    }

    public boolean isAtEnd() throws IOException {
        // Peeks one byte and puts it back, so position is unchanged.
        is.mark(1);
        int next = is.read();
        is.reset();
        return next == -1;
    }

    public byte[] readBytes(int count) throws IOException {
        // Blocks until it has count bytes or reaches the end, so a short array means the end of
        // the stream.
        byte[] bytes = is.readNBytes(count);
        // Counts the bytes actually read, even when a strict read then throws.
        position += bytes.length;
        if (strict && bytes.length < count) {
            throw new EOFException("End of stream after " + bytes.length + " of " + count + " bytes");
        }
        return bytes;
    }

    public void skip(long count) throws IOException {
        long skipped = 0;
        while (skipped < count) {
            long step = is.skip(count - skipped);
            // skip may return 0 before the end. Reading one byte tells the end apart from a stall.
            if (step <= 0) {
                if (is.read() == -1) {
                    break;
                }
                // The byte just read counts as skipped.
                step = 1;
            }
            skipped += step;
        }
        // As with reads, position advances by what was skipped, even if a strict skip then throws.
        position += skipped;
        if (strict && skipped < count) {
            throw new EOFException("End of stream after skipping " + skipped + " of " + count + " bytes");
        }
    }
}
