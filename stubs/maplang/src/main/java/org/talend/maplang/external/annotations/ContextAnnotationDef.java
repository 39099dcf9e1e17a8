/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.external.annotations;

import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;

/** Annotation "@Context(...)". */
public class ContextAnnotationDef implements DsqlAnnotationDef {

    @Override
    public String getName() {
        return "Context";
    }
}
