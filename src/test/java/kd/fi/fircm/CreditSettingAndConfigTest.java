/*
 * Checks how a credit setting is chosen for an org, which bill types and sub-score rules are set
 * up for credit, how an app joins the workflow credit control, and how a bill's applicant is
 * found. The setting helper builds rows with a strategy code (1 and 2 allocated, 5 and 6 shared, 7
 * private) and a creation time some days back, so age can decide between rows. Each choice test
 * adds rows in steps and checks which one wins after each step.
 */
package kd.fi.fircm;

import static kd.fi.fircm.CreditTestData.BILL;
import static kd.fi.fircm.CreditTestData.date;
import static kd.fi.fircm.CreditTestData.id;
import static kd.fi.fircm.example.CreditScoreExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fircm.business.helper.CreditPlusAndMinusPointsHelper;
import kd.fi.fircm.business.helper.CreditServiceHelper;
import kd.fi.fircm.business.helper.CreditSettingHelper;
import kd.fi.fircm.business.helper.pojo.CreditSettingDTO;

/** Credit settings and the configuration of bill types and apps. */
class CreditSettingAndConfigTest {
    private CreditTestData data;

    @BeforeEach
    void setUp() {
        data = new CreditTestData();
    }

    /** A setting created daysAgo by org, whose attention point is its name and sign for level B name + "-sign". */
    private DynamicObject setting(String entity, long org, String strategy, int daysAgo, String name) {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject(entity);
        setting.set("createorg", org);
        setting.set("ctrlstrategy", strategy);
        // Age breaks ties between settings of the same rank, and the newer createtime wins.
        setting.set("createtime", date(LocalDate.now().minusDays(daysAgo)));
        setting.set("attentionpoint", name);
        setting.set("enable", "1");
        DynamicObject entry = setting.getDynamicObjectCollection("entryentity").addNew();
        entry.set("creditlevel", data.levelB);
        entry.set("sign", name + "-sign");
        SaveServiceHelper.save(new DynamicObject[]{setting});
        return setting;
    }

    @Test
    void signAndAttentionPointPrivateFirstThenAllocatedThenShared() {
        String entity = "fircm_creditsetting";
        // With no settings the helper still returns a DTO, but its sign is null.
        assertNull(CreditSettingHelper.getCreditSettingInfo(data.dept, "B").getSign());

        // Shared strategies 5 and 6 rank alike, so the setting made 1 day ago wins over the one
        // made 3 days ago.
        setting(entity, data.company, "5", 3, "old shared");
        setting(entity, data.company, "6", 1, "new shared");
        assertEquals("new shared", CreditSettingHelper.getCreditSettingInfo(data.dept, "B").getAttentionPoint());

        // Allocated strategies 2 and 1 outrank shared ones; of these the newer, 4 days old, wins,
        // and its sign is its entry's for level B.
        setting(entity, data.company, "2", 5, "old allocated");
        setting(entity, data.company, "1", 4, "new allocated");
        CreditSettingDTO allocated = CreditSettingHelper.getCreditSettingInfo(data.dept, "B");
        assertEquals("new allocated", allocated.getAttentionPoint());
        assertEquals("new allocated-sign", allocated.getSign());

        // A private setting counts only for the org that made it: the company's is ignored for
        // dept, while dept's own wins although it is the oldest. Level A has no entry, so its sign
        // is null.
        setting(entity, data.company, "7", 0, "other's private");
        setting(entity, data.dept, "7", 9, "private");
        assertEquals("private", CreditSettingHelper.getCreditSettingInfo(data.dept, "B").getAttentionPoint());
        assertNull(CreditSettingHelper.getCreditSettingInfo(data.dept, "A").getSign());
    }

