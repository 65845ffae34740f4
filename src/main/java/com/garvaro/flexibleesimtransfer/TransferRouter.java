package com.garvaro.flexibleesimtransfer;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;
import android.util.Log;

import com.garvaro.flexibleesimtransfer.Selection.Blocked;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Array;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class TransferRouter extends XposedModule {
    private static final String GMS = "com.google.android.gms";
    private static final String PHONE = "com.android.phone";
    static final String LPA = "com.google.android.euicc";
    private static final String TAG = "FlexibleEsimTransfer";
    private boolean inventoryRegistered;
    private boolean phoneAttempted;
    private volatile boolean ready;
    private final RoutingSession session = new RoutingSession();
    private final ThreadLocal<Boolean> inventoryRead =
            ThreadLocal.withInitial(() -> Boolean.FALSE);
    private final Set<Object> explicitManagers = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));
    private final Map<String, String> last = new ConcurrentHashMap<>();
    private final Set<Executable> installed = new HashSet<>();
    private SharedPreferences prefs;
    private String backend = "vector";
    private volatile Context context;
    private volatile TelephonyManager telephony;

    void standalone(Context context) {
        // The zygisk backend supplies the context directly, so onPackageReady skips the
        // Application.attach hook.
        backend = "zygisk";
        this.context = context;
    }

    List<CardInventory.Card> inventory() {
        // The previous value is restored so a nested read leaves the outer caller's flag
        // unchanged.
        boolean previous = inventoryRead.get();
        inventoryRead.set(true);
        try {
            return CardInventory.fromTelephony(
                    context.getSystemService(TelephonyManager.class).getUiccCardsInfo());
        } finally {
            inventoryRead.set(previous);
        }
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        String packageName = param.getPackageName();
        // && binds tighter than ||, so this returns unless the package is one of the three and
        // this is the first package in the process. It also returns unless the uid is in user 0,
        // since uid / 100000 is the Android user id.
        if (!LPA.equals(packageName) && !GMS.equals(packageName)
                && !PHONE.equals(packageName) || !param.isFirstPackage()
                || param.getApplicationInfo().uid / 100_000 != 0) return;
        BackendGuard.enter(backend);
        try {
            prefs = getRemotePreferences("routing");
            if (backend.equals("vector")) {
                install(Application.class.getDeclaredMethod("attach", Context.class), chain -> {
                    // The context is captured before attach runs. The inventory bridge is
                    // registered only after attach returns.
                    context = (Context) chain.getArg(0);
                    Object result = chain.proceed();
                    if (LPA.equals(packageName)) registerInventory();
                    return result;
                });
            }
            if (PHONE.equals(packageName)) {
                // Phone hooks are set up only once per process, even if the package is reported
                // ready again.
                if (phoneAttempted) return;
                phoneAttempted = true;
                new PhoneSessions(param.getClassLoader(), this::install, this::deoptimize,
                        loaded -> {
                            context = loaded;
                            // The phone side gets a target only when routing is configured and the
                            // session preserves the card session. Otherwise it gets null.
                            return routingConfigured()
                                    && session.preservesCardSession() ? target() : null;
                        }, this::emit);
                ready = true;
                emit("hooks", "READY:PHONE");
                return;
            }
            if (LPA.equals(packageName)) installGuards(param.getClassLoader());
            installFramework();
            if (LPA.equals(packageName)) installLpa(param.getClassLoader());
            this.ready = true;
            emit("hooks", "READY:" + (LPA.equals(packageName) ? "LPA" : "GMS"));
        } catch (Throwable ignored) {
            // Any install failure leaves ready false, so enabled() blocks every configured route
            // from then on.
            ready = false;
            emit("hooks", "INCOMPLETE;new_downloads_blocked_where_guards_loaded");
        }
    }

    /** Registers the inventory bridge once; a failure is only reported. */
    private synchronized void registerInventory() {
        if (inventoryRegistered) return;
        try {
            // The inventory supplier sets the read flag so the reorder hook leaves its result
            // alone, and it restores the flag afterward.
            InventoryBridge.register(context, () -> {
                boolean previous = inventoryRead.get();
                inventoryRead.set(true);
                try {
                    return CardInventory.fromTelephony(
                            context.getSystemService(TelephonyManager.class).getUiccCardsInfo());
                } finally {
                    inventoryRead.set(previous);
                }
            }, Executors.newSingleThreadExecutor(), value -> emit("inventory_read", value));
            // Set only after a successful register, so a failed attempt is retried on the next
            // attach.
            inventoryRegistered = true;
            emit("inventory_bridge", "READY");
        } catch (Throwable ignored) {
            emit("inventory_bridge", "UNAVAILABLE");
        }
    }

    private void installFramework() throws ReflectiveOperationException {
        install(TelephonyManager.class.getMethod("getUiccCardsInfo"), chain -> {
            @SuppressWarnings("unchecked")
            List<UiccCardInfo> infos = (List<UiccCardInfo>) chain.proceed();
            // Reads the module makes itself set this flag, so they get the untouched list.
            // target() reads this same method, and without the flag that read would come back
            // through this hook.
            if (inventoryRead.get()) return infos;
            telephony = (TelephonyManager) chain.getThisObject();
            Selection.Target target;
            try {
                if (!enabled()) return infos;
                target = resolve(infos);
            } catch (Blocked error) {
                emit("blocked", reason(error));
                return infos;
            }
            List<UiccCardInfo> ordered = new ArrayList<>(infos);
            // Cards whose id equals the target's sort first. List.sort is stable, so all other
            // cards keep their order, and null entries count as non-target. For example, ids [5,
            // 7, 9] with target 9 become [9, 5, 7].
            ordered.sort((left, right) -> Boolean.compare(
                    right != null && right.getCardId() == target.cardId(),
                    left != null && left.getCardId() == target.cardId()));
            emit("inventory", "destination_first");
            return ordered;
        });

        install(EuiccManager.class.getMethod("createForCardId", int.class), chain -> {
            Object manager = chain.proceed();
            if (manager != null) explicitManagers.add(manager);
            return manager;
        });
        for (Method method : EuiccManager.class.getDeclaredMethods()) {
            String name = method.getName();
            boolean transfers = name.equals("downloadSubscription")
                    || name.equals("getDownloadableSubscriptionMetadata")
                    || name.equals("getDefaultDownloadableSubscriptionList")
                    || name.equals("continueOperation");
            boolean discovers = name.equals("getEid") || name.equals("getEuiccInfo")
                    || name.equals("getAvailableMemoryInBytes");
            boolean mutates = name.equals("switchToSubscription")
                    || name.equals("updateSubscriptionNickname");
            if (!transfers && !discovers && !mutates) continue;
            install(method, chain -> {
                // A manager made by createForCardId is already bound to a card, so discovery calls
                // on it are not redirected.
                if (discovers && explicitManagers.contains(chain.getThisObject())) {
                    return chain.proceed();
                }
                // A negative subscription id means no subscription, so there is nothing to check
                // against the target card.
                if (mutates && (int) chain.getArg(0) < 0) return chain.proceed();
                boolean route;
                Selection.Target target = null;
                EuiccManager manager = null;
                try {
                    target = target();
                    route = target != null;
                    if (route && mutates) {
                        route = subscriptionOnTarget((int) chain.getArg(0), target);
                        // Only overloads whose second parameter is an int take a port. A port
                        // other than the target's is blocked instead of being rerouted.
                        if (route && method.getParameterTypes()[1] == int.class
                                && (int) chain.getArg(1) != target.port()) {
                            throw new Blocked("PORT_MISMATCH");
                        }
                    }
                    if (route && name.equals("continueOperation")) {
                        Intent intent = (Intent) chain.getArg(0);
                        // Only a resolution issued for the target card is continued on it. A
                        // missing extra reads as -1 and is not routed.
                        route = intent.getIntExtra(
                                "android.service.euicc.extra.RESOLUTION_CARD_ID", -1)
                                == target.cardId();
                    }
                    if (route) manager = ((EuiccManager) chain.getThisObject())
                            .createForCardId(target.cardId());
                } catch (Throwable error) {
                    emit("blocked", reason(error));
                    // Transfer and mutating calls report the failure through their PendingIntent
                    // when one is found. Otherwise the Blocked reaches the caller, because hooks
                    // run in PASSTHROUGH mode.
                    if ((transfers || mutates) && sendFailure(chain)) return null;
                    throw new Blocked("DESTINATION_UNAVAILABLE");
                }
                if (!route) return chain.proceed();
                emit("manager", "routing:" + name);
                // Runs the original method on the card-bound manager instead of the default one.
                Object result = chain.proceedWith(manager);
                // The EID returned by the routed manager must match the target. requireEid throws
                // if it does not.
                if (name.equals("getEid")) target.requireEid((String) result);
                return result;
            });
        }
    }

    private void installGuards(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> service = Class.forName(
                "com.android.euicc.service.EuiccServiceImpl", false, loader);
        int downloadMethods = 0;
        int metadataMethods = 0;
        for (Method method : service.getDeclaredMethods()) {
            boolean download = method.getName().equals("onDownloadSubscription");
            boolean metadata = method.getName()
                    .equals("onGetDownloadableSubscriptionMetadata");
            if (!download && !metadata) continue;
            Class<?>[] parameters = method.getParameterTypes();
            // An unexpected signature aborts the whole install. onPackageReady then marks the
            // hooks incomplete, and enabled() blocks routing.
            if (parameters.length < 2 || parameters[0] != int.class) {
                throw new NoSuchMethodException();
            }
            // Overloads without a port parameter are checked against port 0.
            boolean hasPort = parameters[1] == int.class;
            if (download) downloadMethods++;
            else metadataMethods++;
            install(method, chain -> {
                Selection.Target target;
                try {
                    target = target();
                    if (target != null) {
                        int port = hasPort ? (int) chain.getArg(1) : 0;
                        // A download must go to the target's slot and port exactly. A metadata
                        // request is compared by slot only.
                        if (download) target.requireAddress((int) chain.getArg(0), port);
                        else if (target.slot() != (int) chain.getArg(0)) {
                            throw new Blocked("ADDRESS_MISMATCH");
                        }
                        emit("service", "destination_verified");
                    }
                } catch (Throwable error) {
                    emit("blocked", reason(error));
                    // Fail the request with result code 1 instead of running it.
                    if (method.getReturnType() == int.class) {
                        return 1;
                    }
                    // Download results are built with (result 1, 0, -1) and metadata results with
                    // (result 1, null subscription), so the original service method never runs.
                    if (download) {
                        return method.getReturnType()
                                .getConstructor(int.class, int.class, int.class)
                                .newInstance(1, 0, -1);
                    }
                    return method.getReturnType()
                            .getConstructor(int.class, DownloadableSubscription.class)
                            .newInstance(1, null);
                }
                Object result = chain.proceed();
                if (target == null) return result;
                try {
                    Object value = method.getReturnType() == int.class ? result
                            : method.getReturnType().getMethod("getResult").invoke(result);
                    emit("service_result", (download ? "download=" : "metadata=") + value);
                } catch (Throwable ignored) {
                    emit("service_result", "UNAVAILABLE");
                }
                return result;
            });
        }
        // Both kinds of service method must be hooked, or the guards are treated as incomplete.
        if (downloadMethods == 0 || metadataMethods == 0) {
            throw new NoSuchMethodException();
        }
        Class<?> manager = Class.forName(
                "android.telephony.euicc.EuiccCardManager", false, loader);
        Class<?> callbackType = Class.forName(
                "android.telephony.euicc.EuiccCardManager$ResultCallback", false, loader);
        Method complete = callbackType.getMethod("onComplete", int.class, Object.class);
        for (String operation : List.of("requestEuiccChallenge", "authenticateServer",
                "prepareDownload", "loadBoundProfilePackage")) {
            boolean found = false;
            for (Method method : manager.getDeclaredMethods()) {
                if (!method.getName().equals(operation)) continue;
                Class<?>[] parameters = method.getParameterTypes();
                // Each card operation must take the EID String first and end with an Executor
                // followed by a ResultCallback. The failure path relies on those positions.
                if (parameters.length < 3 || parameters[0] != String.class
                        || parameters[parameters.length - 2] != Executor.class
                        || parameters[parameters.length - 1] != callbackType) {
                    throw new NoSuchMethodException();
                }
                found = true;
                install(method, chain -> {
                    try {
                        Selection.Target target = target();
                        if (target != null) {
                            target.requireEid((String) chain.getArg(0));
                            emit("card", "destination_verified:" + operation);
                        }
                    } catch (Throwable error) {
                        emit("blocked", reason(error));
                        Executor executor =
                                (Executor) chain.getArg(parameters.length - 2);
                        Object callback = chain.getArg(parameters.length - 1);
                        // The failure is delivered as result -1 on the caller's own executor.
                        // Returning null then skips the original call.
                        executor.execute(() -> {
                            try {
                                complete.invoke(callback, -1, null);
                            } catch (ReflectiveOperationException failed) {
                                // This runs on the executor's thread, not inside the hook.
                                throw new Blocked("ERROR_CALLBACK_FAILED");
                            }
                        });
                        return null;
                    }
                    return chain.proceed();
                });
            }
            if (!found) throw new NoSuchMethodException();
        }
    }

    private void installLpa(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> application = Class.forName(
                "com.android.euicc.EuiccApplication", false, loader);
        Class<?> slots = null;
        for (Method method : application.getDeclaredMethods()) {
            // Matched by name prefix. If several methods match, the last one found sets the slots
            // class.
            if (method.getParameterCount() == 0
                    && method.getName().startsWith("getUiccSlotsManager")) {
                slots = method.getReturnType();
            }
        }
        if (slots == null) throw new NoSuchMethodException();
        Method telephonyManager = slots.getDeclaredMethod("getTelephonyManager");
        // Non-public accessor; the hooks below use it to reach the LPA's own TelephonyManager.
        telephonyManager.setAccessible(true);
        for (String operation : List.of("getActiveEuiccSlotId", "getFirstActiveEuiccSlotId",
                "getFirstActiveEuiccLogicalSlotId", "getFirstActiveEuiccSlotIdAndPort")) {
            install(slots.getDeclaredMethod(operation), chain -> {
                telephony = (TelephonyManager) telephonyManager.invoke(chain.getThisObject());
                Selection.Target target;
                try {
                    target = target();
                } catch (Blocked error) {
                    emit("blocked", reason(error));
                    // When routing is blocked, the slot-and-port variant returns an invalid slot
                    // with port -1. The plain variants return only the invalid slot.
                    if (operation.equals("getFirstActiveEuiccSlotIdAndPort")) {
                        return new AbstractMap.SimpleImmutableEntry<>(
                                SubscriptionManager.INVALID_SIM_SLOT_INDEX, -1);
                    }
                    return SubscriptionManager.INVALID_SIM_SLOT_INDEX;
                }
                if (target == null) return chain.proceed();
                if (operation.equals("getFirstActiveEuiccLogicalSlotId")) {
                    return target.logicalSlot();
                }
                if (operation.equals("getFirstActiveEuiccSlotIdAndPort")) {
                    return new AbstractMap.SimpleImmutableEntry<>(
                            target.slot(), target.port());
                }
                return target.slot();
            });
        }
        Class<?> slotInfo = Class.forName(
                "android.telephony.UiccSlotInfo", false, loader);
        Method preferred = slots.getDeclaredMethod("getPreferredEuiccSlotId",
                Array.newInstance(slotInfo, 0).getClass());
        install(preferred, chain -> {
            telephony = (TelephonyManager) telephonyManager.invoke(chain.getThisObject());
            Selection.Target target;
            try {
                target = target();
            } catch (Blocked error) {
                emit("blocked", reason(error));
                return SubscriptionManager.INVALID_SIM_SLOT_INDEX;
            }
            return target == null ? chain.proceed() : target.slot();
        });
        install(slots.getDeclaredMethod("getEidForSlot", int.class), chain -> {
            // Only requests for the invalid slot index are redirected. Explicit slots pass through
            // unchanged.
            if ((int) chain.getArg(0) != SubscriptionManager.INVALID_SIM_SLOT_INDEX) {
                return chain.proceed();
            }
            telephony = (TelephonyManager) telephonyManager.invoke(chain.getThisObject());
            Selection.Target target = target();
            if (target == null) return chain.proceed();
            // Runs the original with the target's slot, and then requires the EID it returns to be
            // the target's.
            Object result = chain.proceed(new Object[]{target.slot()});
            target.requireEid((String) result);
            return result;
        });
    }

    private boolean enabled() {
        if (!routingConfigured()) return false;
        // If routing is configured but hooks failed to install, calls are blocked rather than left
        // unrouted.
        if (!ready) throw new Blocked("HOOKS_INCOMPLETE");
        return true;
    }

    private boolean routingConfigured() {
        BackendGuard.check();
        SharedPreferences current = prefs;
        if (current == null) throw new Blocked("SETTINGS_UNAVAILABLE");
        String destination;
        String port;
        boolean preserveCardSession;
        try {
            Map<String, ?> values = current.getAll();
            destination = (String) values.get("destination_sha256");
            port = (String) values.get("port");
            preserveCardSession = preserveCardSession(values);
        } catch (RuntimeException error) {
            // Any failure to read settings drops the session state before blocking.
            session.unavailable();
            throw new Blocked("SETTINGS_UNAVAILABLE");
        }
        // Missing destination or port are passed as empty strings.
        return session.enabled(destination == null ? "" : destination,
                port == null ? "" : port, preserveCardSession);
    }

    private Selection.Target target() {
        if (!enabled()) return null;
        if (telephony == null && context != null) {
            telephony = context.getSystemService(TelephonyManager.class);
        }
        if (telephony == null) throw new Blocked("CONTEXT_UNAVAILABLE");
        // target() clears the flag with remove() instead of restoring a previous value, so it
        // never nests inside inventory().
        inventoryRead.set(true);
        try {
            return resolve(telephony.getUiccCardsInfo());
        } catch (Throwable error) {
            session.unavailable();
            throw error instanceof Blocked blocked ? blocked
                    : new Blocked("INVENTORY_UNAVAILABLE");
        } finally {
            inventoryRead.remove();
        }
    }

    private Selection.Target resolve(List<UiccCardInfo> infos) {
        try {
            Map<String, ?> values = prefs.getAll();
            String destination = (String) values.getOrDefault(
                    "destination_sha256", null);
            String port = values.get("port") == null ? "" : (String) values.get("port");
            // Re-checks the settings against the session at resolve time. A change since the last
            // check blocks the call instead of routing with mixed settings.
            if (!session.enabled(destination, port, preserveCardSession(values))) {
                throw new Blocked("SETTINGS_CHANGED");
            }
            List<Selection.Card> cards = CardInventory.selections(CardInventory.fromTelephony(infos));
            // session.pin receives every resolved target.
            return session.pin(Selection.resolve(destination, port, cards));
        } catch (Throwable error) {
            session.unavailable();
            throw error instanceof Blocked blocked ? blocked
                    : new Blocked("INVENTORY_UNAVAILABLE");
        }
    }

    private static boolean preserveCardSession(Map<String, ?> values) {
        Object value = values.get("preserve_card_session");
        // A preference of any type other than Boolean blocks routing. A missing preference counts
        // as false.
        if (value != null && !(value instanceof Boolean)) {
            throw new Blocked("SETTINGS_UNAVAILABLE");
        }
        return Boolean.TRUE.equals(value);
    }

    private boolean subscriptionOnTarget(int subscriptionId, Selection.Target target)
            throws ReflectiveOperationException {
        if (context == null) throw new Blocked("CONTEXT_UNAVAILABLE");
        SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
        @SuppressWarnings("unchecked")
        List<SubscriptionInfo> visible = (List<SubscriptionInfo>) SubscriptionManager.class
                .getMethod("getAvailableSubscriptionInfoList")
                .invoke(manager);
        if (visible == null) throw new Blocked("SUBSCRIPTIONS_UNAVAILABLE");
        for (SubscriptionInfo info : visible) {
            // The first subscription with this id decides the result. An id that is not listed
            // blocks the call instead of passing through.
            if (info.getSubscriptionId() == subscriptionId) {
                return info.getCardId() == target.cardId();
            }
        }
        throw new Blocked("SUBSCRIPTION_NOT_FOUND");
    }

    private boolean sendFailure(XposedInterface.Chain chain)
            throws PendingIntent.CanceledException {
        PendingIntent failure = null;
        // If several arguments carry a callback, the last one wins. An Intent contributes its
        // embedded resolution callback.
        for (Object argument : chain.getArgs()) {
            if (argument instanceof PendingIntent intent) failure = intent;
            if (argument instanceof Intent intent) failure = intent.getParcelableExtra(
                    "android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_RESOLUTION_CALLBACK_INTENT",
                    PendingIntent.class);
        }
        if (failure == null) return false;
        // Report the routing error to the caller's callback as an embedded subscription error.
        failure.send(context, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR,
                new Intent().putExtra("com.garvaro.flexibleesimtransfer.ROUTING_ERROR", true));
        return true;
    }

    private void install(Executable target, XposedInterface.Hooker hooker) {
        // Each executable is hooked at most once, even when several packages or backends reach the
        // same method.
        if (installed.contains(target)) return;
        hook(target).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH).intercept(hooker);
        installed.add(target);
    }

    /** Translates a failure to a diagnostic reason, {@code UNAVAILABLE} unless it was blocked. */
    private static String reason(Throwable error) {
        return error instanceof Blocked ? error.getMessage() : "UNAVAILABLE";
    }

    /** Logs a value only when it changed for its key; never throws. */
    private void emit(String key, String value) {
        try {
            // put returns the previous value, so a value equal to the last one logged for its key
            // is not logged again.
            if (!value.equals(last.put(key, value))) {
                log(Log.INFO, TAG, key + ": " + value);
            }
        } catch (Throwable ignored) {
        }
    }
}
