/*
 * Decrypts one PGP-encrypted file into another as a standalone driver step, using PGPainless. The
 * framework builds the runner from the configuration and service. It then calls init, which turns
 * the key, action and passphrase settings into consumer options. After that it calls run, which
 * streams the source through a decryption stream into the target and logs the message metadata.
 * Because run uses the options stored by init, init must come first.
 */
package org.talend.components.pgp.decrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.util.io.Streams;
import org.pgpainless.PGPainless;
import org.pgpainless.decryption_verification.ConsumerOptions;
import org.pgpainless.decryption_verification.DecryptionStream;
import org.pgpainless.decryption_verification.MessageMetadata;
import org.talend.components.pgp.PGPCommonService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "PGPDecrypt")
@DriverRunner(name = "Decrypt")
@Documentation("PGPDecrypt standalone component.")
public class PGPDecryptRunner implements Serializable {

    private static final long serialVersionUID = -7330788244536652196L;

    private final PGPDecryptConfiguration configuration;

    private final PGPCommonService service;

    /**
     * Null until init completes; built once and reused by run.
     */
    private ConsumerOptions consumerOptions;

    public PGPDecryptRunner(@Option("configuration") final PGPDecryptConfiguration configuration,
            final PGPCommonService service) {
        this.configuration = configuration;
        this.service = service;
    }

    @PostConstruct
    public void init() throws PGPException, IOException {
        consumerOptions = service.getConsumerOptions(configuration.getDataStore().getPgpKeyConfig(),
                configuration.getActionConfig(),
                configuration.getPgpRunnerConfig().getPassphrase());
    }

    @RunAtDriver
    public void run() throws IOException, PGPException {
        // A missing action is rejected before any directory is made or file opened.
        if (configuration.getActionConfig().getAction() == null) {
            throw new RuntimeException("Invalid action: null");
        }
        String sourcePath = configuration.getPgpRunnerConfig().getSourceFilePath();
        String targetPath = configuration.getPgpRunnerConfig().getTargetFilePath();
        File outFile = new File(targetPath);
        // A bare name such as "out.txt" has no parent, so no directory is created for it.
        File outDir = outFile.getParentFile();
        if (outDir != null && !outDir.exists()) {
            outDir.mkdirs();
        }

        log.debug("Decrypting file '{}' to '{}' ", sourcePath, targetPath);
        // The source is opened first, so a missing source throws before the target is truncated.
        // The resources close in reverse order, decryption stream first.
        try (final FileInputStream fis = new FileInputStream(sourcePath);
                final FileOutputStream fos = new FileOutputStream(outFile);
                final DecryptionStream decryptionStream = PGPainless.decryptAndOrVerify()
                        .onInputStream(fis)
                        .withOptions(consumerOptions)) {

            // Copies plaintext until the decryption stream reports its end.
            Streams.pipeAll(decryptionStream, fos);
            // PGPainless only exposes the message metadata once the stream is closed, so this
            // close must come before getMetadata.
            decryptionStream.close();
            MessageMetadata decryptionResult = decryptionStream.getMetadata();
            log.info(
                    "Decrypt file '{}' to '{}' complete, KeyAlgorithm: '{}', FileEncoding: '{}', ModificationDate: '{}', Compression: '{}'",
                    sourcePath, targetPath, decryptionResult.getEncryptionAlgorithm(),
                    decryptionResult.getLiteralDataEncoding(), decryptionResult.getModificationDate(),
                    decryptionResult.getCompressionAlgorithm());
        }
    }

}