    @Test
    void creditSettingOfAnOrgMainStrategyBeforeTheNewestShared() {
        String entity = "my_creditsetting";
        assertNull(CreditServiceHelper.queryCreditSettingByOrgId(data.dept));

        // For this lookup the company's settings apply to dept: the newer of two shared ones wins,
        // strategy 1 beats it though older, and dept's own private one beats both.
        setting(entity, data.company, "5", 5, "older shared");
        DynamicObject newestShared = setting(entity, data.company, "5", 1, "newest shared");
        assertEquals(id(newestShared), id(CreditServiceHelper.queryCreditSettingByOrgId(data.dept)));

        DynamicObject main = setting(entity, data.company, "1", 3, "main");
        assertEquals(id(main), id(CreditServiceHelper.queryCreditSettingByOrgId(data.dept)));

        setting(entity, data.company, "7", 0, "other's private");
        DynamicObject own = setting(entity, data.dept, "7", 9, "private");
        assertEquals(id(own), id(CreditServiceHelper.queryCreditSettingByOrgId(data.dept)));
    }

    @Test
    void creditArgumentsAndTheEnabledRulesOfABillTypeAndEvent() {
        // A rule whose type lists several events matches each of them. For submit, the audit-only
        // rule, the disabled rule and the enabled rule never linked to BILL in
        // fircm_subscoredisquery are all left out.
        long both = id(save("fircm_subscorerule", "type", "submit,audit", "enable", '1'));
        long auditOnly = id(save("fircm_subscorerule", "type", "audit", "enable", '1'));
        long disabled = id(save("fircm_subscorerule", "type", "submit", "enable", '0'));
        save("fircm_subscorerule", "type", "submit", "enable", '1');
        for (long rule : new long[]{both, auditOnly, disabled}) {
            save("fircm_subscoredisquery", "taskbillid", BILL, "subscoreruleid", rule, "enable", '1');
        }

        // BILL is the only bill type with a credit argument here, so it is the only one listed and
        // other_bill fails both checks.
        assertTrue(CreditServiceHelper.isConfigCreditArg(BILL));
        assertFalse(CreditServiceHelper.isConfigCreditArg("other_bill"));
        assertEquals(Collections.singletonList(BILL), CreditPlusAndMinusPointsHelper.getCreditParameterCols());
        assertFalse(CreditPlusAndMinusPointsHelper.validateCreditParameter("other_bill"));
        assertEquals(Collections.singletonList(both), CreditServiceHelper.querySubScoreRuleIdsByBillNumAndType(BILL, "submit"));
        assertTrue(CreditServiceHelper.querySubScoreRuleIdsByBillNumAndType("other_bill", "submit").isEmpty());
    }

    @Test
    void workflowCreditControlOfAnApp() {
        // The form meta ties BILL to app er. With no wf_confcenter row the update returns 0; once
        // a row lists fircm, er is appended and 1 is returned, and a second call, with er already
        // listed, returns 2.
        save("bos_formmeta", "number", BILL, "bizappnumber", "er");
        assertEquals(0, CreditServiceHelper.updateWfCConfByFormNum(BILL));

        DynamicObject conf = save("wf_confcenter", "type", "global", "key", "extraApprovalPlugins",
                "value", "{\"creditcontrol\":{\"appids\":\"fircm\"}}");

        assertEquals(1, CreditServiceHelper.updateWfCConfByFormNum(BILL));
        assertEquals("{\"creditcontrol\":{\"appids\":\"fircm,er\"}}",
                BusinessDataServiceHelper.loadSingle(id(conf), "wf_confcenter").getString("value"));
        assertEquals(2, CreditServiceHelper.updateWfCConfByFormNum(BILL));
    }

    @Test
    void applicantOfABill() {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(data.userId, "bos_user");
        // The bill's applier gives the user id. A bill type without a credit argument gives null,
        // and an id that matches no bill or is not a number gives -1.
        long bill = id(save(BILL, "applier", user));

        assertEquals(data.userId, CreditServiceHelper.queryCreditArgAppObj(BILL, String.valueOf(bill)));
        assertNull(CreditServiceHelper.queryCreditArgAppObj("other_bill", String.valueOf(bill)));
        assertEquals(-1L, CreditServiceHelper.queryCreditArgAppObj(BILL, "999999"));
        assertEquals(-1L, CreditServiceHelper.queryCreditArgAppObj(BILL, "BX-1"));
    }
}
