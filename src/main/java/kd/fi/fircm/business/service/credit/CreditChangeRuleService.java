/*
 * Declares the credit-rule lookups: the limits on how far a credit score may move in one change, a
 * way to create those limits when none exist, and the level-change rule sets for common cases,
 * withdrawals, system-type breaches, quality checks and overdue payments, the last ordered by
 * overdue count descending.
 */
package kd.fi.fircm.business.service.credit;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface CreditChangeRuleService {
    /**
     * 获取信用分变动最大变动范围
     *
     * @return
     */
    Map<String, BigDecimal> getScoreChangedLimit();

    /**
     * 判断是否存在信用分的变动上下限，如果没有，则进行初始化
     *
     * @return
     */
    boolean initScoreChangedLimitIfNotExist();

    /**
     * 获取通用换级规则
     *
     * @return
     */
    DynamicObject[] getCommonRule();

    /**
     * 获取提现换级规则
     *
     * @return
     */
    DynamicObject[] getCreditByWithdrawal();

    /**
     * 获取系统类违约规则集合
     *
     * @return
     */
    DynamicObjectCollection getCreditByBreakRule();

    /**
     * 获取质检换级规则
     *
     * @return
     */
    DynamicObject[] getCreditByQuality();

    /**
     * 获取打款超期换级规则，按超期数降序
     *
     * @return
     */
    DynamicObjectCollection getCreditByImage();
}
