// Stand-in for Android 16's telephony EuiccSession in the phone process, which android-all 15
// lacks: a process-wide set of open card sessions, and the APDU senders whose channels stay open
// while any session does.
package com.android.internal.telephony.euicc;

import android.content.Context;

import com.android.internal.telephony.uicc.euicc.apdu.ApduSender;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EuiccSession {
    private static EuiccSession instance;
    private final Set<String> mSessions = new HashSet<>();
    private final Set<ApduSender> mApduSenders = new HashSet<>();

    public static synchronized EuiccSession get(Context context) {
        if (instance == null) instance = new EuiccSession();
        return instance;
    }

    public void startSession(String sessionId) {
        synchronized (this) {
            mSessions.add(sessionId);
        }
    }

    /** Ending the last session closes the channels that senders kept open for it. */
    public void endSession(String sessionId) {
        List<ApduSender> closing;
        synchronized (this) {
            if (!mSessions.remove(sessionId) || !mSessions.isEmpty()) return;
            closing = new ArrayList<>(mApduSenders);
            mApduSenders.clear();
        }
        for (ApduSender sender : closing) sender.closeAnyOpenChannel();
    }

    public synchronized boolean hasSession() {
        return !mSessions.isEmpty();
    }

    /** The optimized-sender flag: off here, as on a phone that has not turned it on. */
    public boolean optimizeApduSender() {
        return false;
    }

    /** A sender that keeps its channel open for the sessions. */
    public synchronized void keepOpen(ApduSender sender) {
        mApduSenders.add(sender);
    }
}
