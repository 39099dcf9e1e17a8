/*
 * Common contract for settings that produce a Pulsar client Authentication.
 */
package org.talend.components.pulsar.datastore.security;

import org.apache.pulsar.client.api.Authentication;

public interface AuthenticationProvider {

    Authentication buildAuthentication();
}
