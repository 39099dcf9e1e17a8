// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.request;

import java.util.List;

import lombok.Value;

@Value
public class OrderBy {

    List<OrderByItem> items;
}
