/*
 * Assume-role settings of an AWS connection as a component configuration: role ARN, session name
 * and duration, external id, inline and managed policies and session tags, one per form row. The
 * copy constructor makes new lists with new row objects, so changing the copy's rows leaves the
 * source unchanged.
 */
package org.talend.components.awsv2.common.connection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@NoArgsConstructor
@GridLayout({ @GridLayout.Row({ "roleArn" }), @GridLayout.Row({ "roleSessionName" }),
        @GridLayout.Row({ "sessionDuration" }), @GridLayout.Row({ "externalId" }), @GridLayout.Row({ "policy" }),
        @GridLayout.Row({ "policyArns" }), @GridLayout.Row({ "tags" }) })
public class AwsAssumeRoleConfiguration implements Serializable {

    @Option
    @Documentation("ARN of the role to assume.")
    private String roleArn;

    @Option
    @Documentation("Name of the role session.")
    private String roleSessionName;

    // In minutes, not seconds; 60 when never set.
    @Option
    @Documentation("Session duration in minutes.")
    private int sessionDuration = 60;

    @Option
    @Documentation("External ID required by the role's trust policy.")
    private String externalId;

    @Option
    @Documentation("Inline session policy (JSON).")
    private String policy;

    @Option
    @Documentation("Managed policies for the session.")
    private List<AwsIamPolicyArn> policyArns;

    @Option
    @Documentation("Session tags.")
    private List<AwsStsTag> tags;

    // A null source gives an empty configuration; the list rows are copied one by one.
    public AwsAssumeRoleConfiguration(final AwsAssumeRoleConfiguration other) {
        // Every field keeps its default, including a sessionDuration of 60.
        if (other == null) {
            return;
        }
        this.roleArn = other.roleArn;
        this.roleSessionName = other.roleSessionName;
        this.sessionDuration = other.sessionDuration;
        this.externalId = other.externalId;
        this.policy = other.policy;
        // A null list stays null in the copy rather than becoming empty; a null row inside a list
        // throws NullPointerException.
        if (other.policyArns != null) {
            this.policyArns = new ArrayList<>();
            for (AwsIamPolicyArn arn : other.policyArns) {
                AwsIamPolicyArn copy = new AwsIamPolicyArn();
                copy.setPolicyArn(arn.getPolicyArn());
                this.policyArns.add(copy);
            }
        }
        if (other.tags != null) {
            this.tags = new ArrayList<>();
            for (AwsStsTag tag : other.tags) {
                // A tag copy carries its key, value and transitive flag.
                this.tags.add(new AwsStsTag(tag.getTagKey(), tag.getTagValue(), tag.isTagTransitive()));
            }
        }
    }
}
