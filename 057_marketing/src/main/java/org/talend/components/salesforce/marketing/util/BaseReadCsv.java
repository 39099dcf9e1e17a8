/*
 * Loads a semicolon-delimited CSV resource from the classpath, parses every record at once with
 * Commons CSV, and hands the whole list to the caller's consumer. A missing resource throws
 * ComponentException, while read, parse or consumer failures are only logged.
 */
package org.talend.components.salesforce.marketing.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.talend.sdk.component.api.exception.ComponentException;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class BaseReadCsv {

    public static void readCsvFile(final String resourceName, final Consumer<List<CSVRecord>> consumer) {
       InputStream inputStream = BaseReadCsv.class.getClassLoader().getResourceAsStream(resourceName);
       if(inputStream==null){
           throw new ComponentException("Resource "+resourceName+" is missing");
       }
       // Apart from the ';' delimiter and the '#' comment marker, which skips lines that start
       // with it, all settings come from CSVFormat.DEFAULT.
       CSVFormat parserFormat = CSVFormat.DEFAULT.builder()
               .setDelimiter(';')
                .setCommentMarker('#')
                .build();

       try(InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        CSVParser csvParser = new CSVParser(reader, parserFormat);){
           List<CSVRecord> records =  csvParser.getRecords();
           // The consumer runs inside the try, so anything it throws is caught below and never
           // reaches the caller.
           consumer.accept(records);
       }catch (Exception e){
           log.error(e.getMessage(), e);
       }
    }
}
