// Stand-in for the maker's statistics reader: a JSON array of statistics,
// e.g. [{"key":"patternFrequencies","type":"keyValue","value":{"yyyy-MM-dd":3}}].
package org.talend.daikon.statistic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.talend.daikon.statistic.pojo.Statistic;

public final class StatisticDeserializerUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private StatisticDeserializerUtil() {
    }

    public static Statistic[] readValues(final String json) throws JsonProcessingException {
        return MAPPER.readValue(json, Statistic[].class);
    }
}
