/*
 * Describes one assume-role session tag as a key, a value and a transitive flag; Lombok supplies
 * the accessors, equality and both constructors.
 */
package org.talend.components.awsv2.common.connection;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Documentation("Represents a tag used for Assume Role sessions in AWS.")
public class AwsStsTag implements Serializable {
  @Option
  @Documentation("Tag Key.")
  private String tagKey;

  @Option
  @Documentation("Tag Value.")
  private String tagValue;

  /**
   * Defaults to false, so a tag is not transitive unless it is set.
   */
  @Option
  @Documentation("Is the tag transitive across role sessions.")
  private boolean tagTransitive;
}
