// Stand-in for the maker's writer Result: counts of one writer.
package org.talend.components.api.component.runtime;

import java.io.Serializable;

/**
 * Holds one writer's uId and its total, success and reject counts, which ComponentJob.run copies
 * out.
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    public String uId;

    public int totalCount;

    public int successCount;

    public int rejectCount;

    public Result(final String uId, final int totalCount, final int successCount, final int rejectCount) {
        this.uId = uId;
        this.totalCount = totalCount;
        this.successCount = successCount;
        this.rejectCount = rejectCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getRejectCount() {
        return rejectCount;
    }
}
