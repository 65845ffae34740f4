// Stand-in for the phone process's EuiccPort, whose Android 16 shape android-all 15 lacks: the
// port's APDU sender.
package com.android.internal.telephony.uicc.euicc;

import com.android.internal.telephony.uicc.euicc.apdu.ApduSender;

public class EuiccPort {
    private final ApduSender mApduSender = new ApduSender();
}
