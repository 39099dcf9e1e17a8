/*
 * Checks how DSLProcessorConverter turns a TQL interpreter result into records.
 */
package org.talend.components.tckdsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.runtime.record.RecordBuilderFactoryImpl;

class DSLProcessorConverterTest {

    private final RecordBuilderFactory factory = new RecordBuilderFactoryImpl("test");

    @Test
    void flattensCollectionsAndWrapsValuesButRefusesOtherTypes() {
        // A list holding a nested list flattens to three records, one per leaf value: "a", 2 and
        // true. Each value is stored under FIELD_NAME.
        final DSLProcessorResult result = DSLProcessorConverter.convertFromTqlInterpreter(List.of("a", List.of(2, true)), factory);
        assertTrue(result.isMultiRecordsOutput());
        assertEquals(3, result.getOutputRecords().size());
        assertEquals("a", result.getOutputRecords().get(0).getString(DSLProcessorConverter.FIELD_NAME));
        assertEquals(2, result.getOutputRecords().get(1).getInt(DSLProcessorConverter.FIELD_NAME));
        // A null result gives a single record with no fields.
        assertTrue(DSLProcessorConverter.convertFromTqlInterpreter(null, factory).getOutputRecord().getSchema().getEntries().isEmpty());
        // A type the converter does not handle fails, and the message names its simple class name.
        final DSLProcessorException e = assertThrows(DSLProcessorException.class,
                () -> DSLProcessorConverter.convertFromTqlInterpreter(BigDecimal.ONE, factory));
        assertEquals("The result type 'BigDecimal' cannot be turned into a record.", e.getMessage());
    }
}
