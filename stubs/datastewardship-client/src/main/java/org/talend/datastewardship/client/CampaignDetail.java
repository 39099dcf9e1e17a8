// Stand-in for the maker's data stewardship client library: the definition of a campaign.
package org.talend.datastewardship.client;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CampaignDetail {

    private String name;

    private String label;

    /** RESOLUTION, ARBITRATION, MERGING or GROUPING. */
    private String type;

    private List<State> workflow = new ArrayList<>();

    private List<RecordField> fields = new ArrayList<>();

    private List<ArbitrationChoice> choices = new ArrayList<>();

    /** The labels of the workflow's states, in order. */
    public List<String> getStates() {
        final List<String> labels = new ArrayList<>();
        workflow.forEach(s -> labels.add(s.getLabel()));
        return labels;
    }

    /** The name of the state of a label, or null. */
    public String getStateName(final String label) {
        return workflow.stream().filter(s -> s.getLabel().equals(label)).map(State::getName).findFirst().orElse(null);
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class State {

        private String name;

        private String label;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RecordField {

        private String name;

        /** text, integer, decimal, boolean, date, time, timestamp. */
        private String type;

        public RecordField() {
        }

        public RecordField(final String name, final String type) {
            this.name = name;
            this.type = type;
        }
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ArbitrationChoice {

        private String name;

        private String label;
    }
}
