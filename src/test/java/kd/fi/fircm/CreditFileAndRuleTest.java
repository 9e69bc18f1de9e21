/*
 * Tests how the credit services read and create a user's credit file, look up levels and rules,
 * and write change logs, each against a new CreditTestData. Each test saves the rows it needs,
 * calls a service or helper, then reads stored rows back to check values, counts and descriptions.
 * The user starts without a credit file. Only the CreditServiceHelper lookups create one, from the
 * default level, so a test can see the create-once path from its start.
 */
package kd.fi.fircm;

import static kd.fi.fircm.CreditTestData.id;
import static kd.fi.fircm.CreditTestData.logs;
import static kd.fi.fircm.example.CreditScoreExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fircm.business.factory.credit.CreditChangeRuleServiceFactory;
import kd.fi.fircm.business.factory.credit.CreditFilesServiceFactory;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.helper.CreditModifyLogServiceHelper;
import kd.fi.fircm.business.helper.CreditServiceHelper;
import kd.fi.fircm.business.service.credit.CreditChangeRuleService;
import kd.fi.fircm.business.service.credit.CreditFilesService;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;
import kd.fi.fircm.business.service.credit.impl.CreditWebApiServiceImpl;

/** Credit info, credit files, levels, rules and change logs. */
class CreditFileAndRuleTest {
    private CreditTestData data;

    @BeforeEach
    void setUp() {
        data = new CreditTestData();
    }

    /**
     * Passes userId and isFullInfo through exactly as given, so tests can hand in strings, numbers
     * or null and see how the service parses them.
     */
    private static Map<String, Object> info(Object userId, Object isFullInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("isFullInfo", isFullInfo);
        return new CreditWebApiServiceImpl().queryCreditInfoByUserId(params);
    }

    @Test
    void creditInfoOfAUser() {
        // A file at level B with 80 points and one stored log of +5 from source 1; the full query
        // returns that log in changerecord under the keys desc and changedscore.
        data.file(data.userId, data.levelB, 80);
        save("task_creditmodifylog", "raiser", data.userId, "changedscore", 5, "modifysource", "1", "description", "Bonus", "status", "C");

        // Both parameters go in as strings here and as a long and a boolean on the next line; both
        // forms are accepted, and the brief form leaves changerecord out.
        Map<String, Object> full = info(String.valueOf(data.userId), "true");
        Map<String, Object> brief = info(data.userId, false);

        assertEquals(data.userId, full.get("userid"));
        assertEquals(data.levelB, full.get("levelid"));
        assertEquals("B", full.get("levelname"));
        assertEquals(80, ((BigDecimal) full.get("score")).intValue());
        List<Map<String, Object>> records = (List<Map<String, Object>>) full.get("changerecord");
        assertEquals(1, records.size());
        assertEquals("Bonus", records.get(0).get("desc"));
        assertEquals(5, records.get(0).get("changedscore"));
        assertFalse(brief.containsKey("changerecord"));
        assertEquals("B", brief.get("levelname"));
    }

    @Test
    void creditInfoParameterErrors() {
        // Each bad parameter fails with its own message: a missing userId, a userId that is not a
        // number, a missing isFullInfo.
        assertEquals("userId参数不能为空",
                assertThrows(KDBizException.class, () -> info(null, true)).getMessage());
        assertEquals("userId参数类型异常",
                assertThrows(KDBizException.class, () -> info("abc", true)).getMessage());
        assertEquals("isFullInfo参数不能为空",
                assertThrows(KDBizException.class, () -> info(data.userId, null)).getMessage());
        // Valid parameters for a user with no credit file give an empty map, not an error.
        assertTrue(info(data.userId, true).isEmpty());
    }

    @Test
    void creditFileIsCreatedFromTheDefaultLevelWhenMissing() {
        // Bob gets a user row but never a file, so the lookups below can be checked for a user
        // without one.
        long other = data.user("Bob");
        CreditFilesService files = CreditFilesServiceFactory.newInstance();

        // The first lookup finds no file and builds one from default level B at its defaultvalue
        // 80, writing one log; the second lookup returns that same row instead of creating
        // another.
        DynamicObject created = CreditServiceHelper.queryCreditFileByBillInfo(data.userId);
        DynamicObject found = CreditServiceHelper.queryCreditFileByBillInfo(data.userId);

        assertEquals(80, created.getBigDecimal("creditvalue").intValue());
        assertEquals(data.levelB, created.getLong("creditlevel.id"));
        assertEquals(id(created), id(found));
        assertEquals(id(created), id(files.getCreditFile(data.userId)));
        // Only the initialising log exists, and it carries the user's company and dept.
        DynamicObject[] logs = logs(data.userId);
        assertEquals(1, logs.length);
        assertEquals("系统自动初始化", logs[0].getString("description"));
        assertEquals(data.company, logs[0].getLong("company"));
        assertEquals(data.dept, logs[0].getLong("dept"));
        // Of the two users only the one with a file is returned, and initCreditFile with a null
        // second argument returns null and leaves Bob without a file.
        assertEquals(1, files.getCreditFiles(Arrays.asList(data.userId, other)).size());
        assertNull(files.initCreditFile(other, null));
        assertNull(files.getCreditFile(other));
    }

