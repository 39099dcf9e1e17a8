/**
 * Registers every component of this package under the Kafka family.
 */
@Components(family = "Kafka")
package org.talend.components.kafka;

import org.talend.sdk.component.api.component.Components;
