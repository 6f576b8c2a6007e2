// Stand-in for the platform: which bills were pushed from which, read from the "botp_link" records of the store.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.MemoryStore;

public final class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /** The bills pushed from these source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        return group(links("s", sourceEntity, sourceIds), "t");
    }

    /** The bills these target bills were pushed from, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        return group(links("t", targetEntity, targetIds), "s");
    }

    /** The bills pushed directly from each source bill, as rows of their entity's main table. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<Long, List<BFRow>> result = new LinkedHashMap<>();
        for (DynamicObject link : links("s", sourceEntity, sourceIds)) {
            Long tableId = EntityMetadataCache.loadMainTableDefine(link.getString("tbillentity")).getTableId();
            result.computeIfAbsent(link.getLong("sbillid"), k -> new ArrayList<>())
                    .add(new BFRow(new BFRowId(tableId, link.getLong("tbillid"))));
        }
        return result;
    }

    private static List<DynamicObject> links(String side, String entity, Long[] ids) {
        Set<Object> keys = Arrays.stream(ids).map(Values::key).collect(Collectors.toSet());
        return MemoryStore.records(ConvertServiceHelper.LINK).stream()
                .filter(l -> entity.equals(l.getString(side + "billentity")) && keys.contains(Values.key(l.get(side + "billid"))))
                .collect(Collectors.toList());
    }

    private static Map<String, HashSet<Long>> group(List<DynamicObject> links, String side) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        for (DynamicObject link : links) {
            result.computeIfAbsent(link.getString(side + "billentity"), k -> new HashSet<>()).add(link.getLong(side + "billid"));
        }
        return result;
    }
}
