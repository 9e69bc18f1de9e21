package kd.fi.fircm.example;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fircm.business.CreditScoreLockDecorate;
import kd.fi.fircm.business.service.credit.impl.CreditWebApiServiceImpl;
import kd.fi.fircm.enums.ModifySourceEnum;
import kd.ssc.task.workflow.dto.CreditPointDTO;

/**
 * Plays the host: puts into the store what the host would hold, then calls the library as the
 * workflow would, for three bills of one user, and prints that user's credit info.
 */
public class CreditScoreExample {
    private static final String BILL_TYPE = "er_expensebill";

    public static void main(String[] args) {
        Logger.getLogger("").setLevel(Level.WARNING);

        // Credit levels: C [0, 60), B [60, 90) the default with 80 points, A [90, 100].
        save("task_creditlevel", "number", "C", "name", "C", "minvalue", 0, "maxvalue", 60, "defaultvalue", 50, "defaultlevel", false, "status", "C", "enable", '1');
        long levelB = save("task_creditlevel", "number", "B", "name", "B", "minvalue", 60, "maxvalue", 90, "defaultvalue", 80, "defaultlevel", true, "status", "C", "enable", '1').getLong("id");
        save("task_creditlevel", "number", "A", "name", "A", "minvalue", 90, "maxvalue", 100, "defaultvalue", 95, "defaultlevel", false, "status", "C", "enable", '1');
        // The bill type with its credit argument, the bonus of an approved bill, one image rule, one sub-score rule.
        save("bos_entityobject", "id", BILL_TYPE, "number", BILL_TYPE);
        save("fircm_creditarg", "bizbill", BILL_TYPE, "appobj", "applier", "status", "C", "enable", '1');
        save("task_creditscorelimit", "addscoreper", 5, "subscorelimit", 100, "status", "C", "enable", '1');
        save("task_creditbyimagenew", "outdatenum", 3, "subscore", 20, "status", "C", "enable", '1');
        long ruleId = save("fircm_subscorerule", "name", "Missing invoice", "subscore", 10, "flag", false, "type", "submit", "status", "C", "enable", true).getLong("id");
        // A user of a department of a company, with the credit file the host keeps for it.
        long company = save("bos_org", "name", "Company").getLong("id");
        long dept = save("bos_org", "name", "Finance", "parent", company, "company", company).getLong("id");
        long userId = save("bos_user", "name", "Alice", "mainorg", dept).getLong("id");
        save("task_creditfiles", "user", userId, "creditlevel", levelB, "creditvalue", 80, "bonuspointnum", 0,
                "unqualifiedtotalnum", 0, "status", "C", "enable", '1');
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setUserName("Alice");

        // Bill 1 is approved, bill 2 is approved with a sub-score rule chosen, bill 3's image is 5 days overdue.
        CreditScoreLockDecorate.updateCreditPoints(SerializationUtils.toJsonString(new CreditPointDTO("1", BILL_TYPE, "BX-001", userId)));
        CreditScoreLockDecorate.deductCreditPoints(Collections.singletonList(ruleId), ModifySourceEnum.AUDIT.getValue(),
                SerializationUtils.toJsonString(new CreditPointDTO("2", BILL_TYPE, "BX-002", userId)), "Approved with remarks");
        Map<String, String> overdue = new HashMap<>();
        overdue.put("userId", String.valueOf(userId));
        overdue.put("billId", "3");
        overdue.put("billNumber", BILL_TYPE);
        overdue.put("billNo", "BX-003");
        CreditScoreLockDecorate.minusCreditPoints(overdue, 5);

        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("isFullInfo", true);
        Map<String, Object> info = new CreditWebApiServiceImpl().queryCreditInfoByUserId(params);
        System.out.println("user " + info.get("userid") + ": score " + info.get("score") + ", level " + info.get("levelname"));
        for (Map<String, Object> record : (List<Map<String, Object>>) info.get("changerecord")) {
            System.out.println("  " + new BigDecimal(String.valueOf(record.get("changedscore"))).stripTrailingZeros().toPlainString()
                    + "  source " + record.get("source") + "  " + record.get("desc"));
        }
    }

    /** Saves a new row of the entity with the properties given as name, value, name, value. */
    public static DynamicObject save(String entity, Object... properties) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < properties.length; i += 2) {
            row.set((String) properties[i], properties[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }
}
