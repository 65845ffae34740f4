// Stand-in for the phone process's ApduSender, whose Android 16 shape android-all 15 lacks: it
// opens a logical channel to send, and keeps it open while a card session is on.
package com.android.internal.telephony.uicc.euicc.apdu;

import android.os.Handler;

import com.android.internal.telephony.euicc.EuiccSession;

public class ApduSender {
    private volatile boolean mChannelOpened;

    public void send(RequestProvider requestProvider, ApduSenderResultCallback resultCallback,
                     Handler handler) {
        mChannelOpened = true;
        EuiccSession session = EuiccSession.get(null);
        if (session.hasSession()) session.keepOpen(this);
        else closeAnyOpenChannel();
    }

    public void closeAnyOpenChannel() {
        mChannelOpened = false;
    }
}
