/*
 * Holds one IAM policy ARN as a serializable configuration option shown in a single UI row; Lombok
 * generates the accessors, equality and the no-argument constructor.
 */
package org.talend.components.awsv2.common.connection;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@NoArgsConstructor
@GridLayout({@GridLayout.Row({"policyArn"})})
public class AwsIamPolicyArn implements Serializable {

  @Option
  @Documentation("Iam Policy Arn.")
  private String policyArn;
}
