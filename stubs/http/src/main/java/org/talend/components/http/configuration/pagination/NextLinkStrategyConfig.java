// Stand-in for the maker's HTTP connector: where a page's answer holds the address of the next page.
package org.talend.components.http.configuration.pagination;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class NextLinkStrategyConfig implements Serializable {

    /** Selector path of the next page's address in the JSON answer, e.g. ".links.next.href". */
    private String nextLinkPath;
}
