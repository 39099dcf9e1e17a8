// Stand-in for the maker's HTTP connector: an API key and where it is sent.
package org.talend.components.http.configuration.auth;

import java.io.Serializable;

import lombok.Data;

@Data
public class APIKey implements Serializable {

    private Authorization.Destination destination = Authorization.Destination.HEADERS;

    private String headerName;

    private String token;

    /** The query parameter's name with the destination QUERY_PARAMETERS. */
    private String queryName;

    /** Put before the token with a space, e.g. "Bearer" gives "Bearer <token>"; none when empty. */
    private String prefix;
}
