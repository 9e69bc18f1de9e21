/*
 * Stand-in for the host platform's BaseDataServiceHelper (kd.bos), not its code.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The rows the org may use: those it created and all that are not private (strategy "7"). */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", QCP.equals, orgId).or(new QFilter("ctrlstrategy", QCP.not_equals, "7"));
    }
}
