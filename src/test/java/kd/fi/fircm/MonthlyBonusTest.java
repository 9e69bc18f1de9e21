/*
 * Tests the monthly conditional bonus run by
 * CreditPlusAndMinusPointsHelper.analysisCreditModifyLog against the in-memory store. Each test
 * gets a fresh store from CreditTestData, saves one common rule and a few audit logs dated inside
 * or outside last month, runs the analysis, and then reads back the stored credit file and the
 * change logs. The no-argument run is expected to grant a qualifying user at most once per month.
 * A run for a single user grants only that user and leaves the others for the next no-argument
 * run.
 */
package kd.fi.fircm;

import static kd.fi.fircm.CreditTestData.date;
import static kd.fi.fircm.CreditTestData.logs;
import static kd.fi.fircm.CreditTestData.storedFile;
import static kd.fi.fircm.example.CreditScoreExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fircm.business.helper.CreditPlusAndMinusPointsHelper;
import kd.fi.fircm.enums.ModifySourceEnum;

/** The monthly conditional bonus. */
class MonthlyBonusTest {
    /**
     * The first day of this month, back one month, plus 14 days gives the 15th of the previous
     * month at local midnight, well inside the one-month window on either side.
     */
    private static final Date LAST_MONTH = date(LocalDate.now().withDayOfMonth(1).minusMonths(1).plusDays(14));
    private CreditTestData data;

    @BeforeEach
    void setUp() {
        data = new CreditTestData();
    }

    /** A rule over the last month: approvenum approved bills and no deduction. */
    private static void rule(int approveNum, Object... levelOrPoints) {
        // The caller's key/value pairs are appended after these shared ones, because save takes
        // alternating property names and values. Every rule is therefore active and looks back one
        // month.
        Object[] common = {"correctmonth", 1, "approvenum", approveNum, "status", "C", "enable", '1'};
        Object[] properties = Arrays.copyOf(common, common.length + levelOrPoints.length);
        System.arraycopy(levelOrPoints, 0, properties, common.length, levelOrPoints.length);
        save("task_credit_commonrule", properties);
    }

    /**
     * Logs from the audit source are what the analysis counts. The tests use type "1" for an
     * approved bill and "2" for a deduction.
     */
    private static void billLog(long user, String modifyType, Date day) {
        save("task_creditmodifylog", "raiser", user, "modifysource", ModifySourceEnum.AUDIT.getValue(), "modifytype", modifyType,
                "billid", "1", "modifydate", day, "status", "C");
    }

    /**
     * Files start with bonuspointnum 0, so this is the number of bonuses granted.
     */
    private static int bonusCount(long user) {
        return storedFile(user).getInt("bonuspointnum");
    }

    @Test
    void usersWithEnoughApprovalsAndNoDeductionGetThePointsOncePerMonth() {
        // To qualify, a user needs two approvals last month and no deduction; a qualifying user
        // gains 5 points.
        rule(2, "addscore", 5, "flag", false);
        long faulty = data.user("Bob");
        long few = data.user("Carol");
        for (long user : new long[]{data.userId, faulty, few}) {
            data.file(user, data.levelB, 80);
            billLog(user, "1", LAST_MONTH);
        }
        // The main user now has two approvals last month and qualifies. The faulty user also has
        // two, but the deduction below excludes that user. The third user's second log is dated
        // today, outside the window, so only one approval counts and 1 < 2.
        billLog(data.userId, "1", LAST_MONTH);
        billLog(faulty, "1", LAST_MONTH);
        billLog(faulty, "2", LAST_MONTH);
        billLog(few, "1", new Date());

        // The second run in the same month must grant nothing. The expected score is therefore 80
        // + 5 = 85, not 90.
        CreditPlusAndMinusPointsHelper.analysisCreditModifyLog();
        CreditPlusAndMinusPointsHelper.analysisCreditModifyLog();

        assertEquals(85, storedFile(data.userId).getBigDecimal("creditvalue").intValue());
        assertEquals(1, bonusCount(data.userId));
        DynamicObject[] logs = logs(data.userId);
        // There are two seeded approval logs plus one bonus log. The logs are ordered by id, so
        // the bonus log is the last one.
        assertEquals(3, logs.length);
        assertEquals("1", logs[2].getString("modifytype"));
        assertEquals("连续1个月无差错，信用分数加5.0", logs[2].getString("description"));
        assertEquals(80, storedFile(faulty).getBigDecimal("creditvalue").intValue());
        assertEquals(80, storedFile(few).getBigDecimal("creditvalue").intValue());
    }

    @Test
    void aLevelRuleMovesOnlyFilesBelowItsEndLevelUpToIt() {
        // A level rule (flag true) adds no points; it lifts a file from levelstart up to levelend
        // once one approval is found.
        rule(1, "flag", true, "levelstart", data.levelC, "levelend", data.levelB);
        long above = data.user("Bob");
        data.file(data.userId, data.levelC, 55);
        data.file(above, data.levelB, 85);
        billLog(data.userId, "1", LAST_MONTH);
        billLog(above, "1", LAST_MONTH);

        CreditPlusAndMinusPointsHelper.analysisCreditModifyLog();

        DynamicObject file = storedFile(data.userId);
        assertEquals(data.levelB, file.getLong("creditlevel.id"));
        // 80 is the default value of level B, not 55 plus anything.
        assertEquals(80, file.getBigDecimal("creditvalue").intValue());
        assertEquals(1, file.getInt("bonuspointnum"));
        // Index 0 is the seeded approval log; the level change follows it as type "3".
        assertEquals("3", logs(data.userId)[1].getString("modifytype"));
        // This file is already at level B, so the rule leaves its 85 untouched.
        assertEquals(85, storedFile(above).getBigDecimal("creditvalue").intValue());
    }

    @Test
    void aLogOnTheFirstDayOfTheWindowCounts() {
        rule(1, "addscore", 5, "flag", false);
        data.file(data.userId, data.levelB, 80);
        // Midnight on the first day of last month is the window's lower boundary, and it is
        // expected to be inclusive.
        billLog(data.userId, "1", date(LocalDate.now().withDayOfMonth(1).minusMonths(1)));

        CreditPlusAndMinusPointsHelper.analysisCreditModifyLog();

        assertEquals(1, bonusCount(data.userId));
    }

    @Test
    void aRunForOneUserLeavesTheOthersToTheMonthlyRun() {
        rule(1, "addscore", 5, "flag", false);
        long other = data.user("Bob");
        for (long user : new long[]{data.userId, other}) {
            data.file(user, data.levelB, 80);
            billLog(user, "1", LAST_MONTH);
        }

        CreditPlusAndMinusPointsHelper.analysisCreditModifyLog(other);

        assertEquals(0, bonusCount(data.userId));
        assertEquals(1, bonusCount(other));

        // The single-user run did not mark the month as done, so the later full run still grants
        // the main user.
        CreditPlusAndMinusPointsHelper.analysisCreditModifyLog();

        assertEquals(1, bonusCount(data.userId));
    }

    @Test
    void aMonthMarkedInTheTaskParametersIsNotRunAgain() {
        rule(1, "addscore", 5, "flag", false);
        data.file(data.userId, data.levelB, 80);
        billLog(data.userId, "1", LAST_MONTH);
        // Writing the current month as "yyyy-MM" under this key makes the helper treat the month
        // as already processed.
        save("task_paramcontrol", "key", "creditExcuteRecord", "value", new SimpleDateFormat("yyyy-MM").format(new Date()));

        CreditPlusAndMinusPointsHelper.analysisCreditModifyLog();

        assertEquals(0, bonusCount(data.userId));
    }
}
