/*
 * Keeps each user's credit file (score, level and count of unqualified records) and applies point
 * deductions to it. deductCreditPoints parses the bill's CreditPointDTO and runs the common
 * validation. It then loads the deduction rules, merges the enabled ones into one point total and
 * one lowest level, loads or creates the user's file, and computes a new score and level. Finally
 * it saves the file and writes a modification log. When nothing would change, the zero-deduction
 * log is written instead. Other static helpers look up rule ids by bill type and event, pick an
 * org's credit setting (private rule first, then shared), append an app to the workflow
 * credit-control config, and resolve a bill's user.
 */
package kd.fi.fircm.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fircm.business.factory.credit.CreditFilesServiceFactory;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.helper.pojo.SubScoreRulePojo;
import kd.fi.fircm.business.service.credit.CreditFilesService;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;
import kd.fi.fircm.enums.CtrlStrategyEnum;
import kd.fi.fircm.enums.ModifySourceEnum;
import kd.fi.fircm.enums.ModifyTypeEnum;
import kd.ssc.task.workflow.dto.CreditPointDTO;

/**
 * @描述: 信用分数工具类
 */
public class CreditServiceHelper {

    /**
     * One logger shared by every static method; failures that end a method early are logged here
     * rather than thrown.
     */
    private static final Log log = LogFactory.getLog(CreditServiceHelper.class);

    /**
     * 根据用户id查询信用档案，不存在则初始化
     * @param userId 用户id
     * @return 信用档案
     */
    public static DynamicObject queryCreditFileByBillInfo(long userId) {
        // The file comes from the credit files service; only when it returns null is a new file
        // created with whatever getDefaultLevel returns, with no null check on that level.
        CreditFilesService cfService = CreditFilesServiceFactory.newInstance();
        DynamicObject creditFile = cfService.getCreditFile(userId);
        if (creditFile == null){
            // 信用档案 + 信用等级进行初始化
            CreditLevelSerivce clSerivce = CreditLevelSerivceFactory.newInstance();
            creditFile = cfService.initCreditFile(userId,clSerivce.getDefaultLevel());
        }
        return creditFile ;
    }

    /**
     * 根据用户ID查询用户信用等级。不存在则初始化信用等级。
     * @param userID 用户ID
     * @return 用户信用等级
     */
    public static DynamicObject queryCreditLevelByUserId(Long userID){
        // Only these six fields are loaded; files with status 'D' are skipped, so a user whose
        // only file is in that status gets a new one created below.
        String selectFields = "id, user, creditvalue, creditlevel, bonuspointnum, unqualifiedtotalnum";
        QFilter filter = new QFilter("user", QCP.equals, userID);
        QFilter statusFilter = new QFilter("status", QCP.not_equals, 'D');
        DynamicObject userArchive = BusinessDataServiceHelper.loadSingle("task_creditfiles", selectFields, new QFilter[]{filter, statusFilter});
        if (userArchive == null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("task_creditfiles");
            // getCreditlevel returns null when no level is flagged as default; then nothing is
            // created and the caller gets null.
            Map map = getCreditlevel();
            if(map == null){
                log.info("没有配置信用等级");
                return null;
            }
            Date date = new Date();
            DynamicObject obj = new DynamicObject(type);
            obj.set("user", userID);
            // Both map values were read with getString, so the level id and default score are set
            // as strings and left to the entity to convert.
            obj.set("creditlevel", map.get("id"));
            obj.set("creditvalue", map.get("defaultvalue"));
            obj.set("enable", 1);
            obj.set("status", "A");//正常
            obj.set("createtime", date);
            obj.set("modifytime", date);
            //新字段，部门和公司取当前用户主组织上的组织和公司
            Long mainOrgID = UserServiceHelper.getUserMainOrgId(userID);
            obj.set("dept", mainOrgID);
            obj.set("company",OrgServiceHelper.getCompanyfromOrg(mainOrgID).get("id"));
            Object[] objs = null;
            // The insert joins the surrounding transaction or starts one. On failure it is marked
            // for rollback, logged and thrown on, so null only means no level is configured.
            TXHandle txHandle= TX.required();
            try {
                objs = BusinessDataWriter.save(type, new Object[]{obj});
            } catch (Exception e) {
                txHandle.markRollback();
                log.error("任务保存失败",e);
                throw new KDBizException(new ErrorCode("TXException", e.getMessage()));
            }finally {
                if(txHandle != null){
                    txHandle.close();
                }
            }
            // The saved object is reloaded by its primary key so the caller gets the full record
            // rather than the partial one built above; if save returned null, control falls
            // through and null is returned.
            if(objs!=null){
                return BusinessDataServiceHelper.loadSingle(((DynamicObject) objs[0]).getPkValue(), "task_creditfiles");
            }
        }
        return userArchive;
    }

