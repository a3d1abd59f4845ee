package handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the events of one box's scan and keeps the errors reported.
 */
public class Handler {
    public final List<String> errors = new ArrayList<>();

    public void onError(String msg) {
        // Errors are kept in the order they are reported. Nothing here stops the scan.
        errors.add(msg);
    }
}
