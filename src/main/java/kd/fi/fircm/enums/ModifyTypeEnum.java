package kd.fi.fircm.enums;

/**
 * 信用分变更类型: the modifytype of a credit change log. Minus points and downgrade are the
 * deductions.
 */
public enum ModifyTypeEnum {
    PLUS_POINTS("1"), // 加分
    MINUS_POINTS("2"), // 扣分
    UP_GRADE("3"), // 升级
    DOWN_GRADE("4"); // 降级

    private final String value;

    ModifyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
