/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter;

import java.util.List;

import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;

/** Which annotations a script may use. */
public interface InterpreterConfig {

    List<DsqlAnnotationDef> getExtraAnnotations();
}
