/*
 * Builds parameterized SQL for count, list and single-entity reads from request objects and an
 * SqlSource, and also serves as the SqlFilterConverter that the filter visitor calls back for each
 * filter node. Each statement is assembled as a chain of StatementFragment pieces, each carrying
 * its text and its bound values. The pieces are combined in the order their text appears, so the
 * values line up with the ? placeholders. Dialect subclasses override small hooks, such as the
 * escape character, ordering, pagination, subquery aliasing and CONTAINS. Every SQL builder here
 * routes through these hooks, so an override changes all statements at once. Identifiers are
 * quoted, and every user value is sent as a ? parameter.
 */
package org.talend.components.jdbc.ee.tea.sql.generators;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.talend.components.jdbc.ee.tea.sql.SqlStatement;
import org.talend.components.jdbc.ee.tea.sql.generators.filters.SqlFilterConverter;
import org.talend.components.jdbc.ee.tea.sql.generators.filters.SqlFilterVisitor;
import org.talend.components.jdbc.ee.tea.sql.source.SqlSource;
import org.talend.components.jdbc.ee.tea.sql.source.SubQuery;
import org.talend.components.jdbc.ee.tea.sql.source.TableName;
import org.talend.sdk.tea.v3.key.EntityKey;
import org.talend.sdk.tea.v3.key.SingleEntityKey;
import org.talend.sdk.tea.v3.query.request.CountEntitiesRequest;
import org.talend.sdk.tea.v3.query.request.OrderByItem;
import org.talend.sdk.tea.v3.query.request.OrderDirection;
import org.talend.sdk.tea.v3.query.request.ReadEntityRequest;
import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;
import org.talend.sdk.tea.v3.query.request.filter.OneOperandTeaLogicalType;
import org.talend.sdk.tea.v3.query.request.filter.PathNode;
import org.talend.sdk.tea.v3.query.request.filter.TeaComparatorType;
import org.talend.sdk.tea.v3.query.request.filter.TeaFilter;
import org.talend.sdk.tea.v3.query.request.filter.TwoOperandsTeaLogicalType;
import org.talend.sdk.tea.v3.query.request.filter.ValueNode;

public class DefaultGenerator implements SqlStatementGenerator, SqlFilterConverter {

    /**
     * Used as a regex pattern by the escape methods, so any override must contain no regex
     * metacharacters.
     */
    String getEscapeCharacter() {
        return "\"";
    }

    String getFieldSeparator() {
        return ", ";
    }

    /**
     * Wraps the name in the escape character and doubles any inner one, so a"b becomes "a""b" and
     * the identifier cannot end early.
     */
    public String escapeField(final String fieldName) {
        String escapeCharacter = getEscapeCharacter();
        return escapeCharacter + fieldName.replaceAll(escapeCharacter, escapeCharacter + escapeCharacter) + escapeCharacter;
    }

    /**
     * Quotes the source's alias rather than any table text, so a subquery is referred to by its
     * alias.
     */
    public String escapeSource(final SqlSource source) {
        String escapeCharacter = getEscapeCharacter();
        return escapeCharacter + source.getAlias().replaceAll(escapeCharacter, escapeCharacter + escapeCharacter) + escapeCharacter;
    }

    @Override
    public SqlStatement generateCountStatement(final CountEntitiesRequest request, final SqlSource source) {
        StatementFragment statementFragment = generateCountStatementFragment(request, source);
        return SqlStatement.builder()
                .sqlQuery(statementFragment.getString())
                .parameters(statementFragment.getParameters())
                .build();
    }

    @Override
    public SqlStatement generateEntitiesSelectStatement(final ReadEntitySetRequest request, final SqlSource source) {
        StatementFragment statementFragment = generateEntitiesSelectStatementFragment(request, source);
        return SqlStatement.builder()
                .sqlQuery(statementFragment.getString())
                .parameters(statementFragment.getParameters())
                .build();
    }

    /**
     * The clause order is select, fields, from, source, where, order by, then pagination. Optional
     * parts come back as empty fragments when they are not requested.
     */
    StatementFragment generateEntitiesSelectStatementFragment(final ReadEntitySetRequest request, final SqlSource source) {
        return StatementFragment.of("select")
                .combineWith(generateFieldsSelect(request.getSelectedFields(), source))
                .combineWith(StatementFragment.of("from"))
                .combineWith(generateSource(source))
                .combineWith(generateWhereClause(request.getFilter()))
                .combineWith(generateOrderBy(request, source))
                .combineWith(generateLimitAndOffset(request));
    }

    /**
     * Counts ignore ordering and pagination. Only the filter narrows the result.
     */
    StatementFragment generateCountStatementFragment(final CountEntitiesRequest request, final SqlSource source) {
        return StatementFragment.of("select count(*)")
                .combineWith(StatementFragment.of("from"))
                .combineWith(generateSource(source))
                .combineWith(generateWhereClause(request.getFilter()));
    }

