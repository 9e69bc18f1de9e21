package kd.fi.fircm;

import static kd.fi.fircm.example.CreditScoreExample.save;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.workflow.dto.CreditPointDTO;

/**
 * The shared set-up: an empty store with what the host holds for the credit jobs. Levels C [0, 60)
 * default 50, B [60, 90) the default level with 80, A [90, 100] default 95; the bill type BILL
 * with its credit argument (applicant in "applier"); a user of a department of a company.
 */
public final class CreditTestData {
    public static final String BILL = "er_expensebill";
    public final long levelC;
    public final long levelB;
    public final long levelA;
    public final long company;
    public final long dept;
    public final long userId;

    public CreditTestData() {
        MemoryStore.clear();
        levelC = level("C", 0, 60, 50, false);
        levelB = level("B", 60, 90, 80, true);
        levelA = level("A", 90, 100, 95, false);
        save("bos_entityobject", "id", BILL, "number", BILL);
        save("fircm_creditarg", "bizbill", BILL, "appobj", "applier", "status", "C", "enable", '1');
        company = id(save("bos_org", "name", "Company"));
        dept = id(save("bos_org", "name", "Finance", "parent", company, "company", company));
        userId = user("Alice");
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setUserName("Alice");
    }

    private static long level(String name, int min, int max, int defaultValue, boolean defaultLevel) {
        return id(save("task_creditlevel", "number", name, "name", name, "minvalue", min, "maxvalue", max,
                "defaultvalue", defaultValue, "defaultlevel", defaultLevel, "status", "C", "enable", '1'));
    }

    public long user(String name) {
        return id(save("bos_user", "name", name, "mainorg", dept));
    }

    /** A credit file of the user with that score at that level. */
    public DynamicObject file(long user, long level, int score) {
        return save("task_creditfiles", "user", user, "creditlevel", level, "creditvalue", new BigDecimal(score),
                "bonuspointnum", 0, "unqualifiedtotalnum", 0, "status", "C", "enable", '1');
    }

    public static long id(DynamicObject row) {
        return row.getLong("id");
    }

    public static String dto(long user, String billId, String billNo) {
        return SerializationUtils.toJsonString(new CreditPointDTO(billId, BILL, billNo, user));
    }

    /** The user's stored credit file. */
    public static DynamicObject storedFile(long user) {
        return BusinessDataServiceHelper.loadSingle("task_creditfiles", "id", new QFilter[]{new QFilter("user", "=", user)});
    }

    /** The user's change logs, oldest first. */
    public static DynamicObject[] logs(long user) {
        return BusinessDataServiceHelper.load("task_creditmodifylog", "id",
                new QFilter[]{new QFilter("raiser", "=", user)}, "id");
    }

    public static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
