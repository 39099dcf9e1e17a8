/*
 * Builds Pulsar TLS client authentication from certificate and key text kept as plain strings in
 * the configuration. Both strings default to empty and are turned into byte-stream suppliers when
 * buildAuthentication is called.
 */
package org.talend.components.pulsar.datastore.security;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.pulsar.client.api.Authentication;
import org.apache.pulsar.client.impl.auth.AuthenticationTls;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@NoArgsConstructor
@Data
@GridLayout(names = "Advanced", value = {
        @GridLayout.Row("certificate"),
        @GridLayout.Row("certificateKey"),
})
public class TlsAuthenticationProvider implements Serializable, AuthenticationProvider {

    private static final long serialVersionUID = 1609020817102539134L;

    @Option
    @DefaultValue("")
    @Documentation("Certificate content.")
    private String certificate = "";

    @Option
    @DefaultValue("")
    @Documentation("Certificate key.")
    private String certificateKey = "";

    @Override
    public Authentication buildAuthentication() {
        // AuthenticationTls receives suppliers rather than streams, so every read gets a new
        // stream positioned at the start of the same content.
        return new AuthenticationTls(toSupplier(certificate), toSupplier(certificateKey));
    }

    private Supplier<ByteArrayInputStream> toSupplier(String content) {
        // The text is encoded as UTF-8, and each call creates a fresh in-memory stream over those
        // bytes.
        return () -> new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }
}