    @Override
    public SqlStatement generateEntitySelectStatement(final ReadEntityRequest request, final SqlSource source) {
        // Unlike the list query, the where clause is always present here, because the entity is
        // located by primary key equality.
        StatementFragment statementFragment = StatementFragment.of("select")
                .combineWith(generateFieldsSelect(request.getSelectedFields(), source))
                .combineWith(StatementFragment.of("from"))
                .combineWith(generateSource(source))
                .combineWith(StatementFragment.of("where"))
                .combineWith(generatePrimaryKeyFilter(source.getPrimaryKey(), request.getIdentifier()));
        return SqlStatement.builder()
                .sqlQuery(statementFragment.getString())
                .parameters(statementFragment.getParameters())
                .build();
    }

    @Override
    public StatementFragment generateValueFragment(final ValueNode fieldValue) {
        // The literal never enters the SQL text. It travels as the single bound value of a ?
        // placeholder.
        return StatementFragment.of("?", Collections.singletonList(fieldValue.getValue()));
    }

    @Override
    public StatementFragment generatePathFragment(final PathNode pathNode) {
        String fieldName = pathNode.getFieldName();
        String safeFieldName = escapeField(fieldName);
        return StatementFragment.of(safeFieldName);
    }

    @Override
    public StatementFragment getLogicalOneOperandOperationFragment(final OneOperandTeaLogicalType type, final StatementFragment condition) {
        switch (type) {
        case NOT:
            // The parentheses keep the negation applied to the whole inner condition, and the
            // inner parameters pass through unchanged.
            return StatementFragment.of(String.format("NOT (%s)", condition.getString()), condition.getParameters());
        default:
            throw new UnsupportedOperationException(String.format("Unsupported one operand logical operator '%s'", type.name()));
        }
    }

    @Override
    public StatementFragment getLogicalTwoOperandsOperationFragment(final TwoOperandsTeaLogicalType type, final StatementFragment leftCondition, final StatementFragment rightCondition) {
        switch (type) {
        case AND:
            // Each side is parenthesized so nested mixes keep their tree shape. For example, a or
            // (b and c) renders as (a) or ((b) and (c)). The left side's parameters come before
            // the right side's, matching the text.
            return leftCondition.combineWith(rightCondition, (leftString, rightString) -> String.format("(%s) and (%s)", leftString, rightString));
        case OR:
            return leftCondition.combineWith(rightCondition, (leftString, rightString) -> String.format("(%s) or (%s)", leftString, rightString));
        default:
            throw new UnsupportedOperationException(String.format("Unsupported logical operator '%s'", type.name()));
        }
    }

    @Override
    public StatementFragment getCompareOperationFragment(final TeaComparatorType comparatorType, final StatementFragment leftStatement, final StatementFragment rightStatement) {
        switch (comparatorType) {
        case EQUALS:
            return leftStatement.combineWith(rightStatement, (leftString, rightString) -> String.format("%s = %s", leftString, rightString));
        case IS_NOT_EQUAL:
            return leftStatement.combineWith(rightStatement, (leftString, rightString) -> String.format("%s != %s", leftString, rightString));
        case IS_GREATER:
            return leftStatement.combineWith(rightStatement, (leftString, rightString) -> String.format("%s > %s", leftString, rightString));
        case IS_GREATER_OR_EQUAL:
            return leftStatement.combineWith(rightStatement, (leftString, rightString) -> String.format("%s >= %s", leftString, rightString));
        case IS_LOWER:
            return leftStatement.combineWith(rightStatement, (leftString, rightString) -> String.format("%s < %s", leftString, rightString));
        case IS_LOWER_OR_EQUAL:
            return leftStatement.combineWith(rightStatement, (leftString, rightString) -> String.format("%s <= %s", leftString, rightString));
        case CONTAINS:
            // In String.format, %% yields a literal %, so this renders as "f" LIKE ('%' || ? ||
            // '%'), a substring match using standard || concatenation. Dialects without that
            // operator override this case.
            return leftStatement.combineWith(rightStatement, (leftString, rightString) -> String.format("%s LIKE ('%%' || %s || '%%')", leftString, rightString));
        default:
            throw new UnsupportedOperationException(String.format("Unsupported comparison operator '%s'", comparatorType.name()));
        }
    }

    private StatementFragment generatePrimaryKeyFilter(final EntityKey primaryKey, final Object value) {
        // Only single-attribute keys are handled: a key of another EntityKey type fails the cast
        // with ClassCastException. The comparison reuses getCompareOperationFragment, so any
        // subclass override of EQUALS applies here too.
        String quotedFieldName = escapeField(((SingleEntityKey) primaryKey).getAttribute());
        return getCompareOperationFragment(TeaComparatorType.EQUALS, StatementFragment.of(quotedFieldName), StatementFragment.of("?", Collections.singletonList(value)));
    }

