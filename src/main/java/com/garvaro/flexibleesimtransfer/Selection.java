/*
 * Stores the chosen destination card as a SHA-256 hex fingerprint of a 32-digit EID and resolves
 * that fingerprint against a card inventory to one card address and port. `fingerprint`,
 * `configured` and `matches` produce and check the stored form. `resolve` walks the cards and then
 * the chosen card's ports, throwing `Blocked` with a reason code at the first failed check. The
 * resulting `Target` lets a caller re-check the EID and address later. The preference names here
 * are the keys `SettingsStore` reads and writes.
 */
package com.garvaro.flexibleesimtransfer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

final class Selection {
    static final String PREFS = "routing";
    static final String KEY = "destination_sha256";
    static final String PORT = "port";
    static final String PRESERVE_SESSION = "preserve_card_session";

    static String fingerprint(String eid) {
        // Accepts only exactly 32 ASCII digits and rejects the all-zero value, so every
        // fingerprint comes from such input.
        if (eid == null || !eid.matches("[0-9]{32}") || eid.equals("0".repeat(32))) {
            throw new IllegalArgumentException("Invalid EID");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(eid.getBytes(StandardCharsets.US_ASCII));
            StringBuilder result = new StringBuilder(64);
            // Masking with 0xFF maps each signed byte to 0..255, so -1 prints as "ff". The 32
            // digest bytes give 64 lowercase hex characters, the shape `configured` expects.
            for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            return result.toString();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this branch is treated as impossible.
            throw new AssertionError(error);
        }
    }

    static boolean configured(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    static boolean matches(String configured, String eid) {
        try {
            // An invalid EID makes `fingerprint` throw, and that is turned into a plain false
            // here.
            return configured(configured) && configured.equals(fingerprint(eid));
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    // An empty port means any active port (-1).
    static int parsePort(String value) {
        if ("".equals(value)) return -1;
        // The digit-only pattern rejects forms `parseInt` would accept, such as "+3".
        if (value == null || !value.matches("[0-9]+")) {
            throw new IllegalArgumentException("Invalid port");
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException error) {
            // Digit strings past the int range, such as "3000000000", end up here.
            throw new IllegalArgumentException("Invalid port");
        }
    }

    /**
     * Checks run in a fixed order and each one throws on failure, so the first failing check names
     * the reason. For example, a bad port string is reported before the inventory is examined.
     */
    static Target resolve(String configured, String configuredPort, List<Card> cards) {
        if (!configured(configured)) throw new Blocked("INVALID_SELECTION");
        int requestedPort;
        try {
            requestedPort = parsePort(configuredPort);
        } catch (IllegalArgumentException error) {
            throw new Blocked("INVALID_PORT");
        }
        if (cards == null) throw new Blocked("INVENTORY_UNAVAILABLE");

        Card match = null;
        for (Card card : cards) {
            // Null cards and other fingerprints are skipped. A second card with the same
            // fingerprint aborts instead of choosing one.
            if (card == null || !configured.equals(card.fingerprint())) continue;
            if (match != null) throw new Blocked("AMBIGUOUS_CARD");
            match = card;
        }
        if (match == null) throw new Blocked("CARD_NOT_FOUND");
        if (!match.euicc()) throw new Blocked("NOT_EUICC");
        if (match.cardId() < 0 || match.slot() < 0) {
            throw new Blocked("INVALID_ADDRESS");
        }

        Port active = null;
        if (match.ports() != null) {
            // A null port list leads to PORT_INACTIVE. With a requested port of -1, two active
            // ports give SELECT_PORT. With a requested port of 1, only an active port with index 1
            // counts.
            for (Port port : match.ports()) {
                if (port == null || !port.active()) continue;
                if (requestedPort != -1 && port.index()
                        != requestedPort) {
                    continue;
                }
                if (active != null) throw new Blocked("SELECT_PORT");
                active = port;
            }
        }
        if (active == null) throw new Blocked("PORT_INACTIVE");
        if (active.index() < 0 || active.logicalSlot() < 0) {
            throw new Blocked("INVALID_PORT_ADDRESS");
        }
        return new Target(configured, match.cardId(), match.slot(), active.index(),
                active.logicalSlot());
    }

    record Card(String fingerprint, int cardId, int slot, boolean euicc, List<Port> ports) {}
    record Port(int index, int logicalSlot, boolean active) {}
    static final class Blocked extends IllegalStateException {
        Blocked(String message) { super(message); }
    }

    /**
     * Snapshot of the resolved address that a caller can re-verify against current values before
     * acting on it.
     */
    record Target(String fingerprint, int cardId, int slot, int port, int logicalSlot) {
        void requireEid(String eid) {
            if (!matches(fingerprint, eid)) throw new Blocked("EID_MISMATCH");
        }

        void requireAddress(int currentSlot, int currentPort) {
            if (slot != currentSlot || port != currentPort) {
                throw new Blocked("ADDRESS_MISMATCH");
            }
        }
    }

    private Selection() {}
}
