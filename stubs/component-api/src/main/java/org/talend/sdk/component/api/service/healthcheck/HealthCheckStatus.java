// Stand-in for the component framework's HealthCheckStatus: only the members the connectors call.
package org.talend.sdk.component.api.service.healthcheck;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Result of a healthcheck action. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HealthCheckStatus {

    public enum Status {
        OK,
        KO
    }

    private Status status;

    private String comment;
}
