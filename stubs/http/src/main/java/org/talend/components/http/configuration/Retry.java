// Stand-in for the maker's HTTP connector: how often a call that fails (no answer, 429 or 5xx) is made again.
package org.talend.components.http.configuration;

import java.io.Serializable;

import lombok.Data;

@Data
public class Retry implements Serializable {

    /** Attempts in all. */
    private int maxAttempts = 1;
}
