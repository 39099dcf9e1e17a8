/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter.annotation;

/** An annotation a script may carry at its top ("@Name(param = 'value', ...)"). */
public interface DsqlAnnotationDef {

    String getName();
}
