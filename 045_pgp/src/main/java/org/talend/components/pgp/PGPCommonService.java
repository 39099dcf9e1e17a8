/*
 * Turns a PGP key configuration, an action and a passphrase into PGPainless producer options, used
 * to encrypt or sign, and consumer options, used to decrypt or validate. Both public methods go
 * through the private helpers. Those helpers read keys through open: a value holding an armored
 * block is read from memory, and any other value is read as a file path. Public keys become
 * recipients or verification certificates, and the secret key is unlocked by a protector built
 * from the passphrase. Key streams are opened and closed on each call, so nothing is kept between
 * calls.
 */
package org.talend.components.pgp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.pgpainless.PGPainless;
import org.pgpainless.algorithm.DocumentSignatureType;
import org.pgpainless.decryption_verification.ConsumerOptions;
import org.pgpainless.encryption_signing.EncryptionOptions;
import org.pgpainless.encryption_signing.ProducerOptions;
import org.pgpainless.encryption_signing.SigningOptions;
import org.pgpainless.key.protection.SecretKeyRingProtector;
import org.pgpainless.util.Passphrase;
import org.talend.components.pgp.decrypt.PGPDecryptConfig;
import org.talend.components.pgp.encrypt.PGPEncryptConfig;
import org.talend.sdk.component.api.service.Service;

/**
 * Builds the PGPainless options of the runners from the configured keys, action and passphrase.
 */
@Service
public class PGPCommonService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sign reads only the secret key, EncryptAndSign reads both keys, and any other action
     * (Encrypt) reads only the public keys. A null action is rejected before any key is read.
     */
    public ProducerOptions getProducerOptions(final PGPKeyConfig keyConfig, final PGPEncryptConfig actionConfig,
            final String passphrase) throws PGPException, IOException {
        final PGPEncryptConfig.BehaviorEnum action = actionConfig.getAction();
        if (action == null) {
            throw new IllegalArgumentException("Invalid action: null");
        }
        switch (action) {
        case Sign:
            return ProducerOptions.sign(signing(keyConfig, passphrase));
        case EncryptAndSign:
            return ProducerOptions.signAndEncrypt(encryption(keyConfig), signing(keyConfig, passphrase));
        default:
            return ProducerOptions.encrypt(encryption(keyConfig));
        }
    }

    /** A null action gets no keys: the runner rejects it before reading any file. */
    public ConsumerOptions getConsumerOptions(final PGPKeyConfig keyConfig, final PGPDecryptConfig actionConfig,
            final String passphrase) throws PGPException, IOException {
        final PGPDecryptConfig.BehaviorEnum action = actionConfig.getAction();
        final ConsumerOptions options = ConsumerOptions.get();
        // DecryptAndValidate passes both tests, so it loads the secret key and the public keys
        // into the same options object.
        if (action == PGPDecryptConfig.BehaviorEnum.Decrypt || action == PGPDecryptConfig.BehaviorEnum.DecryptAndValidate) {
            options.addDecryptionKey(secretKey(keyConfig), protector(passphrase));
        }
        if (action == PGPDecryptConfig.BehaviorEnum.Validate || action == PGPDecryptConfig.BehaviorEnum.DecryptAndValidate) {
            options.addVerificationCerts(publicKeys(keyConfig));
        }
        return options;
    }

    private static EncryptionOptions encryption(final PGPKeyConfig keyConfig) throws IOException {
        // Every key ring in the public key setting is added as a recipient, so one setting can
        // name several recipients.
        return EncryptionOptions.get().addRecipients(publicKeys(keyConfig));
    }

    private static SigningOptions signing(final PGPKeyConfig keyConfig, final String passphrase)
            throws PGPException, IOException {
        // The signature is inline in the produced message rather than detached, and the data is
        // signed as a binary document.
        return SigningOptions.get().addInlineSignature(protector(passphrase), secretKey(keyConfig),
                DocumentSignatureType.BINARY_DOCUMENT);
    }

    private static SecretKeyRingProtector protector(final String passphrase) {
        // Null and empty passphrases both mean an unprotected key; a non-empty one is offered to
        // unlock any locked key in the ring.
        return passphrase == null || passphrase.isEmpty() ? SecretKeyRingProtector.unprotectedKeys()
                : SecretKeyRingProtector.unlockAnyKeyWith(Passphrase.fromPassword(passphrase));
    }

    private static PGPPublicKeyRingCollection publicKeys(final PGPKeyConfig keyConfig) throws IOException {
        try (InputStream in = open(keyConfig.getPublicKey(), "public")) {
            final PGPPublicKeyRingCollection keys = PGPainless.readKeyRing().publicKeyRingCollection(in);
            // An input that parses to zero key rings is rejected here, so callers never get
            // options with no recipients or certificates.
            if (keys.size() == 0) {
                throw new IllegalArgumentException("No public key found in the public key setting");
            }
            return keys;
        }
    }

    private static PGPSecretKeyRing secretKey(final PGPKeyConfig keyConfig) throws IOException {
        try (InputStream in = open(keyConfig.getPrivateKey(), "private")) {
            final PGPSecretKeyRing key = PGPainless.readKeyRing().secretKeyRing(in);
            // A null ring from the reader is reported as a missing secret key, naming the private
            // key setting.
            if (key == null) {
                throw new IllegalArgumentException("No secret key found in the private key setting");
            }
            return key;
        }
    }

    /** Armored key text as it is, anything else as the path of a key file. */
    private static InputStream open(final String key, final String kind) throws IOException {
        // Blank and null values are refused with the kind in the message, for example "The private
        // key is not set".
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("The " + kind + " key is not set");
        }
        // Detection is by substring, so armored text with other lines around it still counts as
        // key text; it is encoded as UTF-8 and read from memory.
        if (key.contains("-----BEGIN PGP")) {
            return new ByteArrayInputStream(key.getBytes(StandardCharsets.UTF_8));
        }
        // Only a path is trimmed, and key text keeps its whitespace. A missing file surfaces as
        // the IOException from Files.newInputStream.
        return Files.newInputStream(Paths.get(key.trim()));
    }
}
