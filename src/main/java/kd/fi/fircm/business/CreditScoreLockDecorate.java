/*
 * Serializes credit-score changes per user by running each helper call only while holding a
 * distributed lock keyed on that user's id. Every public method first extracts the user id, from
 * the JSON DTO or from the parameter map, then opens the lock in try-with-resources so it is
 * released when the block exits. It then waits for the lock and delegates to CreditServiceHelper
 * or CreditPlusAndMinusPointsHelper with the original arguments unchanged. If the lock is not
 * obtained in time, the change is skipped and only an info log is written.
 */
package kd.fi.fircm.business;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fircm.business.helper.CreditPlusAndMinusPointsHelper;
import kd.fi.fircm.business.helper.CreditServiceHelper;
import kd.ssc.task.workflow.dto.CreditPointDTO;

public class CreditScoreLockDecorate {
    protected static Log logger = LogFactory.getLog(CreditScoreLockDecorate.class);
    /**
     * Lock names are this prefix plus the user id, e.g. user 1001 locks
     * "/fi/fircm/creditscore/1001", so different users never block each other.
     */
    private static final String LOCK_PREFIX = "/fi/fircm/creditscore/";
    /**
     * Wait limit passed to tryLock by every method below.
     */
    private static final long TRY_LOCK_MAX_TIME = 5000L;

    private static DLock createDLock(Long userId) {
        return DLock.create(LOCK_PREFIX + userId).fastMode();
    }

    public static void deductCreditPoints(List<Long> subScoreRuleIds, String modifySource, String creditPointDTOStr, String description) {
        // The DTO is parsed only to read the user id; the helper still receives the raw JSON
        // string.
        CreditPointDTO creditPointDTO = SerializationUtils.fromJsonString(creditPointDTOStr, CreditPointDTO.class);
        Long userId = creditPointDTO.getUserId();
        try (DLock lock = createDLock(userId)) {
            if (lock.tryLock(TRY_LOCK_MAX_TIME)) {
                CreditServiceHelper.deductCreditPoints(subScoreRuleIds, modifySource, creditPointDTOStr, description);
            } else {
                logger.info(String.format("%s deductCreditPoints require lock timeout", userId));
            }
        }
    }

    public static void minusCreditPoints(Map<String, String> param, int offset) {
        // Reads the string key "userId"; a missing or non-numeric value throws from Long.valueOf
        // before any lock is taken.
        Long userId = Long.valueOf(param.get("userId"));
        try (DLock lock = createDLock(userId)) {
            if (lock.tryLock(TRY_LOCK_MAX_TIME)) {
                CreditPlusAndMinusPointsHelper.minusCreditPoints(param, offset);
            } else {
                logger.info(String.format("%s minusCreditPoints require lock timeout", userId));
            }
        }
    }

    public static void updateCreditPoints(String creditPointDTOStr) {
        CreditPointDTO creditPointDTO = SerializationUtils.fromJsonString(creditPointDTOStr, CreditPointDTO.class);
        Long userId = creditPointDTO.getUserId();
        try (DLock lock = createDLock(userId)) {
            if (lock.tryLock(TRY_LOCK_MAX_TIME)) {
                CreditPlusAndMinusPointsHelper.updateCreditPoints(creditPointDTOStr);
            } else {
                logger.info(String.format("%s updateCreditPoints require lock timeout", userId));
            }
        }
    }

    public static void creditAppealPoints(Map<String, Object> param) {
        // Reads the lowercase key "userid" and casts it, so the value must already be a Long; a
        // missing key yields a lock named ".../null".
        Long userId = (Long) param.get("userid");
        try (DLock lock = createDLock(userId)) {
            if (lock.tryLock(TRY_LOCK_MAX_TIME)) {
                CreditPlusAndMinusPointsHelper.creditAppealPoints(param);
            } else {
                logger.info(String.format("%s creditAppealPoints require lock timeout", userId));
            }
        }
    }

    public static void insertCreditModLogOfZero(String creditPointDTOStr, String sourceType, String description) {
        CreditPointDTO creditPointDTO = SerializationUtils.fromJsonString(creditPointDTOStr, CreditPointDTO.class);
        Long userId = creditPointDTO.getUserId();
        try (DLock lock = createDLock(userId)) {
            if (lock.tryLock(TRY_LOCK_MAX_TIME)) {
                CreditServiceHelper.insertCreditModLogOfZero(creditPointDTOStr, sourceType, description);
            } else {
                logger.info(String.format("%s insertCreditModLogOfZero require lock timeout", userId));
            }
        }
    }
}
