// Stand-in for the maker's statistics POJO: one named statistic of a column.
package org.talend.daikon.statistic.pojo;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = KeyValueStatistic.class)
@JsonSubTypes(@JsonSubTypes.Type(value = KeyValueStatistic.class, name = "keyValue"))
public abstract class Statistic<V extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }
}
