// Stand-in for the phone process's UiccController, whose Android 16 shape android-all 15 lacks:
// one eUICC port a slot and port index, each with its APDU sender.
package com.android.internal.telephony.uicc;

import com.android.internal.telephony.uicc.euicc.EuiccPort;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UiccController {
    private static UiccController instance;
    private final Map<List<Integer>, EuiccPort> ports = new HashMap<>();

    public static synchronized UiccController getInstance() {
        if (instance == null) instance = new UiccController();
        return instance;
    }

    public synchronized EuiccPort getUiccPortForSlot(int slot, int port) {
        return ports.computeIfAbsent(List.of(slot, port), key -> new EuiccPort());
    }
}