    /**
     * 返回配置的信用等级
     * @return
     */
    private static Map getCreditlevel(){
        // Only levels flagged '1' as default qualify; when several match, the first row returned
        // is used.
        QFilter filter = new QFilter("defaultlevel", QCP.equals, '1');
        QFilter[] filters = {filter};
        DynamicObjectCollection collection = QueryServiceHelper.query("task_creditlevel",
                "id,defaultvalue",
                filters);
        // An empty result is reported as null, which queryCreditLevelByUserId treats as "no level
        // configured".
        if(collection.size()==0){
            return null;
        }
        Map<String,String> map = new HashMap<>();
        map.put("id",collection.get(0).getString("id"));
        map.put("defaultvalue", collection.get(0).getString("defaultvalue"));
        return map;
    }

    /**
     * 扣除信用分数
     *
     * @param subScoreRuleIds 扣分项ID列表
     * @param modifySource        变动来源
     */
    public static void deductCreditPoints(List<Long> subScoreRuleIds, String modifySource, String creditPointDTOStr, String description) {
        log.info(String.format("deductCreditPoints, creditPointDTO:%s, subScoreRuleIds:%s", creditPointDTOStr, subScoreRuleIds));
        // The DTO travels as a JSON string and is parsed here; it must pass the common validation
        // before any rule or file is read.
        CreditPointDTO dto = SerializationUtils.fromJsonString(creditPointDTOStr, CreditPointDTO.class);
        // 公共校验
        if (!CreditPlusAndMinusPointsHelper.processCommonValidation(dto)) {
            log.error("bill not in fircm_creditarg");
            return;
        }
        // 根据扣分项id列表查询扣分项
        DynamicObject[] subScoreRule = getSubScoreRuleByIds(subScoreRuleIds);
        if (subScoreRule == null || subScoreRule.length == 0) {
            log.error("subScoreRuleIds is empty");
            return;
        }
        // 过滤出启用的扣分项
        List<DynamicObject> enableSubScoreRuleDynList = Arrays.stream(subScoreRule)
                .filter(rule -> rule.getBoolean("enable"))
                .collect(Collectors.toList());
        // 启用的扣分项数量等于0, 写入0扣分日志
        if (enableSubScoreRuleDynList.size() == 0) {
            // All matched rules are disabled, so a log with an unchanged score is still written to
            // record the event.
            insertCreditModLogOfZero(creditPointDTOStr, modifySource, description);
            return;
        }
        // 根据启用的扣分项，获取扣分项名称, 扣分分数, 扣分后的信用等级
        SubScoreRulePojo subScoreRuleInfo = getSubScoreRuleInfo(enableSubScoreRuleDynList);
        // 获取扣分分数
        BigDecimal subScore = subScoreRuleInfo.getSubscore();
        // 获取扣分等级
        DynamicObject subLevel = subScoreRuleInfo.getSubLevel();
        // 既没有扣分等级也没有扣分分数，则写入0扣分日志
        if (subLevel == null && subScore.compareTo(BigDecimal.ZERO) == 0) {
            insertCreditModLogOfZero(creditPointDTOStr, modifySource, description);
            return;
        }
        // 查询用户信用档案
        DynamicObject userArchive = getUserCreditFile(dto.getUserId());
        if (userArchive == null) {
            log.error("deductCreditPoints failed. defaultLevel is null");
            return;
        }
        // 获取信用档案 当前分数 当前等级
        BigDecimal curScore = userArchive.getBigDecimal("creditvalue");
        DynamicObject curLevel = userArchive.getDynamicObject("creditlevel");
        // 获取扣分后的分数
        BigDecimal newScore = getNewScore(curScore, curLevel, subLevel, subScore);
        // 获取扣分后的信用等级
        CreditLevelSerivce creditLevelSerivce = CreditLevelSerivceFactory.newInstance();
        // The new level is derived from the new score, not taken from the rule level, so level and
        // score stay consistent even after clamping.
        DynamicObject newLevel = creditLevelSerivce.getCreditLevel(newScore);
        // The file is saved before the log is built and written, so the log always describes the
        // values already stored.
        updateUserCreditFiles(userArchive, newScore, newLevel);
        // 获取扣分项名称
        List<String> subScoreRuleNameList = subScoreRuleInfo.getSubScoreRuleNames();
        // 获取扣分类型
        String changeType = getChangeType(curLevel, newLevel);
        // 处理日志描述
        String logDescription = buildLogDescription(changeType, description, newLevel, curScore, newScore, subScoreRuleNameList);
        // 写入日志
        writeModifyLog(dto, changeType, modifySource, curLevel, newLevel, curScore, newScore, logDescription);
    }

