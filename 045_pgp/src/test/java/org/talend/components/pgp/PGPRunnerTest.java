/*
 * Drives the PGP Encrypt and Decrypt components end to end through an embedded Host. Key rings are
 * generated once for the class, and the key and data files live in a shared temporary directory.
 * The run helper maps each call onto the component's configuration properties and returns the
 * target path, so a test chains an encryption into a decryption by passing that path on. The tests
 * cover a signed round trip, sign-only and encrypt-only messages, failures from a wrong key or
 * passphrase, and reading the output with an installed gpg.
 */
package org.talend.components.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pgpainless.PGPainless;
import org.pgpainless.exception.MissingDecryptionMethodException;
import org.pgpainless.exception.WrongPassphraseException;
import org.talend.sdk.component.runtime.host.Host;

/** Alice's key is protected by a passphrase, Bob's is not; public keys go in as text, secret keys as files. */
class PGPRunnerTest {

    private static final String TEXT = "Hello PGP\nsecond line é\n";

    @TempDir
    static Path dir;

    private static Host host;

    private static String alicePub, aliceSec, bobPub, bobSec;

    private static Path plain;

    @BeforeAll
    static void keys() throws Exception {
        host = new Host();
        // Alice's passphrase is "secret", the value the Decrypt runs and the gpg helper pass to
        // unlock her key.
        final PGPSecretKeyRing alice = PGPainless.generateKeyRing().modernKeyRing("Alice <alice@example.org>", "secret");
        final PGPSecretKeyRing bob = PGPainless.generateKeyRing().modernKeyRing("Bob <bob@example.org>");
        alicePub = PGPainless.asciiArmor(PGPainless.extractCertificate(alice));
        bobPub = PGPainless.asciiArmor(PGPainless.extractCertificate(bob));
        // Files.writeString returns the path it wrote, and that path string is what aliceSec and
        // bobSec hold.
        aliceSec = Files.writeString(dir.resolve("alice.sec.asc"), PGPainless.asciiArmor(alice)).toString();
        bobSec = Files.writeString(dir.resolve("bob.sec.asc"), PGPainless.asciiArmor(bob)).toString();
        plain = Files.writeString(dir.resolve("plain.txt"), TEXT);
    }

    /**
     * Null arguments go into the map as they are. Each test gives every run a distinct target
     * under dir, so runs do not overwrite one another's output.
     */
    private static Path run(final String job, final String action, final String pub, final String sec,
            final String passphrase, final Path source, final String target) {
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.dataStore.pgpKeyConfig.publicKey", pub);
        props.put("configuration.dataStore.pgpKeyConfig.privateKey", sec);
        props.put("configuration.actionConfig.action", action);
        props.put("configuration.pgpRunnerConfig.sourceFilePath", source.toString());
        props.put("configuration.pgpRunnerConfig.targetFilePath", dir.resolve(target).toString());
        props.put("configuration.pgpRunnerConfig.passphrase", passphrase);
        host.run("PGP/" + job, props, List.of());
        return dir.resolve(target);
    }

    @Test
    void encryptIsReadByGpg() throws Exception {
        final boolean gpg = new File("/usr/bin/gpg").canExecute();
        // The test is skipped unless gpg is found at /usr/bin/gpg or the CI variable is set. When
        // CI is set, a missing gpg makes the test fail instead.
        assumeTrue(gpg || System.getenv("CI") != null, "gpg is not installed");
        // The message is encrypted for Alice and signed by Bob, whose unprotected key takes an
        // empty passphrase.
        final Path encrypted = run("Encrypt", "EncryptAndSign", alicePub, bobSec, "", plain, "out/gpg/plain.asc");
        assertTrue(Files.readString(encrypted).startsWith("-----BEGIN PGP MESSAGE-----"));

        final Path home = Files.createDirectories(dir.resolve("gh"));
        Files.writeString(dir.resolve("bob.pub.asc"), bobPub);
        try {
            // Alice's secret key lets gpg decrypt the message, and Bob's public key lets it check
            // the signature.
            gpg(home, "--import", aliceSec);
            gpg(home, "--import", dir.resolve("bob.pub.asc").toString());
            // --trust-model always makes gpg accept Bob's imported key without certifying it.
            // --status-fd 1 writes status lines to stdout, where GOODSIG marks a valid signature.
            final String out = gpg(home, "--trust-model", "always", "--status-fd", "1", "--output",
                    dir.resolve("gpg.txt").toString(), "--decrypt", encrypted.toString());
            assertEquals(TEXT, Files.readString(dir.resolve("gpg.txt")));
            assertTrue(out.contains("[GNUPG:] GOODSIG"), out);
        } finally {
            // Stops the gpg-agent started for this home directory, even when an assertion failed.
            new ProcessBuilder("gpgconf", "--homedir", home.toString(), "--kill", "gpg-agent").start().waitFor();
        }
    }

