/*
 * Resolves hidden telephony eUICC session, UICC controller and APDU sender members by reflection,
 * checks their shapes, and installs hooks so that requests the connector sends to the
 * com.google.android.euicc service for the selected card run inside an eUICC session owned by this
 * class. The request hook calls start, which opens a session with a generated id and records a
 * Lease keyed by the connector; stop ends it when the connected state exits, the connector unbinds
 * or the request throws. Thread-local markers set by the optimized-sender and send hooks let the
 * hasSession hook tell which APDU sender is asking. After each endSession, close drops and closes
 * senders that no longer belong to any session. The ready flag turns on last, after every hook is
 * installed and both deoptimizations succeed.
 */
package com.garvaro.flexibleesimtransfer;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Message;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;

final class PhoneSessions {
    private final Method get;
    private final Method begin;
    private final Method end;
    private final Field sessions;
    private final Field senders;
    private final Method controller;
    private final Method port;
    private final Field sender;
    private final Method close;
    /**
     * One lease per connector, compared by identity; every read and write happens under
     * synchronized (this).
     */
    private final Map<Object, Lease> leases = new IdentityHashMap<>();
    /**
     * Gives each started session a distinct id suffix, so the first is ":1", the next ":2", and so
     * on.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Holds the session object only while startSession runs on this thread; the optimized-sender
     * hook reads it.
     */
    private final ThreadLocal<Object> starting = new ThreadLocal<>();
    /**
     * The sender whose send call is running on this thread, read by the hasSession hook.
     */
    private final ThreadLocal<Object> sending = new ThreadLocal<>();
    private final BiConsumer<String, String> log;
    /**
     * Volatile so the request hook, which may run on another thread, sees the value written at the
     * end of the constructor.
     */
    private volatile boolean ready;

