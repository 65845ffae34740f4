// Stand-in for the Xposed framework, the host program that loads modules into app processes. It is
// not the real framework: it runs on the JVM (under Robolectric), cannot patch methods in place, and
// so runs a hooked method's hookers only when a caller goes through call(...).
package io.github.libxposed.api;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import io.github.libxposed.service.RemotePreferences;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One app process with the framework in it. The module is read from its registration files
 * (META-INF/xposed/java_init.list and scope.list) and loaded in a class loader of its own, as the
 * framework loads a module's APK, so each process has its own module statics.
 */
public final class XposedFramework implements XposedInterface {
    private static final ThreadLocal<XposedInterface> CREATING = new ThreadLocal<>();
    private final Map<Executable, List<Hooker>> hooks = new ConcurrentHashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<XposedModule> modules = new ArrayList<>();
    private final List<String> entries;
    private final List<String> scope;
    private final ClassLoader moduleLoader;

    public XposedFramework() throws IOException {
        ClassLoader parent = XposedFramework.class.getClassLoader();
        entries = list(parent, "META-INF/xposed/java_init.list");
        scope = list(parent, "META-INF/xposed/scope.list");
        String prefix = entries.get(0).substring(0, entries.get(0).lastIndexOf('.') + 1);
        moduleLoader = new ModuleLoader(parent, prefix);
    }

    /**
     * Creates the module's entry classes. The zygisk backend has no Application.attach to wait for
     * and hands the context straight to the module's standalone(Context).
     */
    public void load(String backend, Context context) throws ReflectiveOperationException {
        for (String entry : entries) {
            Constructor<?> constructor = moduleLoader.loadClass(entry).getDeclaredConstructor();
            constructor.setAccessible(true);
            CREATING.set(this);
            XposedModule module;
            try {
                module = (XposedModule) constructor.newInstance();
            } finally {
                CREATING.remove();
            }
            if (backend.equals("zygisk")) {
                Method standalone = module.getClass().getDeclaredMethod("standalone", Context.class);
                standalone.setAccessible(true);
                standalone.invoke(module, context);
            }
            modules.add(module);
        }
    }

    /** Tells the modules that a package of their scope is ready in this process. */
    public void packageReady(String packageName, ApplicationInfo info, ClassLoader loader, boolean first) {
        if (!scope.contains(packageName)) return;
        XposedModuleInterface.PackageReadyParam param = new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() { return packageName; }
            @Override public ApplicationInfo getApplicationInfo() { return info; }
            @Override public ClassLoader getClassLoader() { return loader; }
            @Override public boolean isFirstPackage() { return first; }
        };
        for (XposedModule module : modules) module.onPackageReady(param);
    }

    /** The process's Application.attach(Context), run through its hooks as the app starts. */
    public Application attach(Context base) throws Throwable {
        Application application = new Application();
        call(Application.class.getDeclaredMethod("attach", Context.class), application, base);
        return application;
    }

    /** Calls a method as code in this process would: through its hookers, then the original. */
    public Object call(Executable target, Object thisObject, Object... args) throws Throwable {
        return new Call(target, hooks.getOrDefault(target, List.of()), 0, thisObject, args).proceed();
    }

    /** What the modules logged, one "tag: message" a line. */
    public List<String> log() {
        return Collections.unmodifiableList(log);
    }

    static XposedInterface creating() {
        XposedInterface framework = CREATING.get();
        if (framework == null) throw new IllegalStateException("Modules are created by the framework");
        return framework;
    }

    @Override public HookBuilder hook(Executable target) {
        return new HookBuilder() {
            @Override public HookBuilder setExceptionMode(ExceptionMode mode) {
                return this;
            }

            @Override public void intercept(Hooker hooker) {
                hooks.computeIfAbsent(target, key -> new CopyOnWriteArrayList<>()).add(hooker);
            }
        };
    }

    @Override public boolean deoptimize(Executable target) {
        // Nothing is inlined past call(...), so every caller already sees the hooks.
        return true;
    }

    @Override public void log(int priority, String tag, String message) {
        log.add(tag + ": " + message);
        Log.println(priority, tag, message);
    }

    @Override public SharedPreferences getRemotePreferences(String group) {
        return RemotePreferences.group(group);
    }

    private static List<String> list(ClassLoader loader, String name) throws IOException {
        try (InputStream input = loader.getResourceAsStream(name)) {
            if (input == null) throw new IOException("No " + name);
            List<String> lines = new ArrayList<>();
            for (String line : new String(input.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank()) lines.add(line.trim());
            }
            return lines;
        }
    }

    /** One hooker's view of a call; proceed hands on to the next hooker, the last to the original. */
    private static final class Call implements Chain {
        private final Executable target;
        private final List<Hooker> hookers;
        private final int index;
        private final Object thisObject;
        private final Object[] args;

        Call(Executable target, List<Hooker> hookers, int index, Object thisObject, Object[] args) {
            this.target = target;
            this.hookers = hookers;
            this.index = index;
            this.thisObject = thisObject;
            this.args = args;
        }

        @Override public Object getThisObject() { return thisObject; }

        @Override public List<Object> getArgs() { return Collections.unmodifiableList(Arrays.asList(args)); }

        @Override public Object getArg(int index) { return args[index]; }

        @Override public Object proceed() throws Throwable {
            return proceed(thisObject, args);
        }

        @Override public Object proceed(Object[] args) throws Throwable {
            return proceed(thisObject, args);
        }

        @Override public Object proceedWith(Object thisObject) throws Throwable {
            return proceed(thisObject, args);
        }

        private Object proceed(Object receiver, Object[] values) throws Throwable {
            if (index < hookers.size()) {
                return hookers.get(index).intercept(
                        new Call(target, hookers, index + 1, receiver, values));
            }
            target.setAccessible(true);
            try {
                return target instanceof Method method ? method.invoke(receiver, values)
                        : ((Constructor<?>) target).newInstance(values);
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        }
    }

    /** Loads the module's own package itself, and everything else from the process. */
    private static final class ModuleLoader extends ClassLoader {
        private final String prefix;

        ModuleLoader(ClassLoader parent, String prefix) {
            super(parent);
            this.prefix = prefix;
        }

        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith(prefix)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                try (InputStream input = getParent().getResourceAsStream(
                        name.replace('.', '/') + ".class")) {
                    if (input == null) throw new ClassNotFoundException(name);
                    byte[] bytes = input.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException error) {
                    throw new ClassNotFoundException(name, error);
                }
            }
        }
    }
}
