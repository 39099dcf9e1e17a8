// Stand-in for the maker's SourceOrSink: a runtime set up from settings, then validated.
package org.talend.components.api.component.runtime;

import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.api.properties.ComponentProperties;
import org.talend.daikon.properties.ValidationResult;

/**
 * The library's interface also gives schema names and endpoint schemas.
 */
public interface SourceOrSink {

    ValidationResult initialize(RuntimeContainer container, ComponentProperties properties);

    ValidationResult validate(RuntimeContainer container);
}
