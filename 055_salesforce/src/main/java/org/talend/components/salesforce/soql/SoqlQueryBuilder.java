package org.talend.components.salesforce.soql;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Builds the SOQL query that reads the given fields of a module.
 */
@RequiredArgsConstructor
public class SoqlQueryBuilder {

    private final List<String> fieldNames;

    private final String moduleName;

    /**
     * Names are joined as given, unquoted: [Id, Name] and Account give "SELECT Id, Name FROM
     * Account".
     */
    public String buildSoqlQuery() {
        return "SELECT " + String.join(", ", fieldNames) + " FROM " + moduleName;
    }
}
