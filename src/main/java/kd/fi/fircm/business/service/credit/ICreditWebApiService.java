/*
 * Declares the web-facing lookup that returns a user's credit file summary as a map, optionally
 * with its change records.
 */
package kd.fi.fircm.business.service.credit;

import java.util.Map;

public interface ICreditWebApiService {
    /**
     * 查询用户信用信息
     *
     * @param params 包含userId,isFullInfo信息
     * @return userid用户id，levelid等级id，levelname等级名称，score信用分，changerecord变动记录列表（id，changedscore分值，changetime改变时间，source来源，desc描述）
     */
    Map<String, Object> queryCreditInfoByUserId(Map<String, Object> params);
}
