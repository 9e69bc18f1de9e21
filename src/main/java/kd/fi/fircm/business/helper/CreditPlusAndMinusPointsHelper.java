/*
 * Adjusts employees' credit records (score, level, bonus and deduction counters) and writes one
 * modify-log entry for each change. updateCreditPoints checks and applies a per-bill bonus or an
 * overdue-image deduction. creditAppealPoints applies an audited appeal score.
 * analysisCreditModifyLog runs at most once per month: it reads past modify logs and gives the
 * conditional bonus to users who had enough bill activity and no deductions. Each path changes the
 * loaded record in memory, then builds its log with createModifyLog, which reloads the stored
 * record for the old values, so the log must be built before the record is saved. Scores are
 * clamped to the min/max range from getCreditLevelPoints.
 */
package kd.fi.fircm.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.enums.ModifySourceEnum;
import kd.fi.fircm.enums.ModifyTypeEnum;
import kd.fi.fircm.task.util.TaskParamControlUtil;
import kd.fi.fircm.utils.DateSpanUtils;
import kd.ssc.task.workflow.dto.CreditPointDTO;

/**
 * 信用系统加减分辅助类
 */
public class CreditPlusAndMinusPointsHelper {

    private final static Log log = LogFactory.getLog(CreditPlusAndMinusPointsHelper.class);
    /**
     * Algorithm key passed to queryDataSet when processModifyLogData reads the modify logs.
     */
    private final static String ALGO_KEY = CreditPlusAndMinusPointsHelper.class.getName();

    /**
     * Resource project for the localized strings that ResManager.loadKDString loads for log
     * descriptions and error messages.
     */
    private static final String SYSTEM_TYPE = "fi-fircm-business";

    /**
     * Entity numbers this helper reads and writes. The modify-log entity is both the audit trail
     * and the input to the monthly bonus scan and the duplicate-deduction check.
     */
    private static final String METADATA_NUMBER_CREDIT_PARAMETER = "fircm_creditarg"; //信用参数
    private static final String METADATA_NUMBER_CREDIT_LEVEL = "task_creditlevel"; //信用等级
    private static final String METADATA_NUMBER_CREDIT_RECORD = "task_creditfiles"; //信用档案
    private static final String METADATA_NUMBER_CREDIT_RULE_COMMON = "task_credit_commonrule"; //信用规则-通用
    private static final String METADATA_NUMBER_CREDIT_SCORE_LIMIT = "task_creditscorelimit"; //信用积分上下限
    private static final String METADATA_NUMBER_CREDIT_LOG_MODIFY = "task_creditmodifylog";//信用修改记录
    private static final String METADATA_NUMBER_CREDIT_IMAGE = "task_creditbyimagenew";//信用规则-影像超期


    /**
     * Type codes passed to createModifyLog, directPlusPoints and updateCreditPoints. They choose
     * the modify source, the description template and which counter is raised. Codes 0 and 1 count
     * as additions in isPlusCreditPoints, 2 is the image deduction and 3 the appeal.
     */
    public static final int TYPE_PLUS_POINTS_DIRECT = 0 ;
    public static final int TYPE_PLUS_POINTS_CONDITION = 1;
    public static final int TYPE_MINUS_POINTS_IMAGE = 2;
    public static final int TYPE_PLUS_POINTS_APPEAL = 3;


    /**
     * 查询存在的信用参数
     *
     * @return 信用参数
     */
    public static List<String> getCreditParameterCols() {

        // Loads the enabled, non-deleted credit parameter rows from cache and keeps only each
        // row's configured bill entity number. Bill types missing from this list are rejected by
        // processCommonValidation.
        Map<Object, DynamicObject> creditParameterMap = BusinessDataServiceHelper.loadFromCache(METADATA_NUMBER_CREDIT_PARAMETER, "bizbill.number",
                new QFilter[]{getCommonFilter(), getEnableFilter()});

        return creditParameterMap.values().stream()
                .map(dy -> dy.getString("bizbill.number"))
                .collect(Collectors.toList());
    }


    /**
     * 校验信用参数是否存在
     *
     * @param number 单据编码
     * @return true 存在,false 不存在
     */
    public static boolean validateCreditParameter(String number) {

        // Loads the parameter list again on each call. It returns false for a bill type with no
        // enabled parameter row.
        return getCreditParameterCols().contains(number);
    }

    /**
     * 判空信用档案实体
     *
     * @param record 信用档案
     * @return true-空
     */
    public static boolean isEmptyOfCreditRecord(DynamicObject record) {

        // A record counts as empty when it is missing, has id 0 or has a level without a name.
        // Each scoring path stops on such a record instead of scoring a user who has no level.
        return record == null || record.getLong("id") == 0 || StringUtils.isEmpty(record.getString("creditlevel.name"));
    }

    /**
     * 获取信用奖励单据加分
     *
     * @return 信用规则通用
     */
    public static DynamicObject getCreditBonusPointOfSingleBill() {
        // Takes one enabled score-limit row; its addscoreper is the bonus per bill read by
        // processScoreUpdated. If no row matches, processRuleUpdated returns null and
        // updateCreditPoints logs and stops.
        return QueryServiceHelper.queryOne(METADATA_NUMBER_CREDIT_SCORE_LIMIT,
                "addscoreper",
                new QFilter[]{getCommonFilter(), getEnableFilter()});
    }

    /**
     * 生成信用修改记录
     *
     * @param dy     信用档案
     * @param rule   信用规则
     * @param dto    请求参数
     * @param type   类型
     */
    public static void updateCreditModifyLog(DynamicObject dy, DynamicObject rule, CreditPointDTO dto, int type) {
        // dy must already hold the new score and level and must not be saved yet, because
        // createModifyLog compares it with the stored record. The bill references come from the
        // dto, and billno is set only when it is non-empty.
        log.info(String.format("start to call updateCreditModifyLog, creditRecord:%s, creditRule:%s", dy, rule));

        DynamicObject modifyLog = createModifyLog(dy, rule, type);
        modifyLog.set("billentity", dto.getBillNumber());
        modifyLog.set("billid", dto.getBillId());
        if (StringUtils.isNotEmpty(dto.getBillNo())) {
            modifyLog.set("billno", dto.getBillNo());
        }
        // A failed save throws KDException so the caller's transaction in updateCreditPoints marks
        // rollback and the record update is not saved either.
        if (!OperationServiceHelper.executeOperate("save", METADATA_NUMBER_CREDIT_LOG_MODIFY, new DynamicObject[]{modifyLog}, null).isSuccess()) {
            throw new KDException(new ErrorCode("TXException", "the credit modify log was not saved"));
        }
        log.info(String.format("call updateCreditModifyLog is successful, creditModifyLog:%s", modifyLog));


    }

