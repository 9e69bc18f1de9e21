/*
 * Stand-in for the host platform's IBaseDataService (kd.bos), not its code.
 */
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {
    QFilter getBaseDataFilter(String entityName, Long orgId);
}
