/*
 * Buffers the records of a group in memory and, at commitData, binds a copy of the buffer under
 * the configured list name and runs the query through the inherited run. It then hands the commit
 * to the base class. The buffer is emptied at each commit, so each group is sent as a separate
 * list.
 */
package org.talend.components.neo4j.output.writer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.driver.Driver;
import org.talend.components.neo4j.output.Neo4jOutputConfiguration;
import org.talend.components.neo4j.service.I18n;
import org.talend.components.neo4j.service.Neo4jService;

/**
 * Collects the records of a group and runs the query once at commit, with them as the list parameter
 * {@code dataListName}.
 */
public class Neo4jListDataWriter extends Neo4jAbstractDataWriter {

    private final String dataListName;

    /**
     * Filled by addData and emptied by commitData. Records keep their arrival order, which is the
     * order of the list the query receives.
     */
    private final List<Map<String, Object>> data = new ArrayList<>();

    public Neo4jListDataWriter(final Neo4jService service, final I18n i18n, final Neo4jOutputConfiguration configuration,
            final Set<String> parameterNames, final Driver driver) {
        super(service, i18n, configuration, parameterNames, driver);
        this.dataListName = configuration.getDataListName();
    }

    @Override
    public void addData(final Map<String, Object> record) {
        data.add(record);
    }

    @Override
    public void commitData() {
        // A group with no records runs no query. The base class commit still runs in that case.
        if (!data.isEmpty()) {
            final Map<String, Object> parameters = new HashMap<>();
            // The list is copied before the buffer is cleared; without the copy, the clear below
            // would empty the parameter that run is given.
            parameters.put(dataListName, new ArrayList<>(data));
            data.clear();
            run(parameters);
        }
        super.commitData();
    }
}
