/*
 * Runs the Jasper Output and OutputExec components and the Jasper suggestion actions through an
 * in-process Host, rendering the people.jrxml template into a per-test temporary folder. props
 * builds each run's configuration from the template path and that folder, plus overriding
 * key/value pairs. nbLine reads the NB_LINE count a run publishes, and pdfText extracts the text
 * of the single PDF page so assertPeople can check the three people's values. The tests cover
 * mapping by database column name, CSV input with default settings, the dynamic column, error
 * handling and the suggestion lists.
 */
package org.talend.components.jasper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.runtime.host.Host;

class JasperTest {

    private static final String JRXML = "src/test/resources/people.jrxml";

    private final Host host = new Host();

    @TempDir
    Path dir;

    /**
     * Arguments alternate key then value; a pair repeating a default key replaces it, as the error
     * test does with jrxmlFile.
     */
    private Map<String, String> props(final String... pairs) {
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.dataset.datastore.jrxmlFile", JRXML);
        props.put("configuration.destination", dir.toString());
        for (int i = 0; i < pairs.length; i += 2) {
            props.put(pairs[i], pairs[i + 1]);
        }
        return props;
    }

    private static Object nbLine(final Map<String, List<Object>> out) {
        // The first entry of the $variables output holds the run's global variables; NB_LINE is
        // compared against an int by the tests.
        return ((Map<?, ?>) out.get("$variables").get(0)).get("NB_LINE");
    }

    private static String pdfText(final Path pdf) throws Exception {
        final PdfReader reader = new PdfReader(pdf.toString());
        try {
            // The report must fit on one page, and only that page's text is returned.
            assertEquals(1, reader.getNumberOfPages());
            return new PdfTextExtractor(reader).getTextFromPage(1);
        } finally {
            // Closed in finally, so the reader is released even when the page-count assertion
            // fails.
            reader.close();
        }
    }

    private static void assertPeople(final String text) {
        // AGE is printed as $F{AGE} + 1, so the Integer field was really typed; JOINED as yyyy-MM-dd
        for (final String expected : List.of("People", "Ada Lovelace", "37", "2015-12-10", "Alan Turing", "42",
                "2012-06-23", "Grace Hopper", "86", "2006-12-09")) {
            // The failure message carries the whole extracted text to show what was rendered
            // instead.
            assertTrue(text.contains(expected), expected + " missing in " + text);
        }
    }

    @Test
    void outputRendersRecordsThroughTheSchemaMapping() throws Exception {
        // Each schema entry maps a record field (label) to the report field named in
        // originalDbColumnName, e.g. name to NAME, so the lowercase input fields reach the
        // template's uppercase fields.
        final Map<String, List<Object>> out = host.run("Jasper/Output", props("configuration.dataset.reportType", "PDF",
                "configuration.fileName", "processed",
                "configuration.schema[0].label", "name", "configuration.schema[0].originalDbColumnName", "NAME",
                "configuration.schema[1].label", "age", "configuration.schema[1].originalDbColumnName", "AGE",
                "configuration.schema[2].label", "joined", "configuration.schema[2].originalDbColumnName", "JOINED"),
                host.records(new InputStreamReader(getClass().getResourceAsStream("/people.json"), StandardCharsets.UTF_8)));
        // One line per input record: three people.
        assertEquals(3, nbLine(out));
        // fileName "processed" plus the report type's extension gives processed.pdf in the
        // destination.
        assertPeople(pdfText(dir.resolve("processed.pdf")));
    }

    @Test
    void outputExecRendersCsvWithDefaultDelimitersAndName() throws Exception {
        // Without fileName the output takes the source file's base name, people.csv giving
        // people.pdf, and the CSV is parsed with the default delimiters.
        final Map<String, List<Object>> out = host.run("Jasper/OutputExec", props("configuration.dataset.reportType", "PDF",
                "configuration.sourceFile", "src/test/resources/people.csv"), null);
        assertEquals(3, nbLine(out));
        assertPeople(pdfText(dir.resolve("people.pdf")));
    }

    @Test
    void dynamicColumnResolvesFieldsByNameAndParsesDatesWithItsPattern() throws Exception {
        // A single id_Dynamic column without label matches record fields to report fields by name.
        // Its pattern parses JOINED, so "10/12/2015" prints as 2015-12-10, and the string AGE "36"
        // prints as 37.
        final Map<String, List<Object>> out = host.run("Jasper/Output", props("configuration.dataset.reportType", "TXT",
                "configuration.schema[0].talendType", "id_Dynamic", "configuration.schema[0].pattern", "dd/MM/yyyy"),
                host.records(new StringReader("[{\"NAME\":\"Ada Lovelace\",\"AGE\":\"36\",\"JOINED\":\"10/12/2015\"}]")));
        // One record in, one line counted.
        assertEquals(1, nbLine(out));
        // No fileName is given, so the default name out is used; the TXT output is read as
        // ISO-8859-1.
        final String text = Files.readString(dir.resolve("out.txt"), StandardCharsets.ISO_8859_1);
        assertTrue(text.matches("(?s).*Ada Lovelace\\s+37\\s+2015-12-10.*"), text);

        // without any schema the fields are read by their name too
        host.run("Jasper/Output", props("configuration.dataset.reportType", "TXT", "configuration.fileName", "plain"),
                host.records(new StringReader("[{\"NAME\":\"Alan Turing\",\"AGE\":41,\"JOINED\":\"2012-06-23T12:00:00Z\"}]")));
        final String plain = Files.readString(dir.resolve("plain.txt"), StandardCharsets.ISO_8859_1);
        // AGE 41 arrives as a JSON number and prints as 42, and the instant 2012-06-23T12:00:00Z
        // prints as its date 2012-06-23.
        assertTrue(plain.matches("(?s).*Alan Turing\\s+42\\s+2012-06-23.*"), plain);
    }

    @Test
    void errorsStopTheJobOrAreLoggedWithZeroLines() {
        // A missing template stops the job with a ComponentException, even with no records to
        // write, and the message names the file.
        final ComponentException error = assertThrows(ComponentException.class, () -> host.run("Jasper/Output",
                props("configuration.dataset.datastore.jrxmlFile", "missing.jrxml"), List.of()));
        assertTrue(error.getMessage().contains("missing.jrxml"), error.getMessage());

        // With dieOnError false, a missing source file is not thrown: the run ends with zero lines
        // and writes no report.
        final Map<String, List<Object>> out = host.run("Jasper/OutputExec", props("configuration.sourceFile", "missing.csv",
                "configuration.dieOnError", "false"), null);
        assertEquals(0, nbLine(out));
        assertFalse(Files.exists(dir.resolve("people.html")));
    }

    @Test
    void suggestsSortedLocalesAndTheTwoEncodings() {
        // The encoding list holds exactly two ids, in this order.
        final SuggestionValues encodings = (SuggestionValues) host.action("Jasper", "suggestions", "REPORT_ENCODINGS", Map.of(), null);
        assertEquals(List.of("ISO-8859-15", "UTF-8"), encodings.getItems().stream().map(SuggestionValues.Item::getId).toList());
        final List<String> locales = ((SuggestionValues) host.action("Jasper", "suggestions", "REPORT_LOCALES", Map.of(), null))
                .getItems().stream().map(SuggestionValues.Item::getId).toList();
        assertTrue(locales.contains("en-US") && locales.contains("fr-FR"));
        // Sorting and removing duplicates must leave the list unchanged, so the locales come
        // sorted and without repeats.
        assertEquals(locales.stream().sorted().distinct().toList(), locales);
    }
}
