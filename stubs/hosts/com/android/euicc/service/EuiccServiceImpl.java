// Stand-in for the LPA's eUICC service class (Google's SIM manager), which this machine lacks: the
// two service methods that the module guards, answering as a service that did the work.
package com.android.euicc.service;

import android.os.Bundle;
import android.service.euicc.DownloadSubscriptionResult;
import android.service.euicc.GetDownloadableSubscriptionMetadataResult;
import android.telephony.euicc.DownloadableSubscription;

public class EuiccServiceImpl {
    /** Downloads the profile to the card in the slot and port; result 0 is success. */
    public DownloadSubscriptionResult onDownloadSubscription(int slotId, int portIndex,
            DownloadableSubscription subscription, boolean switchAfterDownload,
            boolean forceDeactivateSim, Bundle resolvedBundle) {
        return new DownloadSubscriptionResult(0, 0, slotId);
    }

    /** Reads the profile's metadata through the card in the slot; result 0 is success. */
    public GetDownloadableSubscriptionMetadataResult onGetDownloadableSubscriptionMetadata(
            int slotId, int portIndex, DownloadableSubscription subscription,
            boolean forceDeactivateSim) {
        return new GetDownloadableSubscriptionMetadataResult(0, subscription);
    }
}
