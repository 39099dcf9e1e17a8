// Stand-in for the BI server REST model type PaginationType (a JSON-B bean): only the members the connector reads or sets.
package com.vallalor.rest.model;

import java.math.BigInteger;

public class PaginationType {

    private BigInteger totalAvailable;

    public BigInteger getTotalAvailable() {
        return totalAvailable;
    }

    public void setTotalAvailable(final BigInteger totalAvailable) {
        this.totalAvailable = totalAvailable;
    }
}
