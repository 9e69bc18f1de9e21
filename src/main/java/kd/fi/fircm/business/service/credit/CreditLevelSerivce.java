package kd.fi.fircm.business.service.credit;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Credit level lookups. The score range spans from the lowest level's minvalue to the highest
 * level's maxvalue.
 */
public interface CreditLevelSerivce {
    /**
     * 查询所有等级
     *
     * @return
     */
    DynamicObject[] getAllCreditLevel();

    /**
     * 获取所有信用等级的最大、最小值范围
     *
     * @return 范围内Map集合
     */
    Map<String, Integer> getCreditScoreRange();

    /**
     * 获取指定信用分值对应的等级信息
     *
     * @param score 信用分值
     * @return 等级
     */
    DynamicObject getCreditLevel(BigDecimal score);

    /**
     * 获取默认信用等级
     *
     * @return 默认等级
     */
    DynamicObject getDefaultLevel();

    /**
     * 获取等级信息
     *
     * @param id 等级的ID
     * @return
     */
    DynamicObject getCreditLevel(Long id);
}
