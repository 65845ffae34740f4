package com.garvaro.flexibleesimtransfer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * The report file: one JSON event a line (JSONL), each with its elapsed time. Events stop at the
 * header's max_bytes, less room kept for capture_end, so a full report still ends properly.
 */
final class DiagnosticJournal implements Closeable {
    static final int MAX_BYTES = 1_048_576;
    private static final int END_RESERVE = 512;
    private final OutputStream output;
    private long written;

    DiagnosticJournal(Path path) throws IOException {
        output = Files.newOutputStream(path);
    }

    /** False when the line would pass the cap or cannot be written. */
    boolean append(String json, long elapsedMs) {
        try {
            byte[] line = line(new JSONObject(json), elapsedMs);
            if (written + line.length > MAX_BYTES - END_RESERVE) return false;
            write(line);
            return true;
        } catch (IOException | JSONException failure) {
            return false;
        }
    }

    /** Writes capture_end in the room kept for it. */
    void finish(DiagnosticRecorder.End end, boolean ready, long related, long elapsedMs)
            throws IOException {
        try {
            write(line(new JSONObject().put("event", "capture_end")
                    .put("reason", end.name().toLowerCase(Locale.ROOT))
                    .put("reader_started", ready)
                    .put("related_unparsed_lines", related), elapsedMs));
        } catch (JSONException failure) {
            throw new IOException(failure);
        }
    }

    private static byte[] line(JSONObject event, long elapsedMs) throws JSONException {
        return (event.put("elapsed_ms", elapsedMs) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private void write(byte[] line) throws IOException {
        output.write(line);
        output.flush();
        written += line.length;
    }

    @Override public void close() throws IOException {
        output.close();
    }
}
