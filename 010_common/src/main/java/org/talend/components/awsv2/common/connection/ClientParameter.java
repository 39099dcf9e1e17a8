/*
 * Lists the client settings a configuration entry can name, each bound to a fixed display string
 * that getValue returns; the proxy password constant carries the Credential marker so the UI
 * treats it as a credential.
 */
package org.talend.components.awsv2.common.connection;

import org.talend.sdk.component.api.configuration.ui.widget.Credential;

public enum ClientParameter {
  CONNECTION_TIMEOUT("ConnectionTimeout"),
  MAX_CONNECTIONS("MaxConnections"),
  MAX_ERROR_RETRY("MaxErrorRetry"),
  RETRY_MODE("RetryMode"),
  PROTOCOL("Protocol"),
  PROXY_DOMAIN("ProxyDomain"),
  PROXY_HOST("ProxyHost"),
  @Credential
  PROXY_PASSWORD("ProxyPassword"),
  PROXY_PORT("ProxyPort"),
  PROXY_USERNAME("ProxyUsername"),
  PROXY_WORKSTATION("ProxyWorkstation"),
  SOCKET_TIMEOUT("SocketTimeout"),
  USER_AGENT("UserAgent");

  private final String value;

  ClientParameter(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

}