    StatementFragment generateLimitAndOffset(final ReadEntitySetRequest request) {
        // The result is "limit ? offset ?", with the values in the same order. Either half may be
        // empty when its request value is null.
        return generateLimit(request).combineWith(generateOffset(request));
    }

    /**
     * A null filter means no where keyword at all. Otherwise the visitor walks the filter tree and
     * calls back into this object, so dialect overrides of the fragment methods apply.
     */
    StatementFragment generateWhereClause(final TeaFilter where) {
        if (where == null) {
            return StatementFragment.empty();
        }
        return StatementFragment.of("where").combineWith(SqlFilterVisitor.teaFilterToSqlFilter(where, this));
    }

    StatementFragment generateLimit(final ReadEntitySetRequest request) {
        if (request.getLimit() == null) {
            return StatementFragment.empty();
        }
        // The row count is bound as a parameter rather than inlined in the text.
        return StatementFragment.of("limit ?", Collections.singletonList(request.getLimit()));
    }

    StatementFragment generateOffset(final ReadEntitySetRequest request) {
        if (request.getSkip() == null) {
            return StatementFragment.empty();
        }
        return StatementFragment.of("offset ?", Collections.singletonList(request.getSkip()));
    }

    StatementFragment generateOrderBy(final ReadEntitySetRequest request, final SqlSource source) {
        // The reduce below calls get() without a check. That is only valid because this guard
        // rules out an absent or empty item list.
        boolean askToOrder = request.getOrderBy() != null && !request.getOrderBy().getItems().isEmpty();

        if (!askToOrder) {
            return StatementFragment.empty();
        }

        // Items keep their request order, joined with the field separator, for example "a" asc
        // nulls first, "b" desc nulls last.
        StatementFragment orderByFieldsFragments = request.getOrderBy().getItems().stream()
                .map((orderByItem) -> generateOrderByItem(orderByItem, source))
                .reduce((combinedFragment, itemFragment) -> combinedFragment.combineWith(itemFragment, getFieldSeparator()))
                .get();
        return StatementFragment.of("order by").combineWith(orderByFieldsFragments);
    }

    StatementFragment generateOrderByItem(final OrderByItem orderByItem, SqlSource source) {
        String formattedFieldName = formatFieldName(orderByItem.getFieldName(), source);
        if (OrderDirection.ASCENDING.equals(orderByItem.getDirection())) {
            // Nulls are treated as the lowest values, coming first when ascending and last when
            // descending. The MySQL and SQL Server generators reproduce the same placement with
            // case expressions.
            return StatementFragment.of(String.format("%s asc nulls first", formattedFieldName));
        } else if (OrderDirection.DESCENDING.equals(orderByItem.getDirection())) {
            return StatementFragment.of(String.format("%s desc nulls last", formattedFieldName));
        }
        // A direction that is neither ascending nor descending, including null, ends up here.
        throw new IllegalArgumentException(String.format("Unsupported orderBy direction %s", orderByItem.getDirection()));
    }

    StatementFragment generateSource(final SqlSource source) {
        // A table is referred to only by its quoted alias, and a subquery by its SQL text followed
        // by the alias. Any other SqlSource type is rejected at runtime.
        if (source instanceof TableName) {
            return StatementFragment.of(escapeSource(source));
        } else if (source instanceof SubQuery) {
            return formatSubQuery((SubQuery) source);
        }
        throw new RuntimeException("Unsupported source type: " + source.getClass());
    }

    StatementFragment formatSubQuery(final SubQuery subQuery) {
        // The alias follows the subquery text directly, without "as". Derby and MySQL override
        // this to insert "as".
        return StatementFragment.of(subQuery.getSqlString() + " " + escapeSource(subQuery));
    }

    StatementFragment generateFieldsSelect(final Collection<String> requestFields, final SqlSource source) {
        // The requested fields are rendered in the order the collection iterates them. When none
        // are requested, every field the source declares is selected.
        Collection<String> selectedFields = getSelectedFields(requestFields, source);
        String formattedSelectedField = selectedFields.stream()
                .map(fieldName -> formatFieldName(fieldName, source))
                .collect(Collectors.joining(getFieldSeparator()));
        return StatementFragment.of(formattedSelectedField);
    }

    private Collection<String> getSelectedFields(final Collection<String> requestFields, final SqlSource source) {
        if (requestFields != null && !requestFields.isEmpty()) {
            return requestFields;
        } else {
            return source.getFields();
        }
    }

    /**
     * The source is unused here. Oracle12AndLaterGenerator overrides this to qualify names with
     * the source alias, which affects the select list and order by, but not filters.
     */
    String formatFieldName(final String fieldName, final SqlSource source) {
        return escapeField(fieldName);
    }
}
