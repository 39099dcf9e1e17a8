package org.talend.components.awsv2.common.service;

import java.util.ArrayList;
import java.util.List;

import org.talend.sdk.component.api.service.completion.SuggestionValues;

import software.amazon.awssdk.regions.Region;

/** UI actions shared by the AWS connectors. */
public class CommonUIAction {

    /** "DEFAULT" (the region provider chain) followed by every region id the SDK knows, sorted. */
    public SuggestionValues suggestionRegions() {
        List<SuggestionValues.Item> items = new ArrayList<>();
        // DEFAULT goes first and stays out of the sort. getAssumeRoleCredentialsProvider maps it
        // to the default region instead of passing it to Region.of.
        items.add(new SuggestionValues.Item("DEFAULT", "DEFAULT"));
        Region.regions().stream().map(Region::id).sorted()
                .forEach(id -> items.add(new SuggestionValues.Item(id, id)));
        return new SuggestionValues(true, items);
    }
}
