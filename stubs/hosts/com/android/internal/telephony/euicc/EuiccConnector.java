// Stand-in for the phone process's EuiccConnector, whose Android 16 shape android-all 15 lacks: the
// connection to the bound eUICC service, its connected state and the requests it carries.
package com.android.internal.telephony.euicc;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Message;

public class EuiccConnector {
    private final Context mContext;
    private ServiceInfo mSelectedComponent;

    public EuiccConnector(Context context, ServiceInfo selectedComponent) {
        mContext = context;
        mSelectedComponent = selectedComponent;
    }

    public void unbind() {
        mSelectedComponent = null;
    }

    /** The state in which requests go to the bound service. */
    public class ConnectedState {
        /** A request is handled while a service is bound. */
        public boolean processMessage(Message message) {
            return mSelectedComponent != null;
        }

        public void exit() {
        }
    }

    public interface BaseEuiccCommandCallback {
        void onEuiccServiceUnavailable();
    }

    public static class GetMetadataRequest {
        BaseEuiccCommandCallback mCallback;

        public GetMetadataRequest(BaseEuiccCommandCallback callback) {
            mCallback = callback;
        }
    }

    public static class GetDefaultListRequest {
        BaseEuiccCommandCallback mCallback;

        public GetDefaultListRequest(BaseEuiccCommandCallback callback) {
            mCallback = callback;
        }
    }

    public static class DownloadRequest {
        BaseEuiccCommandCallback mCallback;

        public DownloadRequest(BaseEuiccCommandCallback callback) {
            mCallback = callback;
        }
    }
}