    /**
     * 是否需要执行定时任务
     * 1.若没有定时任务记录,正常执行
     * 2.若定时任务记录的月份早于当前月份,执行
     *
     * @return true 需要执行
     */
    private static boolean needToExecuteCreditTask() {
        //从系统级系统参数获取最后一次执行记录
        // These must match the identifiers used in updateParamControl, or the stored month is
        // never found.
        AppParam param = new AppParam("1ZH12M=M8H7O", "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
        // Reads the year-month of the last monthly run, in the "yyyy-MM" form that
        // updateParamControl writes.
        String dateForm = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "creditexcuterecord");

        //判断是否执行
        if (StringUtils.isEmpty(dateForm)) {
            log.error("system parameter \"creditexcuterecord\" not exist or is empty");
            // When the system parameter is blank, the task parameter is the fallback source for
            // the last run month.
            return queryExcuteRecordFromTask();
        }
        try {
            // Only year and month are parsed. A value that can't be parsed makes the task run, so
            // a bad stored value never blocks the monthly bonus.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
            Date dateRecord = dateFormat.parse(dateForm);
            return compareWithToday(dateRecord);
        } catch (ParseException e) {
            log.error("system parameter \"creditexcuterecord\" parse error", e);
            //默认执行
            return true;
        }
    }

