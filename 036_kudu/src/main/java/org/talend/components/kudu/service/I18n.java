/*
 * Provides localized messages for the Kudu components. The component framework implements this
 * interface, and each method returns its message with the arguments inserted.
 */
package org.talend.components.kudu.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18n {

    String infoInputInitializes();

    String infoInputReleases();

    String infoOpeningTable(String tableName);

    String exceptionTableNotExist(String tableName);

    String infoOpenedTable(String tableName);

    String infoBuildingScanner(String tableName);

    String infoBuiltScanner(String tableName);

    String errorCantRetrieveRecords();

    /**
     * Takes the number of rows read so far and the table's name.
     */
    String infoScannerIteration(int rows, String tableName);

    /**
     * Both arguments are strings; the second describes the records that were not written.
     */
    String warnTableWasntOpen(String tableName, String records);

    String warnRecordDuringTheRelease(String record);

    String errorCantIdentifyRejectedRecord(String key);

    String errorRejectedRow(String record);

    String exceptionIncorrectOutputAction(String action);

    String errorCantConvertRecordToKudu(String recordType, String kuduType);

    String errorCantConnect();

    String okConnection();

    String errorMasterAddressesEmpty();
}
