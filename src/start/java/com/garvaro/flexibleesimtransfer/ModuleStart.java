/*
 * Drives the module end to end under Robolectric and prints what each step returns. Phone sets up
 * the packages and cards and binds the app's service, then the app saves routing to the removable
 * card on port 1 with the card session kept. The GMS, LPA and phone processes are each started
 * with the module loaded, and the test calls methods in them as their apps would. After that, the
 * zygisk and combined backends are tried, the routing is changed to the built-in card, and the GMS
 * process is queried again. Each process's log is printed last.
 */
package com.garvaro.flexibleesimtransfer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.euicc.DownloadSubscriptionResult;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccCardManager;
import android.telephony.euicc.EuiccManager;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.service.RemotePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The module's start. The framework stand-in does the framework's part under Robolectric as the
 * Android runtime: it loads the module from its registration files into the LPA, Play services and
 * the phone process, one module instance a process, and then calls hooked methods as an app in
 * that process would. Run: mvn -B test -Dtest=ModuleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    /**
     * Steps run in order: install before bind, bind before save, and each process starts only
     * after the routing it should see is saved.
     */
    @Test public void start() throws Throwable {
        SettingsStore app = (SettingsStore) RuntimeEnvironment.getApplication();
        Phone.install(app);
        Phone.bind(app);
        // Saves the removable card's fingerprint, port "1" and a kept session, and waits until the
        // commit is done.
        Phone.save(app, Phone.REMOVABLE_EID, "1", true);
        print("saved by the app", RemotePreferences.group(Selection.PREFS).getAll());
        // A single host class loader is shared by every process started below.
        ClassLoader hosts = Phone.hosts();

        XposedFramework gms = Phone.start(app, Phone.GMS, Phone.GMS_UID, hosts, "vector");
        print("gms: getUiccCardsInfo card ids", Phone.cardOrder(gms, app));
        EuiccManager euicc = app.getSystemService(EuiccManager.class);
        // The default manager reports the built-in EID and card 7's manager the removable one, so
        // the printed getEid shows which card's manager was reached.
        EuiccManager removable = new EuiccManager(app);
        shadowOf(euicc).setEid(Phone.BUILT_IN_EID);
        shadowOf(euicc).setEuiccManagerForCardId(7, removable);
        shadowOf(removable).setEid(Phone.REMOVABLE_EID);
        print("gms: EuiccManager.getEid", gms.call(EuiccManager.class.getMethod("getEid"), euicc));

        // The LPA process is started before the query because the module in it answers the card
        // scan.
        XposedFramework lpa = Phone.start(app, Phone.LPA, Phone.LPA_UID, hosts, "vector");
        List<InventoryBridge.Result> scan = new ArrayList<>();
        new InventoryBridge.Query(new Handler(Looper.getMainLooper())).start(app, scan::add);
        // Runs the main looper until the scan result has been delivered to the list.
        Phone.await(() -> !scan.isEmpty());
        print("app: inventory query", scan.get(0));
        Class<?> serviceType = hosts.loadClass("com.android.euicc.service.EuiccServiceImpl");
        Method download = serviceType.getMethod("onDownloadSubscription", int.class, int.class,
                DownloadableSubscription.class, boolean.class, boolean.class, Bundle.class);
        Object service = serviceType.getConstructor().newInstance();
        DownloadableSubscription profile = DownloadableSubscription.forActivationCode("1$smdp$x");
        // Downloads with port 1 into slot 0 and slot 1 in turn; the removable card is in physical
        // slot 1 and the built-in card in slot 0.
        for (int slot = 0; slot < 2; ++slot) {
            print("lpa: download to slot " + slot + " port 1, result", ((DownloadSubscriptionResult)
                    lpa.call(download, service, slot, 1, profile, true, false, new Bundle())).getResult());
        }
        List<Integer> challenge = new ArrayList<>();
        // Asks for a challenge with the built-in card's EID, which is not the saved card's, and
        // records only the result code.
        lpa.call(EuiccCardManager.class.getMethod("requestEuiccChallenge", String.class,
                Executor.class, EuiccCardManager.ResultCallback.class), new EuiccCardManager(app),
                Phone.BUILT_IN_EID, (Executor) Runnable::run,
                (EuiccCardManager.ResultCallback<byte[]>) (code, value) -> challenge.add(code));
        print("lpa: card challenge for another card's EID, result", challenge);
        Object slots = hosts.loadClass("com.android.euicc.UiccSlotsManager")
                .getConstructor(android.content.Context.class).newInstance(app);
        print("lpa: first active eUICC slot and port",
                lpa.call(slots.getClass().getMethod("getFirstActiveEuiccSlotIdAndPort"), slots));
        // Slot -1 is not a valid slot index.
        print("lpa: EID of the invalid slot",
                lpa.call(slots.getClass().getMethod("getEidForSlot", int.class), slots, -1));

        XposedFramework phone = Phone.start(app, Phone.PHONE, Phone.PHONE_UID, hosts, "vector");
        Object connector = Phone.connector(hosts, app);
        // Downloads to card 7, the saved card, while keeping the session is on; the sessions are
        // printed before and after unbind.
        Phone.processDownload(phone, connector, 7, new ArrayList<>());
        print("phone: card sessions during a download to card 7", Phone.sessions(hosts, app));
        phone.call(connector.getClass().getMethod("unbind"), connector);
        print("phone: card sessions after unbind", Phone.sessions(hosts, app));

        // The same GMS package is started under zygisk alone, then under vector and zygisk
        // together, to compare the card order each gives.
        XposedFramework zygisk = Phone.start(app, Phone.GMS, Phone.GMS_UID, hosts, "zygisk");
        print("gms on zygisk: getUiccCardsInfo card ids", Phone.cardOrder(zygisk, app));
        XposedFramework both = Phone.start(app, Phone.GMS, Phone.GMS_UID, hosts, "vector", "zygisk");
        print("gms on both backends: getUiccCardsInfo card ids", Phone.cardOrder(both, app));

        // An empty port and the built-in card; the GMS process started earlier is reused to show
        // how a running process sees the change.
        Phone.save(app, Phone.BUILT_IN_EID, "", true);
        print("saved by the app", RemotePreferences.group(Selection.PREFS).getAll());
        print("gms after the change: getUiccCardsInfo card ids", Phone.cardOrder(gms, app));
        // Something is printed only if getEid throws IllegalStateException; if it returns
        // normally, this step prints nothing.
        try {
            gms.call(EuiccManager.class.getMethod("getEid"), euicc);
        } catch (IllegalStateException blocked) {
            print("gms after the change: EuiccManager.getEid throws", blocked.getMessage());
        }

        // The logs are printed last so that they cover every call made above.
        print("gms logged", gms.log());
        print("lpa logged", lpa.log());
        print("phone logged", phone.log());
        print("gms on zygisk logged", zygisk.log());
        print("gms on both backends logged", both.log());
    }

    private static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }
}
