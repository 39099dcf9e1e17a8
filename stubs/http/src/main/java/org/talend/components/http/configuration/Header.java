// Stand-in for the maker's HTTP connector: a request header.
package org.talend.components.http.configuration;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Header implements Serializable {

    private String key;

    private String value;

    private HeaderQueryDestination query;

    /** The call a header goes with. */
    public enum HeaderQueryDestination {
        MAIN
    }
}
