package kd.fi.fircm.enums;

/**
 * 基础资料控制策略: the ctrlstrategy of a credit setting.
 */
public enum CtrlStrategyEnum {
    ALLOCATION_STEP_BY_STEP("1"), // 逐级分配
    ALLOCATION_FREE("2"), // 自由分配
    GLOBAL_SHARED("5"), // 全局共享
    GLOBAL_SHARED_SCOPE("6"), // 管控范围内共享
    PRIVATIZATION("7"); // 私有

    private final String value;

    CtrlStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