    /**
     * 任务参数控制获取记录
     *
     * @return true 需要执行
     */
    private static boolean queryExcuteRecordFromTask() {
        // Second source for the last run month. A blank value also means the task runs.
        String creditExcuteRecord = TaskParamControlUtil.querySscParam("creditExcuteRecord");
        if (StringUtils.isEmpty(creditExcuteRecord)) {
            log.error("task parameter \"creditexcuterecord\" not exist or is empty");
            return true;
        }

        // Same "yyyy-MM" parse as the system-parameter path, with the same run-by-default rule on
        // parse failure.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        try {
            Date dateRecord = dateFormat.parse(creditExcuteRecord);
            return compareWithToday(dateRecord);
        } catch (ParseException e) {
            log.error("task parameter \"creditexcuterecord\" parse error", e);
            //默认执行
            return true;
        }
    }

    /**
     * 与当前时间比较
     *
     * @param otherDay 最后执行时间
     * @return true 当前年月晚于最后执行年月
     */
    private static boolean compareWithToday(Date otherDay) {
        // Returns true only when the current year-month is later than the recorded one.
        // Calendar.MONTH is 0-based on both sides, so the comparison still holds.
        Calendar todayCalendar = Calendar.getInstance();

        Calendar hisCalendar = Calendar.getInstance();
        hisCalendar.setTime(otherDay);

        //若今年大于最后执行年,执行
        if (todayCalendar.get(Calendar.YEAR) > hisCalendar.get(Calendar.YEAR)) {
            // A record from any earlier year runs, whatever the months are; a record from December
            // of last year runs in January.
            return true;
        }

        //当前月份大于最后执行月份,执行
        if (todayCalendar.get(Calendar.YEAR) == hisCalendar.get(Calendar.YEAR)) {

            // Same year: a record in March with today in April gives true, and a record in April
            // gives false, so one run per month.
            return todayCalendar.get(Calendar.MONTH) > hisCalendar.get(Calendar.MONTH);

        }
        // Reached only when the recorded year is after the current year, which blocks the run.
        return false;
    }

    //更新参数控制
    public static void updateParamControl() {
        //格式化执行时间
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        // Stamps the current year-month. After this, needToExecuteCreditTask returns false for the
        // rest of the month.
        String dateStr = dateFormat.format(new Date());
        //更新系统参数
        Map<String, Object> params = new HashMap<>(2);
        params.put("creditexcuterecord", dateStr);
        // Writes the "creditexcuterecord" value that needToExecuteCreditTask reads back.
        SystemParamServiceHelper.saveAppParameter("1ZH12M=M8H7O", "15", OrgUnitServiceHelper.getRootOrgId(), 0L, params);

    }


    /**
     * 信用修改记录的分析,并进行执行原始单据,人员信用档案 调用相应的操作服务  -  定时任务
     */
    public static void analysisCreditModifyLog() {
        // A null user scans every user and lets the run stamp the month when it succeeds.
        analysisCreditModifyLog(null);
    }

    /**
     * 信用修改记录的分析,并进行执行原始单据,人员信用档案 调用相应的操作服务  -  用户
     *
     * @param userId 用户id
     */
    public static void analysisCreditModifyLog(Long userId) {
        // Steps: month check, load the rules, choose users from past modify logs, build updated
        // records and logs, then save both in one new transaction.
        log.info("CreditPlusAndMinusPointsHelper start the scheduled task of credit");

        //检查本月是否已执行
        boolean isNeedExecute = needToExecuteCreditTask();
        // The month check also applies to per-user runs, so once the scheduled run has stamped the
        // month, a per-user call does nothing.
        if (!isNeedExecute) {
            return;
        }

        List<DynamicObject> commonRules = getCreditRuleForCommon();
        log.info("The common credit rule is, " + commonRules);
        // Without rules there is nothing to award, and the month is left unstamped.
        if (commonRules.isEmpty()) {
            log.error("The common credit rule is empty");
            return;
        }

        List<DynamicObject> creditRecordList = new ArrayList<>(10);
        List<DynamicObject> modifyLogList = new ArrayList<>(10);

        // Only logs from audit, overdue-image and SSC quality-task sources count. Appeal logs are
        // never read here.
        QFilter statusFilter = new QFilter("modifysource", "in", new String[]{
                ModifySourceEnum.AUDIT.getValue(),
                ModifySourceEnum.OVERDUE_IMAGE.getValue(),
                ModifySourceEnum.SSC_QUALITY_TASK.getValue()
        });

        if (userId != null) {
            // A per-user run narrows the scan to logs raised by that user.
            statusFilter = statusFilter.and(new QFilter("raiser.id", "=", userId));
        }

        //返回关联单据的人员id
        Map<Long, DynamicObject> modifyLogMap = processModifyLogData(commonRules, statusFilter);
        // Maps each qualifying user to the one rule they earned. fillCreditData turns each entry
        // into an updated record and a condition-type log.
        log.info("call processModifyLogData success, result:" + modifyLogMap);
        //封装业务数据
        fillCreditData(creditRecordList, modifyLogList, modifyLogMap);
        log.info("the credit record data to be updated ," + creditRecordList);
        log.info("the credit modify data to be inserted ," + modifyLogList);

        // Record updates and log inserts share one new transaction. The inner catch marks rollback
        // and rethrows. Because updateParamControl is reached only after both saves succeed, a
        // failure leaves the month unstamped and a later run tries again.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                //更新人员信用档案
                SaveServiceHelper.update(creditRecordList.toArray(new DynamicObject[0]));
                //保存信用修改记录
                if (!OperationServiceHelper.executeOperate("save", METADATA_NUMBER_CREDIT_LOG_MODIFY, modifyLogList.toArray(new DynamicObject[0]), null).isSuccess()) {
                    throw new KDException(new ErrorCode("TXException", "the credit modify log was not saved"));
                }
                //保存系统参数控制
                // Only the scheduled run marks the month; a run for one user leaves it to the others.
                if (userId == null) {
                    // Only the scheduled run (null user) stamps the month.
                    updateParamControl();
                }

            } catch (Exception e) {
                txHandle.markRollback();
                throw new KDException(new ErrorCode("TXException", e.getMessage()));
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so callers can't tell whether the run saved
            // anything.
            log.error(String.format("analysisCreditModifyLog occur an error, msg:{%s}", e.getMessage()));
        }
    }

    /**
     * 获取信用积分-通用规则
     *
     * @return List<DynamicObject>
     */
    private static List<DynamicObject> getCreditRuleForCommon() {
        String fields = "correctmonth,approvenum,addscore,levelstart,levelend,flag,enable";

        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(METADATA_NUMBER_CREDIT_RULE_COMMON,
                fields,
                new QFilter[]{getEnableFilter(), getCommonFilter()});

        // Sorted ascending by correctmonth, then approvenum. processModifyLogData relies on the
        // last rule having the longest window. For a user who meets several rules, the last
        // matching rule wins.
        return result.values().stream()
                .sorted(Comparator.comparing((DynamicObject dy) -> dy.getInt("correctmonth")).thenComparing((DynamicObject dy) -> dy.getInt("approvenum"))).collect(Collectors.toList());

    }

    /**
     * 封装业务数据
     *
     * @param creditRecordList 修改数据
     * @param modifyLogList    插入数据
     * @param modifyLogMap     信用修改记录
     */
    private static void fillCreditData(List<DynamicObject> creditRecordList, List<DynamicObject> modifyLogList, Map<Long, DynamicObject> modifyLogMap) {

        // The score range is read once and reused for every user in this run.
        Map<String, Integer> creditLevelPoints = getCreditLevelPoints();
        for (Map.Entry<Long, DynamicObject> entry : modifyLogMap.entrySet()) {
            Long id = entry.getKey();
            DynamicObject rule = entry.getValue();

            // Null when the user has no usable credit record. Such users are skipped and get no
            // log.
            DynamicObject creditRecord = processCreditRecordData(rule, id, creditLevelPoints);
            if (creditRecord == null) {
                continue;
            }

            //生成修改记录
            DynamicObject modifyLog = createModifyLog(creditRecord, rule, TYPE_PLUS_POINTS_CONDITION);

            creditRecordList.add(creditRecord);
            modifyLogList.add(modifyLog);
        }
    }

    /**
     * 处理信用修改记录
     *
     * @param commonRules  信用规则
     * @param statusFilter 值范围过滤
     * @return Map<Long, DynamicObject>
     */
    private static Map<Long, DynamicObject> processModifyLogData(List<DynamicObject> commonRules, QFilter statusFilter) {
        String selectFields = "id,raiser,changedscore,modifydate,modifytype,taskid,billid";

        Map<Long, DynamicObject> result = new HashMap<>();

        //计算固定开始时间
        LocalDate now = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
        // Because the rules are sorted, the last rule has the largest correctmonth. The query
        // covers that widest span and each rule narrows it in memory: rules of 3 and 6 months
        // query from six months before the first of this month.
        DynamicObject conditionRule = commonRules.get(commonRules.size() - 1);
        LocalDate start = now.minusMonths(conditionRule.getInt("correctmonth"));
        QFilter timeFilter = DateSpanUtils.timeSection("modifydate", start, now);

        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, METADATA_NUMBER_CREDIT_LOG_MODIFY, selectFields,
                new QFilter[]{statusFilter, timeFilter, getCommonFilter()},
                null);

        for (int i = 0; i < commonRules.size(); i++) {
            DynamicObject rule = commonRules.get(i);

            int correctMonth = rule.getInt("correctmonth");

            //指定期间内的数据
            LocalDate startDate = now.minusMonths(correctMonth);
            // Works on a copy so the shared dataSet stays available for the next rule. It is
            // closed once after the loop.
            DataSet rows = DateSpanUtils.filterDataSet(dataSet.copy(), "modifydate", startDate, now);

            //存在扣分记录
            DataSet filterRows = rows.copy().filter("modifytype in ('2','4')").select("raiser").distinct();
            Set<Long> ids = StreamSupport.stream(Spliterators.spliteratorUnknownSize(filterRows, Spliterator.SORTED), false)
                    .map(r -> r.getLong("raiser")).collect(Collectors.toSet());

            // Keeps only logs tied to a bill (non-zero task id or non-empty bill id), groups them
            // by raiser, and lets validRules return the rule or null for each user.
            Map<Long, DynamicObject> map = StreamSupport.stream(Spliterators.spliteratorUnknownSize(rows, Spliterator.SORTED), false)
                    .filter(row -> !ids.contains(row.getLong("raiser"))) //过滤已存在扣分记录
                    .filter(row -> row.getLong("taskid") != 0 || StringUtils.isNotEmpty(row.getString("billid"))) //过滤非单据操作
                    .collect(Collectors.groupingBy(dy -> dy.getLong("raiser"),
                            Collectors.collectingAndThen(Collectors.toList(), data -> validRules(rule, data))));

            for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
                DynamicObject val = entry.getValue();
                // Null means too few entries and is dropped. A later rule with a longer window
                // overwrites an earlier rule's entry for the same user.
                if (val != null) {
                    result.put(entry.getKey(), val);
                }
            }
            // Closes the per-rule copies inside the loop so they are not kept open until the end.
            filterRows.close();
            rows.close();
        }
        dataSet.close();

        return result;

    }


    /**
     * 校验规则
     *
     * @param rule 规则
     * @param rows 多条存在的数据
     * @return DynamicObject
     */
    private static DynamicObject validRules(DynamicObject rule, List<Row> rows) {
        // Counts again in Java within the window ending on the first of this month and starting
        // correctmonth months earlier.
        LocalDate endDate = LocalDate.now().withDayOfMonth(1);

        int correctMonth = rule.getInt("correctmonth");
        int approveNum = rule.getInt("approvenum");
        LocalDate startDate = endDate.minusMonths(correctMonth);

        // The window is half-open: rows dated on startDate are counted, rows on the first of the
        // current month are not.
        long count = rows.stream()
                .filter(row -> !row.getDate("modifydate").toInstant()
                        .atZone(ZoneId.systemDefault()).toLocalDate().isBefore(startDate) &&
                        row.getDate("modifydate").toInstant()
                                .atZone(ZoneId.systemDefault()).toLocalDate().isBefore(endDate)).count();


        // With correctmonth 3 and approvenum 5, a user with 5 dated entries in the last three full
        // months gets the rule and one with 4 gets null.
        return (approveNum <= count) ? rule : null;
    }

    /**
     * 生成信用修改记录对象,供业务方保存
     *
     * @param newCreditRecord 修改后的档案数据
     * @param rule            信用规则
     * @param type            类型
     * @return 信用修改记录实体
     */
    public static DynamicObject createModifyLog(DynamicObject newCreditRecord, DynamicObject rule, int type) {

        //用户
        long userId = newCreditRecord.getLong("user.id");
        DynamicObject modifyLog = BusinessDataServiceHelper.newDynamicObject(METADATA_NUMBER_CREDIT_LOG_MODIFY);

        //信用档案组织
        Long orgID = UserServiceHelper.getUserMainOrgId(userId);
        // The log's department is the user's main org, and the company is looked up from that org.
        Long companyId = (Long) OrgServiceHelper.getCompanyfromOrg(orgID).get("id");

        //先获取其原始记录
        DynamicObject oldCreditRecord = getCreditRecordByUserId(userId);
        // The old values come from a fresh load of the stored record. Both scores are rounded
        // half-up to one decimal before the change is computed: stored 79.95 becomes 80.0, new
        // 81.04 becomes 81.0, so the change is 1.0.
        BigDecimal oldScore = oldCreditRecord.getBigDecimal("creditvalue").setScale(1, BigDecimal.ROUND_HALF_UP);
        BigDecimal newScore = newCreditRecord.getBigDecimal("creditvalue").setScale(1, BigDecimal.ROUND_HALF_UP);
        String oldCreditLevel = oldCreditRecord.getString("creditlevel.name");
        String newCreditLevel = newCreditRecord.getString("creditlevel.name");

        //可为负值，意味着扣分
        BigDecimal changedScore = new BigDecimal(0);
        if (newScore != null) {
            // Negative for deductions, and zero when a level-jump rule leaves the value unchanged.
            changedScore = newScore.subtract(oldScore);
        }

        //来源
        String logModifySource = getLogModifySource(type);
        //类型
        String logModifyType = getLogModifyType(newCreditRecord, oldCreditRecord, newScore, oldScore);

        // The text depends on both the caller's type and the derived modify type, such as an
        // upgrade or a plain score change.
        String logDescription = buildLogDescription(type, logModifyType, rule, oldCreditLevel, newCreditLevel, oldScore, newScore, changedScore);

        //赋值
        modifyLog.set("raiser", userId);
        modifyLog.set("dept", orgID);
        modifyLog.set("company", companyId);
        modifyLog.set("modifytype", logModifyType);
        modifyLog.set("modifysource", logModifySource);
        modifyLog.set("oldlevel", oldCreditLevel);
        modifyLog.set("newlevel", newCreditLevel);
        modifyLog.set("oldgrade", oldScore);
        modifyLog.set("newgrade", newScore);
        modifyLog.set("changedscore", changedScore);
        modifyLog.set("description", logDescription);
        // The monthly scan windows on modifydate, so this timestamp decides which future windows
        // count this log.
        modifyLog.set("modifydate", new Date());
        // Enabled and status "C" let the log pass the enable filter and the not-deleted filter
        // used by later queries.
        modifyLog.set("enable", "1");
        modifyLog.set("status", "C");

        return modifyLog;
    }

    /**
     * Picks a localized template by type and, within it, the variant with or without level text.
     * Type 3 and unknown types produce an empty string; creditAppealPoints sets its own
     * description.
     */
    private static String buildLogDescription(int type, String logModifyType, DynamicObject rule, String oldCreditLevel, String newCreditLevel, BigDecimal oldScore, BigDecimal newScore, BigDecimal changedScore) {
        //描述
        StringBuilder sb = new StringBuilder(50);

        switch (type) {
            case TYPE_PLUS_POINTS_DIRECT:  //按单直接加分

                // For a direct bonus, only an upgrade mentions both levels. Every other modify
                // type shows the old and new scores only.
                if (ModifyTypeEnum.UP_GRADE.getValue().equals(logModifyType)) {
                    sb.append(String.format(ResManager.loadKDString("单据审批通过，信用等级从%1$s升至%2$s，信用分从%3$s提升到%4$s", "CreditPlusAndMinusPointsHelper_2", SYSTEM_TYPE),
                            oldCreditLevel,
                            newCreditLevel,
                            oldScore,
                            newScore));
                } else {
                    sb.append(String.format(ResManager.loadKDString("单据审批通过，信用分从%1$s提升到%2$s", "CreditPlusAndMinusPointsHelper_14", SYSTEM_TYPE),
                            oldScore,
                            newScore));
                }
                break;
            case TYPE_PLUS_POINTS_CONDITION:
                //条件加分

                int correctMonth = rule.getInt("correctmonth");
                if (ModifyTypeEnum.UP_GRADE.getValue().equals(logModifyType)) {
                    sb.append(String.format(ResManager.loadKDString("连续%1$s个月无差错，信用等级从%2$s升至%3$s，信用分数加%4$s", "CreditPlusAndMinusPointsHelper_13", SYSTEM_TYPE),
                            correctMonth,
                            oldCreditLevel,
                            newCreditLevel,
                            changedScore));
                } else {
                    sb.append(String.format(ResManager.loadKDString("连续%1$s个月无差错，信用分数加%2$s", "CreditPlusAndMinusPointsHelper_5", SYSTEM_TYPE),
                            correctMonth,
                            changedScore));
                }

                break;
            case TYPE_MINUS_POINTS_IMAGE:
                //影像扣分

                int date = rule.getInt("outdatenum");
                BigDecimal subscore = rule.getBigDecimal("subscore").setScale(1, BigDecimal.ROUND_HALF_UP);
                // Only a downgrade mentions the old and new levels.
                if (ModifyTypeEnum.DOWN_GRADE.getValue().equals(logModifyType)) {
                    sb.append(String.format(ResManager.loadKDString("超过%1$s天未上传影像，信用等级从%2$s降至%3$s，信用分数扣%4$s分", "CreditPlusAndMinusPointsHelper_3", SYSTEM_TYPE),
                            date,
                            oldCreditLevel,
                            newCreditLevel,
                            subscore));
                } else {
                    sb.append(String.format(ResManager.loadKDString("超过%1$s天未上传影像，信用分数扣%2$s分", "CreditPlusAndMinusPointsHelper_15", SYSTEM_TYPE),
                            date,
                            subscore));
                }
                break;
            default:
                break;
        }

        return sb.toString();
    }


    /**
     * 信用修改记录-修改来源
     *
     * @param type 类型
     * @return 来源-枚举
     */
    private static String getLogModifySource(int type) {
        // Both addition types are logged as audit-sourced, and unknown types get an empty source.
        switch (type) {
            case TYPE_PLUS_POINTS_DIRECT:
            case TYPE_PLUS_POINTS_CONDITION:
                return ModifySourceEnum.AUDIT.getValue();
            case TYPE_MINUS_POINTS_IMAGE:
                return ModifySourceEnum.OVERDUE_IMAGE.getValue();
            case TYPE_PLUS_POINTS_APPEAL:
                return ModifySourceEnum.CREDIT_APPEAL.getValue();
            default:
                return "";
        }

    }


    /**
     * 估算信用修改记录-修改类型
     *
     * @param newCreditRecord 新的信用档案
     * @param oldCreditRecord 旧的信用档案
     * @param newScore        新的信用分数
     * @param oldScore        旧的信用分数
     * @return 修改类型-枚举
     */
    private static String getLogModifyType(DynamicObject newCreditRecord, DynamicObject oldCreditRecord, BigDecimal newScore, BigDecimal oldScore) {
        // If any input is null, the modify type is an empty string.
        if (newCreditRecord != null && oldCreditRecord != null && newScore != null && oldScore != null) {

            // A level change is judged only by level id.
            Long newLevelId = newCreditRecord.getLong("creditlevel.id");
            Long oldLevelId = oldCreditRecord.getLong("creditlevel.id");

            //分数减少
            if (newScore.compareTo(oldScore) < 0) {
                // A drop from 80 to 75 within the same level is a plain deduction. A drop that
                // changes the level id is a downgrade.
                return newLevelId.compareTo(oldLevelId) == 0
                        ? ModifyTypeEnum.MINUS_POINTS.getValue() //扣分
                        : ModifyTypeEnum.DOWN_GRADE.getValue(); //降级
            }

            //分数增加
            if (newScore.compareTo(oldScore) > 0) {
                // A rise within the same level is a plain addition. A rise that changes the level
                // id is an upgrade.
                return newLevelId.compareTo(oldLevelId) == 0
                        ? ModifyTypeEnum.PLUS_POINTS.getValue() //加分
                        : ModifyTypeEnum.UP_GRADE.getValue(); //升级
            }

            //分数一致(升降为0),默认加分
            return ModifyTypeEnum.PLUS_POINTS.getValue();
        }
        // Empty type: buildLogDescription then takes no upgrade or downgrade variant.
        return "";
    }


    /**
     * 生成信用档案通知 -  用于保存
     *
     * @param rule      信用规则
     * @param userId    用户
     * @param scoreRange 信用分数上下限
     * @return 信用档案实体
     */
    private static DynamicObject processCreditRecordData(DynamicObject rule, Long userId, Map<String, Integer> scoreRange) {

        // flag false adds addscore, clamped to the range. flag true moves a record from the
        // levelstart band up to levelend.
        boolean flag = rule.getBoolean("flag");
        BigDecimal score = rule.getBigDecimal("addscore");

        //获取档案信息
        DynamicObject creditRecord = getCreditRecordByUserId(userId);
        if (isEmptyOfCreditRecord(creditRecord)) {
            log.error("credit record does not exist, userId:" + userId);
            return null;
        }
        //原始信用分数
        BigDecimal creditValue = creditRecord.getBigDecimal("creditvalue");

        // The original value decides whether the level jump applies in the flag branch.
        if (!flag) {  //信用分直接加分
            // The condition type makes directPlusPoints count the change as a bonus.
            directPlusPoints(score, creditRecord, scoreRange, TYPE_PLUS_POINTS_CONDITION);
        } else {  //信用等级加分
            //判断信用等级范围,并进行处理
            BigDecimal minValue = rule.getBigDecimal("levelstart.minvalue");
            // The upper bound is the minimum of the target level, so records already at or above
            // the target level don't move.
            BigDecimal maxValue = rule.getBigDecimal("levelend.minvalue");
            // The range is half-open. With levelstart min 60 and levelend min 80, a value of 75
            // moves the record up to levelend at its default value, while 80 or above leaves it
            // unchanged.
            if (creditValue.compareTo(minValue) >= 0 && creditValue.compareTo(maxValue) < 0) {
                //1.修改信用等级
                creditRecord.set("creditlevel", rule.getDynamicObject("levelend"));
                //2.修改信用分数
                creditRecord.set("creditvalue", rule.getBigDecimal("levelend.defaultvalue"));
            }
            // The bonus counter rises even when the value is outside the range and nothing else
            // changes; the log then shows a zero change.
            creditRecord.set("bonuspointnum", creditRecord.getBigDecimal("bonuspointnum").add(BigDecimal.ONE));
        }

        // Returned unsaved; analysisCreditModifyLog saves it with the other records.
        return creditRecord;
    }


    /**
     * 信用分数直接加分
     *
     * @param score       信用分数
     * @param creditRecord 档案
     * @param scoreRange  最大范围
     * @param type        类型
     */
    private static void directPlusPoints(BigDecimal score, DynamicObject creditRecord, Map<String, Integer> scoreRange, int type) {

        // score is negative for deductions. The value is clamped first, and the level is looked up
        // for the clamped value.
        BigDecimal creditValue = creditRecord.getBigDecimal("creditvalue");
        BigDecimal newCreditValue = addCreditValue(score, creditValue, scoreRange);
        DynamicObject creditLevel = getCreditLevelByScore(newCreditValue);

        //更新分数
        creditRecord.set("creditvalue", newCreditValue);

        //记录加分次数
        if (type == TYPE_PLUS_POINTS_DIRECT || type == TYPE_PLUS_POINTS_CONDITION) {
            // Both addition types raise the bonus counter, image deductions raise the unqualified
            // counter, and the appeal type raises neither here.
            creditRecord.set("bonuspointnum", creditRecord.getBigDecimal("bonuspointnum").add(BigDecimal.ONE));
        }else if (type == TYPE_MINUS_POINTS_IMAGE){
            //记录减分信息的累计计数(影像未上传)
            creditRecord.set("unqualifiedtotalnum", creditRecord.getBigDecimal("unqualifiedtotalnum").add(BigDecimal.ONE));
        }

        // If no level covers the new value, the score changes but the old level stays.
        if (creditLevel != null) {
            creditRecord.set("creditlevel", creditLevel);
        }
    }


    /**
     * 信用积分增减分
     *
     * @param score       信用点数
     * @param creditValue 当前点数
     * @param scoreRange  信用上下限
     * @return 增加之后点数，超出上下限时取上下限
     */
    private static BigDecimal addCreditValue(BigDecimal score, BigDecimal creditValue, Map<String, Integer> scoreRange) {

        // Clamps the sum to the range: with min 0 and max 100, 95 + 10 gives 100 and 3 - 5 gives
        // 0.
        BigDecimal value = creditValue.add(score);

        //设置上下限
        Integer max = scoreRange.get("max");
        Integer min = scoreRange.get("min");

        if (value.compareTo(new BigDecimal(max)) > 0) {
            value = new BigDecimal(max);
        } else if (value.compareTo(new BigDecimal(min)) < 0) {
            value = new BigDecimal(min);
        }

        return value;
    }

    /**
     * 信用档案分数
     *
     * @param userId 用户id
     * @return 信用档案-人员
     */
    public static DynamicObject getCreditRecordByUserId(Long userId) {

        // One enabled, non-deleted credit record per user is expected. These fields are the ones
        // later read by the scoring and log code.
        return BusinessDataServiceHelper.loadSingle(METADATA_NUMBER_CREDIT_RECORD,
                "id,creditlevel,creditvalue,bonuspointnum,unqualifiedtotalnum,user.id,modifytime",
                new QFilter[]{new QFilter("user", "=", userId), getEnableFilter(), getCommonFilter()});
    }


    /**
     * 获取信用等级
     *
     * @param score 信用分数
     * @return 信用等级
     */
    public static DynamicObject getCreditLevelByScore(BigDecimal score) {
        // Loads all enabled levels on each call and also reads the overall score range again.
        Map<Object, DynamicObject> creditLevelMap = BusinessDataServiceHelper.loadFromCache(METADATA_NUMBER_CREDIT_LEVEL,
                "id,number,name,minvalue,maxvalue,defaultvalue",
                new QFilter[]{getEnableFilter(), getCommonFilter()});
        // The overall maximum lets a score at the very top still match a level.
        BigDecimal maxRange = BigDecimal.valueOf(getCreditLevelPoints().get("max"));

        // With levels [60,80) and [80,100] and max 100: 80 matches the second level, 100 matches
        // it through the top-boundary clause, and a score outside every range gives null.
        return creditLevelMap.values().stream().filter(dy -> {
                    // Levels are matched on half-open ranges; a score at the top of the whole range
                    // matches the level that ends there.
                    return (score.compareTo(dy.getBigDecimal("maxvalue")) == 0 && score.compareTo(maxRange) == 0)  //档案金额已上限为分界
                            || (score.compareTo(dy.getBigDecimal("minvalue")) >= 0 && score.compareTo(dy.getBigDecimal("maxvalue")) < 0);
                }
        ).findFirst().orElse(null);
    }

    /**
     * 公共的 -未删除
     *
     * @return QFilter
     */
    private static QFilter getCommonFilter() {

        // Excludes rows whose status is 'D'; every query in this helper adds it.
        return new QFilter("status", "!=", 'D');
    }

    /**
     * 公共的 -已启用
     *
     * @return QFilter
     */
    private static QFilter getEnableFilter() {

        // Keeps only rows whose enable flag is '1'.
        return new QFilter("enable", "=", '1');
    }

    /**
     * 通用参数校验
     *
     * @param dto 请求参数
     * @return true 校验通过
     */
    public static boolean processCommonValidation(CreditPointDTO dto) {
        //校验信用参数是否存在
        String billNumber = dto.getBillNumber();
        // First the bill type must have an enabled credit parameter, then the user id must be
        // non-zero; either failure is only logged.
        if (!validateCreditParameter(billNumber)) {
            log.error(ResManager.loadKDString(String.format("信用参数过滤未通过，请先为%1$s进行配置", billNumber), "CreditPlusAndMinusPointsHelper_4", SYSTEM_TYPE));
            return false;
        }

        //校验是否存在人员
        if (dto.getUserId() == 0) {
            // A request without a user is rejected here before any record is loaded.
            log.error("parameter verification failed, param:" + dto);
            return false;
        }

        return true;

    }

    /**
     * 信用积分单据 直接增加积分
     * 1.增加积分上限;2.积分不能大于范围;3.积分的等级随之改变
     *
     * @param creditPointDTOStr 加分参数
     */
    public static void updateCreditPoints(String creditPointDTOStr) {
        // A direct bonus takes no overdue days, so offset is 0.
        updateCreditPoints(creditPointDTOStr, TYPE_PLUS_POINTS_DIRECT, 0);
    }

    /**
     * 信用积分单据 信用申诉积分
     *
     * @param param 单据参数
     */
    public static void creditAppealPoints(Map<String, Object> param) {

        //获取档案信息
        Long userId = (Long) param.get("userid");
        // The param map must carry userid as Long and auditscore and applyscore as BigDecimal,
        // plus the bill references. Only the audited score is applied; the applied-for score
        // appears only in the text.
        DynamicObject creditRecord = getCreditRecordByUserId(userId);
        if (isEmptyOfCreditRecord(creditRecord)) {
            log.error("the credit record cannot be empty, userId:" + userId);
            return;
        }

        //修改档案
        BigDecimal score = (BigDecimal) param.get("auditscore");
        // setScale(1) has no rounding mode, so a value with more than one non-zero decimal throws
        // ArithmeticException before anything is saved.
        score = score.setScale(1);
        //申请加分,方便记录日志
        BigDecimal applyAddScore = (BigDecimal) param.get("applyscore");
        applyAddScore = applyAddScore.setScale(1);

        // The appeal score is clamped like any other change, so the applied value can be less than
        // the audited score.
        Map<String, Integer> creditLevelPoints = getCreditLevelPoints(); //信用上下限
        //原始信用分数
        BigDecimal currCreditValue = creditRecord.getBigDecimal("creditvalue");
        //对应等级
        DynamicObject currCreditLevel = getCreditLevelByScore(currCreditValue);

        //真实修改后的分数
        BigDecimal afterAddCreditValue = addCreditValue(score, currCreditValue, creditLevelPoints);
        //修改后对应等级
        DynamicObject afterAddCreditLevel = getCreditLevelByScore(afterAddCreditValue);

        //记录加分次数
        creditRecord.set("bonuspointnum", creditRecord.getBigDecimal("bonuspointnum").add(BigDecimal.ONE));
        // The counter, value and level are set in memory before the log is built, so
        // createModifyLog sees them as the new values.
        creditRecord.set("creditvalue", afterAddCreditValue);
        if (afterAddCreditLevel != null) {
            creditRecord.set("creditlevel", afterAddCreditLevel);
        }

        //生成日志
        DynamicObject modifyLog = createModifyLog(creditRecord, null, TYPE_PLUS_POINTS_APPEAL);

        //修改描述
        StringBuilder sb = new StringBuilder();
        // A null rule is accepted because buildLogDescription reads no rule for the appeal type.
        // The empty description it returns is replaced below.
        if (ModifyTypeEnum.UP_GRADE.getValue().equals(modifyLog.getString("modifytype"))) {
            //组装消息
            String afterAddCreditLevelName = "";
            // If no level covers the new score, the level name in the text is empty.
            if (afterAddCreditLevel != null) {
                afterAddCreditLevelName = afterAddCreditLevel.getString("name");
            }

            //信用申诉加1分，核定加2分，信用分从3提升到4，信用等级从a升至b
            sb.append(String.format(ResManager.loadKDString("信用申诉加%1$s分，核定加%2$s分，信用分从%3$s提升到%4$s，信用等级从%5$s升至%6$s", "CreditPlusAndMinusPointsHelper_6", SYSTEM_TYPE),
                    applyAddScore,
                    score,
                    currCreditValue,
                    afterAddCreditValue,
                    currCreditLevel.getString("name"),
                    afterAddCreditLevelName
            ));
        } else {

            //信用申诉加1分，核定加2分，信用分从3提升到4
            sb.append(String.format(ResManager.loadKDString("信用申诉加%1$s分，核定加%2$s分，信用分从%3$s提升到%4$s", "CreditPlusAndMinusPointsHelper_12", SYSTEM_TYPE),
                    applyAddScore,
                    score,
                    currCreditValue,
                    afterAddCreditValue
            ));
        }

        //回写操作
        modifyLog.set("description", sb.toString());
        // The bill references come straight from the param map.
        modifyLog.set("billentity", param.get("billentity"));
        modifyLog.set("billid", param.get("billid"));
        modifyLog.set("billno", param.get("billno"));


        // The log is saved before the record. If either step fails, the inner catch marks
        // rollback, so neither is kept.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {

                //保存日志
                if (!OperationServiceHelper.executeOperate("save", METADATA_NUMBER_CREDIT_LOG_MODIFY, new DynamicObject[]{modifyLog}, null).isSuccess()) {
                    throw new KDException(new ErrorCode("TXException", "the credit modify log was not saved"));
                }
                log.info(String.format("call updateCreditModifyLog is successful, creditModifyLog:%s", modifyLog));

                //保存修改
                SaveServiceHelper.update(new DynamicObject[]{creditRecord});

            } catch (Exception e) {
                txHandle.markRollback();
                throw new KDException(new ErrorCode("TXException", e.getMessage()));
            }
        } catch (Exception e) {
            // Errors are only logged; the caller gets no exception.
            log.error(String.format("updateCreditPoints occur an error, parameter:{%s}, msg:{%s}", param, e.getMessage()));
        }
    }


    /**
     * 信用积分扣分
     *
     * @param creditPointDTOStr 加分参数
     * @param offset            超期天数
     */
    public static void minusCreditPoints(String creditPointDTOStr, int offset) {

        //生成record , log
        updateCreditPoints(creditPointDTOStr, TYPE_MINUS_POINTS_IMAGE, offset);

    }


    /**
     * 信用积分扣分
     *
     * @param param  参数
     * @param offset 超期天数
     */
    public static void minusCreditPoints(Map<String, String> param, int offset) {

        String billId = param.get("billId");
        String billNumber = param.get("billNumber");
        String billNo = param.get("billNo");
        // Long.parseLong throws NumberFormatException on a missing or non-numeric userId before
        // the blank checks run.
        long userId = Long.parseLong(param.get("userId"));

        if (StringUtils.isBlank(billId)
                || StringUtils.isBlank(billNumber)
                || StringUtils.isBlank(billNo)
                || userId == 0) {
            log.error("minusCreditPoints parameter verification failed, param:" + param);
            return;
        }

        // Packs the values into a DTO and its JSON so the deduction follows the same path as
        // string callers.
        CreditPointDTO dto = new CreditPointDTO(billId, billNumber, billNo, userId);
        String creditPointDTOStr = SerializationUtils.toJsonString(dto);

        //生成record , log
        updateCreditPoints(creditPointDTOStr, TYPE_MINUS_POINTS_IMAGE, offset);

    }

    /**
     * 信用积分单据 更新积分
     *
     * @param creditPointDTOStr 加分参数
     * @param type              类型
     * @param offset            超期天数
     */
    public static void updateCreditPoints(String creditPointDTOStr, int type, int offset) {

        // Order of checks: parameters, duplicate deduction, bill-type and user validation, record,
        // rule. Then the score is applied, logged and saved.
        CreditPointDTO dto = SerializationUtils.fromJsonString(creditPointDTOStr, CreditPointDTO.class);
        log.info("the parameter before updateCreditPoints, " + dto);

        // An image deduction needs a positive number of overdue days, since that number selects
        // the deduction rule.
        if ((type == TYPE_MINUS_POINTS_IMAGE && offset <= 0) || dto == null) {
            log.error(String.format("the parameter verification failure, dto:{%s}, offset:{%s}", dto, offset));
            return;
        }

        //扣分规则校验
        if (validMinusPoints(dto, type)) {
            // A prior downgrade or deduction log for the same bill number, entity and user stops
            // the request. For addition types no source filter is added, so such a log also blocks
            // a bonus.
            return;
        }

        //参数校验
        if (!processCommonValidation(dto)) {
            return;
        }

        //获取档案信息
        DynamicObject creditRecord = getCreditRecordByUserId(dto.getUserId());
        // The check runs before the rule is looked up, so a user without a usable record never
        // reaches the rule lookup.
        if (isEmptyOfCreditRecord(creditRecord)) {
            log.error("the credit record cannot be empty, dto:" + dto);
            return;
        }

        //关联的信用规则更新
        DynamicObject rule = processRuleUpdated(type, offset);
        //信用变化分数更新
        if (rule == null) {
            // Types that are not additions get the image-rule message.
            String msg = isPlusCreditPoints(type) ? ResManager.loadKDString("按单直接加分规则为空", "CreditPlusAndMinusPointsHelper_0", SYSTEM_TYPE) :
                    ResManager.loadKDString("影像扣分规则为空", "CreditPlusAndMinusPointsHelper_1", SYSTEM_TYPE);
            log.error(msg);
            return;
        }
        // Signed: positive for additions, negative for deductions.
        BigDecimal score = processScoreUpdated(type, rule);

        //根据旧档案更新生成新档案
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Order matters: change the record in memory, build and save the log against the
                // stored values, then update the record. Saving the record first would make old
                // and new values equal in the log.
                directPlusPoints(score, creditRecord, getCreditLevelPoints(), type);

                updateCreditModifyLog(creditRecord, rule, dto, type);
                SaveServiceHelper.update(new DynamicObject[]{creditRecord});
            } catch (Exception e) {
                txHandle.markRollback();
                throw new KDException(new ErrorCode("TXException", e.getMessage()));
            }
        } catch (Exception e) {
            // Errors are logged with the stack trace and not rethrown.
            log.error(String.format("updateCreditPoints occur an error, parameter:{%s}, msg:{%s}", dto, e.getMessage()), e);
        }
    }

    /**
     * 扣分重复规则校验
     *
     * @param dto 参数
     * @return true - 重复不扣分
     */
    private static boolean validMinusPoints(CreditPointDTO dto, int type) {

        // The duplicate check is keyed on bill number, bill entity and raiser.
        QFilter filter = new QFilter("billno", "=", dto.getBillNo())
                .and(new QFilter("billentity", "=", dto.getBillNumber()))
                .and(new QFilter("raiser.id", "=", dto.getUserId()));

        if (type == TYPE_MINUS_POINTS_IMAGE) {
            filter.and(new QFilter("modifysource", "=", ModifySourceEnum.OVERDUE_IMAGE.getValue()));
        }

        DynamicObjectCollection cols = QueryServiceHelper.query(METADATA_NUMBER_CREDIT_LOG_MODIFY, "modifytype", new QFilter[]{filter});
        // Only downgrade and deduction logs count as duplicates; addition and upgrade logs never
        // block.
        long count = cols.stream().filter(dy -> ModifyTypeEnum.DOWN_GRADE.getValue().equals(dy.getString("modifytype")) || ModifyTypeEnum.MINUS_POINTS.getValue().equals(dy.getString("modifytype"))).count();
        if (count > 0L) {
            log.error("exist the record of points deducted, dto:" + dto);
            return true;
        }
        return false;
    }

    /**
     * 信用变化分数更新
     *
     * @param type   类型
     * @param rule   规则
     * @return BigDecimal
     */
    private static BigDecimal processScoreUpdated(int type, DynamicObject rule) {
        //信用变化分数更新
        BigDecimal score = BigDecimal.ZERO;
        // Additions use the per-bill bonus from the score-limit row. Deductions negate the image
        // rule's subscore, so a subscore of 2 becomes -2.
        if (isPlusCreditPoints(type)) {
            score = rule.getBigDecimal("addscoreper");
        } else {  //影像校验未通过

            // Without a rule the deduction is zero.
            if (rule == null) {
                return score;
            }
            score = rule.getBigDecimal("subscore").negate();
        }
        return score;
    }


    /**
     * 关联的信用规则更新
     * @param type 类型
     * @param offset 偏移量
     * @return DynamicObject
     */
    private static DynamicObject processRuleUpdated(int type, int offset) {
        DynamicObject rule;
        if (isPlusCreditPoints(type)) {
            rule = getCreditBonusPointOfSingleBill();
        } else {  //影像校验未通过

            String fields = "outdatenum,subscore";
            // Keeps the rules whose day threshold has been reached. The code takes the last entry
            // of the result loaded in outdatenum order, so with thresholds 3, 7 and 15 and an
            // offset of 10 it picks the 7-day rule.
            QFilter businessFilter = new QFilter("outdatenum", "<=", offset);
            Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(METADATA_NUMBER_CREDIT_IMAGE,
                    fields,
                    new QFilter[]{getEnableFilter(), businessFilter, getCommonFilter()}, "outdatenum");

            if (result.isEmpty()) {
                // No threshold reached means no rule, and updateCreditPoints stops with the
                // image-rule message.
                return null;
            }

            ArrayList<DynamicObject> dys = new ArrayList<>(result.values());
            rule = dys.get(dys.size() - 1);
        }
        return rule;
    }

    /**
     * 是否加分
     *
     * @param type  类型
     * @return true 加分,false 扣分
     */
    private static boolean isPlusCreditPoints(int type) {
        // Types 0 and 1 count as additions. Types 2 and 3 give false, so both take the deduction
        // branch in processScoreUpdated and processRuleUpdated.
        return type == TYPE_PLUS_POINTS_DIRECT || type == TYPE_PLUS_POINTS_CONDITION;
    }


    /**
     * 信用积分上下限
     *
     * @return 信用上下限积分值
     */
    private static Map<String, Integer> getCreditLevelPoints() {
        // Returns the range map whose "max" and "min" keys addCreditValue and
        // getCreditLevelByScore read. A new factory instance is made on each call.
        return CreditLevelSerivceFactory.newInstance().getCreditScoreRange();
    }
}
