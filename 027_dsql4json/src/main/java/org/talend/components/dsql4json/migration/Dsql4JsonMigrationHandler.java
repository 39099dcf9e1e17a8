/*
 * Upgrades saved settings from version 1 so that the input root name and sample file become an
 * annotation inside the DSQL query. It drops those separate keys and the stored test-run results.
 * Settings of any other version pass through untouched. The incoming map is edited in place and is
 * also the returned value.
 */
package org.talend.components.dsql4json.migration;

import java.io.IOException;
import java.util.Map;

import org.talend.components.dsql4json.service.Dsql4JsonAnnotationHelper;
import org.talend.sdk.component.api.component.MigrationHandler;

public class Dsql4JsonMigrationHandler implements MigrationHandler {

    @Override
    public Map<String, String> migrate(int incomingVersion, Map<String, String> incomingData) {

        final String dsqlQueryKey = "configuration.dsqlQuery";
        // An absent query key yields an empty string, which then goes through the quoting check
        // and the annotation helper.
        String dsqlQueryVal = incomingData.getOrDefault(dsqlQueryKey, "");

        if(incomingVersion == 1) {
            //migrate incoming data from version 1
            try {
                String newQuery = loadInputinfoAnnotation(incomingData, dsqlQueryVal);

                // clear the testrun result data
                incomingData.remove("configuration.testRun.contextVariables");
                incomingData.remove("configuration.testRun.enabledContextVariables");
                incomingData.remove("configuration.testRun.result");
                incomingData.remove("configuration.testRun.executionStatus");

                //set the new annotated query
                incomingData.put(dsqlQueryKey, newQuery);
                return incomingData;
            } catch (IOException e) {
                return incomingData;
            }
        }

        //other versions are returned unchanged
        return incomingData;
    }

    /**
     * Reads and removes the root name (defaulting to "in") and the sample file, then returns the
     * query with the helper's input-info annotation set. A query wrapped in double quotes, such as
     * "\"select x\"", is unwrapped first and rewrapped afterwards, so the annotation ends up
     * inside the quotes.
     */
    private String loadInputinfoAnnotation(final Map<String, String> incomingData, final String query) throws IOException {

        final String jsonRootNameKey = "configuration.jsonRootName";
        final String sampleFileKey = "configuration.testRun.sampleFile";
        String jsonRootNameVal = incomingData.getOrDefault(jsonRootNameKey, "in");
        String sampleFileVal = incomingData.getOrDefault(sampleFileKey, "");
        incomingData.remove(jsonRootNameKey);
        incomingData.remove(sampleFileKey);

        // unquote the double quotes
        final boolean isQuoted = query== null ? false : query.startsWith("\"") && query.endsWith("\"");
        String newQuery = query;
        if (isQuoted) {
            newQuery = Dsql4JsonAnnotationHelper.unquoteDoubleQuotes(query);
        }

        // add the inputInfo annotation to the query
        final Dsql4JsonAnnotationHelper annotationHelper = new Dsql4JsonAnnotationHelper();
        newQuery = annotationHelper.setInputInfoForQuery(jsonRootNameVal, sampleFileVal, newQuery);

        // re-quote the query
        if (isQuoted) {
            newQuery = "\"" + newQuery + "\"";
        }

        return newQuery;
    }


}
