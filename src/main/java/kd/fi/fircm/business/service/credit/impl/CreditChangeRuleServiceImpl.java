/*
 * Reads credit-change settings and rules from their data entities. Every query is limited to
 * records whose enable flag is '1', through one shared filter. The score limit record is returned
 * as a map. When no enabled limit record exists, one can be created, taking its deduction cap from
 * the top of the credit level range given by the level service. The rule getters either load full
 * data entities or run plain queries that return rows. The overdue-payment rules come back sorted
 * by overdue count, largest first.
 */
package kd.fi.fircm.business.service.credit.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.service.credit.CreditChangeRuleService;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;

public class CreditChangeRuleServiceImpl implements CreditChangeRuleService {
    /**
     * 获取通用过滤，启用
     */
    private QFilter enableFil = new QFilter("enable", QFilter.equals, '1');

    @Override
    public Map<String, BigDecimal> getScoreChangedLimit() {
        List<QFilter> qfilters = new ArrayList<>(2);
        qfilters.add(enableFil);
        String selFields = "id,addscoreper,subscorelimit";
        DynamicObject dynObj = QueryServiceHelper.queryOne("task_creditscorelimit", selFields,
                qfilters.toArray(new QFilter[qfilters.size()]));
        // Stays empty when no enabled limit record exists, so callers must handle both keys being
        // absent; otherwise it holds the two values read from the single queried record.
        Map<String, BigDecimal> scoreLimitMap = new HashMap<>(2);
        if (dynObj != null) {
            scoreLimitMap.put("addscoreper", dynObj.getBigDecimal("addscoreper"));
            scoreLimitMap.put("subscorelimit", dynObj.getBigDecimal("subscorelimit"));
        }

        return scoreLimitMap;
    }

    @Override
    public boolean initScoreChangedLimitIfNotExist() {
        // A record is created only when no enabled one exists; the method returns true after
        // saving, and a later call finds that record and returns false without saving.
        if (!QueryServiceHelper.exists("task_creditscorelimit", new QFilter[]{enableFil})) {
            long userId = RequestContext.get().getCurrUserId();
            CreditLevelSerivce levelService = CreditLevelSerivceFactory.newInstance();
            Map<String, Integer> scoreRange = levelService.getCreditScoreRange();
            // The deduction cap is the top of the level range, e.g. levels 0–60, 60–80 and 80–100
            // give 100; the map must contain "max" because it is unboxed to int here.
            int max = scoreRange.get("max");
            Date now = new Date();
            DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("task_creditscorelimit");
            dynObj.set("creator", userId);
            dynObj.set("createtime", now);
            dynObj.set("status", "C");
            // The enable flag '1' is exactly what the exists check above tests, so later calls
            // find this record.
            dynObj.set("enable", '1');
            dynObj.set("subscorelimit", BigDecimal.valueOf(max));
            dynObj.set("modifier", userId);
            dynObj.set("modifytime", now);

            SaveServiceHelper.save(new DynamicObject[]{dynObj});

            return true;
        } else {
            return false;
        }
    }

    @Override
    public DynamicObject[] getCommonRule() {
        String selFields = "id,correctmonth,approvenum,addscore,levelstart,levelend,flag";

        return BusinessDataServiceHelper.load("task_credit_commonrule", selFields,
                new QFilter[]{enableFil});
    }

    @Override
    public DynamicObject[] getCreditByWithdrawal() {
        String selFields = "id,withdrawal,subscore,sublevel,flag";

        return BusinessDataServiceHelper.load("task_creditbywithdrawal", selFields,
                new QFilter[]{enableFil});
    }

    @Override
    public DynamicObjectCollection getCreditByBreakRule() {
        String selFields = "id,name,subscore";

        // Returns plain query rows rather than loaded data entities, unlike the withdrawal, common
        // and quality getters.
        return QueryServiceHelper.query("task_creditbybreakrule", selFields,
                new QFilter[]{enableFil});
    }

    @Override
    public DynamicObject[] getCreditByQuality() {
        String selFields = "id,qualitycheck,subscore";

        return BusinessDataServiceHelper.load("task_creditbyquality", selFields,
                new QFilter[]{enableFil});
    }

    @Override
    public DynamicObjectCollection getCreditByImage() {
        String selFields = "id,outdatenum,subscore";

        // Sorted by outdatenum descending, so the rule with the largest overdue count comes first.
        return QueryServiceHelper.query("task_creditbyimagenew", selFields,
                new QFilter[]{enableFil}, "outdatenum desc");
    }
}
