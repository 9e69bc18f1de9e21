/*
 * Drives each way a score changes through CreditScoreLockDecorate, then checks the stored file and
 * its change logs: deductions by rule, the bonus of an approved bill, overdue images and appeals.
 * Bills are passed as the string built by dto, so one test alters a bill with a plain string
 * replace. The numbers follow the fixture levels C [0, 60) with default 50, B [60, 90) with
 * default 80 and A [90, 100], plus any score limit or image rules a test saves. The last test
 * holds the user's lock on another thread to show that a change is skipped while it is held.
 */
package kd.fi.fircm;

import static kd.fi.fircm.CreditTestData.dto;
import static kd.fi.fircm.CreditTestData.id;
import static kd.fi.fircm.CreditTestData.logs;
import static kd.fi.fircm.CreditTestData.storedFile;
import static kd.fi.fircm.example.CreditScoreExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.fi.fircm.business.CreditScoreLockDecorate;
import kd.fi.fircm.business.helper.CreditPlusAndMinusPointsHelper;
import kd.fi.fircm.enums.ModifySourceEnum;

/** The score changes through the lock wrapper. */
class CreditScoreChangeTest {
    private static final String AUDIT = ModifySourceEnum.AUDIT.getValue();
    private CreditTestData data;

    @BeforeEach
    void setUp() {
        data = new CreditTestData();
    }

    /**
     * Saves a rule with flag false, which takes subscore points off the score instead of setting a
     * level, enabled or not as asked.
     */
    private long subScoreRule(String name, int subscore, boolean enable) {
        return id(save("fircm_subscorerule", "name", name, "subscore", subscore, "flag", false, "enable", enable));
    }

    private static int score(long user) {
        return storedFile(user).getBigDecimal("creditvalue").intValue();
    }

    @Test
    void deductionCreatesTheFileAtTheDefaultLevelAndLogsTheRules() {
        long rule = subScoreRule("Missing invoice", 10, true);

        // No file exists yet, so the deduction first creates one at B with 80 and logs that, then
        // takes 10: 80 - 10 = 70, still in B, and one unqualified bill is counted.
        CreditScoreLockDecorate.deductCreditPoints(Collections.singletonList(rule), AUDIT, dto(data.userId, "1", "BX-1"), "Approved");

        DynamicObject file = storedFile(data.userId);
        assertEquals(70, file.getBigDecimal("creditvalue").intValue());
        assertEquals(data.levelB, file.getLong("creditlevel.id"));
        assertEquals(1, file.getInt("unqualifiedtotalnum"));
        DynamicObject[] logs = logs(data.userId);
        assertEquals(2, logs.length);
        // logs[0] is the initialising log, source 0 with the whole 80 as its change; logs[1] is
        // the minus-points log of -10.
        assertEquals("0", logs[0].getString("modifysource"));
        assertEquals(80, logs[0].getBigDecimal("changedscore").intValue());
        assertEquals("2", logs[1].getString("modifytype"));
        assertEquals(-10, logs[1].getBigDecimal("changedscore").intValue());
        assertEquals("Approved，扣分项：Missing invoice，信用分数扣10分", logs[1].getString("description"));
    }

    @Test
    void aLevelRuleDropsToItsDefaultScoreAndTheScoreRulesAddUp() {
        data.file(data.userId, data.levelB, 80);
        // flag true makes this a level rule: the score drops to sublevel C's defaultvalue 50, and
        // then the two score rules take off 3 and 2.
        long levelRule = id(save("fircm_subscorerule", "name", "Fraud", "flag", true, "sublevel", data.levelC, "enable", true));
        long late = subScoreRule("Late", 3, true);
        long wrong = subScoreRule("Wrong", 2, true);

        CreditScoreLockDecorate.deductCreditPoints(Arrays.asList(levelRule, late, wrong), AUDIT, dto(data.userId, "1", "BX-1"), "Rejected");

        // 50 - 3 - 2 = 45; one downgrade log (type 4) from B to C names all three rules and the
        // total taken, 80 - 45 = 35.
        assertEquals(45, score(data.userId));
        DynamicObject log = logs(data.userId)[0];
        assertEquals("4", log.getString("modifytype"));
        assertEquals("B", log.getString("oldlevel"));
        assertEquals("C", log.getString("newlevel"));
        assertEquals("Rejected，扣分项：Fraud,Late,Wrong，信用等级降至C，信用分数扣35分", log.getString("description"));
    }

