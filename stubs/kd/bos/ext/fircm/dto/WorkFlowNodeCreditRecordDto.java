/*
 * Stand-in for the host's workflow extension WorkFlowNodeCreditRecordDto, not its code: the credit
 * record of one workflow node.
 */
package kd.bos.ext.fircm.dto;

import java.util.List;

public class WorkFlowNodeCreditRecordDto {
    private String flowNodeId;
    private String flowNodeName;
    private List<ApproveTaskResult> approveTaskResults;

    public WorkFlowNodeCreditRecordDto() {
    }

    public WorkFlowNodeCreditRecordDto(String flowNodeId, String flowNodeName, List<ApproveTaskResult> approveTaskResults) {
        this.flowNodeId = flowNodeId;
        this.flowNodeName = flowNodeName;
        this.approveTaskResults = approveTaskResults;
    }

    public String getFlowNodeId() {
        return flowNodeId;
    }

    public void setFlowNodeId(String flowNodeId) {
        this.flowNodeId = flowNodeId;
    }

    public String getFlowNodeName() {
        return flowNodeName;
    }

    public void setFlowNodeName(String flowNodeName) {
        this.flowNodeName = flowNodeName;
    }

    public List<ApproveTaskResult> getApproveTaskResults() {
        return approveTaskResults;
    }

    public void setApproveTaskResults(List<ApproveTaskResult> approveTaskResults) {
        this.approveTaskResults = approveTaskResults;
    }
}
