/*
 * Holds shared string constants for the rule components: a service base URL and rule-list path,
 * Maven packaging values, output flow names, and log message templates. The private constructor
 * generated by Lombok keeps the class from being instantiated.
 */
package org.talend.components.dataqualityrule.service;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DQRuleConstant {

    public static final String BASEURL = "https://tenant.example";
    public static final String METHOD_TYPE = "GET";
    public static final String PATH_RULE_LIST = "/api/data-governance/data-quality-rules/runtime-rules";
    public static final String REJECT_INVALID_COLUMN = "INVALID_STATUS";
    public static final String TALEND_LIBRARY_PATH = "talend.library.path";
    public final static String POM_VERSION = "4.0.0";
    public final static String DEFAULT_ENCODING = "UTF-8";
    public final static String PACKAGING_JAR = "jar";
    public final static String PACKAGING_POM = "pom";
    public final static String MVN_PROTOCOL = "mvn:";
    public static final String SEPARATOR = "/";
    public static final String RULE_GROUP_ID = "org.talend.libraries";
    /**
     * Combined with the rule version as "qlikrules-<version>.jar" when DQRuleAttachmentService
     * names the jar.
     */
    public static final String MAVEN_JAR_NAME = "qlikrules";
    public static final String MAVEN_JAR_VERSION ="1.0.0";
    public static final String REJECT_FLOW_NAME = "reject";
    public static final String NA_FLOW_NAME = "Not_Applicable";
    public static final String VALID_FLOW_NAME = "__default__";
    public static final String HEALTH_CHECK = "dataStroeHealthCheck";
    public static final String PARAMETER_TAG_NAME= "Etag";
    /**
     * The {} is an SLF4J placeholder filled by the logger's argument.
     */
    public static final String CAN_NOT_DELETE_FILE = "can not delete file {}";

}