    @Test
    void creditLevelOfAUserCreatesItsFileOnce() {
        // queryCreditLevelByUserId follows the same create-once path and returns the file row
        // itself, with the level name and company readable on it.
        DynamicObject created = CreditServiceHelper.queryCreditLevelByUserId(data.userId);
        DynamicObject found = CreditServiceHelper.queryCreditLevelByUserId(data.userId);

        assertEquals(80, created.getBigDecimal("creditvalue").intValue());
        assertEquals("B", created.getString("creditlevel.name"));
        assertEquals(data.company, created.getLong("company"));
        assertEquals(id(created), id(found));
    }

    @Test
    void noCreditFileWithoutADefaultLevel() {
        // With B no longer the default level there is no level to start a file from, so both
        // lookups return null and no initialising log is written.
        DynamicObject levelB = BusinessDataServiceHelper.loadSingle(data.levelB, "task_creditlevel");
        levelB.set("defaultlevel", false);
        SaveServiceHelper.update(levelB);

        assertNull(CreditServiceHelper.queryCreditFileByBillInfo(data.userId));
        assertNull(CreditServiceHelper.queryCreditLevelByUserId(data.userId));
        assertEquals(0, logs(data.userId).length);
    }

    @Test
    void levelsTheirRangeAndTheLevelOfAScore() {
        CreditLevelSerivce levels = CreditLevelSerivceFactory.newInstance();

        assertEquals(Arrays.asList("C", "B", "A"),
                Arrays.stream(levels.getAllCreditLevel()).map(level -> level.getString("name")).collect(Collectors.toList()));
        assertEquals(0, levels.getCreditScoreRange().get("min"));
        assertEquals(100, levels.getCreditScoreRange().get("max"));
        // Bounds, by the fixture levels: 59.9 is under C's maxvalue 60 so it is C, 60 starts B,
        // 100 falls in A because A's top is inclusive, and 101 is in no level. The range min 0 and
        // max 100 are C's minvalue and A's maxvalue.
        assertEquals("C", levels.getCreditLevel(new BigDecimal("59.9")).getString("name"));
        assertEquals("B", levels.getCreditLevel(new BigDecimal(60)).getString("name"));
        assertEquals("A", levels.getCreditLevel(new BigDecimal(100)).getString("name"));
        assertNull(levels.getCreditLevel(new BigDecimal(101)));
        assertEquals("B", levels.getDefaultLevel().getString("name"));
        assertEquals("A", levels.getCreditLevel(data.levelA).getString("name"));
        // Renaming an element of the returned array leaves the next call's result unchanged, so
        // each call hands out its own copies.
        levels.getAllCreditLevel()[0].set("name", "changed");
        assertEquals("C", levels.getAllCreditLevel()[0].getString("name"));
    }

    @Test
    void enabledRulesAndTheScoreLimitCreatedOnce() {
        CreditChangeRuleService rules = CreditChangeRuleServiceFactory.newInstance();
        // Each rule type is saved once enabled and once disabled; each getter returns only the
        // enabled row.
        for (String enable : new String[]{"1", "0"}) {
            save("task_credit_commonrule", "correctmonth", 3, "enable", enable);
            save("task_creditbywithdrawal", "withdrawal", 1, "enable", enable);
            save("task_creditbybreakrule", "name", "Break", "subscore", 4, "enable", enable);
            save("task_creditbyquality", "qualitycheck", 1, "enable", enable);
        }
        save("task_creditbyimagenew", "outdatenum", 3, "subscore", 5, "enable", '1');
        save("task_creditbyimagenew", "outdatenum", 7, "subscore", 9, "enable", '1');

        // No score limit row exists at first: the first init creates one and returns true, the
        // second finds it and returns false, and the created row has subscorelimit 100.
        assertTrue(rules.getScoreChangedLimit().isEmpty());
        assertTrue(rules.initScoreChangedLimitIfNotExist());
        assertFalse(rules.initScoreChangedLimitIfNotExist());
        assertEquals(100, rules.getScoreChangedLimit().get("subscorelimit").intValue());
        assertEquals(1, rules.getCommonRule().length);
        assertEquals(1, rules.getCreditByWithdrawal().length);
        assertEquals(1, rules.getCreditByBreakRule().size());
        assertEquals(1, rules.getCreditByQuality().length);
        // Image rules come back ordered by outdatenum from largest to smallest, 7 before 3.
        assertEquals(7, rules.getCreditByImage().get(0).getInt("outdatenum"));
        assertEquals(3, rules.getCreditByImage().get(1).getInt("outdatenum"));
    }

    @Test
    void changeLogFromAMap() {
        Map<String, Object> params = new HashMap<>();
        params.put("raiser", data.userId);
        params.put("modifytype", "2");
        params.put("modifysource", "1");
        params.put("oldgrade", new BigDecimal(80));
        params.put("newgrade", new BigDecimal(75));
        params.put("description", "Manual");

        // A modifytype 2 log gets dept and company from the raiser and changedscore = newgrade -
        // oldgrade = 75 - 80 = -5; its description gains a suffix naming Alice as the one who
        // changed it.
        CreditModifyLogServiceHelper.writeModifyLog(params);
        // The same map with modifytype 0 is stored without oldgrade and without changedscore.
        params.put("modifytype", "0");
        CreditModifyLogServiceHelper.writeModifyLog(params);

        DynamicObject[] logs = logs(data.userId);
        assertEquals(data.dept, logs[0].getLong("dept"));
        assertEquals(data.company, logs[0].getLong("company"));
        assertEquals(-5, logs[0].getBigDecimal("changedscore").intValue());
        assertEquals("Manual(Alice修改)", logs[0].getString("description"));
        assertNull(logs[1].get("oldgrade"));
        assertNull(logs[1].get("changedscore"));
    }
}
