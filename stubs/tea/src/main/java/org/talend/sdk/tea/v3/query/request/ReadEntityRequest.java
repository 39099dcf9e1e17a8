// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.request;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/** Read one entity by its key value; selectedFields null or empty: every field. */
@Value
@Builder
public class ReadEntityRequest {

    Object identifier;

    List<String> selectedFields;
}
