package com.garvaro.flexibleesimtransfer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;
import android.telephony.UiccPortInfo;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.service.RemotePreferences;
import io.github.libxposed.service.XposedServiceHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The phone that the starts and the tests run the app and the module on, under Robolectric: the
 * three scope packages, the cards that the telephony service reports, and app processes with the
 * framework stand-in in them.
 */
final class Phone {
    static final String LPA = "com.google.android.euicc";
    static final String GMS = "com.google.android.gms";
    static final String PHONE = "com.android.phone";
    static final int LPA_UID = 10_123;
    static final int GMS_UID = 10_124;
    static final int PHONE_UID = 1_001;
    static final String CONNECTOR = "com.android.internal.telephony.euicc.EuiccConnector";
    static final String BUILT_IN_EID = "89049032000000000000000000000511";
    static final String REMOVABLE_EID = "89049032000000000000000000000722";

    /** A built-in eUICC (card 5), a removable eUICC with two active ports (card 7), a plain SIM. */
    static final List<UiccCardInfo> CARDS = List.of(
            new UiccCardInfo(true, 5, BUILT_IN_EID, 0, false, false,
                    List.of(new UiccPortInfo("", 0, 0, true))),
            new UiccCardInfo(true, 7, REMOVABLE_EID, 1, true, true,
                    List.of(new UiccPortInfo("", 0, 1, true), new UiccPortInfo("", 1, 2, true))),
            new UiccCardInfo(false, 9, null, 2, true, false,
                    List.of(new UiccPortInfo("", 0, 3, true))));

    /** A fresh phone: the scope packages, the cards and no saved routing. */
    static void install(Context context) {
        RemotePreferences.group(Selection.PREFS).edit().clear().commit();
        install(context, LPA, LPA_UID);
        install(context, GMS, GMS_UID);
        install(context, PHONE, PHONE_UID);
        shadowOf(context.getSystemService(TelephonyManager.class)).setUiccCardsInfo(CARDS);
    }

    private static void install(Context context, String name, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "1.0";
        info.applicationInfo = application(name, uid);
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Starts a package's process with the framework in it: the module is loaded by each given
     * backend, told that the package is ready, and, where the vector backend loaded it, sees the
     * process's Application.attach.
     */
    static XposedFramework start(Context context, String packageName, int uid, ClassLoader host,
                                 String... backends) throws Throwable {
        XposedFramework process = new XposedFramework();
        for (String backend : backends) process.load(backend, context);
        process.packageReady(packageName, application(packageName, uid), host, true);
        if (List.of(backends).contains("vector")) process.attach(context);
        return process;
    }

    /** The card ids that the telephony service lists to an app in the process, in its order. */
    static List<Integer> cardOrder(XposedFramework process, Context context) throws Throwable {
        List<Integer> ids = new ArrayList<>();
        for (Object info : (List<?>) process.call(TelephonyManager.class.getMethod("getUiccCardsInfo"),
                context.getSystemService(TelephonyManager.class))) {
            ids.add(((UiccCardInfo) info).getCardId());
        }
        return ids;
    }

    /**
     * The host apps' own classes (stubs/hosts, built into target/host-classes), found ahead of
     * android-all's older classes of the same names, as a package's class loader finds its own.
     */
    static ClassLoader hosts() throws MalformedURLException {
        URL[] classes = {Path.of("target", "host-classes").toUri().toURL()};
        return new URLClassLoader(classes, Phone.class.getClassLoader()) {
            @Override protected Class<?> loadClass(String name, boolean resolve)
                    throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try {
                        return findClass(name);
                    } catch (ClassNotFoundException notHost) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
    }

    /** The phone process's connection to the eUICC service, bound to the LPA's. */
    static Object connector(ClassLoader hosts, Context context) throws ReflectiveOperationException {
        ServiceInfo lpaService = new ServiceInfo();
        lpaService.packageName = LPA;
        return hosts.loadClass(CONNECTOR).getConstructor(Context.class, ServiceInfo.class)
                .newInstance(context, lpaService);
    }

    static Object connected(Object connector) throws ReflectiveOperationException {
        return connector.getClass().getClassLoader().loadClass(CONNECTOR + "$ConnectedState")
                .getDeclaredConstructor(connector.getClass()).newInstance(connector);
    }

    /** The ids of the phone process's open card sessions. */
    static Set<?> sessions(ClassLoader hosts, Context context) throws ReflectiveOperationException {
        Class<?> type = hosts.loadClass("com.android.internal.telephony.euicc.EuiccSession");
        Field field = type.getDeclaredField("mSessions");
        field.setAccessible(true);
        return (Set<?>) field.get(type.getMethod("get", Context.class).invoke(null, context));
    }

    /**
     * A download request for the card, as the connector's handler hands it to its connected
     * state; the request's callback notes each time the service is reported unavailable.
     */
    static Object processDownload(XposedFramework process, Object connector, int cardId,
                                  List<String> failures) throws Throwable {
        ClassLoader hosts = connector.getClass().getClassLoader();
        Class<?> callbackType = hosts.loadClass(CONNECTOR + "$BaseEuiccCommandCallback");
        Object callback = Proxy.newProxyInstance(hosts, new Class<?>[]{callbackType},
                (proxy, method, args) -> {
                    if (method.getName().equals("onEuiccServiceUnavailable")) {
                        failures.add(method.getName());
                    }
                    return null;
                });
        Message message = Message.obtain();
        message.obj = hosts.loadClass(CONNECTOR + "$DownloadRequest").getConstructor(callbackType)
                .newInstance(callback);
        message.arg1 = cardId;
        Object connected = connected(connector);
        return process.call(connected.getClass().getMethod("processMessage", Message.class),
                connected, message);
    }

    private static ApplicationInfo application(String name, int uid) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = name;
        info.uid = uid;
        return info;
    }

    /** Runs the main thread's queued work. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread until the condition holds, for up to 20 seconds, with the main thread's
     * clock kept at the pace of the real one.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /**
     * Binds the framework's service to the app, as the framework does when it runs, and waits
     * until the app has read the saved settings.
     */
    static void bind(SettingsStore app) {
        XposedServiceHelper.bind();
        await(() -> app.error != R.string.disconnected);
    }

    /** Saves routing as the main screen does, through the app's store, and waits for the commit. */
    static void save(SettingsStore app, String eid, String port, boolean preserveSession) {
        app.save(eid.isEmpty() ? "" : Selection.fingerprint(eid), port, preserveSession, () -> {});
        await(() -> !app.saving);
    }

    private Phone() {}
}