    /**
     * 根据id查询扣分项列表
     * @param subScoreRuleIds 扣分项id列表
     * @return 扣分项列表
     */
    private static DynamicObject[] getSubScoreRuleByIds(List<Long> subScoreRuleIds){
        // These are the fields read later: flag, subscore, sublevel and name by
        // getSubScoreRuleInfo, and enable by the filter in deductCreditPoints.
        String selFields = "flag,subscore,sublevel,name,enable";
        QFilter idFil = new QFilter("id", QCP.in, subScoreRuleIds);
        return BusinessDataServiceHelper.load("fircm_subscorerule", selFields, new QFilter[]{idFil});
    }

    /**
     * 获取扣分后的分数
     * @param curScore 当前分数
     * @param curLevel 当前信用等级
     * @param subLevel 扣分后的信用等级
     * @param subScore 扣分分数
     * @return 扣分后的分数
     */
    private static BigDecimal getNewScore(BigDecimal curScore, DynamicObject curLevel, DynamicObject subLevel, BigDecimal subScore) {
        // The floor comes from the configured score range; its "min" entry is unboxed to an int.
        Map<String, Integer> scoreRange = CreditLevelSerivceFactory.newInstance().getCreditScoreRange();
        int min = scoreRange.get("min");
        BigDecimal newScore = null;

        // 当前等级高于扣分等级时，分数降至扣分等级的默认分数
        if (subLevel != null && (curLevel.getInt("maxvalue") > subLevel.getInt("maxvalue"))) {
            newScore = subLevel.getBigDecimal("defaultvalue");
        }
        // Points are taken from the lowered score when a level rule applied, otherwise from the
        // current score; a total of zero or less subtracts nothing.
        if (subScore.compareTo(BigDecimal.ZERO) > 0) {
            newScore = newScore == null ? curScore.subtract(subScore) : newScore.subtract(subScore);
        }
        // newScore为null则代表没有扣分
        if (newScore == null) {
            // Neither a level drop nor points applied, so the score is returned unchanged.
            return curScore;
        }
        // Example: current 62, 5 points and a minimum of 60 give 57, which is raised to 60.
        if (newScore.compareTo(BigDecimal.valueOf(min)) < 0) {
            return BigDecimal.valueOf(min);
        }
        return newScore;
    }

    /**
     * 获取扣分类型
     * @param curLevel 当前信用等级
     * @param newLevel 扣分后的信用等级
     * @return 扣分类型
     */
    private static String getChangeType(DynamicObject curLevel, DynamicObject newLevel) {
        // Anything other than a drop to a level with lower maxvalue, including staying at a level
        // with equal maxvalue, counts as a plain point deduction.
        String changeType = ModifyTypeEnum.MINUS_POINTS.getValue();
        if (curLevel.getInt("maxvalue") > newLevel.getInt("maxvalue")) {
            changeType = ModifyTypeEnum.DOWN_GRADE.getValue();
        }
        return changeType;
    }

