// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.request;

import org.talend.sdk.tea.v3.query.request.filter.TeaFilter;

import lombok.Builder;
import lombok.Value;

/** Count the entities that pass the filter (null: all). */
@Value
@Builder
public class CountEntitiesRequest {

    TeaFilter filter;
}
