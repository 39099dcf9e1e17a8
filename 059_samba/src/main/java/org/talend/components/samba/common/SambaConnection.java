/*
 * Holds the SMB datastore settings: host, port (445 unless changed), an optional domain (empty by
 * default), and a username and password. It is checked by the SambaService health-check action,
 * and its fields are laid out in three grid rows.
 */
package org.talend.components.samba.common;

import java.io.Serializable;

import lombok.Data;
import lombok.ToString;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.components.samba.service.SambaService;

/**
 * Where the SMB server is and who signs in to it.
 */
@Data
@DataStore("SambaConnection")
@Checkable(SambaService.SAMBA_HEALTH_CHECK)
@GridLayout({ @GridLayout.Row({ "host", "port" }), @GridLayout.Row("domain"), @GridLayout.Row({ "username", "password" }) })
@Documentation("Samba connection.")
public class SambaConnection implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Host name or address of the SMB server.")
    private String host;

    @Option
    @Documentation("SMB port.")
    private int port = 445;

    @Option
    @Documentation("Domain of the user (empty for none).")
    private String domain = "";

    @Option
    @Documentation("User name.")
    private String username;

    // The password is marked as a credential for the UI and is left out of the Lombok-generated
    // toString().
    @Option
    @Credential
    @ToString.Exclude
    @Documentation("Password.")
    private String password;
}