    PhoneSessions(ClassLoader loader, BiConsumer<Executable, XposedInterface.Hooker> hook,
                  Function<Executable, Boolean> deoptimize, Function<Context, Selection.Target> resolve,
                  BiConsumer<String, String> log) throws ReflectiveOperationException {
        this.log = log;
        Class<?> type = Class.forName("com.android.internal.telephony.euicc.EuiccSession", false, loader);
        Method lookup;
        // Falls back to a no-argument get; start picks the call form from the parameter count.
        try {
            lookup = type.getDeclaredMethod("get", Context.class);
        } catch (NoSuchMethodException error) {
            lookup = type.getDeclaredMethod("get");
        }
        get = accessible(lookup);
        begin = accessible(type.getDeclaredMethod("startSession", String.class));
        end = accessible(type.getDeclaredMethod("endSession", String.class));
        sessions = accessible(type.getDeclaredField("mSessions"));
        senders = accessible(type.getDeclaredField("mApduSenders"));
        Method active = accessible(type.getDeclaredMethod("hasSession"));
        Class<?> controllerType = Class.forName("com.android.internal.telephony.uicc.UiccController", false, loader);
        Class<?> portType = Class.forName("com.android.internal.telephony.uicc.euicc.EuiccPort", false, loader);
        Class<?> senderType = Class.forName("com.android.internal.telephony.uicc.euicc.apdu.ApduSender", false, loader);
        controller = accessible(controllerType.getDeclaredMethod("getInstance"));
        port = accessible(controllerType.getDeclaredMethod("getUiccPortForSlot", int.class, int.class));
        sender = accessible(portType.getDeclaredField("mApduSender"));
        close = accessible(senderType.getDeclaredMethod("closeAnyOpenChannel"));
        Method send = accessible(senderType.getDeclaredMethod("send",
                Class.forName(senderType.getPackage().getName() + ".RequestProvider", false, loader),
                Class.forName(senderType.getPackage().getName() + ".ApduSenderResultCallback", false, loader),
                Handler.class));
        Method optimized;
        try {
            // Uses the instance method when present, otherwise the static flag method; the hook at
            // the end treats the two differently.
            optimized = type.getDeclaredMethod("optimizeApduSender");
        } catch (NoSuchMethodException error) {
            optimized = Class.forName("com.android.internal.telephony.flags.Flags", false, loader)
                    .getDeclaredMethod("optimizationApduSender");
        }
        optimized = accessible(optimized);
        // Any mismatch throws before a single hook is installed.
        if (!Modifier.isStatic(get.getModifiers()) || get.getReturnType() != type
                || begin.getReturnType() != void.class || end.getReturnType() != void.class
                || optimized.getReturnType() != boolean.class || active.getReturnType() != boolean.class
                || !Set.class.isAssignableFrom(sessions.getType()) || !Set.class.isAssignableFrom(senders.getType())
                || sender.getType() != senderType || close.getReturnType() != void.class
                || send.getReturnType() != void.class) {
            throw new NoSuchMethodException();
        }
        Class<?> connector = Class.forName("com.android.internal.telephony.euicc.EuiccConnector", false, loader);
        Class<?> connected = Class.forName(connector.getName() + "$ConnectedState", false, loader);
        Field enclosing = null;
        // Exactly one field of ConnectedState must have the connector's type; none or two or more
        // throws.
        for (Field candidate : connected.getDeclaredFields()) {
            if (candidate.getType() == connector) {
                if (enclosing != null) {
                    throw new NoSuchFieldException();
                }
                enclosing = accessible(candidate);
            }
        }
        if (enclosing == null) {
            throw new NoSuchFieldException();
        }
        Field context = accessible(connector.getDeclaredField("mContext"));
        Field selected = accessible(connector.getDeclaredField("mSelectedComponent"));
        if (!Context.class.isAssignableFrom(context.getType()) || selected.getType() != ServiceInfo.class) {
            throw new NoSuchFieldException();
        }
        Class<?> callbackType = Class.forName(connector.getName() + "$BaseEuiccCommandCallback", false, loader);
        Method failure = accessible(callbackType.getMethod("onEuiccServiceUnavailable"));
        // Maps the three request classes to their callback fields so the message hook can fail
        // exactly these requests.
        Map<Class<?>, Field> requests = new IdentityHashMap<>();
        for (String name : new String[]{"GetMetadataRequest", "GetDefaultListRequest", "DownloadRequest"}) {
            Class<?> request = Class.forName(connector.getName() + "$" + name, false, loader);
            Field callback = accessible(request.getDeclaredField("mCallback"));
            if (!callbackType.isAssignableFrom(callback.getType())) {
                throw new NoSuchFieldException();
            }
            requests.put(request, callback);
        }
        Method message = accessible(connected.getDeclaredMethod("processMessage", Message.class));
        Method halt = accessible(connected.getDeclaredMethod("exit"));
        Method unbind = accessible(connector.getDeclaredMethod("unbind"));
        if (message.getReturnType() != boolean.class || halt.getReturnType() != void.class
                || unbind.getReturnType() != void.class) {
            throw new NoSuchMethodException();
        }
        Field outer = enclosing;
        hook.accept(message, chain -> {
            Message value = (Message) chain.getArg(0);
            // Messages whose obj is null or not one of the three requests pass through untouched.
            Field callback = value.obj == null ? null : requests.get(value.obj.getClass());
            if (callback == null) {
                return chain.proceed();
            }
            Object owner = outer.get(chain.getThisObject());
            ServiceInfo component = (ServiceInfo) selected.get(owner);
            if (component == null || !"com.google.android.euicc".equals(component.packageName)) {
                return chain.proceed();
            }
            boolean started = false;
            try {
                Context current = (Context) context.get(owner);
                Selection.Target target = resolve.apply(current);
                // A session starts only when arg1 equals the target card id; with target card 2, a
                // message with arg1 2 gets a session and one with arg1 5 proceeds without one.
                if (target != null && target.cardId() == value.arg1) {
                    if (!this.ready) {
                        throw new Selection.Blocked("HOOKS_INCOMPLETE");
                    }
                    start(owner, current, target);
                    started = true;
                }
            } catch (Throwable error) {
                // Fail the request instead of letting it reach an unsessioned card
                this.log.accept("card_session", "UNAVAILABLE");
                // Calling onEuiccServiceUnavailable and returning true reports the message as
                // handled without running the original handler.
                invoke(failure, callback.get(value.obj));
                return true;
            }
            try {
                return chain.proceed();
            } catch (Throwable error) {
                // A session started for this request ends at once if processing throws; after a
                // normal return it lives until exit or unbind.
                if (started) {
                    stop(owner);
                }
                throw error;
            }
        });
        hook.accept(halt, chain -> {
            try {
                return chain.proceed();
            } finally {
                // The finally clause ends the lease even when exit itself throws.
                stop(outer.get(chain.getThisObject()));
            }
        });
        hook.accept(unbind, chain -> {
            try {
                return chain.proceed();
            } finally {
                // Here the hooked object is the connector itself, so no enclosing field lookup is
                // needed.
                stop(chain.getThisObject());
            }
        });
        // A static flag has no receiver to compare, so any call on a thread inside start reads
        // true; the instance form reads true only for the session being started.
        boolean global = Modifier.isStatic(optimized.getModifiers());
        // Report the optimized sender path as enabled while one of our sessions is being started
        hook.accept(optimized, chain -> starting.get() != null
                && (global || starting.get() == chain.getThisObject()) ? true : chain.proceed());
        hook.accept(send, chain -> {
            Object previous = sending.get();
            sending.set(chain.getThisObject());
            try {
                return chain.proceed();
            } finally {
                // Restoring the previous value keeps nested send calls correct.
                if (previous == null) {
                    sending.remove();
                } else {
                    sending.set(previous);
                }
            }
        });
        hook.accept(active, chain ->
                ((Boolean) chain.proceed()) && available(chain.getThisObject(), sending.get()));
        hook.accept(end, chain -> {
            Object result = chain.proceed();
            close(chain.getThisObject());
            return result;
        });
        // If either cannot be deoptimized, the constructor throws and ready stays false, so
        // matching requests keep failing.
        if (!deoptimize.apply(begin) || !deoptimize.apply(send)) {
            throw new IllegalStateException();
        }
        this.ready = true;
    }

