// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18nMessage {

    String errorRedshiftUnsupportedBytes(String field);

    String errorUnsupportedType(String type, String field);

    String errorTaberDoesNotExists(String table);

    String errorVacantAccountKey();

    String errorNoRecordReceived();

    String errorDriverLoad(String driverId, String missingJars);
}
