/*
 * Creates a new CreditChangeRuleServiceImpl on each call, exposed as the CreditChangeRuleService
 * interface.
 */
package kd.fi.fircm.business.factory.credit;

import kd.fi.fircm.business.service.credit.CreditChangeRuleService;
import kd.fi.fircm.business.service.credit.impl.CreditChangeRuleServiceImpl;

/**
 *
 * 信用变更规则服务工厂
 */
public class CreditChangeRuleServiceFactory {

    public static CreditChangeRuleService newInstance() {
        return new CreditChangeRuleServiceImpl();
    }
}
