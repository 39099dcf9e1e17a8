package org.talend.components.jasper.config;

/**
 * Supported output formats when exporting a filled Jasper report.
 */
public enum ReportType {
    /**
     * Each constant carries the file extension appended to the output file name.
     */
    HTML("html"),
    PDF("pdf"),
    XLSX("xlsx"),
    RTF("rtf"),
    TXT("txt"),
    ODT("odt");

    private final String extension;

    ReportType(final String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
