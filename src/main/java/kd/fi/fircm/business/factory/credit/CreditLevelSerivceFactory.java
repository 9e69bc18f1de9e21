/*
 * Creates a new CreditLevelServiceImpl on each call, exposed as the CreditLevelSerivce interface.
 */
package kd.fi.fircm.business.factory.credit;

import kd.fi.fircm.business.service.credit.CreditLevelSerivce;
import kd.fi.fircm.business.service.credit.impl.CreditLevelServiceImpl;

/**
 *
 * 信用分等级工厂
 */
public class CreditLevelSerivceFactory {

    public static CreditLevelSerivce newInstance() {
        return new CreditLevelServiceImpl();
    }
}
