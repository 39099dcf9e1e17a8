/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.parser.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A parsed script: its leading annotations and its body (a query or an expression). */
@Getter
@AllArgsConstructor
public class ScriptNode {

    private final List<Annotation> annotations;

    private final ExprNode body;

    /** Selector models: a path that leads nowhere is an error instead of a missing value. */
    private final boolean strictPaths;

    @Getter
    @AllArgsConstructor
    public static class Annotation {

        private final String name;

        private final Map<String, Object> params;
    }
}
