/*
 * Reads the card list reported by the telephony service into Card records, and moves them in both
 * directions across a Bundle. fromTelephony builds the list, encode flattens it into one Bundle
 * per card under a single key, decode checks and rebuilds it, and selections derives one
 * Selection.Card per card. A null list passes through fromTelephony and selections unchanged,
 * while decode throws for any gap rather than guess a value.
 */
package com.garvaro.flexibleesimtransfer;

import android.os.Bundle;
import android.telephony.UiccCardInfo;
import android.telephony.UiccPortInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * What a card scan knows of each card, read from the telephony service and carried between the
 * LPA process and the app in the inventory broadcast's result Bundle.
 */
final class CardInventory {
    /**
     * The key of the per-card Bundle list; encode and decode must use the same key.
     */
    private static final String CARDS = "cards";

    record Card(int cardId, String eid, int slot, boolean euicc, boolean removable,
                List<Selection.Port> ports) {}

    /** Null stays null, so a missing inventory blocks instead of reading as no cards. */
    static List<Card> fromTelephony(List<UiccCardInfo> infos) {
        if (infos == null) return null;
        List<Card> cards = new ArrayList<>();
        for (UiccCardInfo info : infos) {
            // Null entries are dropped, so the result can be shorter than the telephony list.
            if (info == null) continue;
            List<Selection.Port> ports = new ArrayList<>();
            for (UiccPortInfo port : info.getPorts()) {
                ports.add(new Selection.Port(port.getPortIndex(), port.getLogicalSlotIndex(),
                        port.isActive()));
            }
            // The EID is copied as given and may be null, for example for a card that is not an
            // eUICC; selections and decode both accept that.
            cards.add(new Card(info.getCardId(), info.getEid(), info.getPhysicalSlotIndex(),
                    info.isEuicc(), info.isRemovable(), ports));
        }
        return cards;
    }

    /** Only a valid EID gives a fingerprint; a card without one can never be selected. */
    static List<Selection.Card> selections(List<Card> cards) {
        if (cards == null) return null;
        List<Selection.Card> result = new ArrayList<>();
        for (Card card : cards) {
            String fingerprint = null;
            try {
                fingerprint = Selection.fingerprint(card.eid());
            } catch (IllegalArgumentException ignored) {
            }
            // Exactly one entry is added per card, in the same order, so index i here pairs with
            // index i of cards even when the fingerprint is null.
            result.add(new Selection.Card(fingerprint, card.cardId(), card.slot(), card.euicc(),
                    card.ports()));
        }
        return result;
    }

    static Bundle encode(List<Card> cards) {
        ArrayList<Bundle> values = new ArrayList<>();
        for (Card card : cards) {
            Bundle value = new Bundle();
            value.putInt("card_id", card.cardId());
            value.putString("eid", card.eid());
            value.putInt("slot", card.slot());
            value.putBoolean("euicc", card.euicc());
            value.putBoolean("removable", card.removable());
            // Bundle has no list of records, so the ports become three parallel arrays of equal
            // length; a card with ports (0, slot 1, active) and (1, slot 2, active) gives [0,1],
            // [1,2] and [true,true].
            int[] indexes = new int[card.ports().size()];
            int[] logicalSlots = new int[indexes.length];
            boolean[] active = new boolean[indexes.length];
            for (int index = 0; index < indexes.length; ++index) {
                indexes[index] = card.ports().get(index).index();
                logicalSlots[index] = card.ports().get(index).logicalSlot();
                active[index] = card.ports().get(index).active();
            }
            value.putIntArray("port_index", indexes);
            value.putIntArray("port_logical_slot", logicalSlots);
            value.putBooleanArray("port_active", active);
            values.add(value);
        }
        Bundle result = new Bundle();
        result.putParcelableArrayList(CARDS, values);
        return result;
    }

    /** Throws IllegalArgumentException for a missing bundle, card or field. */
    static List<Card> decode(Bundle bundle) {
        ArrayList<Bundle> values = bundle == null ? null
                : bundle.getParcelableArrayList(CARDS, Bundle.class);
        // A null bundle and a bundle without the list both end here.
        if (values == null) throw new IllegalArgumentException("No cards");
        List<Card> cards = new ArrayList<>();
        for (Bundle value : values) {
            if (value == null) throw new IllegalArgumentException("Missing card");
            // The primitive getters return 0 or false for a missing key, so presence is checked
            // first; eid is not checked because a card may have none.
            for (String key : new String[]{"card_id", "slot", "euicc", "removable"}) {
                if (!value.containsKey(key)) throw new IllegalArgumentException("Missing " + key);
            }
            int[] indexes = value.getIntArray("port_index");
            int[] logicalSlots = value.getIntArray("port_logical_slot");
            boolean[] active = value.getBooleanArray("port_active");
            // Unequal lengths are rejected so the loop below can index all three arrays at the
            // same position.
            if (indexes == null || logicalSlots == null || active == null
                    || logicalSlots.length != indexes.length || active.length != indexes.length) {
                throw new IllegalArgumentException("Invalid ports");
            }
            List<Selection.Port> ports = new ArrayList<>();
            for (int index = 0; index < indexes.length; ++index) {
                ports.add(new Selection.Port(indexes[index], logicalSlots[index], active[index]));
            }
            cards.add(new Card(value.getInt("card_id"), value.getString("eid"),
                    value.getInt("slot"), value.getBoolean("euicc"), value.getBoolean("removable"),
                    ports));
        }
        return cards;
    }

    private CardInventory() {}
}
