package kd.fi.fircm.enums;

/**
 * 信用分变更来源: the modifysource of a credit change log. "0" is left to the first log of a new
 * credit file.
 */
public enum ModifySourceEnum {
    AUDIT("1"), // 单据审批
    OVERDUE_IMAGE("2"), // 影像超期
    SSC_QUALITY_TASK("3"), // 质检任务
    CREDIT_APPEAL("4"); // 信用申诉

    private final String value;

    ModifySourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否为已知的变更来源
     */
    public static boolean isInclude(String value) {
        for (ModifySourceEnum source : values()) {
            if (source.value.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
