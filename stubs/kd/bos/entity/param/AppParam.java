/*
 * Stand-in for the host platform's AppParam (kd.bos), not its code: names one app's parameters.
 */
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final String viewType;
    private final long orgId;
    private final long unitId;

    public AppParam(String appId, String viewType, long orgId, long unitId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.unitId = unitId;
    }

    /** The key the parameters are kept under. */
    @Override
    public String toString() {
        return appId + "/" + viewType + "/" + orgId + "/" + unitId;
    }
}