    /**
     * 拼接日志描述
     * @param changeType 变更类型
     * @param description 描述
     * @param newLevel 扣分后的信用等级
     * @param curScore 当前分数
     * @param newScore 扣分后的分数
     * @param subScoreRuleNameList 扣分项名称列表
     * @return 日志描述
     */
    private static String buildLogDescription(String changeType, String description, DynamicObject newLevel, BigDecimal curScore, BigDecimal newScore, List<String> subScoreRuleNameList) {
        // The amount shown is the real change after clamping, which can be less than the rules'
        // total; 62 to 60 prints "2", and stripTrailingZeros turns 5.00 into "5".
        String subScore = curScore.subtract(newScore).stripTrailingZeros().toPlainString();
        String subScoreRuleString = String.join(",", subScoreRuleNameList);
        // A downgrade message also names the new level; both templates are localized through
        // ResManager by their resource keys.
        if (ModifyTypeEnum.DOWN_GRADE.getValue().equals(changeType)) {
            return String.format(ResManager.loadKDString("%1$s，扣分项：%2$s，信用等级降至%3$s，信用分数扣%4$s分",
                            "CreditServiceHelper_0", "fi-fircm-business"), description,
                    subScoreRuleString, newLevel.getString("name"), subScore);
        }
        return String.format(ResManager.loadKDString("%1$s，扣分项：%2$s，信用分数扣%3$s分",
                        "CreditServiceHelper_1", "fi-fircm-business"), description,
                subScoreRuleString, subScore);
    }

    /**
     * 更新用户信用档案
     * @param userArchive 用户信用档案
     * @param newScore 新分数
     * @param newLevel 新等级
     */
    private static void updateUserCreditFiles(DynamicObject userArchive, BigDecimal newScore, DynamicObject newLevel) {
        // The score and level are set together with the count of unqualified records, so the three
        // stay in step in one save.
        userArchive.set("creditvalue", newScore);
        userArchive.set("creditlevel", newLevel);
        int curUnqualTotalNum = userArchive.getInt("unqualifiedtotalnum");
        // The counter grows by exactly one per deduction call, however many rules took part.
        userArchive.set("unqualifiedtotalnum", curUnqualTotalNum + 1);
        SaveServiceHelper.save(new DynamicObject[]{userArchive});
    }

    /**
     * 获取用户信用档案
     * @param userId 用户id
     * @return 用户信用档案
     */
    private static DynamicObject getUserCreditFile(long userId) {
        // Same load-or-create logic as queryCreditFileByBillInfo, but it returns null instead of
        // creating a file when no default level is configured.
        CreditFilesService filesService = CreditFilesServiceFactory.newInstance();
        DynamicObject userArchive = filesService.getCreditFile(userId);
        if (userArchive != null) {
            return userArchive;
        }
        // Reached only when the user has no file; the default level decides the new file's
        // starting level.
        DynamicObject defaultLevel = CreditLevelSerivceFactory.newInstance().getDefaultLevel();
        if (defaultLevel == null) {
            return null;
        }
        return filesService.initCreditFile(userId, defaultLevel);
    }

