// Part of the OData service stand-in (see ODataServer): evaluates a $filter expression on an entity. Supported:
// eq ne gt ge lt le and or not, contains/startswith/endswith, property names, literals of the primitive types
// (numbers compared as numbers, dates and other values by their text). Anything else: 501 Not Implemented.
package servers.odata;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriResourcePrimitiveProperty;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;

/**
 * Evaluates a parsed $filter tree on one entity by walking it with a visitor that turns each node
 * into a plain Java value: members read the entity's property and pass it through normalize, and
 * literals become strings, booleans, BigDecimals or their raw text. The operator and method
 * callbacks then combine operands that have already been evaluated. matches counts only a Boolean
 * TRUE result as a match, and it rethrows any visitor failure as IllegalStateException, including
 * the 501 errors.
 */
class FilterEvaluator {

    private final Expression expression;

    FilterEvaluator(final Expression expression) {
        this.expression = expression;
    }

    boolean matches(final Entity entity) {
        try {
            return Boolean.TRUE.equals(expression.accept(new Visitor(entity)));
        } catch (final ExpressionVisitException | ODataApplicationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static ODataApplicationException unsupported(final Object what) {
        return new ODataApplicationException("Not supported in $filter: " + what, HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(),
                Locale.ROOT);
    }

    /** Numbers as BigDecimal, dates as their ISO text, the rest as is. */
    private static Object normalize(final Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).toInstant().atZone(((Calendar) value).getTimeZone().toZoneId()).toLocalDate().toString();
        }
        return value;
    }

    private static final class Visitor implements ExpressionVisitor<Object> {

        private final Entity entity;

        private Visitor(final Entity entity) {
            this.entity = entity;
        }

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Object visitBinaryOperator(final BinaryOperatorKind operator, final Object left, final Object right)
                throws ODataApplicationException {
            switch (operator) {
            case AND:
                return Boolean.TRUE.equals(left) && Boolean.TRUE.equals(right);
            case OR:
                return Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right);
            case EQ:
                return Objects.equals(left, right) || left instanceof BigDecimal && right instanceof BigDecimal
                        && ((BigDecimal) left).compareTo((BigDecimal) right) == 0;
            case NE:
                return !Boolean.TRUE.equals(visitBinaryOperator(BinaryOperatorKind.EQ, left, right));
            case GT:
            case GE:
            case LT:
            case LE:
                if (left == null || right == null || !(left instanceof Comparable) || left.getClass() != right.getClass()) {
                    return false;
                }
                final int order = ((Comparable) left).compareTo(right);
                return operator == BinaryOperatorKind.GT ? order > 0
                        : operator == BinaryOperatorKind.GE ? order >= 0 : operator == BinaryOperatorKind.LT ? order < 0 : order <= 0;
            default:
                throw unsupported(operator);
            }
        }

        @Override
        public Object visitBinaryOperator(final BinaryOperatorKind operator, final Object left, final List<Object> right)
                throws ODataApplicationException {
            throw unsupported(operator);
        }

        @Override
        public Object visitUnaryOperator(final UnaryOperatorKind operator, final Object operand) throws ODataApplicationException {
            if (operator == UnaryOperatorKind.NOT) {
                return !Boolean.TRUE.equals(operand);
            }
            if (operator == UnaryOperatorKind.MINUS && operand instanceof BigDecimal) {
                return ((BigDecimal) operand).negate();
            }
            throw unsupported(operator);
        }

        @Override
        public Object visitMethodCall(final MethodKind method, final List<Object> parameters) throws ODataApplicationException {
            final String text = String.valueOf(parameters.get(0));
            final String part = String.valueOf(parameters.get(parameters.size() - 1));
            switch (method) {
            case CONTAINS:
                return parameters.get(0) != null && text.contains(part);
            case STARTSWITH:
                return parameters.get(0) != null && text.startsWith(part);
            case ENDSWITH:
                return parameters.get(0) != null && text.endsWith(part);
            default:
                throw unsupported(method);
            }
        }

        @Override
        public Object visitLiteral(final Literal literal) {
            final String text = literal.getText();
            final EdmType type = literal.getType();
            if (type == null) {
                return null; // the literal null
            }
            if (type.getFullQualifiedName().equals(EdmPrimitiveTypeKind.String.getFullQualifiedName())) {
                return text.substring(1, text.length() - 1).replace("''", "'");
            }
            if (type.getFullQualifiedName().equals(EdmPrimitiveTypeKind.Boolean.getFullQualifiedName())) {
                return Boolean.valueOf(text);
            }
            try {
                return new BigDecimal(text);
            } catch (final NumberFormatException e) {
                return text;
            }
        }

        @Override
        public Object visitMember(final Member member) throws ODataApplicationException {
            if (member.getResourcePath().getUriResourceParts().size() != 1
                    || !(member.getResourcePath().getUriResourceParts().get(0) instanceof UriResourcePrimitiveProperty)) {
                throw unsupported(member);
            }
            final String name = ((UriResourcePrimitiveProperty) member.getResourcePath().getUriResourceParts().get(0)).getProperty().getName();
            final Property property = entity.getProperty(name);
            return property == null ? null : normalize(property.getValue());
        }

        @Override
        public Object visitLambdaExpression(final String function, final String variable, final Expression expression)
                throws ODataApplicationException {
            throw unsupported(function);
        }

        @Override
        public Object visitAlias(final String alias) throws ODataApplicationException {
            throw unsupported(alias);
        }

        @Override
        public Object visitTypeLiteral(final EdmType type) throws ODataApplicationException {
            throw unsupported(type);
        }

        @Override
        public Object visitLambdaReference(final String variable) throws ODataApplicationException {
            throw unsupported(variable);
        }

        @Override
        public Object visitEnum(final EdmEnumType type, final List<String> values) throws ODataApplicationException {
            throw unsupported(type);
        }
    }
}
