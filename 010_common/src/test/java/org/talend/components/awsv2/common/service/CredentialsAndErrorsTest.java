/*
 * Tests provider selection by credential type and the two modes of ExceptionHandler. The first
 * test resolves static keys and a named profile from a temporary credentials file, and checks the
 * provider class for INHERIT_CREDENTIALS. The second checks that failures are published and turned
 * into null without dieOnError, and rethrown as ComponentException with it.
 */
package org.talend.components.awsv2.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.components.awsv2.common.connection.ProfileCredentialConfiguration;
import org.talend.components.awsv2.common.connection.StaticCredentialConfiguration;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

class CredentialsAndErrorsTest {

    /**
     * JUnit creates a fresh directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void providerFollowsTheCredentialType() throws Exception {
        final CredentialsProviderUtil statik = new CredentialsProviderUtil("STATIC_CREDENTIALS");
        final StaticCredentialConfiguration keys = new StaticCredentialConfiguration();
        keys.setAccessKey("AK");
        keys.setSecretKey("SK");
        statik.setStaticCredentialConfiguration(keys);
        assertEquals("SK", statik.getNormalAwsCredentialsProvider().resolveCredentials().secretAccessKey());

        // Two profiles in one file show that the profile name is applied: dev must give DEV/DEVS,
        // not the default D/DS.
        final Path file = Files.writeString(dir.resolve("credentials"),
                "[default]\naws_access_key_id=D\naws_secret_access_key=DS\n[dev]\naws_access_key_id=DEV\naws_secret_access_key=DEVS\n");
        final ProfileCredentialConfiguration profile = new ProfileCredentialConfiguration();
        profile.setProfilePath(file.toString());
        profile.setProfileName("dev");
        final CredentialsProviderUtil fromProfile = new CredentialsProviderUtil("PROFILE_INHERIT_CREDENTIALS");
        fromProfile.setProfileCredentialConfiguration(profile);
        final AwsCredentials dev = fromProfile.getNormalAwsCredentialsProvider().resolveCredentials();
        assertEquals("DEV", dev.accessKeyId());
        assertEquals("DEVS", dev.secretAccessKey());

        // Only the provider class is checked, since resolving it would depend on the machine's
        // environment.
        assertTrue(new CredentialsProviderUtil("INHERIT_CREDENTIALS").getNormalAwsCredentialsProvider() instanceof DefaultCredentialsProvider);
    }

    @Test
    void errorsStopOnlyWithDieOnError() {
        final RuntimeContextHolder context = new RuntimeContextHolder("test", Map.of());
        final ExceptionHandler lenient = new ExceptionHandler(false, context);
        assertEquals("value", lenient.handle(() -> "value"));
        // join wraps the failure in CompletionException. The handler unwraps it, so the published
        // text names FileNotFoundException and the call gives null.
        assertNull(lenient.handle(() -> CompletableFuture.failedFuture(new FileNotFoundException("no file")).join()));
        assertEquals("(java.io.FileNotFoundException) no file", context.get("ERROR_MESSAGE"));
        // A null context is accepted: the error is logged and nothing is published.
        new ExceptionHandler(false, null).handle(() -> {
            throw new IllegalStateException("ignored");
        });

        final IllegalStateException cause = new IllegalStateException("broken");
        final ComponentException error = assertThrows(ComponentException.class,
                () -> new ExceptionHandler(true, null).onException(new CompletionException(cause)));
        assertSame(cause, error.getCause());
    }
}
