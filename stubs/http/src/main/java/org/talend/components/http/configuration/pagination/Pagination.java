// Stand-in for the maker's HTTP connector: how an input reads the pages of an answer that comes in several calls.
package org.talend.components.http.configuration.pagination;

import java.io.Serializable;

import lombok.Data;

@Data
public class Pagination implements Serializable {

    private Strategy strategy;

    private NextLinkStrategyConfig nextLinkStrategyConfig;

    public enum Strategy {
        /** Each page's answer holds the address of the next page; paging ends when it holds none. */
        NEXT_LINK
    }
}
