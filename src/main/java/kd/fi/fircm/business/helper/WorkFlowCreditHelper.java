/*
 * Builds, when a workflow node is left, the JSON list of per-node credit-evaluation records for
 * the flow instance. handleCreditScoreWhenWFNodeLeave goes on only for AuditTask or YunzhijiaTask
 * nodes whose entity has credit arguments configured. It then asks getThisNodeApproveResult for
 * the node's approval results. For YunzhijiaTask nodes those come from child tasks and their
 * history variables; for other node types they are read straight from the input map.
 * buildApproveTaskResult turns each audit type and comma-separated rule-id string into an
 * ApproveTaskResult. The new node record replaces any earlier record with the same node id, and
 * the merged list is serialized back; null is returned wherever nothing is recorded.
 */
package kd.fi.fircm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fircm.dto.ApproveTaskResult;
import kd.bos.ext.fircm.dto.WorkFlowNodeCreditRecordDto;
import kd.bos.ext.fircm.enums.WorkFlowAuditTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * ClassName: WorkFlowCreditHelper
 * Description: 工作流信用评估Helper类
 */
public class WorkFlowCreditHelper {
  private static final Log log = LogFactory.getLog(WorkFlowCreditHelper.class);
  /**
   * Tables for historical task instances and historical task variables.
   */
  private static final String WF_HITASKINST = "wf_hitaskinst";
  private static final String WF_HIVARINST = "wf_hivarinst";
  //云之家流程节点中：信用评估结果的变量名
  private static final String VARNAME_CREDIT = "creditscorerule";
  //云之家流程节点中：该节点的处理方式的变量名
  private static final String VARNAME_AUDITTYPE = "audittype";

  /**
   * handleCreditScoreWhenWFNodeLeave:(工作流节点离开时)，当流程节点是可信用评估的节点时，保存信用评估记录
   *
   * @param handleBizData : flowElementType(当前流程节点类型), handleWay(当前节点的处理方式), auditType(当前节点的审核类型)
   *                      flowElementId(流程节点的ID), flowElementName(流程节点的名称), currentTaskId(云之家当前经办任务id)
   *                      entityNumber(单据编码), creditScoreRule(当前节点的信用评估结果集合)
   *                      creditSubScoreInfoStr(历史的流程节点信用评估记录)
   * @return String 新的流程节点信用评估记录
   */
  public static String handleCreditScoreWhenWFNodeLeave(Map<String, String> handleBizData) {
    // A null map is treated like every other early exit: null, meaning no new record.
    if (handleBizData == null) {
      return null;
    }

    // 2.判断当前节点是否为需要做信用评估的节点
    String flowElementType = handleBizData.get("flowElementType");
    // equalsIgnoreCase returns false for a null type, so a missing node type also yields null.
    boolean creditNode = "AuditTask".equalsIgnoreCase(flowElementType)
        || "YunzhijiaTask".equalsIgnoreCase(flowElementType);
    if (!creditNode) {
      return null;
    }

    // 3.判断该单据是否配置了信用评估的参数
    String entityNumber = handleBizData.get("entityNumber");
    boolean configCreditArg = CreditServiceHelper.isConfigCreditArg(entityNumber);
    if (!configCreditArg) {
      return null;
    }

    //   4.获取此节点结束时的审批结果
    // 一:如果是云之家节点
    // (1) 根据当前经办任务id查询 parenttaskid 为该id的子任务
    // (2) 查询子任务的审核人 和 信用评估变量 以及 审核类型变量 保存至对应数据结构中
    // (3) 如果经办任务id 为空或 没有子任务，则没有审批结果
    // 二:其他节点，直接取参数中的信用评估结果和审核类型
    // 三：审核类型为终止、批量同意、同意接口时，不记录信用评估结果
    List<ApproveTaskResult> approveTaskResultList = getThisNodeApproveResult(handleBizData);

    // With no usable result, null is returned rather than a record with an empty result list.
    if (approveTaskResultList.isEmpty()) {
      return null;
    }

    // 5.该节点的审批结果 和 节点信息
    WorkFlowNodeCreditRecordDto nowNodeCSSInfoDto = new WorkFlowNodeCreditRecordDto(handleBizData.get("flowElementId")
        , handleBizData.get("flowElementName"), approveTaskResultList);

    // 6.读取当前流程实例信用评估记录数据结构，添加本节点审批信息，将得到的新的数据结构返回
    String flowCSSInfoStr = handleBizData.get("creditSubScoreInfoStr");
    List<WorkFlowNodeCreditRecordDto> flowCSSInfo;
    if (flowCSSInfoStr != null && !flowCSSInfoStr.isEmpty()) {
      flowCSSInfo = SerializationUtils.fromJsonStringToList(flowCSSInfoStr, WorkFlowNodeCreditRecordDto.class);
      // 删除之前存在的同节点信息
      flowCSSInfo.removeIf(item -> item.getFlowNodeId().equals(nowNodeCSSInfoDto.getFlowNodeId()));
      flowCSSInfo.add(nowNodeCSSInfoDto);
    } else {
      // No incoming records, so the list holds only this node; it is used only for serialization.
      flowCSSInfo = Collections.singletonList(nowNodeCSSInfoDto);
    }
    return SerializationUtils.toJsonString(flowCSSInfo);
  }

