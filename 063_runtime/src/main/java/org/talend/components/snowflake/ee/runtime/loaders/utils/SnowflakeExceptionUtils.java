package org.talend.components.snowflake.ee.runtime.loaders.utils;

import org.apache.commons.lang3.StringUtils;
import org.talend.daikon.exception.ExceptionContext;
import org.talend.daikon.exception.TalendRuntimeException;
import org.talend.daikon.exception.error.CommonErrorCodes;

/**
 * Snowflake exceptions utils
 */
public class SnowflakeExceptionUtils {

    /**
     * Add message to an exception and return TalendRuntimeException
     *
     * @param msg
     * @param t
     * @return
     */
    public static TalendRuntimeException getTalendRuntimeException(String msg, Throwable t) {
        // The cause's message is appended only when present, so a null cause or one without a
        // message leaves msg unchanged.
        if (t != null && !StringUtils.isEmpty(t.getMessage())) {
            msg += " " + t.getMessage();
        }
        // The cause may be null; the combined text is carried in the "message" context entry.
        return new TalendRuntimeException(CommonErrorCodes.UNEXPECTED_EXCEPTION, t, ExceptionContext.build().put("message", msg));
    }

}
