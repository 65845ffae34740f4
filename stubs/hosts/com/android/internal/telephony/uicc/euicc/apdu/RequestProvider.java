// Stand-in for the phone process's RequestProvider (Android 16): the type that ApduSender.send takes.
package com.android.internal.telephony.uicc.euicc.apdu;

public interface RequestProvider {
}
