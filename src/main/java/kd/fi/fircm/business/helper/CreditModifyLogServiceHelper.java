/*
 * Builds records of the task_creditmodifylog entity, which capture a user's credit level and score
 * before and after a change. writeModifyLog fills a record from a parameter map and saves it
 * straight away with the "save" operation. initCreditModifyLog only builds a record for a user's
 * first score and returns it unsaved, leaving the caller to persist it.
 */
package kd.fi.fircm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 信用分变更日志服务助手类
 *
 */
public class CreditModifyLogServiceHelper {

    /**
     * 写入分数变更日志
     */
    public static void writeModifyLog(Map<String, Object> params) {
        DynamicObject modifyLog = BusinessDataServiceHelper.newDynamicObject("task_creditmodifylog");
        modifyLog.set("raiser", params.get("raiser")); // 用户
        // Department and company are looked up from the user's main organization, not taken from
        // the map; "raiser" must be a Long for this cast.
        long orgID = UserServiceHelper.getUserMainOrgId((Long) params.get("raiser"));
        Long companyId = (Long) OrgServiceHelper.getCompanyfromOrg(orgID).get("id");
        modifyLog.set("dept", orgID); // 用户当前所属部门
        modifyLog.set("company", companyId);
        modifyLog.set("modifytype", params.get("modifytype")); // 变更类型
        modifyLog.set("modifysource", params.get("modifysource")); // 变更来源
        modifyLog.set("oldlevel", params.get("oldlevel")); // 变更前等级
        modifyLog.set("newlevel", params.get("newlevel")); // 变更后等级
        modifyLog.set("newgrade", params.get("newgrade")); // 变更后分数
        modifyLog.set("status", 'C');
        // For modify type "0" the old score and the change are left unset, so oldgrade may be
        // absent from the map in that case.
        if (!"0".equals(String.valueOf(params.get("modifytype")))) {
            modifyLog.set("oldgrade", params.get("oldgrade")); // 变更前分数
            // Both grades must be BigDecimal; e.g. old 100 and new 95 store a change of -5.
            modifyLog.set("changedscore", ((BigDecimal) params.get("newgrade")).subtract((BigDecimal) params.get("oldgrade"))); // 分数变化值
        }
        String logDesc = ResManager.loadKDString("%1$s(%2$s修改)", "CreditModifyLogServiceHelper_1", "fi-fircm-business");
        // The caller's description is wrapped with the current request user's name, marking who
        // made the change.
        modifyLog.set("description", String.format(logDesc, params.get("description"), RequestContext.get().getUserName()));
        modifyLog.set("modifydate", new Date());
        modifyLog.set("enable", '1');
        // The operation result is not checked, so a failed save goes unreported.
        OperationServiceHelper.executeOperate("save", "task_creditmodifylog", new DynamicObject[]{modifyLog}, null);
    }


    public static DynamicObject initCreditModifyLog(Long userID, Long company, Long dept, String newLevel, BigDecimal newScore) {
        DynamicObject modifyLog = BusinessDataServiceHelper.newDynamicObject("task_creditmodifylog");
        modifyLog.set("raiser", userID); // 用户
        modifyLog.set("enable", '1');
        modifyLog.set("status", 'C');
        modifyLog.set("company", company);
        modifyLog.set("dept", dept); // 用户当前所属部门
        modifyLog.set("modifytype", ""); // 变更类型
        modifyLog.set("modifysource", "0"); // 变更来源
        modifyLog.set("newlevel", newLevel); // 变更后等级
        modifyLog.set("newgrade", newScore); // 变更后分数
        // The previous score is taken as zero, so the change equals the new score, e.g. 80 gives
        // 80; newScore must not be null.
        modifyLog.set("changedscore", newScore.subtract(BigDecimal.ZERO)); // 分数变化值
        modifyLog.set("billtopic", "");
        modifyLog.set("description", ResManager.loadKDString("系统自动初始化", "CreditModifyLogServiceHelper_0", "fi-fircm-business"));
        modifyLog.set("modifydate", new Date());
        return modifyLog;
    }
}
