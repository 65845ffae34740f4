/*
 * Checks how the module routes and blocks eSIM calls in the Play services and LPA processes that
 * XposedFramework loads it into. Each test saves an EID and port with Phone.save and starts a
 * process with one or two backends. It then reads the outcome through Phone.cardOrder, through
 * EuiccManager calls made with call(...), through broadcast callbacks and through the module's log
 * lines. Phone.install and Phone.bind run on the shared application before each test, so every
 * test starts from a connected service.
 */
package com.garvaro.flexibleesimtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.service.RemotePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The module as the framework stand-in loads it into Play services and the LPA. */
@RunWith(RobolectricTestRunner.class)
public class ModuleRoutingTest {
    /**
     * The Robolectric application doubles as the SettingsStore that Phone saves into and processes
     * read from.
     */
    private final SettingsStore app = (SettingsStore) RuntimeEnvironment.getApplication();

    @Before public void phone() {
        Phone.install(app);
        Phone.bind(app);
    }

    /**
     * Card 7 carries the removable EID, so routing to it moves 7 ahead of 5, and 9 keeps its
     * place.
     */
    @Test public void listsTheDestinationCardFirstOnlyWhileRouting() throws Throwable {
        // An empty EID and port turn routing off, so the process keeps the telephony order.
        Phone.save(app, "", "", false);
        assertEquals(List.of(5, 7, 9), Phone.cardOrder(gms("vector"), app));
        Phone.save(app, Phone.REMOVABLE_EID, "1", false);
        XposedFramework routed = gms("vector");
        assertEquals(List.of(7, 5, 9), Phone.cardOrder(routed, app));
        assertTrue(routed.log().contains("FlexibleEsimTransfer: inventory: destination_first"));
    }

    /**
     * Every EuiccManager call made on the phone's default manager must arrive on the manager for
     * card 7, the card whose EID is saved.
     */
    @Test public void runsEuiccManagerCallsOnTheTargetCardsManager() throws Throwable {
        Phone.save(app, Phone.REMOVABLE_EID, "1", false);
        EuiccManager phoneDefault = app.getSystemService(EuiccManager.class);
        EuiccManager card = new EuiccManager(app);
        shadowOf(phoneDefault).setEuiccManagerForCardId(7, card);
        shadowOf(card).setEid(Phone.REMOVABLE_EID);
        // Ties subscription 3 to card 7, so the switch and nickname calls, which name only a
        // subscription, have a card to resolve to.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setAvailableSubscriptionInfos(
                new SubscriptionInfo.Builder().setId(3).setCardId(7).build());
        XposedFramework gms = gms("vector");
        List<Object> receivers = new ArrayList<>();
        for (Method method : EuiccManager.class.getDeclaredMethods()) {
            // A later hook, as another module's, sees where the call went and stands in for the
            // eUICC controller service, which Robolectric lacks; getEid reaches the shadow.
            gms.hook(method).intercept(chain -> {
                // The receiver recorded here is the manager that the module's own hook passed on,
                // one entry per call.
                receivers.add(chain.getThisObject());
                return method.getName().equals("getEid") ? chain.proceed() : null;
            });
        }
        PendingIntent callback = PendingIntent.getBroadcast(app, 0, new Intent("result"),
                PendingIntent.FLAG_MUTABLE);
        DownloadableSubscription profile = DownloadableSubscription.forActivationCode("1$smdp$x");
        // continueOperation names its card only through this extra, here card 7.
        Intent resolution = new Intent().putExtra(
                "android.service.euicc.extra.RESOLUTION_CARD_ID", 7);

