// Stand-in for the maker's HTTP connector: where to call (base URL), authentication, retries.
package org.talend.components.http.configuration;

import java.io.Serializable;

import org.talend.components.http.configuration.auth.Authentication;

import lombok.Data;

@Data
public class Datastore implements Serializable {

    private String base;

    private Authentication authentication;

    private boolean hasRetry;

    private Retry retry;
}
