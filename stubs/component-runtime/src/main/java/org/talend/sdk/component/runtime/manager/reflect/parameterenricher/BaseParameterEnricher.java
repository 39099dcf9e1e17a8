// Stand-in for the component framework's parameter enricher base: the host loads subclasses with ServiceLoader
// and adds what they return to each option's metadata.
package org.talend.sdk.component.runtime.manager.reflect.parameterenricher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;

public abstract class BaseParameterEnricher {

    public abstract Map<String, String> onParameterAnnotation(String parameterName, Type parameterType, Annotation annotation);
}
