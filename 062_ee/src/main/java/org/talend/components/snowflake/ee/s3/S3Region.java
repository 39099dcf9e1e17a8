/*
 * Lists the AWS regions offered for the S3 stage, each paired with its lower-case region id, which
 * getValue returns. Each constant name is its id upper-cased with hyphens turned into underscores.
 */
package org.talend.components.snowflake.ee.s3;

/** AWS regions of the S3 storage, with their region ids. */
public enum S3Region {
    US_EAST_1("us-east-1"),
    US_EAST_2("us-east-2"),
    US_WEST_1("us-west-1"),
    US_WEST_2("us-west-2"),
    CA_CENTRAL_1("ca-central-1"),
    EU_WEST_1("eu-west-1"),
    EU_WEST_2("eu-west-2"),
    EU_WEST_3("eu-west-3"),
    EU_CENTRAL_1("eu-central-1"),
    EU_NORTH_1("eu-north-1"),
    AP_SOUTHEAST_1("ap-southeast-1"),
    AP_SOUTHEAST_2("ap-southeast-2"),
    AP_NORTHEAST_1("ap-northeast-1"),
    AP_NORTHEAST_2("ap-northeast-2"),
    AP_SOUTH_1("ap-south-1"),
    SA_EAST_1("sa-east-1");

    /**
     * The region id text, e.g. "eu-west-3" for EU_WEST_3.
     */
    private final String value;

    S3Region(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
