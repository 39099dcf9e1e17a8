/*
 * Describes an Azure Blob stage location. The protocol defaults to HTTPS, and each enum choice
 * keeps its lower-case scheme text. The main form asks for account, container, SAS token and
 * folder, the advanced form for the retry count. getStorageLocation turns the folder into a name
 * prefix ending in a slash.
 */
package org.talend.components.snowflake.ee.azure;

import org.talend.daikon.properties.PropertiesImpl;
import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.properties.property.PropertyFactory;

/** Azure Blob storage of the staged files: protocol, account, container, SAS token, folder and retries. */
public class AzureProperties extends PropertiesImpl {

    private static final long serialVersionUID = 1L;

    public enum Protocol {
        HTTPS("https"),
        HTTP("http");

        /**
         * The scheme as written in a URL, e.g. "https" for HTTPS.
         */
        private final String value;

        Protocol(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public Property<Protocol> protocol = PropertyFactory.newEnum("protocol", Protocol.class);

    public Property<String> accountName = PropertyFactory.newString("accountName").setRequired();

    public Property<String> container = PropertyFactory.newString("container").setRequired();

    public Property<String> sasToken = PropertyFactory.newString("sasToken").setRequired();

    public Property<String> folder = PropertyFactory.newString("folder").setRequired();

    /**
     * No default is set here, so it stays null until a value is given.
     */
    public Property<Integer> maxErrorRetry = PropertyFactory.newInteger("maxErrorRetry");

    public AzureProperties(final String name) {
        super(name);
    }

    @Override
    public void setupProperties() {
        super.setupProperties();
        protocol.setValue(Protocol.HTTPS);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // The container is added as a column, so it sits on the same row as the account name.
        Form.create(this, Form.MAIN).addRow(protocol).addRow(accountName).addColumn(container).addRow(sasToken).addRow(folder);
        Form.create(this, Form.ADVANCED).addRow(maxErrorRetry);
    }

    /** The blob name prefix of the staged files: the folder, ending with "/". */
    public String getStorageLocation() {
        // A null folder is treated as an empty one.
        String value = folder.getValue() == null ? "" : folder.getValue();
        // An empty folder stays empty rather than becoming "/"; "loads" becomes "loads/", and
        // "loads/" is kept as is.
        return value.isEmpty() || value.endsWith("/") ? value : value + "/";
    }
}
