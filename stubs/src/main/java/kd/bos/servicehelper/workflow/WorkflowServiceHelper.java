// Stand-in for the platform: the workflow of bills, read from the store entity "wf_processnode" (one record per node
// of a bill's process: billid, nodename, assigneeid, assigneename, executed; a node's task: taskid, and the fields its
// approver may change as comma-separated paths, pcfields and mobilefields); no records give empty answers.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {
    private static final String NODES = "wf_processnode";

    /** For each bill id, the nodes that are not executed yet. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] billIds) {
        Map<String, List<BizProcessStatus>> result = new LinkedHashMap<>();
        for (String billId : billIds) {
            List<BizProcessStatus> open = new ArrayList<>();
            for (DynamicObject node : nodes(billId)) {
                if (!node.getBoolean("executed")) {
                    open.add(new BizProcessStatus(node.getString("nodename"), node.getString("assigneename")));
                }
            }
            if (!open.isEmpty()) {
                result.put(billId, open);
            }
        }
        return result;
    }

    /** The nodes of a bill's process: nodeName, assignee (list of user ids), assigneeName, executed. */
    public static List<Map<String, Object>> getProcessWindowRecords(String billId) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (DynamicObject node : nodes(billId)) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("nodeName", node.getString("nodename"));
            List<Long> assignee = new ArrayList<>();
            if (node.getLong("assigneeid") != 0L) {
                assignee.add(node.getLong("assigneeid"));
            }
            record.put("assignee", assignee);
            record.put("assigneeName", node.getString("assigneename"));
            record.put("executed", node.getBoolean("executed"));
            records.add(record);
        }
        return records;
    }

    /** The fields that the approver of the task may change, per node: {"a.x,a.y": node name}; "pc" or "mobile" ones. */
    public static List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String showType) {
        List<Map<String, String>> result = new ArrayList<>();
        for (DynamicObject node : MemoryStore.records(NODES)) {
            String fields = node.getString(showType + "fields");
            if (taskId != null && node.getLong("taskid") == taskId && fields != null && !fields.trim().isEmpty()) {
                result.add(Map.of(fields, String.valueOf(node.getString("nodename"))));
            }
        }
        return result;
    }

    private static List<DynamicObject> nodes(String billId) {
        List<DynamicObject> nodes = new ArrayList<>();
        for (DynamicObject node : MemoryStore.records(NODES)) {
            if (billId != null && billId.equals(node.getString("billid"))) {
                nodes.add(node);
            }
        }
        return nodes;
    }
}
