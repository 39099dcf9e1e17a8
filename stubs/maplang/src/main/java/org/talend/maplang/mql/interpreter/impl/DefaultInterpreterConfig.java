/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.mql.interpreter.InterpreterConfig;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;

/** No extra annotation: a script with an annotation is refused. */
public class DefaultInterpreterConfig implements InterpreterConfig {

    @Override
    public List<DsqlAnnotationDef> getExtraAnnotations() {
        return new ArrayList<>();
    }
}