    /**
     * 获取扣分项信息
     * @param enableSubScoreRule 启用的扣分项
     * @return 扣分项信息
     */
    private static SubScoreRulePojo getSubScoreRuleInfo(List<DynamicObject> enableSubScoreRule) {
        // Accumulators start empty: zero points, no level. The list capacity of 10 is only an
        // initial size.
        BigDecimal subScore = BigDecimal.ZERO;
        DynamicObject subLevel = null;
        List<String> subScoreRuleNames = new ArrayList<>(10);
        for (DynamicObject subScoreRule : enableSubScoreRule) {
            // A true flag marks a level rule and a false one a point rule, so each rule adds to
            // exactly one of the two results.
            if (subScoreRule.getBoolean("flag")) {
                DynamicObject level = subScoreRule.getDynamicObject("sublevel");
                if (subLevel == null) {
                    subLevel = level;
                } else if (subLevel.getInt("maxvalue") > level.getInt("maxvalue")) {
                    subLevel = level;
                }
            } else {
                // Point rules are added up. Example: rules of 3 and 2 points give subScore 5.
                subScore = subScore.add(subScoreRule.getBigDecimal("subscore"));
            }
            // Names of both rule kinds go into the list in input order for the description.
            subScoreRuleNames.add(subScoreRule.getString("name"));
        }
        return new SubScoreRulePojo(subScore, subLevel, subScoreRuleNames);
    }

    /**
     * 写入变动日志
     * @param dto 入参
     * @param changeType 变动类型
     * @param modifySource 变动来源
     * @param oldLevel 旧等级
     * @param newLevel 新等级
     * @param oldScore 旧分数
     * @param newScore 新分数
     * @param description 描述
     */
    public static void writeModifyLog(CreditPointDTO dto, String changeType, String modifySource,
        DynamicObject oldLevel, DynamicObject newLevel, BigDecimal oldScore, BigDecimal newScore, String description) {
        // 首先查询发起人部门和公司
        Long orgID = UserServiceHelper.getUserMainOrgId(dto.getUserId());
        Long companyId = (Long) OrgServiceHelper.getCompanyfromOrg(orgID).get("id");
        DynamicObject modifyLog = BusinessDataServiceHelper.newDynamicObject("task_creditmodifylog");
        modifyLog.set("raiser", dto.getUserId());
        modifyLog.set("dept", orgID);
        modifyLog.set("company", companyId);
        modifyLog.set("modifytype", changeType);
        modifyLog.set("modifysource", modifySource);
        // Levels are stored by name, so the log keeps the names valid at the time; both level
        // objects must be non-null.
        modifyLog.set("oldlevel", oldLevel.getString("name"));
        modifyLog.set("newlevel", newLevel.getString("name"));
        modifyLog.set("oldgrade", oldScore);
        modifyLog.set("newgrade", newScore);
        // The change is stored as new minus old, so a deduction is negative: 70 after 85 stores
        // -15, and a zero log stores 0.
        modifyLog.set("changedscore", newScore.subtract(oldScore));
        modifyLog.set("description", description);
        modifyLog.set("modifydate", new Date());// 调整日期
        modifyLog.set("enable", '1');
        // These fields tie the log to the bill and workflow task that caused it, taken straight
        // from the DTO.
        modifyLog.set("billentity", dto.getBillNumber());
        modifyLog.set("billid", dto.getBillId());
        modifyLog.set("billno", dto.getBillNo());
        modifyLog.set("taskid", dto.getHisTaskId());
        Object[] returnResult = SaveServiceHelper.save(new DynamicObject[]{modifyLog});
        // A null or empty result is treated as a failed save and raised as a business exception
        // carrying that result.
        if (returnResult == null || returnResult.length == 0) {
            ErrorCode errorCode = new ErrorCode("fi.ssc.credit_1",
                    ResManager.loadKDString("保存信用变更日志失败。",
                            "CreditServiceHelper_3", "fi-fircm-business"));
            throw new KDBizException(errorCode, returnResult);
        }
    }

    /**
     * 根据单据类型和事件编号查询扣分项ID列表
     * @param billNum 单据类型
     * @param type 事件编号
     * @return 扣分项ID列表
     */
    public static List<Long> querySubScoreRuleIdsByBillNumAndType(String billNum, String type) {
        // Bill types without a credit parameter get an empty list, so callers can iterate without
        // a null check.
        boolean creditArgContainBillNum = CreditPlusAndMinusPointsHelper.validateCreditParameter(billNum);
        if (!creditArgContainBillNum) {
            return new ArrayList<>();
        }
        // 查询扣分项ID列表
        List<Long> subScoreRuleIds = querySubScoreDisquery(billNum);
        if (subScoreRuleIds == null || subScoreRuleIds.size() == 0) {
            // An empty or null list from the disquery step is passed back as it is, skipping the
            // second query.
            return subScoreRuleIds;
        }
        // 按事件编号筛选启用的扣分项ID
        return querySubScoreRuleIds(type, subScoreRuleIds);
    }

