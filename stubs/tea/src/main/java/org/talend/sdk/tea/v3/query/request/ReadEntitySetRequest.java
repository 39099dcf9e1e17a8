// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.request;

import java.util.List;

import org.talend.sdk.tea.v3.query.request.filter.TeaFilter;

import lombok.Builder;
import lombok.Value;

/** List entities: filter, order, skip, limit and field selection, each optional (null). */
@Value
@Builder
public class ReadEntitySetRequest {

    List<String> selectedFields;

    TeaFilter filter;

    OrderBy orderBy;

    Long skip;

    Long limit;
}
