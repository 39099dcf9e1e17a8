/**
 * Callers reach this family by the name "Pulsar", for example in the health check action.
 */
@Components(family = "Pulsar")
package org.talend.components.pulsar;

import org.talend.sdk.component.api.component.Components;