    @Test
    void aDeductionStopsAtTheLowestScore() {
        data.file(data.userId, data.levelB, 62);

        // 62 - 70 would give -8, so the score stops at the range minimum 0, and the log records
        // only the -62 actually taken.
        CreditScoreLockDecorate.deductCreditPoints(Collections.singletonList(subScoreRule("Lost", 70, true)), AUDIT,
                dto(data.userId, "1", "BX-1"), "Rejected");

        assertEquals(0, score(data.userId));
        assertEquals(-62, logs(data.userId)[0].getBigDecimal("changedscore").intValue());
    }

    @Test
    void zeroPointLogForDisabledRulesAndKnownSourcesOnly() {
        data.file(data.userId, data.levelB, 80);

        // A disabled rule takes nothing but still leaves a zero-point log with the remark.
        CreditScoreLockDecorate.deductCreditPoints(Collections.singletonList(subScoreRule("Off", 10, false)), AUDIT,
                dto(data.userId, "1", "BX-1"), "Approved");
        // Source 9 is not a ModifySourceEnum value, so no log is written for it; AUDIT is one, so
        // BX-3 gets a zero log. Neither call changes the score.
        CreditScoreLockDecorate.insertCreditModLogOfZero(dto(data.userId, "2", "BX-2"), "9", "Unknown source");
        CreditScoreLockDecorate.insertCreditModLogOfZero(dto(data.userId, "3", "BX-3"), AUDIT, "Checked");

        DynamicObject[] logs = logs(data.userId);
        assertEquals(2, logs.length);
        assertEquals(0, logs[0].getBigDecimal("changedscore").signum());
        assertEquals("Approved，信用分数扣0分", logs[0].getString("description"));
        assertEquals("BX-3", logs[1].getString("billno"));
        assertEquals(80, score(data.userId));
    }

    @Test
    void bonusForAnApprovedBill() {
        // addscoreper 5 is the bonus for each approved bill: 80 + 5 = 85, bonuspointnum becomes 1,
        // and the log is type 1 from source AUDIT.
        save("task_creditscorelimit", "addscoreper", 5, "status", "C", "enable", '1');
        data.file(data.userId, data.levelB, 80);

        CreditScoreLockDecorate.updateCreditPoints(dto(data.userId, "1", "BX-1"));

        DynamicObject file = storedFile(data.userId);
        assertEquals(85, file.getBigDecimal("creditvalue").intValue());
        assertEquals(1, file.getInt("bonuspointnum"));
        DynamicObject log = logs(data.userId)[0];
        assertEquals("1", log.getString("modifytype"));
        assertEquals(AUDIT, log.getString("modifysource"));
        assertEquals("单据审批通过，信用分从80.0提升到85.0", log.getString("description"));
    }

    @Test
    void bonusMovesTheLevelUpAndStopsAtTheTop() {
        save("task_creditscorelimit", "addscoreper", 5, "status", "C", "enable", '1');
        long second = data.user("Bob");
        // For the first user 88 + 5 = 93 reaches A's minvalue 90, so the log is an upgrade (type
        // 3); for Bob 98 + 5 = 103 is capped at A's top, 100.
        data.file(data.userId, data.levelB, 88);
        data.file(second, data.levelA, 98);

        CreditScoreLockDecorate.updateCreditPoints(dto(data.userId, "1", "BX-1"));
        CreditScoreLockDecorate.updateCreditPoints(dto(second, "2", "BX-2"));

        assertEquals(data.levelA, storedFile(data.userId).getLong("creditlevel.id"));
        DynamicObject log = logs(data.userId)[0];
        assertEquals("3", log.getString("modifytype"));
        assertEquals("单据审批通过，信用等级从B升至A，信用分从88.0提升到93.0", log.getString("description"));
        assertEquals(100, score(second));
    }

    @Test
    void aBonusToTheTopOfTheRangeReachesTheTopLevel() {
        // 85 + 15 = 100 lands on A's inclusive top, which still counts as A, so this bonus is an
        // upgrade too.
        save("task_creditscorelimit", "addscoreper", 15, "status", "C", "enable", '1');
        data.file(data.userId, data.levelB, 85);

        CreditScoreLockDecorate.updateCreditPoints(dto(data.userId, "1", "BX-1"));

        assertEquals(data.levelA, storedFile(data.userId).getLong("creditlevel.id"));
        assertEquals("3", logs(data.userId)[0].getString("modifytype"));
    }

