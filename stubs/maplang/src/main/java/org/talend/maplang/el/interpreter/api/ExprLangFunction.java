/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.el.interpreter.api;

/** A function callable from a script by its (case-insensitive) name. */
public interface ExprLangFunction {

    String getName();

    Object call(ExprLangContext context, Object... args);
}
