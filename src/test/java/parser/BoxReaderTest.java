/*
 * Builds box streams byte by byte and checks the tree BoxReader.parse returns: nesting, payloads,
 * a skipped uuid box, and how an oversize child is reported without losing earlier siblings.
 */
package parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import tree.BoxTree;

public class BoxReaderTest {
    /**
     * Writes a big-endian 4-byte size, the 4-character type and the content. The size is taken as
     * given rather than computed, so tests can declare sizes that disagree with the content.
     */
    private static byte[] box(int size, String type, byte[]... content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ByteBuffer.allocate(4).putInt(size).array());
        out.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
        for (byte[] part : content) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static BoxTree parse(byte[]... boxes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] box : boxes) {
            out.writeBytes(box);
        }
        return BoxReader.parse(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void readsContainersLeavesAndSkipsUuidBoxes() {
        // The sizes add up: moov 30 = 8 header + mvhd 12 (8 + 4) + tkhd 10 (8 + 2), uuid 28 = 8 +
        // 16 + 4, and ftyp 9 = 8 + 1.
        BoxTree tree = parse(
                box(30, "moov", box(12, "mvhd", new byte[] {1, 2, 3, 4}), box(10, "tkhd", new byte[] {5, 6})),
                box(28, "uuid", new byte[16], new byte[4]),
                box(9, "ftyp", new byte[] {7}));
        assertEquals(List.of(), tree.handler.errors);
        assertEquals(2, tree.children.size());
        BoxTree moov = tree.children.get(0);
        assertEquals("moov", moov.type);
        assertEquals(30, moov.size);
        assertEquals("mvhd", moov.children.get(0).type);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, moov.children.get(0).payload);
        assertArrayEquals(new byte[] {5, 6}, moov.children.get(1).payload);
        assertEquals("ftyp", tree.children.get(1).type);
        assertArrayEquals(new byte[] {7}, tree.children.get(1).payload);
    }

    @Test
    public void recordsABoxThatRunsPastItsContainerOrTheStreamAndKeepsWhatCameBefore() {
        // moov's declared 20 bytes fit the stream, but its 12 bytes of content hold an mvhd
        // declaring 16, so only the child is rejected.
        BoxTree tree = parse(box(9, "ftyp", new byte[] {7}), box(20, "moov", box(16, "mvhd", new byte[4])));
        assertEquals("ftyp", tree.children.get(0).type);
        BoxTree moov = tree.children.get(1);
        assertEquals(List.of(), moov.children);
        assertEquals(List.of("Invalid box size: 16"), moov.handler.errors);
        assertEquals(1, tree.handler.errors.size());
    }
}
