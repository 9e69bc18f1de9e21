/*
 * Reads and creates per-user credit files, and every read excludes records in status D. The single
 * and batch lookups share one field list, and the batch lookup returns its results keyed by user
 * id. Creating a file takes its level and starting score from a given default level. It then fills
 * in department and company from the user's main organization, saves the file and then a matching
 * modify-log entry, and reloads the file through the single lookup.
 */
package kd.fi.fircm.business.service.credit.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fircm.business.helper.CreditModifyLogServiceHelper;
import kd.fi.fircm.business.service.credit.CreditFilesService;

public class CreditFilesServiceImpl implements CreditFilesService {
    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(CreditFilesServiceImpl.class);

    /**
     * 所需的字段
     */
    private String selectFields = "id,user,creditlevel,creditvalue,bonuspointnum,unqualifiedtotalnum";

    @Override
    public DynamicObject getCreditFile(Long userId) {
        // A non-positive id returns null without querying; the id is unboxed in this test, so it
        // must not be null.
        if (userId > 0) {
            QFilter userFil = new QFilter("user", QFilter.equals, userId);
            QFilter statusFilter = new QFilter("status", QFilter.not_equals, 'D');

            return BusinessDataServiceHelper.loadSingle("task_creditfiles", selectFields,
                    new QFilter[]{userFil, statusFilter});
        } else {
            return null;
        }
    }

    @Override
    public Map<Long, DynamicObject> getCreditFiles(List<Long> userIds) {
        // An empty list returns null rather than an empty map, and a null list fails on size().
        if (userIds.size() > 0) {
            QFilter userFil = new QFilter("user", QFilter.in, userIds);
            QFilter statusFilter = new QFilter("status", QFilter.not_equals, 'D');

            DynamicObject[] creditFiles = BusinessDataServiceHelper.load("task_creditfiles", selectFields,
                    new QFilter[]{userFil, statusFilter});

            Map<Long, DynamicObject> dataMap = new HashMap<>(16);
            for (int i = 0; i < creditFiles.length; i++) {
                DynamicObject creditFile = creditFiles[i];

                // Keyed by the referenced user's id; if two files match one user, the later one in
                // the loaded array replaces the earlier.
                dataMap.put(creditFile.getLong("user.id"), creditFile);
            }

            return dataMap;
        } else {
            return null;
        }
    }

    @Override
    public DynamicObject initCreditFile(Long userId, DynamicObject defaultLevel) {
        // Without a default level nothing is created or saved.
        if (defaultLevel == null) {
            return null;
        }

        DynamicObject creditFile = BusinessDataServiceHelper.newDynamicObject("task_creditfiles");
        creditFile.set("user", userId);
        creditFile.set("creditlevel", defaultLevel.get("id"));
        // The starting score is the level's defaultvalue, the same value passed to the modify log
        // below.
        creditFile.set("creditvalue", defaultLevel.get("defaultvalue"));
        creditFile.set("enable", '1');
        creditFile.set("status", 'C');
        Date date = new Date();
        creditFile.set("createtime", date);
        creditFile.set("modifytime", date);

        Long orgId = UserServiceHelper.getUserMainOrgId(userId);
        creditFile.set("dept", orgId);

        // The company is derived from the main organization, and both go on the file and on the
        // log entry.
        Long companyId = (Long) OrgServiceHelper.getCompanyfromOrg(orgId).get("id");
        creditFile.set("company", companyId);

        DynamicObject creditLog = CreditModifyLogServiceHelper.initCreditModifyLog(userId, companyId, orgId, defaultLevel.getString("name"), defaultLevel.getBigDecimal("defaultvalue"));

        // The file is saved before the log, in two separate save calls.
        SaveServiceHelper.save(new DynamicObject[]{creditFile});
        SaveServiceHelper.save(new DynamicObject[]{creditLog});

        // Reloads through getCreditFile so the caller gets the stored record with selectFields; a
        // non-positive userId yields null here even after saving.
        return getCreditFile(userId);
    }
}
