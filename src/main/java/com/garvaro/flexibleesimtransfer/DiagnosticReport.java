/*
 * Builds the metadata for a capture: the journal path in no-backup storage, a reduced settings
 * summary, the JSON header line that opens each capture, and the uids of the watched packages. The
 * same PACKAGES array feeds the installed versions in the header and the uid list that sets the
 * recorder's scope, so editing it changes both. Every member is static, and the private
 * constructor blocks instances.
 */
package com.garvaro.flexibleesimtransfer;

import android.os.Build;

import java.nio.file.Path;

final class DiagnosticReport {
    /**
     * uids returns one uid per entry, in this order.
     */
    private static final String[] PACKAGES = {
            "com.garvaro.flexibleesimtransfer", "com.google.android.euicc",
            "com.google.android.gms", "com.android.phone"};

    private DiagnosticReport() {
    }

    static Path file(android.content.Context context) {
        // The no-backup directory keeps the journal out of automatic backups.
        return context.getNoBackupFilesDir().toPath()
                .resolve("diagnostics.jsonl");
    }

    static String version(String value) {
        // Keeps 1 to 100 characters drawn from letters, digits and . _ ( ) + -; null or anything
        // else becomes "unavailable", e.g. "14" passes and "14 beta" does not.
        return value != null && value.matches("[A-Za-z0-9._()+-]{1,100}") ?
                value : "unavailable";
    }

    static java.util.Map<String, String> configuration(boolean confirmed,
            String routing, String port, boolean preserveSession) {
        // Unconfirmed settings report "unknown" for all three keys.
        if (!confirmed) {
            return java.util.Map.of("saved_routing", "unknown",
                    "saved_port", "unknown",
                    "saved_preserve_card_session", "unknown");
        }
        // Empty becomes "auto", 1 to 10 digits are kept and anything else is "omitted", e.g.
        // "8080" stays and "80a" is omitted; routing is logged only as on or off.
        if (port.isEmpty()) {
            port = "auto";
        } else if (!port.matches("[0-9]{1,10}")) {
            port = "omitted";
        }
        return java.util.Map.of("saved_routing",
                        routing.isEmpty() ? "off" : "on",
                "saved_port", port,
                "saved_preserve_card_session", preserveSession ? "on" : "off");
    }

    static String header(android.content.Context context, int seconds,
                         java.util.Map<String, String> configuration)
            throws org.json.JSONException {
        var versions = new org.json.JSONObject();
        for (var name : PACKAGES) {
            var version = new org.json.JSONObject();
            try {
                // A missing package records status unavailable instead of failing the header.
                var info = context.getPackageManager().getPackageInfo(name, 0);
                version.put("name", version(info.versionName))
                        .put("code", info.getLongVersionCode());
            } catch (android.content.pm.PackageManager
                    .NameNotFoundException ignored) {
                version.put("status", "unavailable");
            }
            versions.put(name, version);
        }
        // Serialized as one compact line; "utc" is wall-clock time, while later events carry
        // elapsed offsets.
        return new org.json.JSONObject()
                .put("event", "capture_start")
                .put("schema", 1)
                .put("utc", java.time.Instant.now().toString())
                .put("duration_seconds", seconds)
                .put("max_bytes", DiagnosticJournal.MAX_BYTES)
                .put("installed_versions", versions)
                .put("android", new org.json.JSONObject()
                        .put("sdk", Build.VERSION.SDK_INT)
                        .put("release", version(Build.VERSION.RELEASE))
                        .put("security_patch",
                                version(Build.VERSION.SECURITY_PATCH)))
                .put("configuration",
                        new org.json.JSONObject(configuration))
                .put("scope", "owner_user_module_sim_manager_play_services_phone")
                .put("initial_tail_may_predate_capture", true)
                .put("note", "Saved settings and installed versions are not " +
                        "proof of loaded hooks. Elapsed times are reader receipt " +
                        "times. Unknown or suppressed events are not captured. " +
                        "Nearby events may belong to other features in Play " +
                        "services. An absent capture_end means interruption.")
                .toString();
    }

    static int[] uids(android.content.Context context)
            throws android.content.pm.PackageManager.NameNotFoundException {
        // Unlike header, a missing package throws here, and the service reports that as a failed
        // start.
        java.util.ArrayList<Integer> values = new java.util.ArrayList<>();
        for (var name : PACKAGES) {
            values.add(context.getPackageManager().getPackageUid(name, 0));
        }
        return values.stream().mapToInt(Integer::intValue).toArray();
    }
}
