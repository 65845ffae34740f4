// Stand-in for the framework's remote preferences: one in-memory store a group, shared by the app's
// bound service and the modules, as the framework shares them between processes.
package io.github.libxposed.service;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one group's values in a concurrent map; editors batch changes and apply them under this
 * instance's lock.
 */
public final class RemotePreferences implements SharedPreferences {
    private static final Map<String, RemotePreferences> GROUPS = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<OnSharedPreferenceChangeListener> listeners =
            new CopyOnWriteArrayList<>();

    public static RemotePreferences group(String name) {
        return GROUPS.computeIfAbsent(name, key -> new RemotePreferences());
    }

    @Override public Map<String, ?> getAll() {
        return new HashMap<>(values);
    }

    @Override public String getString(String key, String fallback) {
        return (String) values.getOrDefault(key, fallback);
    }

    @SuppressWarnings("unchecked")
    @Override public Set<String> getStringSet(String key, Set<String> fallback) {
        return (Set<String>) values.getOrDefault(key, fallback);
    }

    @Override public int getInt(String key, int fallback) {
        return (Integer) values.getOrDefault(key, fallback);
    }

    @Override public long getLong(String key, long fallback) {
        return (Long) values.getOrDefault(key, fallback);
    }

    @Override public float getFloat(String key, float fallback) {
        return (Float) values.getOrDefault(key, fallback);
    }

    @Override public boolean getBoolean(String key, boolean fallback) {
        return (Boolean) values.getOrDefault(key, fallback);
    }

    @Override public boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override public Editor edit() {
        return new Changes();
    }

    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    /** Collects changes and applies them together, removals and clear first. */
    private final class Changes implements Editor {
        private final Map<String, Object> puts = new HashMap<>();
        private final Set<String> removals = new HashSet<>();
        private boolean clear;

        @Override public Editor putString(String key, String value) { return put(key, value); }
        @Override public Editor putStringSet(String key, Set<String> value) { return put(key, value); }
        @Override public Editor putInt(String key, int value) { return put(key, value); }
        @Override public Editor putLong(String key, long value) { return put(key, value); }
        @Override public Editor putFloat(String key, float value) { return put(key, value); }
        @Override public Editor putBoolean(String key, boolean value) { return put(key, value); }

        @Override public Editor remove(String key) {
            removals.add(key);
            return this;
        }

        @Override public Editor clear() {
            clear = true;
            return this;
        }

        @Override public boolean commit() {
            synchronized (RemotePreferences.this) {
                if (clear) values.clear();
                // Removals run before all puts here, so put then remove keeps the value; in
                // Android the editor's later call wins.
                for (String key : removals) values.remove(key);
                for (Map.Entry<String, Object> entry : puts.entrySet()) {
                    if (entry.getValue() == null) values.remove(entry.getKey());
                    else values.put(entry.getKey(), entry.getValue());
                }
            }
            // Only put keys are reported, even unchanged ones, on this thread; Android also
            // reports removed keys, skips equal values and notifies on the main thread.
            for (OnSharedPreferenceChangeListener listener : listeners) {
                for (String key : puts.keySet()) listener.onSharedPreferenceChanged(RemotePreferences.this, key);
            }
            return true;
        }

        @Override public void apply() {
            commit();
        }

        private Editor put(String key, Object value) {
            puts.put(key, value);
            return this;
        }
    }
}
