/*
 * Answers a credit-info request given as a parameter map. Both userId and isFullInfo must be
 * present and parseable, otherwise a KDBizException names the bad key. The user's non-deleted
 * credit file is then queried and flattened into userid, levelid, levelname and score. When
 * isFullInfo is true, the user's modify-log rows are read through a DataSet and added under
 * changerecord. A user with no file gets an empty map.
 */
package kd.fi.fircm.business.service.credit.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fircm.business.service.credit.ICreditWebApiService;

public class CreditWebApiServiceImpl implements ICreditWebApiService {
    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(CreditWebApiServiceImpl.class);

    @Override
    public Map<String, Object> queryCreditInfoByUserId(Map<String, Object> params) {
        // Both parameters are read before the file query, so a missing isFullInfo fails even for a
        // user who has no file.
        Long userId = getRequestParam(params, "userId", Long.class);
        Boolean isFullInfo = getRequestParam(params, "isFullInfo", Boolean.class);

        DynamicObject creditFile = getCreditFile(userId);
        if (creditFile == null) {
            return new HashMap<>(0);
        }

        Map<String, Object> creditInfoMap = new HashMap<>(10);
        buildCreditFileInfo(creditInfoMap, creditFile);
        // isFullInfo is never null here, because getRequestParam throws for a missing value.
        if (isFullInfo) {
            buildCreditLogInfo(userId, creditInfoMap);
        }

        return creditInfoMap;
    }

    /**
     * 验证请求参数是否完整
     *
     * @param params
     * @param key
     * @return
     */
    private <T> T getRequestParam(Map<String, Object> params, String key, Class clazz) {
        // The value is parsed from its toString form, so the number 5 and the text "5" both give
        // 5L.
        Object obj = params.get(key);

        if (obj != null) {
            String objStr = obj.toString();

            // Long.valueOf rejects text such as "12a" or " 5" with a NumberFormatException, which
            // is rethrown as a type-error KDBizException naming the key.
            try {
                if (Long.class.equals(clazz)) {
                    return (T) Long.valueOf(objStr);
                } else {
                    // Any class other than Long is parsed as Boolean. Boolean.valueOf never throws,
                    // and any text other than "true" (ignoring case) gives false.
                    return (T) Boolean.valueOf(objStr);
                }
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s参数类型异常",
                        "CreditWebApiServiceImpl_1", "fi-fircm-business"), key));
            }
        } else {
            // A missing or null value is rejected with a KDBizException whose localized message
            // names the key.
            throw new KDBizException(String.format(ResManager.loadKDString("%s参数不能为空",
                    "CreditWebApiServiceImpl_0", "fi-fircm-business"), key));
        }
    }

    /**
     * 解析基本信用信息
     *
     * @param creditInfoMap
     * @param creditFile
     */
    private void buildCreditFileInfo(Map<String, Object> creditInfoMap, DynamicObject creditFile) {
        // The keys read here must match the dotted field names selected in getCreditFile.
        creditInfoMap.put("userid", creditFile.get("user.id"));
        creditInfoMap.put("levelid", creditFile.get("creditlevel.id"));
        creditInfoMap.put("levelname", creditFile.get("creditlevel.name"));
        creditInfoMap.put("score", creditFile.get("creditvalue"));
    }


    /**
     * 查询信用档案
     *
     * @param userId
     * @return
     */
    private DynamicObject getCreditFile(Long userId) {
        QFilter filter = new QFilter("user", QFilter.equals, userId);
        QFilter statusFilter = new QFilter("status", QFilter.not_equals, 'D');

        QFilter[] filters = new QFilter[]{filter, statusFilter};

        // Returns plain row data holding only the four selected fields, or null when no file
        // matches.
        return QueryServiceHelper.queryOne("task_creditfiles",
                "user.id,creditlevel.id,creditlevel.name,creditvalue", filters);
    }

    /**
     * 解析日志信息
     *
     * @param userId
     * @param creditInfoMap
     */
    private void buildCreditLogInfo(Long userId, Map<String, Object> creditInfoMap) {
        // Built from the class's toString form plus the method name, and used as the DataSet query
        // key.
        String algoKey = CreditWebApiServiceImpl.class + ".buildCreditLogInfo()";

        // Log entries are matched by raiser rather than by user, and deleted entries are skipped.
        QFilter filter = new QFilter("raiser", QFilter.equals, userId);
        QFilter statusFilter = new QFilter("status", QFilter.not_equals, 'D');

        QFilter[] filters = new QFilter[]{filter, statusFilter};

        String selectFields = "id,changedscore,modifydate,modifysource,description";
        List<Map<String, Object>> creditLogInfoList = new ArrayList<>();
        // No sort order is passed, so records come in whatever order the query returns;
        // try-with-resources closes the DataSet even when reading fails.
        try (DataSet creditLog = QueryServiceHelper.queryDataSet(algoKey, "task_creditmodifylog",
                selectFields, filters, null)) {
            while (creditLog.hasNext()) {
                Row row = creditLog.next();
                Map<String, Object> logInfo = new HashMap<>();
                logInfo.put("id", row.get("id"));
                logInfo.put("changedscore", row.get("changedscore"));
                // Field names are renamed for the response: modifydate becomes changetime,
                // modifysource becomes source and description becomes desc.
                logInfo.put("changetime", row.get("modifydate"));
                logInfo.put("source", row.get("modifysource"));
                logInfo.put("desc", row.get("description"));

                creditLogInfoList.add(logInfo);
            }
        }

        // With no log rows, the changerecord key is left out entirely, so callers must treat its
        // absence as an empty history.
        if (!CollectionUtils.isEmpty(creditLogInfoList)) {
            creditInfoMap.put("changerecord", creditLogInfoList);
        }
    }
}
