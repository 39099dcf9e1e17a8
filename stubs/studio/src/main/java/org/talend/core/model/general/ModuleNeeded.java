// Stand-in for the studio's description of a library a job or component needs (name and Maven URI).
package org.talend.core.model.general;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ModuleNeeded implements Cloneable {

    private final String context;

    private String moduleName;

    private final boolean required;

    private String mavenUri;

    public ModuleNeeded(final String context, final String moduleName, final boolean required, final String mavenUri) {
        this.context = context;
        this.moduleName = moduleName;
        this.required = required;
        this.mavenUri = mavenUri;
    }

    @Override
    public ModuleNeeded clone() {
        try {
            return (ModuleNeeded) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
