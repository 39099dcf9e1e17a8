package org.talend.components.common.dq.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

/**
 * Gives a component run its semantic dictionary. The provider settings come from the resource
 * {@value #SETTINGS_RESOURCE} of the given class loader, overridden by system properties of the same
 * names:
 * <ul>
 * <li>{@code dq.dictionary.provider}: {@code maven} or {@code presigned};</li>
 * <li>{@code dq.dictionary.tenant}, {@code dq.dictionary.version} (0 or absent: the latest);</li>
 * <li>maven: {@code dq.dictionary.s3.region}, {@code .s3.bucket}, {@code .s3.user}, {@code .s3.password},
 * {@code .s3.path}, {@code .s3.endpoint} (repository base, {@code file:} or {@code http(s):});</li>
 * <li>presigned: {@code dq.dictionary.producerUrl}, {@code dq.dictionary.token}, {@code dq.dictionary.folder}.</li>
 * </ul>
 * No provider set: the snapshot is empty (enough for runs that use no semantic type).
 * The snapshot is loaded once per handler and released by {@link #destroy()}.
 */
public class DictionaryHandler implements Serializable {

    public static final String SETTINGS_RESOURCE = "dq-dictionary.properties";

    private static final String PREFIX = "dq.dictionary.";

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is never serialized: a deserialized handler starts empty and loads the
     * snapshot again on first use.
     */
    private transient DeletableDictionarySnapshot snapshot;

    /**
     * Synchronized so concurrent callers share a single load. The class loader matters only on the
     * first call; later calls return the cached snapshot whatever loader they pass.
     */
    public synchronized DictionarySnapshot getDictionary(final ClassLoader classLoader) {
        if (snapshot == null) {
            final Properties settings = settings(classLoader);
            final String version = setting(settings, "version");
            final DictionaryProvider provider = provider(settings);
            // With no provider an empty snapshot is built. An empty or absent version becomes 0,
            // meaning the latest; a non-numeric one throws NumberFormatException.
            snapshot = provider == null ? new DeletableDictionarySnapshot(Map.of(), null, false)
                    : provider.create(version == null || version.isEmpty() ? 0L : Long.parseLong(version));
        }
        return snapshot;
    }

    /**
     * Closes and forgets the snapshot, so a later getDictionary loads a fresh one. A second call
     * does nothing.
     */
    public synchronized void destroy() {
        if (snapshot != null) {
            snapshot.close();
            snapshot = null;
        }
    }

    /**
     * The type match is exact and case-sensitive; any other value, or none, gives null and so the
     * empty snapshot.
     */
    private static DictionaryProvider provider(final Properties settings) {
        final String type = setting(settings, "provider");
        final String tenant = setting(settings, "tenant");
        if ("maven".equals(type)) {
            return new MavenDictionaryProvider(new MavenDictionaryProvider.SemanticS3Credentials(
                    setting(settings, "s3.region"), setting(settings, "s3.bucket"), setting(settings, "s3.user"),
                    setting(settings, "s3.password"), setting(settings, "s3.path"), tenant,
                    setting(settings, "s3.endpoint")));
        }
        if ("presigned".equals(type)) {
            final PresignedURLDictionaryProvider.PresignedConfig.PresignedConfigBuilder config =
                    PresignedURLDictionaryProvider.PresignedConfig
                            .builder()
                            .tenantId(tenant)
                            .personalTokenAccess(setting(settings, "token"))
                            .producerUrl(setting(settings, "producerUrl"));
            // The folder is set only when configured, so otherwise the builder keeps whatever
            // default it has.
            if (setting(settings, "folder") != null) {
                config.temporaryFolder(setting(settings, "folder"));
            }
            return new PresignedURLDictionaryProvider(config.build(),
                    new org.talend.tsd.dictionary.provider.config.RestTemplateDictionaryProviderConfig());
        }
        return null;
    }

    private static Properties settings(final ClassLoader classLoader) {
        final Properties settings = new Properties();
        // A missing resource leaves the settings empty; a read failure is rethrown unchecked.
        try (InputStream in = classLoader.getResourceAsStream(SETTINGS_RESOURCE)) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings;
    }

    private static String setting(final Properties settings, final String key) {
        // A system property wins over the resource, e.g. -Ddq.dictionary.version=3 beats version=5
        // in the file. The result is null when neither sets the key.
        return System.getProperty(PREFIX + key, settings.getProperty(PREFIX + key));
    }
}
