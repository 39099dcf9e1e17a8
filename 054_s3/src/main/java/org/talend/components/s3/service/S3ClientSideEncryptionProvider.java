/*
 * Builds Amazon S3 encryption clients, one blocking and one asynchronous, from the settings of a
 * single S3Datastore. Each build method sets the HTTP client, acceleration, region, endpoint and
 * credentials, then passes its builder to configureEncryptionKey. That method chooses a KMS key
 * id, an AES key or an RSA key pair according to the datastore's key type. Key material comes from
 * datastore fields or from files read through readPublicKey, readPrivateKey and readFileBytes, and
 * the legacy decryption modes are switched on just before build.
 */
package org.talend.components.s3.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.awsv2.common.service.CommonUtils;
import org.talend.components.s3.datastore.Encoding;
import org.talend.components.s3.datastore.KeyType;
import org.talend.components.s3.datastore.S3Datastore;
import org.talend.components.s3.service.clienthelper.HttpClientHelper;
import org.talend.components.s3.service.clienthelper.NettyClientHelper;
import org.talend.components.s3.service.util.ClientUtils;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.Service;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.encryption.s3.S3AsyncEncryptionClient;
import software.amazon.encryption.s3.S3EncryptionClient;

@Slf4j
public class S3ClientSideEncryptionProvider {

    /**
     * Source of every setting used by both build methods; the constructor sets it once.
     */
    private S3Datastore datastore;
    /**
     * Supplies the message text for the exception thrown when a key file read reports end of
     * stream.
     */
    @Service
    private I18nMessage i18n;

    /**
     * Algorithm name passed to KeyFactory when the asymmetric key pair is parsed.
     */
    private static final String ALGORITHM_RSA = "RSA";

    private static final String ALGORITHM_AES = "AES";

    /**
     * Charset used to turn the Base64 key text into bytes before it is decoded.
     */
    private static final String ENCODING_UTF8 = "UTF-8";

    public S3ClientSideEncryptionProvider(final S3Datastore datastore) {
        this.datastore = datastore;
    }

    /**
     * crossRegionAccessEnabled takes effect only when a concrete region is configured, because the
     * "DEFAULT" region always turns cross-region access on. Key-file read and parse errors
     * propagate as the declared checked exceptions.
     */
    public S3Client buildSyncClient(final boolean crossRegionAccessEnabled)
            throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {

        S3EncryptionClient.Builder builder = S3EncryptionClient.builderV4();

        // Configure Http Client
        HttpClientHelper httpClientHelper = new HttpClientHelper(datastore);
        // The Apache HTTP client builder and the override configuration both come from one helper
        // built on this datastore.
        builder.httpClientBuilder(httpClientHelper.getAppachBuilder());
        builder.overrideConfiguration(httpClientHelper.getOverrideBuilder().build());

        // Configure Key Type
        KeyType keyType = datastore.getKeyType();

        // Configure Acceleration
        builder.accelerate(datastore.isEnableAccelerate());

        // Configure Region
        if ("DEFAULT".equals(datastore.getRegion())) {
            // A "DEFAULT" region means the common default region, with access to buckets in other
            // regions allowed.
            builder.crossRegionAccessEnabled(true);
            builder.region(CommonUtils.getDefaultRegion());
        } else {
            builder.region(Region.of(datastore.getRegion()));
            builder.crossRegionAccessEnabled(crossRegionAccessEnabled);
        }

        log.debug("Region set to: {}", datastore.getRegion());

        // Configure EndPoint
        ClientUtils clientUtils = new ClientUtils();
        // Endpoint setup receives the datastore together with the protocol chosen by the HTTP
        // helper.
        clientUtils.configureEndpoint(datastore, builder, httpClientHelper.getProtocol());

        // Configure Credential Provider
        builder.credentialsProvider(clientUtils.getAwsCredentialsProvider(datastore));

        log.debug("Credentials provider set.");

        // Configure Encryption Key
        configureEncryptionKey(keyType, builder);

        // Enable legacy modes and wrapping algorithms
        builder.enableLegacyUnauthenticatedModes(true);
        // Together with the line above, this lets the client decrypt objects stored with the older
        // unauthenticated content modes and key-wrapping algorithms, as well as the current ones.
        builder.enableLegacyWrappingAlgorithms(true);

        log.debug("Legacy modes and algorithms enabled.");

        S3EncryptionClient client = builder.build();

        log.info("S3 SsyncEncryptionClient built successfully.");
        return client;
    }

    /**
     * Non-blocking counterpart built on a Netty HTTP client. It takes no cross-region flag: with a
     * concrete region, cross-region access is not set at all here.
     */
    public S3AsyncClient buildAsyncClient() throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {

        // Configure Key Type
        KeyType keyType = datastore.getKeyType();

        S3AsyncEncryptionClient.Builder builder = S3AsyncEncryptionClient.builderV4();

        // Configure Http Client
        NettyClientHelper nettyClientHelper = new NettyClientHelper(datastore);
        builder.httpClientBuilder(nettyClientHelper.getNettyBuilder());
        builder.overrideConfiguration(nettyClientHelper.getOverrideBuilder().build());

        // Configure Acceleration
        builder.accelerate(datastore.isEnableAccelerate());

        // Configure Region
        if ("DEFAULT".equals(datastore.getRegion())) {
            builder.crossRegionAccessEnabled(true);
            builder.region(CommonUtils.getDefaultRegion());
        } else {
            builder.region(Region.of(datastore.getRegion()));
        }

        log.debug("Region set to: {}", datastore.getRegion());

        // Configure EndPoint
        ClientUtils clientUtils = new ClientUtils();
        clientUtils.configureEndpoint(datastore, builder, nettyClientHelper.getProtocol());

        // Configure Credential Provider
        builder.credentialsProvider(clientUtils.getAwsCredentialsProvider(datastore));

        // Configure Encryption Key
        configureEncryptionKey(keyType, builder);

        // Enable legacy modes and wrapping algorithms
        builder.enableLegacyUnauthenticatedModes(true);
        builder.enableLegacyWrappingAlgorithms(true);
        // The buffered (default) GCM decryption hands its subscriber several buffers per request and one
        // more after onComplete, so a file download can close the file before its data is written and end
        // with an empty file; the streaming mode sends one buffer per request.
        builder.enableDelayedAuthenticationMode(true);

        log.debug("Legacy modes and algorithms enabled.");

        S3AsyncClient client = builder.build();

        log.info("S3AsyncEncryptionClient built successfully.");
        return client;
    }

