// Stand-in for the maker's HTTP connector: user and password of a Basic authentication.
package org.talend.components.http.configuration.auth;

import java.io.Serializable;

import lombok.Data;

@Data
public class Basic implements Serializable {

    private String username;

    private String password;
}
