// Stand-in for the maker's WriteOperation: set up once, makes writers, gets their results at the end.
package org.talend.components.api.component.runtime;

import java.io.Serializable;
import java.util.Map;

import org.talend.components.api.container.RuntimeContainer;

public interface WriteOperation<T> extends Serializable {

    void initialize(RuntimeContainer container);

    Writer<T> createWriter(RuntimeContainer container);

    Map<String, Object> finalize(Iterable<T> results, RuntimeContainer container);

    Sink getSink();
}
