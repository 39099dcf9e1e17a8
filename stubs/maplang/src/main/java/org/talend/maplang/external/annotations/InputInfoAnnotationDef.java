/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.external.annotations;

import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;

/** Annotation "@InputInfo(...)". */
public class InputInfoAnnotationDef implements DsqlAnnotationDef {

    @Override
    public String getName() {
        return "InputInfo";
    }
}
