// Stand-in for the studio's error reporting: logs the error.
package org.talend.commons.exception;

import org.slf4j.LoggerFactory;

public final class ExceptionHandler {

    private ExceptionHandler() {
    }

    public static void process(final Throwable error) {
        LoggerFactory.getLogger(ExceptionHandler.class).error(error.getMessage(), error);
    }
}
