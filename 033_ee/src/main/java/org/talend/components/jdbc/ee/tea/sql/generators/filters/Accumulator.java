/*
 * Result the filter visitor passes up the tree: a finished condition or an unconverted leaf.
 */
package org.talend.components.jdbc.ee.tea.sql.generators.filters;

import org.talend.components.jdbc.ee.tea.sql.generators.StatementFragment;
import org.talend.sdk.tea.v3.query.request.filter.LeafNode;

public interface Accumulator {

    StatementFragment asStatementFragment();

    LeafNode asField();

}
