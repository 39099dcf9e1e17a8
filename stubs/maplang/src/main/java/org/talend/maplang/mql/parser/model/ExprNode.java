/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.parser.model;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Expression tree nodes. */
public abstract class ExprNode {

    /** A constant: string, number, boolean or null. */
    @Getter
    @RequiredArgsConstructor
    public static class Literal extends ExprNode {

        private final Object value;
    }

    /** A name (base == null) or a field step "base.name". */
    @Getter
    @RequiredArgsConstructor
    public static class Path extends ExprNode {

        private final ExprNode base;

        private final String name;

        @Override
        public String toString() {
            return base == null ? name : base + "." + name;
        }
    }

    /** "base[index]": a list item by position, or a field by name. */
    @Getter
    @RequiredArgsConstructor
    public static class Index extends ExprNode {

        private final ExprNode base;

        private final ExprNode index;

        @Override
        public String toString() {
            return base + "[]";
        }
    }

    /** "name(args)"; a dotted name is a java static method call. */
    @Getter
    @RequiredArgsConstructor
    public static class Call extends ExprNode {

        private final String name;

        private final List<ExprNode> args;
    }

    @Getter
    @RequiredArgsConstructor
    public static class Binary extends ExprNode {

        private final String operator;

        private final ExprNode left;

        private final ExprNode right;
    }

    @Getter
    @RequiredArgsConstructor
    public static class Unary extends ExprNode {

        private final String operator;

        private final ExprNode operand;
    }

    /** "{ name = expr, ... }". */
    @Getter
    @RequiredArgsConstructor
    public static class RecordCons extends ExprNode {

        private final List<String> names;

        private final List<ExprNode> values;
    }

    /** "[ expr, ... ]". */
    @Getter
    @RequiredArgsConstructor
    public static class ArrayCons extends ExprNode {

        private final List<ExprNode> items;
    }

    /** "FROM source [AS alias] [WHERE condition] [SELECT projection]"; any part but one may be absent. */
    @Getter
    @RequiredArgsConstructor
    public static class Query extends ExprNode {

        private final ExprNode from;

        private final String alias;

        private final ExprNode where;

        private final ExprNode select;
    }
}
