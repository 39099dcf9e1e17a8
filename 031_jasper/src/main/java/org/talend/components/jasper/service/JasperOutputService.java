/*
 * Turns a JRXML template plus row data into a report file in one of six formats. Two entry points
 * feed one pipeline: flow records wrapped in RecordJRDataSource, or a CSV file read through
 * JRCsvDataSource. Both resolve the output path and the locale. generate then checks the template
 * and destination, compiles, fills through a row-counting wrapper and exports, all under a
 * temporary context class loader that is restored afterwards. Each failure becomes a
 * ComponentException that fail either throws or only logs, depending on the die-on-error flag;
 * when it is only logged, 0 is returned. The service also supplies the locale and encoding
 * suggestion lists.
 */
package org.talend.components.jasper.service;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRCsvDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.oasis.JROdtExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleTextReportConfiguration;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.pdf.JRPdfExporter;

import org.talend.components.jasper.common.SchemaInfo;
import org.talend.components.jasper.config.ReportType;
import org.talend.components.jasper.output.JasperOutputConfiguration;
import org.talend.components.jasper.output.RecordJRDataSource;
import org.talend.components.jasper.standalone.JasperOutputExecConfiguration;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;

@Slf4j
@Service
public class JasperOutputService implements Serializable {

    public static final String REPORT_LOCALES = "REPORT_LOCALES";

    public static final String REPORT_ENCODINGS = "REPORT_ENCODINGS";

    /**
     * Character cell size passed to the text exporter, which lays the page out as a grid of
     * characters.
     */
    private static final float TEXT_CHARACTER_WIDTH = 10f;

    private static final float TEXT_CHARACTER_HEIGHT = 20f;

    /**
     * Used when the configured CSV delimiter is null or empty.
     */
    private static final char DEFAULT_FIELD_DELIMITER = ',';

    /**
     * Transient, so it is left out when this Serializable service is serialized.
     */
    @Service
    @Setter
    private transient I18n i18n;

    /**
     * Returns the number of rows filled, or 0 when a failure is only logged. The schema check runs
     * first and only logs. The data source is built lazily inside generate, after the template and
     * destination checks pass.
     */
    public int generateReport(final JasperOutputConfiguration configuration, final List<Record> records) {
        final File jrxml = new File(configuration.getDataset().getDatastore().getJrxmlFile());
        // For example, destination "/out", file name "sales" and a type whose extension is "pdf"
        // give /out/sales.pdf.
        final File output = resolveOutput(configuration.getDestination(), configuration.getFileName(),
                configuration.getDataset().getReportType());
        warnIfSchemaMismatch(jrxml, configuration.getSchema());
        return generate(jrxml, output, () -> new RecordJRDataSource(records, configuration.getSchema()),
                resolveLocale(configuration.getDataset().isSpecifyLocale(), configuration.getDataset().getReportLocale()),
                configuration.getDataset().getReportType(), configuration.getDataset().getEncoding(),
                configuration.isDieOnError());
    }

    /**
     * The CSV source is opened eagerly, before generate runs its checks. A missing or unreadable
     * source is therefore handled here and returns 0 when the error is not fatal.
     */
    public int generateReportFromCsv(final JasperOutputExecConfiguration configuration) {
        final File jrxml = new File(configuration.getDataset().getDatastore().getJrxmlFile());
        // For example, "report.jrxml" gives the base name "report".
        final String baseName = configuration.isUseDefaultOutputName() ? baseName(jrxml) : configuration.getOutputName();
        final File output = resolveOutput(configuration.getDestination(), baseName,
                configuration.getDataset().getReportType());
        final Locale locale = resolveLocale(configuration.getDataset().isSpecifyLocale(),
                configuration.getDataset().getReportLocale());
        final JRCsvDataSource dataSource;
        try {
            dataSource = buildCsvDataSource(configuration, locale);
        } catch (final ComponentException e) {
            fail(configuration.isDieOnError(), e);
            return 0;
        }
        // The finally block closes the CSV reader whether generation succeeds, fails or only logs.
        try {
            // The supplier hands back the source that was already built rather than creating a new
            // one.
            return generate(jrxml, output, () -> dataSource, locale, configuration.getDataset().getReportType(),
                    configuration.getDataset().getEncoding(), configuration.isDieOnError());
        } finally {
            closeDataSource(dataSource);
        }
    }

    @Suggestions(REPORT_LOCALES)
    public SuggestionValues suggestReportLocales() {
        // Locales that share a language tag collapse to the first one seen, so each tag appears
        // once. The list is sorted by tag.
        final List<SuggestionValues.Item> locales = Arrays.stream(Locale.getAvailableLocales())
                .collect(Collectors.toMap(Locale::toLanguageTag,
                        locale -> new SuggestionValues.Item(locale.toLanguageTag(), locale.getDisplayName()),
                        (first, ignored) -> first))
                .values().stream().sorted(Comparator.comparing(SuggestionValues.Item::getId)).toList();
        return new SuggestionValues(true, locales);
    }

