// Stand-in for the LPA's slots manager (Google's SIM manager), which this machine lacks. It answers
// from the cards that the telephony service reports: the default eUICC is the first eUICC card
// with an active port.
package com.android.euicc;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;
import android.telephony.UiccPortInfo;
import android.telephony.UiccSlotInfo;

import java.util.AbstractMap;
import java.util.Map;

public class UiccSlotsManager {
    private final TelephonyManager telephony;

    public UiccSlotsManager(Context context) {
        telephony = context.getSystemService(TelephonyManager.class);
    }

    TelephonyManager getTelephonyManager() {
        return telephony;
    }

    public int getActiveEuiccSlotId() {
        return getFirstActiveEuiccSlotIdAndPort().getKey();
    }

    public int getFirstActiveEuiccSlotId() {
        return getFirstActiveEuiccSlotIdAndPort().getKey();
    }

    public int getFirstActiveEuiccLogicalSlotId() {
        Active active = firstActive();
        return active == null ? SubscriptionManager.INVALID_SIM_SLOT_INDEX
                : active.port().getLogicalSlotIndex();
    }

    public Map.Entry<Integer, Integer> getFirstActiveEuiccSlotIdAndPort() {
        Active active = firstActive();
        return active == null
                ? new AbstractMap.SimpleImmutableEntry<>(SubscriptionManager.INVALID_SIM_SLOT_INDEX, -1)
                : new AbstractMap.SimpleImmutableEntry<>(active.card().getPhysicalSlotIndex(),
                        active.port().getPortIndex());
    }

    public int getPreferredEuiccSlotId(UiccSlotInfo[] slots) {
        return getFirstActiveEuiccSlotId();
    }

    /** The EID of the card in the physical slot; the invalid slot reads the default eUICC. */
    public String getEidForSlot(int slot) {
        int wanted = slot == SubscriptionManager.INVALID_SIM_SLOT_INDEX ? getFirstActiveEuiccSlotId() : slot;
        for (UiccCardInfo card : telephony.getUiccCardsInfo()) {
            if (card.getPhysicalSlotIndex() == wanted) return card.getEid();
        }
        return null;
    }

    private Active firstActive() {
        for (UiccCardInfo card : telephony.getUiccCardsInfo()) {
            if (!card.isEuicc()) continue;
            for (UiccPortInfo port : card.getPorts()) {
                if (port.isActive()) return new Active(card, port);
            }
        }
        return null;
    }

    private record Active(UiccCardInfo card, UiccPortInfo port) {}
}
