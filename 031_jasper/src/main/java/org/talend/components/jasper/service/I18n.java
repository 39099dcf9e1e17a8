/*
 * Declares the localized messages the report service builds for its thrown errors and its log
 * lines. The component framework supplies the implementation of this @Internationalized interface.
 */
package org.talend.components.jasper.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18n {

    String jrxmlNotFound(String path);

    String sourceFileNotFound(String path);

    String cannotReadSourceFile(String path, String reason);

    String destinationNotWritable(String path);

    String cannotLoadTemplate(String path, String reason);

    String cannotCompileTemplate(String path, String reason);

    String cannotFillReport(String reason);

    String cannotExportReport(String path, String reason);

    String unsupportedReportType(String type);

    String reportGenerated(String path, int count);

    /**
     * Both field sets reach this method already rendered as strings by the caller.
     */
    String schemaFieldsMismatch(String path, String missingInSchema, String unusedInJrxml);

    String cannotCompareSchema(String path, String reason);
}