    @Suggestions(REPORT_ENCODINGS)
    public SuggestionValues suggestReportEncodings() {
        final List<SuggestionValues.Item> encodings = new ArrayList<>();
        encodings.add(new SuggestionValues.Item("ISO-8859-15", "ISO-8859-15"));
        encodings.add(new SuggestionValues.Item("UTF-8", "UTF-8"));
        return new SuggestionValues(true, encodings);
    }

    /**
     * Reports problems by throwing ComponentException rather than returning null. The caller then
     * routes the exception through fail.
     */
    private JRCsvDataSource buildCsvDataSource(final JasperOutputExecConfiguration configuration, final Locale locale) {
        final File source = new File(configuration.getSourceFile());
        if (!source.isFile()) {
            throw new ComponentException(i18n.sourceFileNotFound(source.getPath()));
        }
        try {
            // A null or blank pattern falls back to day-month-year. Parsing uses the report
            // locale, so any month names must follow that locale.
            final String csvDateFormat = configuration.getSourceDatePattern() == null
                    || configuration.getSourceDatePattern().trim().isEmpty() ? "dd-MM-yyyy"
                            : configuration.getSourceDatePattern();
            // The constructor opens the file with the dataset encoding; an IOException from it
            // becomes a cannotReadSourceFile message.
            final JRCsvDataSource dataSource = new JRCsvDataSource(source, configuration.getDataset().getEncoding());
            dataSource.setFieldDelimiter(fieldDelimiter(configuration.getFieldDelimiter()));
            dataSource.setRecordDelimiter(configuration.getRecordDelimiter());
            // Column names come from the first row, so template fields are matched by header name
            // rather than by position.
            dataSource.setUseFirstRowAsHeader(true);
            dataSource.setDateFormat(new SimpleDateFormat(csvDateFormat, locale));
            return dataSource;
        } catch (final IOException e) {
            throw new ComponentException(i18n.cannotReadSourceFile(source.getPath(), e.getMessage()), e);
        }
    }

    /**
     * Only the CSV source is closed here; any other source is left as it is.
     */
    private void closeDataSource(final JRDataSource dataSource) {
        if (dataSource instanceof JRCsvDataSource ds) {
            ds.close();
        }
    }

    /**
     * Only logs the differences and never stops generation; a template that will not load only
     * produces a warning. The method returns early when the schema is null or empty or the
     * template file is absent, since generate reports a missing template itself.
     */
    private void warnIfSchemaMismatch(final File jrxml, final List<SchemaInfo> schema) {
        if (schema == null || schema.isEmpty() || !jrxml.isFile()) {
            return;
        }
        // A schema made only of dynamic columns has no fixed names to compare.
        if (schema.stream().allMatch(column -> "id_Dynamic".equals(column.getTalendType()))) {
            return;
        }
        try {
            final JasperDesign design = JRXmlLoader.load(jrxml);
            // Blank names are dropped and insertion order is kept, so the logged sets read in
            // template order.
            final Set<String> jrxmlFields = design.getFieldsList().stream().map(JRField::getName).map(this::trimToNull)
                    .filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
            final Set<String> schemaFields = schemaFieldNames(schema);
            if (jrxmlFields.equals(schemaFields)) {
                return;
            }
            // For example, template fields {a, b, c} and schema names {b, c, d} give
            // missingInSchema [a] and unusedInJrxml [d].
            final Set<String> missingInSchema = new LinkedHashSet<>(jrxmlFields);
            missingInSchema.removeAll(schemaFields);
            final Set<String> unusedInJrxml = new LinkedHashSet<>(schemaFields);
            unusedInJrxml.removeAll(jrxmlFields);
            if (missingInSchema.size() > 0 || unusedInJrxml.size() > 0) {
                log.info(i18n.schemaFieldsMismatch(jrxml.getPath(), missingInSchema.toString(), unusedInJrxml.toString()));
            }
        } catch (final JRException e) {
            log.warn(i18n.cannotCompareSchema(jrxml.getPath(), e.getMessage()));
        }
    }

    /**
     * Compares against each column's original database column name. Null columns and blank names
     * are skipped, and duplicate names collapse in the set.
     */
    private Set<String> schemaFieldNames(final List<SchemaInfo> schema) {
        final Set<String> names = new LinkedHashSet<>();
        for (final SchemaInfo column : schema) {
            if (column == null) {
                continue;
            }
            addIfPresent(names, column.getOriginalDbColumnName());
        }
        return names;
    }

    private void addIfPresent(final Set<String> values, final String value) {
        final String normalized = trimToNull(value);
        if (normalized != null) {
            values.add(normalized);
        }
    }

