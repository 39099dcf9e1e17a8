// Stand-in for the maker's HTTP connector: user and password of a Basic authentication.
package org.talend.components.http.configuration.auth;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;

@Data
public class Basic implements Serializable {

    @Option
    private String username;

    @Option
    private String password;
}
