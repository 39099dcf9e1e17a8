// Stand-in for the maker's HTTP connector: a service that turns a component's own configuration into the
// RequestConfig of its calls.
package org.talend.components.http.service;

import java.io.Serializable;

import org.talend.components.http.configuration.RequestConfig;
import org.talend.sdk.component.api.context.RuntimeContextHolder;

public abstract class AbstractTranslateService<T> implements Serializable {

    public abstract RequestConfig translateConfiguration(T configuration, RuntimeContextHolder context);
}