        call(gms, phoneDefault, "downloadSubscription", profile, true, callback);
        call(gms, phoneDefault, "getDownloadableSubscriptionMetadata", profile, callback);
        call(gms, phoneDefault, "getDefaultDownloadableSubscriptionList", callback);
        call(gms, phoneDefault, "continueOperation", resolution, new Bundle());
        assertEquals(Phone.REMOVABLE_EID, call(gms, phoneDefault, "getEid"));
        call(gms, phoneDefault, "getEuiccInfo");
        call(gms, phoneDefault, "getAvailableMemoryInBytes");
        call(gms, phoneDefault, "switchToSubscription", 3, callback);
        call(gms, phoneDefault, "switchToSubscription", 3, 1, callback);
        call(gms, phoneDefault, "updateSubscriptionNickname", 3, "Travel", callback);
        assertEquals(10, receivers.size());
        for (Object receiver : receivers) assertSame(card, receiver);
    }

    /**
     * This EID matches no card, so every call is blocked; a call with a PendingIntent fails
     * through it, and one without throws.
     */
    @Test public void failsBlockedCallsThroughTheirCallbackOrByThrowing() throws Throwable {
        Phone.save(app, "89049032000000000000000000000999", "", false);
        XposedFramework gms = gms("vector");
        EuiccManager euicc = app.getSystemService(EuiccManager.class);
        List<Intent> results = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("result"), Context.RECEIVER_EXPORTED);
        PendingIntent callback = PendingIntent.getBroadcast(app, 0, new Intent("result"),
                PendingIntent.FLAG_MUTABLE);

        // The blocked download returns null rather than throwing, because its failure goes out
        // through the callback.
        assertNull(call(gms, euicc, "downloadSubscription",
                DownloadableSubscription.forActivationCode("1$smdp$x"), true, callback));
        // The count is read after Phone.idle so that the queued broadcast has been delivered.
        Phone.idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0).getBooleanExtra("com.garvaro.flexibleesimtransfer.ROUTING_ERROR", false));
        try {
            call(gms, euicc, "getEid");
            fail();
        } catch (IllegalStateException expected) {
            // The module's own Selection.Blocked, from the module's class loader.
            assertEquals("DESTINATION_UNAVAILABLE", expected.getMessage());
        }
        // The log keeps the precise cause, CARD_NOT_FOUND, while the thrown message carries only
        // the general DESTINATION_UNAVAILABLE.
        assertTrue(gms.log().contains("FlexibleEsimTransfer: blocked: CARD_NOT_FOUND"));
    }

    /**
     * The LPA process answers an inventory query made from the app's side, and the cards it
     * returns must equal those that telephony reports.
     */
    @Test public void answersTheAppsInventoryQueryFromTheLpa() throws Throwable {
        XposedFramework lpa = Phone.start(app, Phone.LPA, Phone.LPA_UID, Phone.hosts(), "vector");
        List<InventoryBridge.Result> results = new ArrayList<>();
        new InventoryBridge.Query(new Handler(Looper.getMainLooper())).start(app, results::add);
        // The answer arrives on the main looper handler, so the test waits until the list is
        // filled.
        Phone.await(() -> !results.isEmpty());

        assertEquals(InventoryBridge.OK, results.get(0).status());
        assertEquals(CardInventory.fromTelephony(Phone.CARDS), results.get(0).cards());
        assertTrue(lpa.log().contains("FlexibleEsimTransfer: inventory_bridge: READY"));
    }

    /**
     * Either backend alone routes, but two backends in one process block, and the order falls back
     * to telephony's.
     */
    @Test public void routesUnderEitherBackendButNotBothInOneProcess() throws Throwable {
        Phone.save(app, Phone.REMOVABLE_EID, "1", false);
        assertEquals(List.of(7, 5, 9), Phone.cardOrder(gms("zygisk"), app));

        XposedFramework both = Phone.start(app, Phone.GMS, Phone.GMS_UID, getClass().getClassLoader(),
                "vector", "zygisk");
        assertEquals(List.of(5, 7, 9), Phone.cardOrder(both, app));
        assertTrue(both.log().contains("FlexibleEsimTransfer: blocked: BACKEND_CONFLICT"));
    }

    /**
     * One process keeps the settings it started with, so saving new ones blocks that process until
     * it restarts.
     */
    @Test public void blocksChangedOrInvalidSettingsAndIncompleteHooks() throws Throwable {
        Phone.save(app, Phone.REMOVABLE_EID, "1", false);
        XposedFramework gms = gms("vector");
        assertEquals(List.of(7, 5, 9), Phone.cardOrder(gms, app));
        Phone.save(app, Phone.BUILT_IN_EID, "", false);
        assertEquals(List.of(5, 7, 9), Phone.cardOrder(gms, app));
        // A second query on the same blocked process logs RESTART_REQUIRED, after the first logged
        // SETTINGS_CHANGED_RESTART_REQUIRED.
        assertEquals(List.of(5, 7, 9), Phone.cardOrder(gms, app));
        assertTrue(gms.log().contains(
                "FlexibleEsimTransfer: blocked: SETTINGS_CHANGED_RESTART_REQUIRED"));
        assertTrue(gms.log().contains("FlexibleEsimTransfer: blocked: RESTART_REQUIRED"));

        // A port that is not a number fails in a fresh process, even though the EID saved above
        // stays in place.
        RemotePreferences.group(Selection.PREFS).edit().putString(Selection.PORT, "one").commit();
        XposedFramework invalid = gms("vector");
        assertEquals(List.of(5, 7, 9), Phone.cardOrder(invalid, app));
        assertTrue(invalid.log().contains("FlexibleEsimTransfer: blocked: INVALID_PORT"));

        // Overwrites the non-numeric port, so the block that follows is not INVALID_PORT.
        Phone.save(app, Phone.BUILT_IN_EID, "", false);
        // Hides the LPA's application class and lends every other class from Phone.hosts(), so one
        // hook cannot be placed.
        ClassLoader withoutLpaApplication = new ClassLoader(Phone.hosts()) {
            @Override protected Class<?> loadClass(String name, boolean resolve)
                    throws ClassNotFoundException {
                if (name.equals("com.android.euicc.EuiccApplication")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        XposedFramework incomplete = Phone.start(app, Phone.LPA, Phone.LPA_UID,
                withoutLpaApplication, "vector");
        assertEquals(List.of(5, 7, 9), Phone.cardOrder(incomplete, app));
        assertTrue(incomplete.log().contains("FlexibleEsimTransfer: blocked: HOOKS_INCOMPLETE"));
    }

    /**
     * A Play services process whose host classes come from the test's own class loader.
     */
    private XposedFramework gms(String backend) throws Throwable {
        return Phone.start(app, Phone.GMS, Phone.GMS_UID, getClass().getClassLoader(), backend);
    }

    /**
     * Picks the first declared method whose name and parameter count match, so overloads are told
     * apart only by their count, as with switchToSubscription's two forms.
     */
    private static Object call(XposedFramework process, EuiccManager manager, String name,
                               Object... args) throws Throwable {
        for (Method method : EuiccManager.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return process.call(method, manager, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
