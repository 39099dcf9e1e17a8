// Stand-in for the maker's HTTP connector: the authentication of a datastore.
package org.talend.components.http.configuration.auth;

import java.io.Serializable;

import lombok.Data;

@Data
public class Authentication implements Serializable {

    private Authorization.AuthorizationType type = Authorization.AuthorizationType.NoAuth;

    private APIKey apiKey;

    /** The user and password with the type Basic. */
    private Basic basic;

    /** Sent as "Authorization: Bearer <token>" with the type Bearer. */
    private String bearerToken;
}