    /**
     * Returns null for null, empty or whitespace-only input; otherwise it returns the trimmed
     * text.
     */
    private String trimToNull(final String value) {
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Only the first character is used, so "||" acts as '|'.
     */
    private char fieldDelimiter(final String delimiter) {
        if (delimiter == null || delimiter.isEmpty()) {
            return DEFAULT_FIELD_DELIMITER;
        }
        return delimiter.charAt(0);
    }

    /**
     * A leading dot at index 0 keeps the whole name, so ".jrxml" stays as it is, while "a.b.jrxml"
     * gives "a.b".
     */
    private String baseName(final File jrxml) {
        final String name = jrxml.getName();
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The destination is not checked here; generate creates any missing parent directories.
     */
    private File resolveOutput(final String destination, final String fileName, final ReportType type) {
        return new File(new File(destination), fileName + "." + type.getExtension());
    }

    /**
     * Defers data source creation until after the checks pass and the class loader has been
     * swapped.
     */
    @FunctionalInterface
    private interface DataSourceSupplier {

        JRDataSource get();
    }

    /**
     * Returns the number of rows the fill read. The order is: template check, destination check,
     * compile, fill, export. A ComponentException or any other RuntimeException goes through fail,
     * and the method returns 0 if fail does not throw.
     */
    private int generate(final File jrxml, final File output, final DataSourceSupplier dataSourceSupplier, final Locale locale,
            final ReportType type, final String encoding, final boolean dieOnError) {
        if (!jrxml.isFile()) {
            fail(dieOnError, new ComponentException(i18n.jrxmlNotFound(jrxml.getPath())));
            return 0;
        }
        // Taking the absolute form first means a bare relative name such as "out.pdf" still has a
        // parent directory.
        final File destinationDir = output.getAbsoluteFile().getParentFile();
        // Missing directories are created. If mkdirs fails, or the path exists but is not a
        // directory, the destination is reported as not writable.
        if (destinationDir != null && !destinationDir.isDirectory() && !destinationDir.mkdirs()) {
            fail(dieOnError, new ComponentException(i18n.destinationNotWritable(destinationDir.getPath())));
            return 0;
        }
        // Saved so that the finally block restores the caller's context loader on every path.
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            final ClassLoader componentLoader = getClass().getClassLoader();
            // Context loader backed by the platform loader that falls back to the component's own classes and resources
            final ClassLoader safeLoader = new ClassLoader(ClassLoader.getPlatformClassLoader()) {

                @Override
                protected Class<?> findClass(final String name) throws ClassNotFoundException {
                    // This runs only after the platform loader, which is asked first as the
                    // parent, fails to find the class.
                    return componentLoader.loadClass(name);
                }

                @Override
                protected URL findResource(final String name) {
                    return componentLoader.getResource(name);
                }

                @Override
                protected Enumeration<URL> findResources(final String name) throws IOException {
                    return componentLoader.getResources(name);
                }
            };
            // Compile, fill and export all run with this loader as the thread's context loader.
            Thread.currentThread().setContextClassLoader(safeLoader);
            final JasperReport report = compile(jrxml);
            // The fill is wrapped so that the returned count is the number of rows the fill
            // actually read.
            final CountingJRDataSource dataSource = new CountingJRDataSource(dataSourceSupplier.get());
            final JasperPrint print = fill(report, locale, dataSource);
            export(print, type, encoding, output);
            log.info(i18n.reportGenerated(output.getPath(), dataSource.getCount()));
            return dataSource.getCount();
        } catch (final ComponentException e) {
            fail(dieOnError, e);
            return 0;
        } catch (final RuntimeException e) {
            fail(dieOnError, new ComponentException(i18n.cannotExportReport(output.getPath(), e.getMessage()), e));
            return 0;
        } finally {
            // Restored even when fail rethrows the exception.
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * Loading and compiling report separately: XML load errors produce a load message, and errors
     * in JasperCompileManager produce a compile message.
     */
    private JasperReport compile(final File jrxml) {
        final JasperDesign design;
        try {
            design = JRXmlLoader.load(jrxml);
        } catch (final JRException e) {
            throw new ComponentException(i18n.cannotLoadTemplate(jrxml.getPath(), e.getMessage()), e);
        }
        try {
            return JasperCompileManager.compileReport(design);
        } catch (final JRException e) {
            throw new ComponentException(i18n.cannotCompileTemplate(jrxml.getPath(), e.getMessage()), e);
        }
    }

    /**
     * Only REPORT_LOCALE is passed, so locale-dependent formatting in the template follows the
     * resolved locale.
     */
    private JasperPrint fill(final JasperReport report, final Locale locale, final JRDataSource dataSource) {
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put(JRParameter.REPORT_LOCALE, locale);
        try {
            return JasperFillManager.fillReport(report, parameters, dataSource);
        } catch (final JRException e) {
            throw new ComponentException(i18n.cannotFillReport(e.getMessage()), e);
        }
    }

    /**
     * Accepts underscore or hyphen forms: for example, "fr_FR" becomes "fr-FR", which is French
     * (France). When the option is off or the value is null or blank, the JVM default locale is
     * used.
     */
    private Locale resolveLocale(final boolean specifyLocale, final String reportLocale) {
        if (specifyLocale && reportLocale != null && !reportLocale.trim().isEmpty()) {
            return Locale.forLanguageTag(reportLocale.replace('_', '-'));
        }
        return Locale.getDefault();
    }

    private void export(final JasperPrint print, final ReportType type, final String encoding, final File output) {
        try {
            // HTML, RTF and TXT are written through writers in the configured encoding; PDF, XLSX
            // and ODT are written to output streams without one.
            switch (type) {
            case HTML:
                exportHtml(print, output, encoding);
                break;
            case PDF:
                exportPdf(print, output);
                break;
            case XLSX:
                exportXlsx(print, output);
                break;
            case ODT:
                exportOdt(print, output);
                break;
            case RTF:
                exportRtf(print, output, encoding);
                break;
            case TXT:
                exportText(print, output, encoding);
                break;
            default:
                throw new ComponentException(i18n.unsupportedReportType(String.valueOf(type)));
            }
        } catch (final ComponentException e) {
            throw e;
        } catch (final JRException e) {
            // JRException is wrapped with the output path so the message shows which file could
            // not be written.
            throw new ComponentException(i18n.cannotExportReport(output.getPath(), e.getMessage()), e);
        }
    }

    private void exportHtml(final JasperPrint print, final File output, final String encoding) throws JRException {
        final HtmlExporter exporter = new HtmlExporter();
        exporter.setExporterInput(new SimpleExporterInput(print));
        // Writes the HTML in the configured encoding.
        final SimpleHtmlExporterOutput out = new SimpleHtmlExporterOutput(output, encoding);
        exporter.setExporterOutput(out);
        exporter.exportReport();
    }

    private void exportPdf(final JasperPrint print, final File output) throws JRException {
        final JRPdfExporter exporter = new JRPdfExporter();
        exporter.setExporterInput(new SimpleExporterInput(print));
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(output));
        exporter.exportReport();
    }

    private void exportXlsx(final JasperPrint print, final File output) throws JRException {
        final JRXlsxExporter exporter = new JRXlsxExporter();
        exporter.setExporterInput(new SimpleExporterInput(print));
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(output));
        exporter.exportReport();
    }

    private void exportOdt(final JasperPrint print, final File output) throws JRException {
        final JROdtExporter exporter = new JROdtExporter();
        exporter.setExporterInput(new SimpleExporterInput(print));
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(output));
        exporter.exportReport();
    }