    /**
     * 根据扣分项ID列表和事件编号查询扣分项ID列表
     * @param type 事件编号
     * @param subScoreRuleIds 扣分项ID列表
     * @return 扣分项ID列表
     */
    private static List<Long> querySubScoreRuleIds(String type, List<Long> subScoreRuleIds) {
        QFilter idFil = new QFilter("id", QCP.in, subScoreRuleIds);
        // The event number is matched against the rule's type field with ftlike, so one rule can
        // list several events.
        QFilter typeFil = new QFilter("type", QCP.ftlike, type);
        QFilter enableFilter = new QFilter("enable", QCP.equals, '1');
        Map<Object, DynamicObject> subScoreRuleIdMap = BusinessDataServiceHelper.loadFromCache("fircm_subscorerule", "id", new QFilter[]{idFil, typeFil, enableFilter});
        // loadFromCache returns rows keyed by primary key; only their ids are kept.
        return subScoreRuleIdMap.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据单据类型查询扣分项ID列表
     * @param billNum 单据类型
     * @return 扣分项ID列表
     */
    private static List<Long> querySubScoreDisquery(String billNum) {
        // Rows link a bill number to a deduction rule; only enabled rows count.
        QFilter billNoFilter = new QFilter("taskbillid", QCP.equals, billNum);
        QFilter enableFilter = new QFilter("enable", QCP.equals, '1');
        Map<Object, DynamicObject> disqueryMap = BusinessDataServiceHelper.loadFromCache("fircm_subscoredisquery", "subscoreruleid.id", new QFilter[]{billNoFilter, enableFilter});
        // The referenced rule id is read as a string and parsed, so every row must carry a numeric
        // rule id.
        return disqueryMap.values().stream().map(dy -> Long.valueOf(dy.getString("subscoreruleid.id"))).collect(Collectors.toList());
    }

    /**
     * 是否配置了该单据类型的信用参数
     * @param billType 单据类型
     * @return 是否存在
     */
    public static boolean isConfigCreditArg(String billType) {
        // Only parameters with status "C" that are enabled count for the given bill type.
        QFilter ableFilter = new QFilter("status", QCP.equals, "C").and(new QFilter("enable", QCP.equals, "1"));
        QFilter billTypeFilter = new QFilter("bizbill", QCP.equals, billType);
        return QueryServiceHelper.exists("fircm_creditarg", new QFilter[]{ableFilter, billTypeFilter});
    }

    /**
     * 写入0扣分日志
     * @param creditPointDTOStr 入参
     * @param sourceType 变动来源
     * @param description 描述
     */
    public static void insertCreditModLogOfZero(String creditPointDTOStr, String sourceType, String description) {
        CreditPointDTO dto = SerializationUtils.fromJsonString(creditPointDTOStr, CreditPointDTO.class);
        log.info("the parameter before updateCreditPoints, " + dto);
        // Unlike deductCreditPoints, this public entry first rejects an unparsable DTO or a source
        // not in ModifySourceEnum, then repeats the common validation.
        if (dto == null || !ModifySourceEnum.isInclude(sourceType)) {
            log.error(String.format("the parameter verification failure, dto:{%s}, sourceType:{%s}", dto, sourceType));
            return;
        }
        // 公共校验
        if (!CreditPlusAndMinusPointsHelper.processCommonValidation(dto)) {
            log.error("bill not in fircm_creditarg");
            return;
        }
        // 查询用户信用档案
        DynamicObject userArchive = getUserCreditFile(dto.getUserId());
        if (userArchive == null) {
            log.error("insertCreditModLogOfZero failed. defaultLevel is null");
            return;
        }
        // The current score and level are written as both old and new values, so the log records
        // the event without changing the file.
        BigDecimal curScore = userArchive.getBigDecimal("creditvalue");
        DynamicObject curLevel = userArchive.getDynamicObject("creditlevel");
        // The deducted amount is the literal "0", matching the zero change written to the log.
        String logDescription = String.format(ResManager.loadKDString("%1$s，信用分数扣%2$s分",
                "CreditServiceHelper_2", "fi-fircm-business"), description, "0");
        writeModifyLog(dto, ModifyTypeEnum.MINUS_POINTS.getValue(), sourceType, curLevel, curLevel, curScore, curScore, logDescription);
    }

    /**
     * 根据组织id查询信用参数设置
     * @param orgId 组织id
     * @return 信用参数设置
     */
    public static DynamicObject queryCreditSettingByOrgId(Long orgId){
        // 根据引用组织查找
        QFilter orgFilter = new QFilter("createorg",QCP.equals,orgId);
        // Only private rules created by this org are tried first.
        QFilter privateCtrlStrategy = new QFilter("ctrlstrategy",QCP.equals,CtrlStrategyEnum.PRIVATIZATION.getValue());
        QFilter enable = new QFilter("enable",QCP.equals,"1");
        // 0 is used as the "no setting found" marker for the ids below.
        Long pkId = 0L;
        // A private rule created by this org takes precedence over any rule the org can
        // use through base-data sharing.
        DynamicObject privateDynamicObject = BusinessDataServiceHelper.loadSingle("my_creditsetting", "fid", new QFilter[]{orgFilter,privateCtrlStrategy,enable});
        // 存在私有规则返回私有
        if(privateDynamicObject != null){
            pkId = privateDynamicObject.getLong("id");
            return queryCreditSettingByFid(pkId);
        }
        // 根据公共规则使用组织
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        // The base-data service supplies the filter for settings this org may use, including
        // shared ones created elsewhere.
        QFilter useOrgFilter = baseDataService.getBaseDataFilter("my_creditsetting", orgId);
        QFilter notPrivateFilter = new QFilter("ctrlstrategy",QCP.not_equals,CtrlStrategyEnum.PRIVATIZATION.getValue());
        // Candidates are sorted newest first. A row not globally shared is returned at once; the
        // newest globally shared row is kept as the fallback while the loop goes on.
        DynamicObject[] results = BusinessDataServiceHelper.load("my_creditsetting", "fid,ctrlstrategy", new QFilter[]{useOrgFilter,notPrivateFilter, enable}, "createtime desc");
        Long firstPublicSettingId = 0L;
        for (DynamicObject dynamicObject : results) {
            String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
            if(!CtrlStrategyEnum.GLOBAL_SHARED.getValue().equals(ctrlStrategy)){
                pkId = dynamicObject.getLong("id");
                // 存在相应主策略规则，直接返回，不存在继续遍历
                return queryCreditSettingByFid(pkId);
            }
            if(firstPublicSettingId == 0L){
                firstPublicSettingId = dynamicObject.getLong("id");
                // 因为是先按时间降序排列，这里取第一个 次策略规则主键即可。
            }
        }
        // No non-global row was found, so the newest global shared row is used; 0 means none
        // exists and null is returned.
        pkId = firstPublicSettingId;
        if(pkId == 0L){
            return null;
        }
        return queryCreditSettingByFid(pkId);
    }

    /**
     * 根据信用参数设置id查信用参数设置
     * @param fid 信用参数设置id
     * @return 信用参数设置
     */
    private static DynamicObject queryCreditSettingByFid (Long fid){
        // The full setting record is loaded by primary key, because the searches above read only a
        // few fields.
        return BusinessDataServiceHelper.loadSingle(fid, "my_creditsetting");
    }

    /**
     * 根据元数据编号将其所属应用追加到审批流配置参数的信用控制appids中
     * @param formNum 元数据
     * @return 0：无配置；1：已追加；2：已存在
     */
    public static int updateWfCConfByFormNum(String formNum){
        // The app that owns the form's metadata is the id to append.
        String appNumber = FormMetadataCache.getFormConfig(formNum).getBizAppNumber();
        QFilter typeFilter = new QFilter("type","=","global");
        QFilter keyFilter = new QFilter("key","=","extraApprovalPlugins");
        DynamicObject wfConfValue = BusinessDataServiceHelper.loadSingle("wf_confcenter", "id,value", new QFilter[]{typeFilter, keyFilter});
        // Without the global extraApprovalPlugins entry nothing can be updated, and 0 is returned.
        if(wfConfValue == null){
            return 0;
        }
        String  valueStr = wfConfValue.getString("value");
        // The JSON is parsed only to read the current creditcontrol appids; the change itself is
        // made on the raw string.
        Map<String,Object> valueMap = JSONObject.parseObject(valueStr);
        Map<String,Object> entryMap = (Map)valueMap.get("creditcontrol");
        String appids = String.valueOf(entryMap.get("appids"));
        // The check is a case-insensitive match on the single comma-separated ids.
        if(Arrays.asList(appids.toLowerCase().split(",")).contains(appNumber.toLowerCase())){
            return 2;
        }
        // The lookbehind and lookahead select the text between appids":" and the closing "}, so
        // only the id list is rewritten. Example: appids "a,b" and app "c" give "a,b,c".
        String regex = "(?<=appids\":\").*?(?=\"})";
        String newValue = valueStr.replaceAll(regex,appids+ ","+appNumber);
        wfConfValue.set("value",newValue);
        // The modified config row is written back, and 1 reports that an id was appended.
        SaveServiceHelper.update(wfConfValue);
        return 1;
    }


    /**
     * 根据单据类型和单据的id查询该单据appobj字段对应的用户ID
     * @param billType 单据类型
     * @param billId 单据id
     * @return 用户ID
     */
    public static Long queryCreditArgAppObj(String billType, String billId) {
        // 先查信用参数拿到appobj 字段
        String appObj = getCreditArgAppObj(billType);
        // Without a credit parameter or an appobj field name for the bill type, null is returned
        // before the bill is read.
        if (StringUtils.isEmpty(appObj)) {
            return null;
        }
        // 根据appobj查单据对应的用户id
        return queryBizBillUserId(billType, billId, appObj);
    }

    /**
     * 根据单据类型查询信用参数的appobj字段
     * @param billType 单据类型
     * @return appobj字段
     */
    private static String getCreditArgAppObj(String billType) {
        QFilter commonFilter = new QFilter("status", QCP.not_equals, 'D');
        QFilter enableFilter = new QFilter("enable", QCP.equals, '1');
        QFilter billFilter = new QFilter("bizbill", QCP.equals, billType);
        QFilter[] filters = {commonFilter, enableFilter, billFilter};
        // A bill type is resolved through an enabled parameter whose status is not 'D'.
        DynamicObject creditArgDyn = BusinessDataServiceHelper.loadSingle("fircm_creditarg", "appobj", filters);
        // 避免空指针
        return Optional.ofNullable(creditArgDyn).map(creditArg -> creditArg.getString("appobj")).orElse(null);
    }

    /**
     * 根据单据类型和单据id和appobj查询该单据对应的用户ID
     * @param billType 单据类型
     * @param billId 单据id
     * @param appObj appobj
     * @return 用户ID，查不到时返回-1
     */
    private static Long queryBizBillUserId(String billType, String billId, String appObj) {
        long billIdL;
        try {
            // Only numeric bill ids are supported; a parse failure yields -1, like a missing bill.
            billIdL = Long.parseLong(billId);
        } catch (NumberFormatException e) {
            log.error("transfer billId error,only support long type billId:" + billId);
            return -1L;
        }
        // appobj is used both as the selected field and as the key of the referenced object whose
        // id is returned.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(billType, appObj, new QFilter[]{new QFilter("id", QCP.equals, billIdL)});
        // 避免空指针
        return Optional.ofNullable(dynObj).map(obj -> obj.getDynamicObject(appObj))
                .map(user -> user.getLong("id"))
                .orElse(-1L);
    }

}
