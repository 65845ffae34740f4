/*
 * Holds the first enabled routing settings and the first pinned card for the whole process. Any
 * later mismatch sets invalidated, and from then on enabled and pin always throw RESTART_REQUIRED.
 * unavailable invalidates only once a card has been pinned.
 */
package com.garvaro.flexibleesimtransfer;

final class RoutingSession {
    private String selection;
    private String port;
    private boolean preserveCardSession;
    private boolean invalidated;
    private Selection.Target pinned;

    synchronized boolean enabled(String selected, String selectedPort, boolean preserveSession) {
        if (invalidated) {
            throw new Selection.Blocked("RESTART_REQUIRED");
        }
        // Once settings are recorded, any change in selection, port or the preserve flag,
        // including a switch to an empty selection, invalidates the session permanently.
        if (selection != null && (!selection.equals(selected) || !port.equals(selectedPort)
                || preserveCardSession != preserveSession)) {
            invalidated = true;
            throw new Selection.Blocked("SETTINGS_CHANGED_RESTART_REQUIRED");
        }
        // An empty selection means routing is off and records nothing, so a later non-empty
        // selection can still be accepted.
        if ("".equals(selected)) {
            return false;
        }
        if (!Selection.configured(selected)) {
            throw new Selection.Blocked("INVALID_SELECTION");
        }
        selection = selected;
        port = selectedPort;
        preserveCardSession = preserveSession;
        return true;
    }

    synchronized boolean preservesCardSession() {
        return preserveCardSession;
    }

    synchronized Selection.Target pin(Selection.Target target) {
        if (invalidated) {
            throw new Selection.Blocked("RESTART_REQUIRED");
        }
        // Repeating the same target is allowed; a different target pinned after the first
        // invalidates the session.
        if (pinned != null && !pinned.equals(target)) {
            invalidated = true;
            throw new Selection.Blocked("CARD_MOVED_RESTART_REQUIRED");
        }
        pinned = target;
        return target;
    }

    synchronized void unavailable() {
        if (pinned != null) {
            invalidated = true;
        }
    }
}
