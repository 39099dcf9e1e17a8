// Stand-in for the component framework's ComponentMetadataEnricher SPI: the host loads implementations with
// ServiceLoader and adds what they return to each component's metadata.
package org.talend.sdk.component.spi.component;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;

public interface ComponentMetadataEnricher {

    Map<String, String> onComponent(Type type, Annotation[] annotations);
}