  //根据审批审核结果，封装审核类型、信用评估规则（分数）、审批结果描述
  private static List<ApproveTaskResult> getThisNodeApproveResult(Map<String, String> handleBizData) {
    List<ApproveTaskResult> approveTaskResultList = new ArrayList<>();
    String flowType = handleBizData.get("flowElementType");
    if ("YunzhijiaTask".equalsIgnoreCase(flowType)) {
      String currentTaskIdStr = handleBizData.get("currentTaskId");
      // A missing id or "0" means there is no handling task, so no results are produced.
      if (currentTaskIdStr == null || "0".equals(currentTaskIdStr)) {
        return approveTaskResultList;
      }
      // Long.valueOf throws NumberFormatException for a non-numeric id.
      Long currentTaskId = Long.valueOf(currentTaskIdStr);

      //查询子任务，哪些子任务的父任务id是当前任务id
      QFilter parentFilter = new QFilter("parenttaskid", "=", currentTaskId);
      DynamicObjectCollection childTasks = QueryServiceHelper.query(WF_HITASKINST,
          "id,assignee",
          parentFilter.toArray());
      if (childTasks.size() < 1) {
        return approveTaskResultList;
      }
      // Maps child task id to assignee; Collectors.toMap throws on a duplicate key, so each child
      // id must appear once.
      Map<Long, String> taskApproverMap = childTasks.stream().collect(
          Collectors.toMap(ct -> ct.getLong("id"),
              ct -> ct.getString("assignee")));

      // One query fetches both variables for all children at once instead of querying per task.
      QFilter varFilter = new QFilter("taskid", "in", taskApproverMap.keySet());
      varFilter.and(new QFilter("name", "in", new String[]{VARNAME_CREDIT, VARNAME_AUDITTYPE}));
      DynamicObjectCollection variables = QueryServiceHelper.query(WF_HIVARINST,
          "taskid,name,textvalue",
          varFilter.toArray());
      // 同一任务的同名变量重复时保留后面的值
      Map<String, String> taskVarMap = variables.stream().collect(
          Collectors.toMap(var -> var.getString("taskid") + "_" + var.getString("name"),
              var -> var.getString("textvalue"),
              (v1, v2) -> v2));
      for (Map.Entry<Long, String> taskApprover: taskApproverMap.entrySet()) {
        Long taskId = taskApprover.getKey();
        String approver = taskApprover.getValue();

        // Keys follow the taskid_name form, e.g. task 1001 gives "1001_audittype"; a missing
        // variable yields null and then no result for that task.
        String auditTypeVar = taskVarMap.get(taskId + "_" + VARNAME_AUDITTYPE);
        String creditRuleVar = taskVarMap.get(taskId + "_" + VARNAME_CREDIT);
        ApproveTaskResult approveTaskResult = buildApproveTaskResult(approver, auditTypeVar, creditRuleVar);
        if (approveTaskResult != null) {
          approveTaskResultList.add(approveTaskResult);
        }
      }
    } else {
      String creditScoreRule;
      String auditType;
      // When the map carries creditScoreRule, the audit type is taken from auditType; if that is
      // null, buildApproveTaskResult drops the result.
      if (handleBizData.get("creditScoreRule") != null) {
        creditScoreRule = handleBizData.get("creditScoreRule");
        auditType = handleBizData.get("auditType");
      } else {
        // Without a rule the id list becomes [0], and the audit type falls back to handleWay, or
        // to "", which yields no result.
        creditScoreRule = "0";
        String handleWayObj = handleBizData.get("handleWay");
        if (handleWayObj != null) {
          auditType = handleWayObj;
        } else {
          log.info("CreditApprovalNodeLeaveListener appear abnormal case：didn't get this node's auditType");
          auditType = "";
        }
      }
      // No approver here, so the description is the bare audit-type description.
      ApproveTaskResult approveTaskResult = buildApproveTaskResult(null, auditType, creditScoreRule);
      if (approveTaskResult != null) {
        approveTaskResultList.add(approveTaskResult);
      }
    }
    return approveTaskResultList;
  }

  /**
   * Returns null when either input is empty, the type is unknown, or it is terminate, batch agree
   * or agree-API. Otherwise "12,34" gives ids [12, 34], and approver "u1" is prefixed to the
   * description. Long.valueOf rejects padded parts such as " 34".
   */
  private static ApproveTaskResult buildApproveTaskResult(String approver, String auditType, String creditScoreRule) {
    if (!StringUtils.isEmpty(auditType)
        && !StringUtils.isEmpty(creditScoreRule)) {
      WorkFlowAuditTypeEnum auditTypeEnum = WorkFlowAuditTypeEnum.getValue(auditType);
      if (auditTypeEnum != null
          && WorkFlowAuditTypeEnum.TERMINATE != auditTypeEnum
          && WorkFlowAuditTypeEnum.BATCHAGREE != auditTypeEnum
          && WorkFlowAuditTypeEnum.AGREEAPI != auditTypeEnum) {
        List<String> creditSIdsStr = Arrays.asList(creditScoreRule.split(","));
        List<Long> creditSIds = creditSIdsStr.stream().map(Long::valueOf).collect(Collectors.toList());
        String resultDescription = auditTypeEnum.getDescription();
        if (approver != null) {
          resultDescription = approver + resultDescription;
        }
        return new ApproveTaskResult(creditSIds, auditType, resultDescription);
      }
    }
    return null;
  }
}
