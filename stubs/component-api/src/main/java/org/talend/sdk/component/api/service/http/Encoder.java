// Stand-in for the component framework's HTTP payload Encoder: only the members the connectors call.
package org.talend.sdk.component.api.service.http;

public interface Encoder {

    byte[] encode(Object value);
}
