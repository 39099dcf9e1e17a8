/*
 * Abstracts a SQL row source by its SQL text, alias, primary key and field names.
 */
package org.talend.components.jdbc.ee.tea.sql.source;

import java.util.List;

import org.talend.sdk.tea.v3.key.EntityKey;

public interface SqlSource {

    String getSqlString();

    String getAlias();

    EntityKey getPrimaryKey();

    List<String> getFields();
}
