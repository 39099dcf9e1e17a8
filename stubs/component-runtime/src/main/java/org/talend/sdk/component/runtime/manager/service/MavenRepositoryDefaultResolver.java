// Stand-in for the component framework's runtime: finds the local Maven repository the way the host does (system
// property, then the user's Maven settings, then ~/.m2/repository).
package org.talend.sdk.component.runtime.manager.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MavenRepositoryDefaultResolver {

    /** Given when no repository is found. */
    public static final Path NON_EXISTENT_PATH = Paths.get("/", "non-existent-maven-repository");

    private static final Pattern LOCAL_REPOSITORY = Pattern.compile("<localRepository>\\s*([^<]+?)\\s*</localRepository>");

    public Path discover() {
        final String property = System.getProperty("talend.component.manager.m2.repository");
        if (property != null) {
            return Paths.get(property);
        }
        final Path fromSettings = fromMavenSettings();
        if (fromSettings != null) {
            return fromSettings;
        }
        final Path userRepository = Paths.get(System.getProperty("user.home"), ".m2", "repository");
        return Files.isDirectory(userRepository) ? userRepository : NON_EXISTENT_PATH;
    }

    /** The localRepository of the Maven settings (talend.component.manager.m2.settings, else ~/.m2/settings.xml), or null. */
    public Path fromMavenSettings() {
        final String property = System.getProperty("talend.component.manager.m2.settings");
        final Path settings = property != null ? Paths.get(property) : Paths.get(System.getProperty("user.home"), ".m2", "settings.xml");
        if (!Files.isRegularFile(settings)) {
            return null;
        }
        try {
            final Matcher matcher = LOCAL_REPOSITORY.matcher(Files.readString(settings));
            return matcher.find() ? Paths.get(matcher.group(1).replace("${user.home}", System.getProperty("user.home"))) : null;
        } catch (final IOException e) {
            return null;
        }
    }
}
