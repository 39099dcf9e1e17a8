// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.output;

import java.io.Serializable;

import org.talend.sdk.component.api.record.Record;

import lombok.Getter;

/** A record the database refused, with the reason. */
@Getter
public class Reject implements Serializable {

    private final String msg;

    private final Record record;

    public Reject(final String msg, final Record record) {
        this.msg = msg;
        this.record = record;
    }

    @Override
    public String toString() {
        return "Reject{msg='" + msg + "', record=" + record + "}";
    }
}
