/*
 * Tests WorkFlowCreditHelper.handleCreditScoreWhenWFNodeLeave, which takes one workflow node's
 * variables as a string map and returns a JSON list of per-node credit records, or null when the
 * node records nothing. Each call can be chained: the JSON returned by one call goes back into the
 * next call as creditSubScoreInfoStr, and the helper merges into it. The setup store gives BILL a
 * credit argument, so a node on any other entity is expected to be ignored. Yunzhijia nodes read
 * their approvers from the history task and variable tables rather than from the map.
 */
package kd.fi.fircm;

import static kd.fi.fircm.CreditTestData.BILL;
import static kd.fi.fircm.CreditTestData.id;
import static kd.fi.fircm.example.CreditScoreExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fircm.dto.ApproveTaskResult;
import kd.bos.ext.fircm.dto.WorkFlowNodeCreditRecordDto;
import kd.fi.fircm.business.helper.WorkFlowCreditHelper;

/** The credit records of workflow nodes. */
class WorkFlowCreditHelperTest {

    @BeforeEach
    void setUp() {
        // Only the store contents matter here: the BILL credit argument and the current user.
        new CreditTestData();
    }

    /**
     * rules is a comma-separated list of rule ids. history is the JSON from an earlier call, or
     * null for the first node.
     */
    private static Map<String, String> node(String id, String auditType, String rules, String history) {
        Map<String, String> node = new HashMap<>();
        node.put("flowElementType", "AuditTask");
        node.put("entityNumber", BILL);
        node.put("flowElementId", id);
        node.put("flowElementName", "Node " + id);
        node.put("auditType", auditType);
        node.put("creditScoreRule", rules);
        node.put("creditSubScoreInfoStr", history);
        return node;
    }

    private static List<WorkFlowNodeCreditRecordDto> records(String json) {
        return SerializationUtils.fromJsonStringToList(json, WorkFlowNodeCreditRecordDto.class);
    }

    @Test
    void aNodeRecordReplacesTheEarlierRecordOfTheSameNode() {
        // The calls are chained n1, n2, and then n1 again, each one passing in the previous
        // result. The rule string "12,34" is expected to become the ids [12, 34].
        String first = WorkFlowCreditHelper.handleCreditScoreWhenWFNodeLeave(node("n1", "approve", "12,34", null));
        String second = WorkFlowCreditHelper.handleCreditScoreWhenWFNodeLeave(node("n2", "approve", "5", first));
        String again = WorkFlowCreditHelper.handleCreditScoreWhenWFNodeLeave(node("n1", "reject", "7", second));

        ApproveTaskResult result = records(first).get(0).getApproveTaskResults().get(0);
        assertEquals(Arrays.asList(12L, 34L), result.getCreditRuleIds());
        assertEquals("同意", result.getDescription());
        List<WorkFlowNodeCreditRecordDto> nodes = records(again);
        // Re-recording n1 removes its earlier entry and appends the new one. The order therefore
        // becomes n2, n1, and n1's entry holds only the reject result.
        assertEquals(2, nodes.size());
        assertEquals("n2", nodes.get(0).getFlowNodeId());
        assertEquals("n1", nodes.get(1).getFlowNodeId());
        assertEquals("reject", nodes.get(1).getApproveTaskResults().get(0).getAuditType());
    }

    @Test
    void nodesAndAuditTypesThatRecordNothing() {
        // These audit types, including an unrecognised one, give no record at all.
        for (String auditType : new String[]{"terminate", "batchagree", "agreeapi", "unknown"}) {
            assertNull(WorkFlowCreditHelper.handleCreditScoreWhenWFNodeLeave(node("n1", auditType, "1", null)));
        }
        Map<String, String> start = node("n1", "approve", "1", null);
        start.put("flowElementType", "StartTask");
        Map<String, String> otherBill = node("n1", "approve", "1", null);
        // No credit argument is saved for this entity, so the node is not tracked.
        otherBill.put("entityNumber", "other_bill");
        assertNull(WorkFlowCreditHelper.handleCreditScoreWhenWFNodeLeave(start));
        assertNull(WorkFlowCreditHelper.handleCreditScoreWhenWFNodeLeave(otherBill));
        assertNull(WorkFlowCreditHelper.handleCreditScoreWhenWFNodeLeave(null));
    }

    @Test
    void withoutARuleTheHandleWayIsRecordedWithRuleZero() {
        // With no auditType and no rule, handleWay stands in for the audit type and the rule id
        // list becomes [0].
        Map<String, String> node = node("n1", null, null, null);
        node.put("handleWay", "approve");

        ApproveTaskResult result = records(WorkFlowCreditHelper.handleCreditScoreWhenWFNodeLeave(node)).get(0).getApproveTaskResults().get(0);

        assertEquals(Collections.singletonList(0L), result.getCreditRuleIds());
    }

    @Test
    void aYunzhijiaNodeRecordsEachApproverOfItsChildTasks() {
        // Two child history tasks sit under parent task 500; each one's audit type and rule id are
        // stored as separate variable rows.
        long bob = id(save("wf_hitaskinst", "parenttaskid", 500L, "assignee", "Bob"));
        long carol = id(save("wf_hitaskinst", "parenttaskid", 500L, "assignee", "Carol"));
        save("wf_hivarinst", "taskid", bob, "name", "audittype", "textvalue", "approve");
        save("wf_hivarinst", "taskid", bob, "name", "creditscorerule", "textvalue", "7");
        save("wf_hivarinst", "taskid", carol, "name", "audittype", "textvalue", "terminate");
        save("wf_hivarinst", "taskid", carol, "name", "creditscorerule", "textvalue", "8");
        Map<String, String> node = node("n1", null, null, null);
        node.put("flowElementType", "YunzhijiaTask");
        node.put("currentTaskId", "500");

        List<ApproveTaskResult> results = records(WorkFlowCreditHelper.handleCreditScoreWhenWFNodeLeave(node)).get(0).getApproveTaskResults();

        // Carol's terminate records nothing, leaving only Bob's result. Its description is
        // prefixed with the assignee's name.
        assertEquals(1, results.size());
        assertEquals("Bob同意", results.get(0).getDescription());
        assertEquals(Collections.singletonList(7L), results.get(0).getCreditRuleIds());
        // Task id 0 has no child tasks, so the node gives null.
        node.put("currentTaskId", "0");
        assertNull(WorkFlowCreditHelper.handleCreditScoreWhenWFNodeLeave(node));
    }
}
