/*
 * Lists the SQS queue attributes that can be chosen, each tied to the attribute name the SQS API
 * uses.
 */
package org.talend.components.sqs.standalone;

public enum QueueAttributeName {
    POLICY("Policy"),

    VISIBILITYTIMEOUT("VisibilityTimeout"),

    MAXIMUMMESSAGESIZE("MaximumMessageSize"),

    MESSAGERETENTIONPERIOD("MessageRetentionPeriod"),

    APPROXIMATENUMBEROFMESSAGES("ApproximateNumberOfMessages"),

    APPROXIMATENUMBEROFMESSAGESNOTVISIBLE("ApproximateNumberOfMessagesNotVisible"),

    CREATEDTIMESTAMP("CreatedTimestamp"),

    LASTMODIFIEDTIMESTAMP("LastModifiedTimestamp"),

    QUEUEARN("QueueArn"),

    APPROXIMATENUMBEROFMESSAGESDELAYED("ApproximateNumberOfMessagesDelayed"),

    DELAYSECONDS("DelaySeconds"),

    RECEIVEMESSAGEWAITTIMESECONDS("ReceiveMessageWaitTimeSeconds"),

    REDRIVEPOLICY("RedrivePolicy"),

    FIFOQUEUE("FifoQueue"),

    CONTENTBASEDDEDUPLICATION("ContentBasedDeduplication"),

    KMSMASTERKEYID("KmsMasterKeyId"),

    KMSDATAKEYREUSEPERIODSECONDS("KmsDataKeyReusePeriodSeconds"),

    DEDUPLICATIONSCOPE("DeduplicationScope"),

    FIFOTHROUGHPUTLIMIT("FifoThroughputLimit"),

    REDRIVEALLOWPOLICY("RedriveAllowPolicy"),

    SQSMANAGEDSSEENABLED("SqsManagedSseEnabled");

    /**
     * API name of the attribute, fixed per constant.
     */
    private final String value;

    QueueAttributeName(String value) {
        this.value = value;
    }

    /**
     * Returns the API spelling rather than the constant name, e.g. VISIBILITYTIMEOUT.toString()
     * gives "VisibilityTimeout" while name() still gives "VISIBILITYTIMEOUT", so converting back
     * with valueOf needs the constant name, not this text.
     */
    @Override
    public String toString() {
        return value;
    }
}
