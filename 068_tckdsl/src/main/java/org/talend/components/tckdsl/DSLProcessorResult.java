/*
 * Holds either one record or a list of records, and isMultiRecordsOutput tells them apart only by
 * whether outputRecord is null.
 */
package org.talend.components.tckdsl;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.record.Record;

@Getter
@NoArgsConstructor
public class DSLProcessorResult {

    /**
     * A fresh result counts as multi-record even while its list is empty.
     */
    public boolean isMultiRecordsOutput() {
        return outputRecord == null;
    }

    private Record outputRecord;

    private List<Record> outputRecords = new ArrayList<>();


    protected void setOutputRecord(Record input) {
        this.outputRecord = input;
    }

    protected void addOutputRecords(Record input) {
        this.outputRecords.add(input);
    }
}
