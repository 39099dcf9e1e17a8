/*
 * Encrypts one local file into another with PGPainless, running once at the driver. The
 * configuration and service are injected through the constructor. The post-construct hook builds
 * the producer options from the key config, the action config and the runner passphrase. The run
 * method then streams the source file through an encryption stream into the target file and logs
 * the result.
 */
package org.talend.components.pgp.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.util.io.Streams;
import org.pgpainless.PGPainless;
import org.pgpainless.encryption_signing.EncryptionResult;
import org.pgpainless.encryption_signing.EncryptionStream;
import org.pgpainless.encryption_signing.ProducerOptions;
import org.talend.components.pgp.PGPCommonService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

/**
 * Action for encrypt data to file on local file system.
 *
 */
@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "PGPEncrypt")
@DriverRunner(name = "Encrypt")
@Documentation("PGPEncrypt standalone component.")
public class PGPEncryptRunner implements Serializable {

    private static final long serialVersionUID = 2166635745130803687L;

    private final PGPEncryptConfiguration configuration;

    private final PGPCommonService service;

    /**
     * This is null until init runs, so run depends on init having been called first.
     */
    private ProducerOptions producerOptions;

    /**
     * Nothing in this class assigns this field.
     */
    private PGPEncryptConfig.BehaviorEnum action;


    public PGPEncryptRunner(@Option("configuration") final PGPEncryptConfiguration configuration, final PGPCommonService service) {
        this.configuration = configuration;
        this.service = service;
    }

    @PostConstruct
    public void init() throws PGPException, IOException {
        // All three configuration parts must be set, because each one is dereferenced here.
        producerOptions = service.getProducerOptions(configuration.getDataStore().getPgpKeyConfig(),
                configuration.getActionConfig(), configuration.getPgpRunnerConfig().getPassphrase());
    }

    @RunAtDriver
    public void run() throws IOException, PGPException {

        String sourcePath = configuration.getPgpRunnerConfig().getSourceFilePath();
        String targetPath = configuration.getPgpRunnerConfig().getTargetFilePath();

        File outFile = new File(targetPath);

        // The parent is null for a bare file name such as "out.pgp", so no directory is created in
        // that case. When mkdirs fails, its result is ignored and the failure shows up as an
        // exception when the output stream opens.
        File outDir = outFile.getParentFile();
        if (outDir != null && !outDir.exists()) {
            outDir.mkdirs();
        }

        log.debug("Encrypting file '{}' to '{}' ", sourcePath, targetPath);

        // The modification date is reset to the current time on every run, so each output records
        // when it was encrypted rather than the source file's date.
        producerOptions.setModificationDate(new Date());

        // The nested try-with-resources blocks close the streams in reverse order: encryption
        // stream first, then output, then input.
        try (FileInputStream fis = new FileInputStream(sourcePath)) {
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                try (EncryptionStream encryptionStream = PGPainless.encryptAndOrSign()
                        .onOutputStream(fos)
                        .withOptions(producerOptions)) {

                    Streams.pipeAll(fis, encryptionStream);
                    encryptionStream.flush();
                    // The stream is closed explicitly inside the block so that the encrypted
                    // output is finished before getResult is read below.
                    encryptionStream.close();

                    EncryptionResult encryptionResult = encryptionStream.getResult();
                    log.info("Encrypt file '{}' to '{}' complete, EncryptionAlgorithm: '{}', FileEncoding: '{}', ModificationDate: '{}', Compression: '{}'",
                            sourcePath, targetPath, encryptionResult.getEncryptionAlgorithm(), encryptionResult.getFileEncoding(),
                            encryptionResult.getModificationDate(), encryptionResult.getCompressionAlgorithm().toString());
                }
            }
        }
    }

}
