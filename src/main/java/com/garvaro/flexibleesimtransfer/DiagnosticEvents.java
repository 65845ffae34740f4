package com.garvaro.flexibleesimtransfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the reader's log lines (logcat's brief format) into redacted JSON events. Only the
 * module's own "key: value" lines with a known key and a plain token value are kept; no free text
 * is ever copied.
 */
final class DiagnosticEvents {
    private static final Pattern BRIEF = Pattern.compile("([VDIWEF])/([^(]+?)\\(\\s*\\d+\\): (.*)");
    private static final Pattern VALUE = Pattern.compile("[A-Za-z0-9_:;=.-]{1,100}");
    private static final Pattern RELATED = Pattern.compile("(?i).*(euicc|esim|uicc|lpa|apdu).*");
    private static final Set<String> KEYS = Set.of("hooks", "inventory_bridge", "inventory_read",
            "inventory", "blocked", "manager", "service", "service_result", "card", "card_session");

    /** The next line of the reader's output, or null at its end. */
    static String readLine(BufferedReader reader) throws IOException {
        return reader.readLine();
    }

    /** The event for a line of the module, or null for any other line. */
    String parse(String line) {
        Matcher brief = BRIEF.matcher(line);
        if (!brief.matches() || !brief.group(2).equals("FlexibleEsimTransfer")) return null;
        String message = brief.group(3);
        int colon = message.indexOf(": ");
        if (colon < 0) return null;
        String key = message.substring(0, colon);
        String value = message.substring(colon + 2);
        if (!KEYS.contains(key) || !VALUE.matcher(value).matches()) return null;
        return "{\"event\":\"module\",\"priority\":\"" + brief.group(1) + "\",\"key\":\"" + key
                + "\",\"value\":\"" + value + "\"}";
    }

    /** Whether a line that parse did not take comes from an eSIM-related log tag. */
    static boolean related(String line) {
        Matcher brief = BRIEF.matcher(line);
        return brief.matches() && RELATED.matcher(brief.group(2)).matches();
    }
}
