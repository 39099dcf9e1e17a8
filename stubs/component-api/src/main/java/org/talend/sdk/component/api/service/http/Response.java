// Stand-in for the component framework's HTTP Response: only the members the connectors call.
package org.talend.sdk.component.api.service.http;

import java.util.List;
import java.util.Map;

public interface Response<T> {

    int status();

    Map<String, List<String>> headers();

    T body();

    /** The body of an error answer, read as the given type. */
    <E> E error(Class<E> type);
}