    private static String gpg(final Path home, final String... args) throws Exception {
        // Batch mode with loopback pinentry makes gpg take the passphrase from the command line
        // instead of prompting. Stderr is merged into the output, so a non-zero exit shows gpg's
        // messages in the failure.
        final List<String> command = new ArrayList<>(List.of("gpg", "--homedir", home.toString(), "--batch",
                "--pinentry-mode", "loopback", "--passphrase", "secret"));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    @Test
    void decryptAndValidateRoundTrip() throws Exception {
        final Path encrypted = run("Encrypt", "EncryptAndSign", alicePub, bobSec, "", plain, "out/rt/plain.asc");
        // Decrypting needs Alice's secret key with "secret", and validating needs Bob's public
        // key, since Bob signed.
        final Path decrypted = run("Decrypt", "DecryptAndValidate", bobPub, aliceSec, "secret", encrypted, "out/rt/plain.txt");
        assertEquals(TEXT, Files.readString(decrypted));
    }

    @Test
    void signedOnlyMessageValidatesAndEncryptedOneNeedsItsKey() throws Exception {
        final Path signed = run("Encrypt", "Sign", null, aliceSec, "secret", plain, "out/sign/plain.asc");
        // Validate reads only the public key, so the private key can be null here.
        assertEquals(TEXT, Files.readString(run("Decrypt", "Validate", alicePub, null, "", signed, "out/sign/plain.txt")));

        final Path encrypted = run("Encrypt", "Encrypt", alicePub, null, "", plain, "out/enc/plain.asc");
        // Validate adds no decryption key, so an encrypted message cannot be opened, and the cause
        // chain holds MissingDecryptionMethodException.
        final Throwable noKey = assertThrows(RuntimeException.class,
                () -> run("Decrypt", "Validate", alicePub, null, "", encrypted, "out/enc/v.txt"));
        assertTrue(hasCause(noKey, MissingDecryptionMethodException.class), noKey::toString);
    }

    @Test
    void wrongKeyOrPassphraseFails() throws Exception {
        final Path encrypted = run("Encrypt", "Encrypt", alicePub, null, "", plain, "out/wrong/plain.asc");
        // Bob's key is not a recipient of a message encrypted for Alice.
        final Throwable wrongKey = assertThrows(RuntimeException.class,
                () -> run("Decrypt", "Decrypt", null, bobSec, "", encrypted, "out/wrong/bob.txt"));
        assertTrue(hasCause(wrongKey, MissingDecryptionMethodException.class), wrongKey::toString);
        final Throwable wrongDecryptPass = assertThrows(RuntimeException.class,
                () -> run("Decrypt", "Decrypt", null, aliceSec, "nope", encrypted, "out/wrong/alice.txt"));
        assertTrue(hasCause(wrongDecryptPass, WrongPassphraseException.class), wrongDecryptPass::toString);
        // Signing with a wrong passphrase fails too, because the secret key must be unlocked to
        // sign.
        final Throwable wrongSignPass = assertThrows(RuntimeException.class,
                () -> run("Encrypt", "Sign", null, aliceSec, "nope", plain, "out/wrong/sign.asc"));
        assertTrue(hasCause(wrongSignPass, WrongPassphraseException.class), wrongSignPass::toString);
    }

    /**
     * Walks the whole cause chain, so the expected exception is found however deeply it is
     * wrapped.
     */
    private static boolean hasCause(final Throwable error, final Class<?> type) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
