package kd.fi.fircm.business.service.credit;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Looks up and creates credit files per user. Files with status D are treated as absent by the
 * lookups.
 */
public interface CreditFilesService {
    /**
     * 获取用户的信用档案
     *
     * @param userId
     * @return
     */
    DynamicObject getCreditFile(Long userId);

    /**
     * 获取用户的信用档案集
     *
     * @param userIds 用户id
     * @return
     */
    Map<Long, DynamicObject> getCreditFiles(List<Long> userIds);

    /**
     * 初始化用户的信用档案信息
     *
     * @param defaultLevel 信用等级
     * @param userId       用户ID
     * @return
     */
    DynamicObject initCreditFile(Long userId, DynamicObject defaultLevel);
}
