/*
 * Stand-in for the host's workflow extension WorkFlowAuditTypeEnum, not its code: how an approver
 * handled a workflow node.
 */
package kd.bos.ext.fircm.enums;

public enum WorkFlowAuditTypeEnum {
    APPROVE("approve", "同意"),
    REJECT("reject", "驳回"),
    TERMINATE("terminate", "终止"),
    BATCHAGREE("batchagree", "批量同意"),
    AGREEAPI("agreeapi", "接口同意");

    private final String value;
    private final String description;

    WorkFlowAuditTypeEnum(String value, String description) {
        this.value = value;
        this.description = description;
    }

    /** The type with that value, or null. */
    public static WorkFlowAuditTypeEnum getValue(String value) {
        for (WorkFlowAuditTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public String getDescription() {
        return description;
    }
}
