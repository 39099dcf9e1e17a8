/*
 * Loads config.properties once, when the class is first initialized, into one shared Properties
 * object that the static get method reads by key.
 */
package org.talend.components.dataqualityrule.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.talend.sdk.component.api.exception.ComponentException;

public class DQConfiguration {

    private static final Properties properties = new Properties();

    static {
        // The name is relative, so the resource is looked up in this class's own package
        // directory.
        try (final InputStream input = DQConfiguration.class.getResourceAsStream("config.properties")) {
            properties.load(input);
        } catch (final IOException e) {
            // Thrown from a static block, so it makes class initialization fail.
            throw new ComponentException("Read config.properties failed", e);
        }
    }

    private DQConfiguration() {
        throw new ComponentException("Utility class don't support instance creation");
    }

    public static String get(final String key) {
        // Returns null when the key is absent.
        return properties.getProperty(key);
    }

}