    /**
     * Looks up the APDU sender of the target slot and port and opens a session through
     * startSession; any failure after the lease is recorded calls stop and rethrows.
     */
    private void start(Object owner, Context context, Selection.Target target) throws Throwable {
        Object root = invoke(controller, null);
        Object card = invoke(port, root, target.slot(), target.port());
        Object transport = sender.get(card);
        if (transport == null) {
            throw new IllegalStateException("Sender unavailable");
        }
        Object session = get.getParameterCount() == 0 ? invoke(get, null) : invoke(get, null, context);
        Lease lease;
        synchronized (this) {
            lease = leases.get(owner);
            // A second request on the same connector reuses the lease only while its id is still
            // in the session set and the port still has the same sender; otherwise routing is
            // blocked.
            if (lease != null) {
                if (!owned(lease) || lease.sender() != transport) {
                    throw new Selection.Blocked("CARD_MOVED_RESTART_REQUIRED");
                }
                return;
            }
            // The lease is stored before startSession runs, so a concurrent start on the same
            // connector finds it instead of opening a second session.
            lease = new Lease(session, "com.garvaro.flexibleesimtransfer:" + sequence.incrementAndGet(), transport);
            leases.put(owner, lease);
        }
        try {
            starting.set(session);
            try {
                invoke(begin, session, lease.id());
            } finally {
                starting.remove();
            }
            // Confirms that startSession really added this id to the session set.
            if (!owned(lease)) {
                throw new IllegalStateException("Session unavailable");
            }
            log.accept("card_session", "STARTED");
        } catch (Throwable error) {
            stop(owner);
            throw error;
        }
    }

    private boolean owned(Lease lease) throws IllegalAccessException {
        // Locks the session object, the same monitor that available and close hold while reading
        // its sets.
        synchronized (lease.session()) {
            return ((Set<?>) sessions.get(lease.session())).contains(lease.id());
        }
    }

    /**
     * Returns true when no leases exist or when any session id has no lease here, since another
     * session covers every sender; otherwise true only if some lease's sender is the requested
     * one. With sessions {ours:1 on sender A}, A gives true and B gives false; an empty session
     * set gives false.
     */
    private boolean available(Object owner, Object requested) throws IllegalAccessException {
        synchronized (this) {
            if (leases.isEmpty()) {
                return true;
            }
            // Lock order is this, then the session object, the same order close uses.
            synchronized (owner) {
                for (Object id : (Set<?>) sessions.get(owner)) {
                    Lease lease = lease(owner, id);
                    if (lease == null || lease.sender() == requested) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    /**
     * Linear scan matching both session object and id; callers hold the lock on this.
     */
    private Lease lease(Object owner, Object id) {
        for (Lease lease : leases.values()) {
            if (lease.session() == owner && lease.id().equals(id)) {
                return lease;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void close(Object owner) {
        try {
            List<Object> stale = new ArrayList<>();
            synchronized (this) {
                if (leases.isEmpty()) {
                    return;
                }
                synchronized (owner) {
                    // Only act when every remaining session is one of ours
                    for (Object id : (Set<Object>) sessions.get(owner)) {
                        if (lease(owner, id) == null) {
                            return;
                        }
                    }
                    // Senders that no active session covers are taken out of the set under lock;
                    // with the session set empty, every sender counts as stale.
                    Set<Object> active = (Set<Object>) senders.get(owner);
                    for (Object apdu : active) {
                        if (!available(owner, apdu)) {
                            stale.add(apdu);
                        }
                    }
                    active.removeAll(stale);
                }
            }
            // closeAnyOpenChannel runs outside both locks, and one failure does not stop the rest.
            for (Object apdu : stale) {
                try {
                    invoke(close, apdu);
                } catch (Throwable error) {
                    log.accept("card_session", "CLEANUP_FAILED");
                }
            }
        } catch (Throwable error) {
            log.accept("card_session", "CLEANUP_FAILED");
        }
    }

    private void stop(Object owner) {
        Lease lease;
        synchronized (this) {
            lease = leases.get(owner);
        }
        if (lease == null) {
            return;
        }
        try {
            // endSession triggers the end hook, which runs close before this returns.
            invoke(end, lease.session(), lease.id());
            synchronized (this) {
                // The lease is removed only after endSession succeeds, and only if the owner still
                // maps to this same lease; on failure it stays recorded.
                leases.remove(owner, lease);
            }
            log.accept("card_session", "ENDED");
        } catch (Throwable error) {
            log.accept("card_session", "CLEANUP_FAILED");
        }
    }

    /**
     * Unwraps InvocationTargetException so callers catch the exception the target threw.
     */
    private static Object invoke(Method method, Object target, Object... args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException error) {
            throw error.getCause();
        }
    }

    private static Method accessible(Method member) {
        member.setAccessible(true);
        return member;
    }

    private static Field accessible(Field member) {
        member.setAccessible(true);
        return member;
    }

    /**
     * The sender is the one the target port had when the session started; start and available
     * compare it by identity.
     */
    private record Lease(Object session, String id, Object sender) {
    }
}
