package org.talend.components.aws.s3;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The client configuration of a SettingHelper by option: names are matched without case and underscores, so
 * MAX_ERROR_RETRY and maxErrorRetry are the same option. Empty values are left out.
 */
final class ClientOptions {

    private ClientOptions() {
    }

    static Map<String, String> of(final Map<String, String> configuration) {
        Map<String, String> options = new LinkedHashMap<>();
        if (configuration != null) {
            configuration.forEach((name, value) -> {
                // Quotes are removed anywhere in the value before trimming, so "\"5000\"" gives
                // 5000.
                String stripped = value == null ? "" : value.replace("\"", "").trim();
                if (name != null && !stripped.isEmpty()) {
                    // ROOT avoids locale-dependent upper-casing. "max_error_retry" gives
                    // MAXERRORRETRY, and names that normalize alike keep the one met last.
                    options.put(name.replace("_", "").toUpperCase(Locale.ROOT), stripped);
                }
            });
        }
        return options;
    }
}
