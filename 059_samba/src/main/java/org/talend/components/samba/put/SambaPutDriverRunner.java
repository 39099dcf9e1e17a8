/*
 * Uploads one local file to a remote path on an SMB share as a standalone driver step. The run
 * method takes a connection helper injected by the framework, or builds and connects its own. It
 * opens the remote file for writing through that helper and streams the local file's bytes into
 * it. The release method runs after run and closes either just the file and share or the whole
 * connection, depending on who owns the helper.
 */
package org.talend.components.samba.put;

import com.hierynomus.smbj.io.InputStreamByteChunkProvider;
import com.hierynomus.smbj.share.File;

import java.io.FileInputStream;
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
@Icon(value = Icon.IconType.CUSTOM, custom = "SambaPut")
@DriverRunner(name = "Put")
@Documentation("Uploads a local file to a Samba/SMB network share.")
public class SambaPutDriverRunner implements Serializable {

    private static final long serialVersionUID = -4773451222156966516L;

    private final I18n i18n;

    private final SambaPutConfiguration configuration;

    @Connection
    private transient SambaConnectionHelper helper;

    private final SambaService service;

    /**
     * Set only when the helper was injected. It tells release to leave the session, connection and
     * client open for their owner.
     */
    private boolean reuseConnection;

    public SambaPutDriverRunner(@Option("configuration") final SambaPutConfiguration configuration,
            final SambaService service, final I18n i18n) {
        this.configuration = configuration;
        this.service = service;
        this.i18n = i18n;
    }

    @PostConstruct
    public void init() {
    }

    @RunAtDriver
    public void run() {
        if (helper == null) {
            helper = new SambaConnectionHelper(service);
            // A self-built helper must be connected before a file is opened, because
            // openFileForOutput works through the session stored here.
            helper.getConnection(configuration.getDataset().getConnection());
        } else {
            reuseConnection = true;
        }
        // The file is opened with overwrite-or-create, so an existing remote file is truncated and
        // replaced, not appended to.
        File file = helper.openFileForOutput(configuration.getDataset().getShareDir(),
                configuration.getDataset().getRemoteFile(), configuration.isCreateDir());
        try {
            try (FileInputStream fileInputStream = new FileInputStream(configuration.getLocalFile())) {
                // write pulls chunks from the stream until it ends and returns the number of bytes
                // written, which is logged below.
                long copyResult = file.write(new InputStreamByteChunkProvider(fileInputStream));
                file.flush();
                log.info("Copied {} bytes to {}", copyResult, configuration.getDataset().getRemoteFile());
            }
        } catch (IOException e) {
            // Failures to read the local file, such as a path that does not exist, surface as
            // ComponentException.
            throw new ComponentException(e);
        }
    }

    @PreDestroy
    public void release() {
        helper.release(reuseConnection);
    }
}
