/*
 * Looks up the conversion links between bills.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.common.BotpPO;

/**
 * 单据转换关系查询
 */
public class BotpDrawServiceUtil {

    /**
     * 源单直接下推生成的下游单据，按源单主键分组
     */
    public static Map<Long, List<BotpPO.downNodeBill>> getDirectTrackDownBills(String entityId, Long[] billIds) {
        // Insertion order follows the order in which the tracker's rows are read, so callers see
        // source bills in that order.
        Map<Long, List<BotpPO.downNodeBill>> result = new LinkedHashMap<>();
        // Null or empty ids give an empty map without asking the tracker.
        if (billIds == null || billIds.length == 0) {
            return result;
        }
        // 下游单据的主表按表标识对应到其实体
        Map<Long, TableDefine> tables = new HashMap<>();
        // Each target entity's main table is loaded first, keyed by table id, so every direct row
        // below can be matched to its entity by the table id it carries.
        for (String targetEntity : BFTrackerServiceHelper.findTargetBills(entityId, billIds).keySet()) {
            TableDefine table = EntityMetadataCache.loadMainTableDefine(targetEntity);
            tables.put(table.getTableId(), table);
        }
        Map<Long, List<BFRow>> rows = BFTrackerServiceHelper.findDirtTargetBills(entityId, billIds);
        for (Map.Entry<Long, List<BFRow>> entry : rows.entrySet()) {
            List<BotpPO.downNodeBill> downBills = new ArrayList<>(entry.getValue().size());
            for (BFRow row : entry.getValue()) {
                TableDefine table = tables.get(row.getId().getMainTableId());
                // A row whose main table is not among these tables is left out, but its source id
                // still gets a list, which may then be empty.
                if (table != null) {
                    downBills.add(new BotpPO.downNodeBill(row.getId().getBillId(), table));
                }
            }
            result.put(entry.getKey(), downBills);
        }
        return result;
    }

    /**
     * Only static lookups; instances are never made.
     */
    private BotpDrawServiceUtil() {
    }
}
