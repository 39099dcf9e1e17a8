// Stand-in for the Hyper API's HyperException: the error the stand-in engine reports.
package com.vallalor.hyperapi;

public class HyperException extends RuntimeException {

    public HyperException(final String message) {
        super(message);
    }

    public HyperException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
