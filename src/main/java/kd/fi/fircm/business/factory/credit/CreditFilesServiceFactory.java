/*
 * Creates a new CreditFilesServiceImpl on each call, exposed as the CreditFilesService interface.
 */
package kd.fi.fircm.business.factory.credit;

import kd.fi.fircm.business.service.credit.CreditFilesService;
import kd.fi.fircm.business.service.credit.impl.CreditFilesServiceImpl;

/**
 *
 * 信用档案服务工厂
 */
public class CreditFilesServiceFactory {

    public static CreditFilesService newInstance() {
        return new CreditFilesServiceImpl();
    }
}
