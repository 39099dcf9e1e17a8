/*
 * Lets an arbitrary query stand where a table would go in SQL. The factory takes the field names
 * and primary key from an entity definition. The constructor normalizes the text into a
 * parenthesized subquery, and getSqlString and getQueryString both return that normalized form.
 */
package org.talend.components.jdbc.ee.tea.sql.source;

import java.util.ArrayList;
import java.util.List;

import org.talend.sdk.tea.v3.EntityDefinition;
import org.talend.sdk.tea.v3.key.EntityKey;

public class SubQuery implements SqlSource {

    private final String queryString;

    private final String alias;

    private final EntityKey primaryKey;

    private final List<String> fields;

    SubQuery(final String queryString, final String alias, final EntityKey primaryKey,
            final List<String> fields) {
        // Cleaning happens once here, so every getter sees the normalized text; for example
        // "SELECT a FROM t; " becomes "(SELECT a FROM t)".
        this.queryString = cleanSubQuery(queryString);
        this.alias = alias;
        this.primaryKey = primaryKey;
        this.fields = fields;
    }

    public static SubQuery from(final String queryString, final String alias,
            final EntityDefinition entityDefinition) {
        // The schema keys are copied into a new list, so the field order follows the schema map's
        // iteration order.
        List<String> fields = new ArrayList<>(entityDefinition.getSchema().getEntries().keySet());
        return new SubQuery(queryString, alias, entityDefinition.getPrimaryKey(), fields);
    }

    @Override
    public String getSqlString() {
        return queryString;
    }

    @Override
    public List<String> getFields() {
        return fields;
    }

    // Strips trailing semicolons and whitespace, then wraps the query in parentheses unless it already starts with one.
    static String cleanSubQuery(final String datasetQuery) {
        // Only trailing characters are removed, so text such as " (x)" with a leading space fails
        // the "(" check and is wrapped again.
        final String cleanDatasetQuery = datasetQuery.replaceAll("[;\\s]*$", "");
        return cleanDatasetQuery.startsWith("(") ? cleanDatasetQuery : String.format("(%s)", cleanDatasetQuery);
    }

    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public EntityKey getPrimaryKey() {
        return primaryKey;
    }
}
