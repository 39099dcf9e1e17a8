/*
 * Serializable component configuration that lists the extra connector dependencies a preparation
 * requests, each given as a Maven reference string.
 */
package org.talend.components.dataprep.processor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.dependency.ConnectorRef;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({})
public class References implements Serializable {

    private static final long serialVersionUID = -662956843173169170L;

    @Option
    @Documentation("Additional connectors dependencies requested by the preparation.")
    private List<MavenReference> references = new ArrayList<>();

    // The nested class gets only a getter and a setter for its one field. @Data on the outer class
    // does not reach it, so equality falls back to object identity.
    public static class MavenReference implements Serializable {

        @ConnectorRef(value = ConnectorRef.ConnectorRefValue.MAVEN_REFERENCE)
        @Option
        @Setter
        @Getter
        @Documentation("Maven reference.")
        private String mavenReference;
    }

}
