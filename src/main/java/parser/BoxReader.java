package parser;

import java.io.InputStream;

import tree.BoxTree;
import handler.TreeHandler;

public class BoxReader {
    /**
     * Reads the boxes of the given stream into a new {@link BoxTree}.
     */
    public static BoxTree parse(InputStream is) {
        BoxTree reader = new BoxTree();
        BoxScanner.scan(is, new TreeHandler(reader));
        return reader;
    }
}