    /**
     * Parses the file's raw bytes as an X.509 SubjectPublicKeyInfo structure, which means DER; PEM
     * text in the file makes generatePublic throw InvalidKeySpecException.
     */
    private PublicKey readPublicKey(final String publicKeyPath, final String algorithm)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

        log.debug("Reading public key from path: {}", publicKeyPath);

        File filePublicKey = new File(publicKeyPath);

        byte[] encodedPublicKey = readFileBytes(filePublicKey);

        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);

        return keyFactory.generatePublic(publicKeySpec);
    }

    /**
     * Expects an unencrypted PKCS#8 private key in DER form; other encodings make generatePrivate
     * throw InvalidKeySpecException.
     */
    private PrivateKey readPrivateKey(final String privateKeyPath, final String algorithm)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

        log.debug("Reading private key from path: {}", privateKeyPath);

        File filePrivateKey = new File(privateKeyPath);

        byte[] encodedPrivateKey = readFileBytes(filePrivateKey);

        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);

        return keyFactory.generatePrivate(privateKeySpec);
    }

    /**
     * Sizes the array from File.length(), cast to int, and fills it with a single read call. A
     * path that does not exist fails with FileNotFoundException when the stream is opened.
     */
    private byte[] readFileBytes(File file) throws IOException {
        byte[] fileBytes;
        // try-with-resources closes the stream whether the read succeeds or the ComponentException
        // is thrown.
        try (FileInputStream fis = new FileInputStream(file)) {
            fileBytes = new byte[(int) file.length()];
            int read = fis.read(fileBytes);
            if (read == -1) {
                throw new ComponentException(i18n.emptyPrivateKeyFile());
            }
        }
        return fileBytes;
    }

    /**
     * builder is typed as Object so one method can serve both encryption builders; each branch
     * casts by instanceof, and a builder of any other type gets no key. A key type other than the
     * three handled here also leaves the builder without a key.
     */
    private void configureEncryptionKey(KeyType keyType, Object builder)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

        if (KeyType.KMS_CMK == keyType) {
            log.debug("Using KMS key ID: {}", datastore.getKmsKey());
            if (builder instanceof S3EncryptionClient.Builder) {
                ((S3EncryptionClient.Builder) builder).kmsKeyId(datastore.getKmsKey());
            } else if (builder instanceof S3AsyncEncryptionClient.Builder) {
                ((S3AsyncEncryptionClient.Builder) builder).kmsKeyId(datastore.getKmsKey());
            }
        } else if (KeyType.SYMMETRIC_MASTER_KEY == keyType) {
            log.debug("Using symmetric master key.");
            byte[] bytes;
            // In BASE64 mode the key text decodes straight to raw key bytes; for example, 44
            // Base64 characters decode to 32 bytes, which is a 256-bit AES key.
            if (Encoding.BASE64 == datastore.getEncoding()) {
                log.debug("Encoding type: BASE64");
                bytes = Base64.getDecoder().decode(datastore.getEncryptedKeyBase64().getBytes(ENCODING_UTF8));
            } else {
                // Any other encoding reads the file's bytes and uses them unchanged as the AES
                // key, without parsing them as an X.509 structure.
                log.debug("Encoding type: X509");
                File keyFile = new File(datastore.getEncryptedFileX509());
                bytes = readFileBytes(keyFile);
            }
            SecretKeySpec aes = new SecretKeySpec(bytes, ALGORITHM_AES);
            if (builder instanceof S3EncryptionClient.Builder) {
                ((S3EncryptionClient.Builder) builder).aesKey(aes);
            } else if (builder instanceof S3AsyncEncryptionClient.Builder) {
                ((S3AsyncEncryptionClient.Builder) builder).aesKey(aes);
            }
        } else if (KeyType.ASYMMETRIC_MASTER_KEY == keyType) {
            // The public and private halves come from separate files, and both are parsed as RSA
            // before they are paired.
            log.debug("Using asymmetric master key.");
            PublicKey publicKey = readPublicKey(datastore.getPublicKey(), ALGORITHM_RSA);
            PrivateKey privateKey = readPrivateKey(datastore.getPrivateKey(), ALGORITHM_RSA);
            KeyPair asymmetricKey = new KeyPair(publicKey, privateKey);
            if (builder instanceof S3EncryptionClient.Builder) {
                ((S3EncryptionClient.Builder) builder).rsaKeyPair(asymmetricKey);
            } else if (builder instanceof S3AsyncEncryptionClient.Builder) {
                ((S3AsyncEncryptionClient.Builder) builder).rsaKeyPair(asymmetricKey);
            }
        }
    }

}
