/*
 * Checks the pure rules without starting a process. Selection.resolve turns a fingerprint and a
 * port string into a target card or a named block. CardInventory converts between the card list
 * and the Bundle it is sent in, and DiagnosticEvents filters log lines. BackendGuard tracks the
 * backends that have entered.
 */
package com.garvaro.flexibleesimtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules that routing and the capture rest on: card selection, the inventory's wire form, log redaction. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Built from Phone.CARDS, the same telephony cards that the routing tests use.
     */
    private final List<Selection.Card> cards =
            CardInventory.selections(CardInventory.fromTelephony(Phone.CARDS));

    @Test public void selectsOnlyAnUnambiguousEuiccPort() {
        String removable = Selection.fingerprint(Phone.REMOVABLE_EID);
        // The third card has no fingerprint, so no saved EID can select it.
        assertNull(cards.get(2).fingerprint());
        assertEquals(new Selection.Target(removable, 7, 1, 1, 2),
                Selection.resolve(removable, "1", cards));
        // A known card with an empty port asks for a port, an inactive port "4" and a negative
        // port "-1" each get their own code.
        assertBlocked("SELECT_PORT", () -> Selection.resolve(removable, "", cards));
        assertBlocked("PORT_INACTIVE", () -> Selection.resolve(removable, "4", cards));
        assertBlocked("INVALID_PORT", () -> Selection.resolve(removable, "-1", cards));
        // An unknown card blocks as CARD_NOT_FOUND even with an empty port, so the card is checked
        // before the port.
        assertBlocked("CARD_NOT_FOUND", () -> Selection.resolve(
                Selection.fingerprint("89049032000000000000000000000999"), "", cards));
        List<Selection.Card> twice = new ArrayList<>(cards);
        twice.add(cards.get(1));
        // The same card listed twice is refused instead of taking the first match.
        assertBlocked("AMBIGUOUS_CARD", () -> Selection.resolve(removable, "1", twice));
        assertBlocked("INVENTORY_UNAVAILABLE", () -> Selection.resolve(removable, "1",
                CardInventory.selections(CardInventory.fromTelephony(null))));
    }

    /**
     * The encoded inventory must decode to an equal list, and any missing part makes decoding
     * throw.
     */
    @Test public void refusesAMalformedInventoryAnswer() {
        Bundle answer = CardInventory.encode(CardInventory.fromTelephony(Phone.CARDS));
        assertEquals(CardInventory.fromTelephony(Phone.CARDS), CardInventory.decode(answer));
        assertThrows(IllegalArgumentException.class, () -> CardInventory.decode(null));
        assertThrows(IllegalArgumentException.class, () -> CardInventory.decode(new Bundle()));
        // This edits the nested Bundle for the first card inside answer, so one missing field is
        // enough to fail.
        answer.getParcelableArrayList("cards", Bundle.class).get(0).remove("port_active");
        assertThrows(IllegalArgumentException.class, () -> CardInventory.decode(answer));
    }

    /**
     * Only module lines whose key and value are both plain tokens become JSON, so free text and
     * EIDs never leave the log.
     */
    @Test public void keepsOnlyTheModulesTokensFromTheLog() {
        DiagnosticEvents events = new DiagnosticEvents();
        assertEquals("{\"event\":\"module\",\"priority\":\"W\",\"key\":\"blocked\",\"value\":\"PORT_INACTIVE\"}",
                events.parse("W/FlexibleEsimTransfer( 4321): blocked: PORT_INACTIVE"));
        assertNull(events.parse("I/FlexibleEsimTransfer( 4321): blocked: EID 8904 not found"));
        assertNull(events.parse("I/FlexibleEsimTransfer( 4321): eid: 89049032000000000000000000000722"));
        // The tag decides, so a line that looks like the module's is dropped under another app's
        // tag.
        assertNull(events.parse("I/OtherApp( 4321): hooks: READY:LPA"));
        assertTrue(DiagnosticEvents.related("I/FlexibleEsimTransfer( 4321): eid: 8904"));
        assertTrue(DiagnosticEvents.related("D/EuiccController( 99): profile downloaded"));
        assertFalse(DiagnosticEvents.related("D/ActivityManager( 99): started"));
    }

    /**
     * No backend yet blocks, the same backend entering twice passes, and a second, different one
     * conflicts.
     */
    @Test public void blocksBeforeAnyBackendAndOnceTwoDiffer() {
        assertBlocked("BACKEND_UNAVAILABLE", BackendGuard::check);
        BackendGuard.enter("zygisk");
        BackendGuard.check();
        BackendGuard.enter("zygisk");
        BackendGuard.check();
        BackendGuard.enter("vector");
        assertBlocked("BACKEND_CONFLICT", BackendGuard::check);
    }

    /**
     * Requires a Selection.Blocked whose message is exactly the code.
     */
    private static void assertBlocked(String code, Runnable call) {
        assertEquals(code, assertThrows(Selection.Blocked.class, call::run).getMessage());
    }
}
