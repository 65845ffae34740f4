/*
 * Tests the module's hooks inside LPA and phone-process host classes loaded through Phone.hosts().
 * Each test saves a selection with Phone.save (EID, port, preserve-session flag) and starts the
 * module in one process with Phone.start. It then calls host methods through that process's call,
 * so the hooks apply. The same host object gives different answers under different saved
 * selections. REMOVABLE_EID with port 1 routes slot lookups and card sessions to the target, while
 * MISSING_EID with an empty port turns slot ids to -1 and downloads to a failure callback.
 */
package com.garvaro.flexibleesimtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.service.euicc.DownloadSubscriptionResult;
import android.service.euicc.GetDownloadableSubscriptionMetadataResult;
import android.telephony.UiccSlotInfo;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccCardManager;

import io.github.libxposed.api.XposedFramework;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/** The module's hooks on the LPA's and the phone process's own classes (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class HostHooksTest {
    /**
     * An EID that no card on this phone reports. Saving it gives the -1 slot ids and the
     * unavailable-service failure seen below.
     */
    private static final String MISSING_EID = "89049032000000000000000000000999";
    /**
     * The application is cast to SettingsStore because Phone's helpers and the settings take that
     * type.
     */
    private final SettingsStore app = (SettingsStore) RuntimeEnvironment.getApplication();
    private ClassLoader hosts;

    /**
     * Each test starts with freshly installed packages, a bound service and newly loaded host
     * classes.
     */
    @Before public void phone() throws Exception {
        Phone.install(app);
        Phone.bind(app);
        hosts = Phone.hosts();
    }

    @Test public void guardsTheLpaServiceAndCardOperations() throws Throwable {
        Phone.save(app, Phone.REMOVABLE_EID, "1", false);
        XposedFramework lpa = Phone.start(app, Phone.LPA, Phone.LPA_UID, hosts, "vector");
        Class<?> type = hosts.loadClass("com.android.euicc.service.EuiccServiceImpl");
        Object service = type.getConstructor().newInstance();
        Method download = type.getMethod("onDownloadSubscription", int.class, int.class,
                DownloadableSubscription.class, boolean.class, boolean.class, Bundle.class);
        Method metadata = type.getMethod("onGetDownloadableSubscriptionMetadata", int.class,
                int.class, DownloadableSubscription.class, boolean.class);
        DownloadableSubscription profile = DownloadableSubscription.forActivationCode("1$smdp$x");

        // For each method, the asserted result codes differ only by the int arguments passed.
        assertEquals(0, ((DownloadSubscriptionResult) lpa.call(download, service, 1, 1, profile,
                true, false, new Bundle())).getResult());
        assertEquals(1, ((DownloadSubscriptionResult) lpa.call(download, service, 1, 0, profile,
                true, false, new Bundle())).getResult());
        assertEquals(0, ((GetDownloadableSubscriptionMetadataResult) lpa.call(metadata, service,
                1, 0, profile, false)).getResult());
        assertEquals(1, ((GetDownloadableSubscriptionMetadataResult) lpa.call(metadata, service,
                0, 1, profile, false)).getResult());

        // This executor only queues runnables. The test can therefore prove that no callback
        // result arrives until the caller's executor runs them.
        List<Runnable> callerThread = new ArrayList<>();
        List<Integer> results = new ArrayList<>();
        EuiccCardManager.ResultCallback<Object> callback = (code, value) -> results.add(code);
        for (String operation : List.of("requestEuiccChallenge", "authenticateServer",
                "prepareDownload", "loadBoundProfilePackage")) {
            for (Method method : EuiccCardManager.class.getMethods()) {
                if (!method.getName().equals(operation)) continue;
                // Parameters are filled by position: the built-in EID first, then the executor and
                // the callback last, with null in between. Every overload with a listed name is
                // called this way.
                Object[] args = new Object[method.getParameterCount()];
                args[0] = Phone.BUILT_IN_EID;
                args[args.length - 2] = (Executor) callerThread::add;
                args[args.length - 1] = callback;
                assertNull(lpa.call(method, new EuiccCardManager(app), args));
            }
        }
        // Nothing is delivered before the executor runs, so results go through the caller's
        // executor.
        assertTrue(results.isEmpty());
        callerThread.forEach(Runnable::run);
        // Four -1 codes, one for each listed operation, all sent to the built-in EID and not to
        // the target.
        assertEquals(List.of(-1, -1, -1, -1), results);
    }

    @Test public void redirectsTheLpaSlotsToTheTarget() throws Throwable {
        Phone.save(app, Phone.REMOVABLE_EID, "1", false);
        XposedFramework lpa = Phone.start(app, Phone.LPA, Phone.LPA_UID, hosts, "vector");
        Object slots = slots();
        // With REMOVABLE_EID saved on port 1, the slot id is 1, the first logical slot id is 2 and
        // the slot-and-port pair is (1,1). The preferred slot is 1 even when given an empty slot
        // array.
        assertEquals(1, slot(lpa, slots, "getActiveEuiccSlotId"));
        assertEquals(1, slot(lpa, slots, "getFirstActiveEuiccSlotId"));
        assertEquals(2, slot(lpa, slots, "getFirstActiveEuiccLogicalSlotId"));
        assertEquals(new AbstractMap.SimpleImmutableEntry<>(1, 1),
                slot(lpa, slots, "getFirstActiveEuiccSlotIdAndPort"));
        assertEquals(1, lpa.call(slots.getClass().getMethod("getPreferredEuiccSlotId",
                UiccSlotInfo[].class), slots, (Object) new UiccSlotInfo[0]));
        Method eid = slots.getClass().getMethod("getEidForSlot", int.class);
        // Slot -1 answers with the target's EID, while slot 0 still gives the built-in one.
        assertEquals(Phone.REMOVABLE_EID, lpa.call(eid, slots, -1));
        assertEquals(Phone.BUILT_IN_EID, lpa.call(eid, slots, 0));

        // The same slots object, called through a process started after the new save, now answers
        // -1. The answers therefore follow the settings saved before the process starts.
        Phone.save(app, MISSING_EID, "", false);
        XposedFramework blocked = Phone.start(app, Phone.LPA, Phone.LPA_UID, hosts, "vector");
        assertEquals(-1, slot(blocked, slots, "getActiveEuiccSlotId"));
        assertEquals(new AbstractMap.SimpleImmutableEntry<>(-1, -1),
                slot(blocked, slots, "getFirstActiveEuiccSlotIdAndPort"));
    }

    @Test public void keepsACardSessionForTheTargetsDownloads() throws Throwable {
        Phone.save(app, Phone.REMOVABLE_EID, "1", true);
        XposedFramework phone = Phone.start(app, Phone.PHONE, Phone.PHONE_UID, hosts, "vector");
        Object connector = Phone.connector(hosts, app);
        Set<?> sessions = Phone.sessions(hosts, app);

        // With preserve-session on, a download opens one session named after the package with
        // counter 1.
        assertEquals(true, Phone.processDownload(phone, connector, 7, new ArrayList<>()));
        assertEquals(Set.of("com.garvaro.flexibleesimtransfer:1"), sessions);
        // Unbinding the connector ends the session. A new connector then opens a session with
        // counter 2, so the counter is not reset.
        phone.call(connector.getClass().getMethod("unbind"), connector);
        assertTrue(sessions.isEmpty());
        connector = Phone.connector(hosts, app);
        Phone.processDownload(phone, connector, 7, new ArrayList<>());
        assertEquals(Set.of("com.garvaro.flexibleesimtransfer:2"), sessions);
        Object connected = Phone.connected(connector);
        // Leaving the connected state also ends the session and logs card_session: ENDED.
        phone.call(connected.getClass().getMethod("exit"), connected);
        assertTrue(sessions.isEmpty());
        assertTrue(phone.log().contains("FlexibleEsimTransfer: card_session: ENDED"));
    }

    @Test public void failsOrSkipsTheSessionAsTheSettingsSay() throws Throwable {
        Phone.save(app, MISSING_EID, "", true);
        XposedFramework failing = Phone.start(app, Phone.PHONE, Phone.PHONE_UID, hosts, "vector");
        List<String> failures = new ArrayList<>();
        // With MISSING_EID, the download is answered with onEuiccServiceUnavailable and no session
        // is opened.
        assertEquals(true, Phone.processDownload(failing, Phone.connector(hosts, app), 7, failures));
        assertEquals(List.of("onEuiccServiceUnavailable"), failures);
        assertTrue(Phone.sessions(hosts, app).isEmpty());

        Phone.save(app, Phone.REMOVABLE_EID, "1", false);
        hosts = Phone.hosts();
        XposedFramework off = Phone.start(app, Phone.PHONE, Phone.PHONE_UID, hosts, "vector");
        // With the target present but preserve-session off, no new failure is added (the list
        // stays at size 1) and no session is opened.
        assertEquals(true, Phone.processDownload(off, Phone.connector(hosts, app), 7, failures));
        assertEquals(1, failures.size());
        assertTrue(Phone.sessions(hosts, app).isEmpty());
    }

    /**
     * Constructs the host's slots manager directly. Its methods are then called through a process
     * so that process's hooks apply.
     */
    private Object slots() throws ReflectiveOperationException {
        return hosts.loadClass("com.android.euicc.UiccSlotsManager").getConstructor(Context.class)
                .newInstance(app);
    }

    /**
     * Calls a no-argument method of the slots manager as the given process.
     */
    private static Object slot(XposedFramework process, Object slots, String name) throws Throwable {
        return process.call(slots.getClass().getMethod(name), slots);
    }

}
