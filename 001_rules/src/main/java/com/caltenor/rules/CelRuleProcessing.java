/*
 * Compiles CEL rule expressions for one rule and leaves subclasses to define execute and
 * getResults. Each instance builds one runtime with a custom isEmpty function. compileExpression
 * builds a fresh compiler on each call that declares the given fields and isEmpty, then returns
 * the compiled AST.
 */
package com.caltenor.rules;

import com.google.common.collect.ImmutableList;
import com.caltenor.rules.functions.IsEmpty;
import com.caltenor.rules.validation.ValidationConfiguration.Rule;

import dev.cel.common.CelAbstractSyntaxTree;
import dev.cel.common.CelFunctionDecl;
import dev.cel.common.CelOverloadDecl;
import dev.cel.common.types.CelProtoTypes;
import dev.cel.common.types.SimpleType;
import dev.cel.compiler.CelCompiler;
import dev.cel.compiler.CelCompilerFactory;
import dev.cel.expr.Decl;
import dev.cel.runtime.CelRuntime;
import dev.cel.runtime.CelRuntimeFactory;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class CelRuleProcessing<T extends RuleProcessingResult> {

    protected final Rule rule;
    protected final CelRuntime celRuntime;


    public CelRuleProcessing(Rule rule) {
        this.rule = rule;
        // The binding id must equal the overload id declared in initialize, so compiled calls to
        // isEmpty reach IsEmpty.isEmpty.
        this.celRuntime = CelRuntimeFactory
                .standardCelRuntimeBuilder()
                .addFunctionBindings(CelRuntime.CelFunctionBinding.from("isEmpty", ImmutableList.of(Object.class), IsEmpty::isEmpty))
                .build();
    }

    public abstract boolean execute(Map<String, Object> data);

    public abstract T getResults();

    protected CelAbstractSyntaxTree compileExpression(String expression, List<String> fieldNames) {
        // Null or blank text, such as "  ", yields null instead of an AST, so callers must handle
        // a missing condition.
        if (expression == null || StringUtils.isBlank(expression)) {
            return null;
        }
        try {
            CelCompiler celCompiler = initialize(fieldNames);
            return celCompiler.compile(expression).getAst();
        } catch (Exception e) {
            // Any compile failure, such as a name not listed in fieldNames, surfaces as an
            // IllegalArgumentException that quotes the expression.
            throw new IllegalArgumentException("Invalid CEL expression: " + expression, e);
        }
    }

    public CelCompiler initialize(List<String> fieldNames) {
        // Each field becomes a dyn identifier, so a value of any type passes type checking; an
        // empty list declares no variables.
        List<Decl> declarations = fieldNames.stream()
                .map(this::newDynamicVarDecl)
                .collect(Collectors.toList());

        return CelCompilerFactory.standardCelCompilerBuilder()
                .addDeclarations(declarations)
                .addFunctionDeclarations(
                        CelFunctionDecl.newFunctionDeclaration(
                                "isEmpty",
                                CelOverloadDecl.newGlobalOverload(
                                        "isEmpty",
                                        SimpleType.BOOL,
                                        ImmutableList.of(SimpleType.DYN)))
                )

                .build();
    }

    private  Decl newDynamicVarDecl(String name) {
        return Decl.newBuilder()
                .setName(name)
                .setIdent(
                        Decl.IdentDecl.newBuilder()
                                .setType(CelProtoTypes.DYN)
                                .build())
                .build();
    }

    public Rule getRule() {
        return rule;
    }

}
