/*
 * Declares the operations OutputProcessor delegates to one database-specific writer: beforeGroup,
 * elementListener per record and afterGroup for each group, preDestroy at teardown, plus two
 * driver-side hooks.
 */
package org.talend.components.jdbc.ee;

import java.sql.SQLException;

import org.talend.components.jdbc.output.platforms.Platform;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.record.Record;

public interface IOutputExtended {

    public Platform getPlatform();

    public void beforeGroup();

    public void elementListener(final @Input Record record) throws SQLException;

    public void afterGroup() throws SQLException;

    public void preDestroy();

    public void runAtDriver();

    public void runAtDriverOnSuccess();
}
