/*
 * Holds the settings for assuming a role before S3 access: the role ARN and session name, both
 * required, and a session duration that setupProperties sets to one hour. Its single main form
 * lists the three in separate rows, and S3Properties shows it only while its assumeRole box is
 * ticked.
 */
package org.talend.components.snowflake.ee.s3;

import org.talend.daikon.properties.PropertiesImpl;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;

/** The role to assume for S3 access: its ARN, session name and session duration in seconds. */
public class AssumeRoleProperties extends PropertiesImpl {

    private static final long serialVersionUID = 1L;

    /**
     * 3600 seconds, that is one hour, used whenever no other duration is entered.
     */
    public static final int DEFAULT_SESSION_DURATION = 3600;

    public Property<String> roleArn = PropertyFactory.newString("roleArn").setRequired();

    public Property<String> roleSessionName = PropertyFactory.newString("roleSessionName").setRequired();

    public Property<Integer> sessionDuration = PropertyFactory.newInteger("sessionDuration");

    public AssumeRoleProperties(final String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();
        sessionDuration.setValue(DEFAULT_SESSION_DURATION);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        Form.create(this, Form.MAIN).addRow(roleArn).addRow(roleSessionName).addRow(sessionDuration);
    }
}
