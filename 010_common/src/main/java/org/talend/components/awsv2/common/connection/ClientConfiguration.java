/*
 * Pairs one client setting from ClientParameter with its value, which is kept as text whatever the
 * setting; Lombok adds the accessors, equality and both constructors.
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
@Documentation("AWS Client Configuration parameters.")
public class ClientConfiguration implements Serializable {

  @Option
  @Documentation("AWS Client Configuration Parameter.")
  private ClientParameter clientParameter;

  @Option
  @Documentation("Value of the Configuration Parameter.")
  private String value;

  /**
   * Copies both fields; given null it returns early, leaving both fields null as the no-argument
   * constructor does.
   */
  public ClientConfiguration(ClientConfiguration clientConfiguration) {
    if (clientConfiguration == null) {
      return;
    }
    this.clientParameter = clientConfiguration.getClientParameter();
    this.value = clientConfiguration.getValue();
  }
}
