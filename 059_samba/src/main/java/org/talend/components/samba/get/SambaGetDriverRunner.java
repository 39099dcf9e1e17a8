/*
 * Runs once on the driver: it opens the configured remote file through a SambaConnectionHelper and
 * streams all of its bytes into a local file. If the framework injected a helper, that helper is
 * used as is. Otherwise run builds one and connects with the dataset's connection. release must
 * follow run, because it hands the helper back with the reuse flag set during run.
 */
package org.talend.components.samba.get;

import com.hierynomus.smbj.share.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.samba.service.I18n;
import org.talend.components.samba.service.SambaConnectionHelper;
import org.talend.components.samba.service.SambaService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

@Slf4j
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "SambaGet")
@DriverRunner(name = "Get")
@Documentation("Samba row component.")
public class SambaGetDriverRunner implements Serializable {

    private static final long serialVersionUID = -4773451222156966516L;

    private final I18n i18n;

    private final SambaGetConfiguration configuration;

    private final SambaService service;

    /**
     * Set to true only when run finds a helper already injected. It is passed to helper.release at
     * teardown.
     */
    private boolean reuseConnection;

    @Connection
    private transient SambaConnectionHelper helper;

    public SambaGetDriverRunner(@Option("configuration") final SambaGetConfiguration configuration, final SambaService service,
            final I18n i18n) {
        this.configuration = configuration;
        this.service = service;
        this.i18n = i18n;
    }

    @PostConstruct
    public void init() {
    }

    @RunAtDriver
    public void run() {
        // No injected helper means this runner builds its own helper and opens its own connection
        // before any file access.
        if (helper == null) {
            helper = new SambaConnectionHelper(service);
            helper.getConnection(configuration.getDataset().getConnection());
        } else {
            reuseConnection = true;
        }

        // Opened before the local path is touched, so a remote failure leaves the local side
        // unchanged.
        File file = helper.openFileForInput(configuration.getDataset().getShareDir(), configuration.getDataset().getRemoteFile());
        java.io.File localPath = new java.io.File(configuration.getLocalFile());
        if (configuration.isCreateDir()) {
            // a bare file name has no parent directory to create
            java.io.File parentDir = localPath.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(localPath, false)) {
            // Copies the whole remote file in one call. The flush pushes the last bytes before
            // try-with-resources closes the stream.
            file.read(fileOutputStream);
            fileOutputStream.flush();
        } catch (IOException e) {
            // Any local write or read error is rethrown unchecked as a ComponentException.
            throw new ComponentException(e);
        }
    }

    @PreDestroy
    public void release() {
        helper.release(reuseConnection);
    }
}
