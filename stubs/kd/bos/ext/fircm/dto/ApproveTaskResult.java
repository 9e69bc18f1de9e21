/*
 * Stand-in for the host's workflow extension ApproveTaskResult, not its code: one approver's
 * result at a workflow node, with the credit rules it chose.
 */
package kd.bos.ext.fircm.dto;

import java.util.List;

public class ApproveTaskResult {
    private List<Long> creditRuleIds;
    private String auditType;
    private String description;

    public ApproveTaskResult() {
    }

    public ApproveTaskResult(List<Long> creditRuleIds, String auditType, String description) {
        this.creditRuleIds = creditRuleIds;
        this.auditType = auditType;
        this.description = description;
    }

    public List<Long> getCreditRuleIds() {
        return creditRuleIds;
    }

    public void setCreditRuleIds(List<Long> creditRuleIds) {
        this.creditRuleIds = creditRuleIds;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
