/*
 * Serves credit levels from one array that each instance loads lazily, ordered by maxvalue
 * ascending and excluding status D. Every accessor works on what ObjectCloneUtil makes of that
 * array rather than on the cached array itself. The score range, score lookup, default lookup and
 * id lookup all scan this ordered array.
 */
package kd.fi.fircm.business.service.credit.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;
import kd.fi.fircm.task.util.ObjectCloneUtil;

public class CreditLevelServiceImpl implements CreditLevelSerivce {
    /**
     * Filled on first use and never reloaded, so level records changed afterwards are not seen by
     * this instance.
     */
    private DynamicObject[] levels;

    @Override
    public DynamicObject[] getAllCreditLevel() {
        if (levels != null) {
            return getLevelCopyValue();
        }

        QFilter[] qfilters = {new QFilter("status", "!=", 'D')};

        String entityName = "task_creditlevel";
        String selectProps = "id, name, minvalue, maxvalue, defaultvalue, defaultlevel";
        String orderBy = "maxvalue asc";
        // The ascending maxvalue order lets getCreditScoreRange take the first and last entries as
        // the overall bounds.
        levels = BusinessDataServiceHelper.load(entityName, selectProps, qfilters, orderBy);

        return getLevelCopyValue();
    }

    @Override
    public Map<String, Integer> getCreditScoreRange() {
        Map<String, Integer> scoreRange = new HashMap<>(2);
        DynamicObject[] credLevels = getAllCreditLevel();
        if (credLevels != null && credLevels.length > 0) {
            scoreRange.put("min", credLevels[0].getInt("minvalue"));
            scoreRange.put("max", credLevels[credLevels.length - 1].getInt("maxvalue"));
        } else {
            // With no levels, the range falls back to 0–100.
            scoreRange.put("min", 0);
            scoreRange.put("max", 100);
        }

        return scoreRange;
    }

    @Override
    public DynamicObject getCreditLevel(BigDecimal score) {
        if (score == null) {
            return null;
        }

        DynamicObject[] credLevels = getAllCreditLevel();
        Integer maxRange = getCreditScoreRange().get("max");

        for (DynamicObject dynObj : credLevels) {
            int compareToMin = score.compareTo(dynObj.getBigDecimal("minvalue"));
            int compareToMax = score.compareTo(dynObj.getBigDecimal("maxvalue"));
            int compareToMaxRange = score.compareTo(BigDecimal.valueOf(maxRange));
            // Ranges are half-open [minvalue, maxvalue): with levels 0–60 and 60–100, a score of
            // 60 matches the second level, not the first.
            if (compareToMin >= 0 && compareToMax < 0) {
                return dynObj;
            } else if (compareToMax == 0 && compareToMaxRange == 0) {
                return dynObj;
            }
        }

        return null;
    }

    @Override
    public DynamicObject getDefaultLevel() {
        DynamicObject[] credLevels = getAllCreditLevel();
        for (DynamicObject dynObj : credLevels) {
            // A level counts as default when its defaultlevel value reads as the string "true";
            // the first such level in maxvalue order is returned.
            if ("true".equals(dynObj.getString("defaultlevel"))) {
                return dynObj;
            }
        }

        return null;
    }

    @Override
    public DynamicObject getCreditLevel(Long id) {
        DynamicObject[] credLevels = getAllCreditLevel();
        for (DynamicObject dynObj : credLevels) {
            // id is unboxed for this comparison, so a null id throws.
            if (id == dynObj.getLong("id")) {
                return dynObj;
            }
        }

        return null;
    }

    /**
     * 获取等级复制值
     *
     * @return
     */
    private DynamicObject[] getLevelCopyValue() {
        return (DynamicObject[]) ObjectCloneUtil.cloneObject(this.levels);
    }
}
