/*
 * Classifies a data change by risk: read-only, write needing approval, or write allowed; both
 * helpers derive their flags from that level.
 */
package com.mivelor.server.agent.core.profile;

/**
 * 数据修改风险等级
 */
public enum MutationRisk {
    /** 只读，无修改风险（SELECT） */
    READ_ONLY,

    /** 写操作，需要审批 */
    APPROVAL_REQUIRED,

    /** 写操作，允许直接执行 */
    WRITE_ALLOWED;

    /** 是否涉及数据写入 */
    public boolean isWriteOperation() {
        return this == APPROVAL_REQUIRED || this == WRITE_ALLOWED;
    }

    /** 是否需要审批 */
    public boolean requiresApproval() {
        return this == APPROVAL_REQUIRED;
    }
}
