/*
 * Parameter-level enricher: a FieldToProcess annotation on a configuration parameter becomes one
 * entry, "connectors::extensions::fieldtoprocesstag::value", holding the annotation's value. Every
 * other annotation produces an empty map.
 */
package org.talend.components.enricher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.talend.components.extensions.FieldToProcess;
import org.talend.sdk.component.runtime.manager.reflect.parameterenricher.BaseParameterEnricher;

public class FieldToProcessEnricher extends BaseParameterEnricher {

    private static final String PROCESSOR_META_PREFIX = "connectors::extensions::fieldtoprocesstag::";

    @Override
    public Map<String, String> onParameterAnnotation(final String parameterName, final Type parameterType,
            final Annotation annotation) {
        // A new map is built per annotation call. The parameter name and type are not used, so the
        // key is the same for every tagged parameter.
        HashMap<String, String> metas = new HashMap<>();
        if (annotation instanceof FieldToProcess) {
            final FieldToProcess ref = (FieldToProcess) annotation;
            metas.put(PROCESSOR_META_PREFIX + "value", ref.value());
        }
        return metas;
    }
}