    @Test
    void noBonusWithoutCreditArgumentOrForADeductedBill() {
        save("task_creditscorelimit", "addscoreper", 5, "status", "C", "enable", '1');
        data.file(data.userId, data.levelB, 80);
        // A minus-points log already stored for BX-1 of this bill type blocks that bill's bonus.
        // BX-2 is rewritten to a bill type with no credit argument, so it gets none either, and
        // the log saved here stays the only one.
        save("task_creditmodifylog", "raiser", data.userId, "billentity", CreditTestData.BILL, "billno", "BX-1", "modifytype", "2");

        CreditScoreLockDecorate.updateCreditPoints(dto(data.userId, "1", "BX-1"));
        CreditScoreLockDecorate.updateCreditPoints(dto(data.userId, "2", "BX-2").replace(CreditTestData.BILL, "other_bill"));

        assertEquals(80, score(data.userId));
        assertEquals(1, logs(data.userId).length);
    }

    @Test
    void overdueImageTakesTheLargestThresholdReachedOncePerBill() {
        // Thresholds of 3, 7 and 15 overdue days cost 5, 20 and 30 points.
        save("task_creditbyimagenew", "outdatenum", 3, "subscore", 5, "status", "C", "enable", '1');
        save("task_creditbyimagenew", "outdatenum", 7, "subscore", 20, "status", "C", "enable", '1');
        save("task_creditbyimagenew", "outdatenum", 15, "subscore", 30, "status", "C", "enable", '1');
        data.file(data.userId, data.levelB, 80);
        Map<String, String> bill = new HashMap<>();
        bill.put("userId", String.valueOf(data.userId));
        bill.put("billId", "1");
        bill.put("billNumber", CreditTestData.BILL);
        bill.put("billNo", "BX-1");

        // 10 days reaches the 3 and 7 thresholds but not 15, so only the largest reached, 20, is
        // taken: 80 - 20 = 60. The 20-day call for the same bill takes nothing more, and 2 days
        // through the helper is below every threshold.
        CreditScoreLockDecorate.minusCreditPoints(bill, 10);
        CreditScoreLockDecorate.minusCreditPoints(bill, 20);
        CreditPlusAndMinusPointsHelper.minusCreditPoints(dto(data.userId, "2", "BX-2"), 2);

        DynamicObject file = storedFile(data.userId);
        assertEquals(60, file.getBigDecimal("creditvalue").intValue());
        assertEquals(1, file.getInt("unqualifiedtotalnum"));
        DynamicObject[] logs = logs(data.userId);
        assertEquals(1, logs.length);
        assertEquals(ModifySourceEnum.OVERDUE_IMAGE.getValue(), logs[0].getString("modifysource"));
        assertEquals("超过7天未上传影像，信用分数扣20.0分", logs[0].getString("description"));
    }

    @Test
    void appealAddsTheAuditedScore() {
        data.file(data.userId, data.levelB, 80);
        Map<String, Object> appeal = new HashMap<>();
        appeal.put("userid", data.userId);
        // Only auditscore is added, 80 + 2 = 82; applyscore 3 appears only in the description.
        appeal.put("auditscore", new BigDecimal("2"));
        appeal.put("applyscore", new BigDecimal("3"));
        appeal.put("billentity", "fircm_appeal");
        appeal.put("billid", "9");
        appeal.put("billno", "AP-9");

        CreditScoreLockDecorate.creditAppealPoints(appeal);

        DynamicObject file = storedFile(data.userId);
        assertEquals(82, file.getBigDecimal("creditvalue").intValue());
        assertEquals(1, file.getInt("bonuspointnum"));
        DynamicObject log = logs(data.userId)[0];
        assertEquals(ModifySourceEnum.CREDIT_APPEAL.getValue(), log.getString("modifysource"));
        assertEquals("信用申诉加3.0分，核定加2.0分，信用分从80提升到82.0", log.getString("description"));
        assertEquals("AP-9", log.getString("billno"));
    }

    @Test
    void aChangeIsSkippedWhileAnotherThreadHoldsTheUsersLock() throws Exception {
        save("task_creditscorelimit", "addscoreper", 5, "status", "C", "enable", '1');
        data.file(data.userId, data.levelB, 80);
        // taken makes sure the other thread holds the lock before the bonus is tried; done keeps
        // the lock held until that call has returned.
        CountDownLatch taken = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            // Takes the user's lock on this path without waiting, as tryLock(0) asks.
            try (DLock lock = DLock.create("/fi/fircm/creditscore/" + data.userId)) {
                lock.tryLock(0);
                taken.countDown();
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        holder.start();
        taken.await();

        CreditScoreLockDecorate.updateCreditPoints(dto(data.userId, "1", "BX-1"));
        done.countDown();
        holder.join();

        // The bonus was skipped, not applied after the lock came free: the score is still 80.
        assertEquals(80, score(data.userId));
    }
}