    private void exportRtf(final JasperPrint print, final File output, final String encoding) throws JRException {
        final JRRtfExporter exporter = new JRRtfExporter();
        exporter.setExporterInput(new SimpleExporterInput(print));
        exporter.setExporterOutput(new SimpleWriterExporterOutput(output, encoding));
        exporter.exportReport();
    }

    private void exportText(final JasperPrint print, final File output, final String encoding) throws JRException {
        final JRTextExporter exporter = new JRTextExporter();
        exporter.setExporterInput(new SimpleExporterInput(print));
        exporter.setExporterOutput(new SimpleWriterExporterOutput(output, encoding));
        // Each character cell covers 10 by 20 points of the page layout.
        final SimpleTextReportConfiguration reportConfig = new SimpleTextReportConfiguration();
        reportConfig.setCharWidth(TEXT_CHARACTER_WIDTH);
        reportConfig.setCharHeight(TEXT_CHARACTER_HEIGHT);
        exporter.setConfiguration(reportConfig);
        exporter.exportReport();
    }

    /**
     * Throws when dieOnError is set; otherwise it logs the message with its stack trace and the
     * caller returns 0.
     */
    private void fail(final boolean dieOnError, final ComponentException exception) {
        if (dieOnError) {
            throw exception;
        }
        log.error(exception.getMessage(), exception);
    }

    /**
     * Counts rows as the fill engine advances. Only a true result from next increments the count,
     * so the final false is never counted.
     */
    private static final class CountingJRDataSource implements JRDataSource {

        private final JRDataSource delegate;

        /**
         * Read through getCount after fillReport returns.
         */
        private int count;

        private CountingJRDataSource(final JRDataSource delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean next() throws JRException {
            final boolean hasNext = delegate.next();
            if (hasNext) {
                count++;
            }
            return hasNext;
        }

        @Override
        public Object getFieldValue(final JRField field) throws JRException {
            return delegate.getFieldValue(field);
        }

        private int getCount() {
            return count;
        }
    }
}
