/*
 * Holds the string constants shared by the stewardship components. They are grouped in nested
 * holder classes that cannot be instantiated: response keys, record field names, HTTP header
 * names, form option values and after-variable names. The UIs group also offers null-tolerant
 * checks for the assignee marker values.
 */
package org.talend.components.stewardship.common;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class StewardshipConstants {
    public static final String REJECT_BRANCH = "reject";

    /**
     * Key names for the status, code, title, detail and meta entries, kept as constants so that
     * every lookup uses the same spelling.
     */
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class ResponseFields {
        public static final String STATUS = "status";
        public static final String CODE = "code";
        public static final String TITLE = "title";
        public static final String DETAIL = "detail";
        public static final String META = "meta";
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class Fields {
        /**
         * Common prefix of every QDS_ name below; it is only a prefix and not a field name itself.
         */
        public static final String QDS_MARKER = "QDS_";
        public static final String QDS_ID = "QDS_ID";
        public static final String QDS_STATE = "QDS_STATE";
        public static final String QDS_ASSIGNEE_ID = "QDS_ASSIGNEE_ID";
        public static final String QDS_ASSIGNEE_NAME = "QDS_ASSIGNEE_NAME";
        public static final String QDS_ASSIGNEE_EMAIL = "QDS_ASSIGNEE_EMAIL";
        public static final String QDS_CREATION = "QDS_CREATION";
        public static final String QDS_LAST_UPDATE = "QDS_LAST_UPDATE";
        public static final String QDS_LAST_UPDATED_BY_ID = "QDS_LAST_UPDATED_BY_ID";
        public static final String QDS_LAST_UPDATED_BY_NAME = "QDS_LAST_UPDATED_BY_NAME";
        public static final String QDS_LAST_UPDATED_BY_EMAIL = "QDS_LAST_UPDATED_BY_EMAIL";
        public static final String QDS_PRIORITY = "QDS_PRIORITY";
        public static final String QDS_TAGS = "QDS_TAGS";
        public static final String QDS_EXTERNAL_ID = "QDS_EXTERNAL_ID";
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class Headers {
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String QLIK_CONTEXT = "qlik-external-sprint-context";
        public static final String ACCEPT = "Accept";
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class UIs {
        /**
         * Marker values that an assignee's value is compared against. Assignee shows its custom
         * field only when the value is CUSTOM_ASSIGNEE_VALUE.
         */
        public static final String NO_ASSIGNEE_VALUE = "NO_ASSIGNEE_VALUE";
        public static final String CUSTOM_ASSIGNEE_VALUE = "CUSTOM_ASSIGNEE_VALUE";

        /**
         * The constant is the receiver of equals, so a null value returns false instead of
         * throwing.
         */
        public static boolean isCustomAssignee(final String value) {
            return CUSTOM_ASSIGNEE_VALUE.equals(value);
        }

        public static boolean isNoAssignee(final String value) {
            return NO_ASSIGNEE_VALUE.equals(value);
        }
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class AfterVariables {
        public static final String NB_LINE_DELETED = "NB_LINE_DELETED";
    }
}
