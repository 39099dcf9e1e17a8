// Stand-in for the component framework's HttpClient marker: an interface extending it is a declarative HTTP
// client whose proxy the host creates.
package org.talend.sdk.component.api.service.http;

public interface HttpClient {
}
