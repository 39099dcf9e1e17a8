package org.talend.components.datastewardship.common;

/**
 * The kinds of campaign, named as the server names them: a task of a RESOLUTION campaign holds one record to correct,
 * of an ARBITRATION campaign one record to choose an arbitration for, of a MERGING campaign the source records of a
 * group and their golden record, of a GROUPING campaign the records of a group to confirm.
 */
public enum CampaignType {
    /**
     * TdsUtils compares these constants by identity to choose the TDS_* columns and how each task
     * becomes rows.
     */
    RESOLUTION,
    ARBITRATION,
    MERGING,
    GROUPING
}
