// Stand-in for the platform: the org tree, read from the store entity bos_org_structure (org, parent, view with
// number/treetype; without such records from bos_org.parent). An org is a company when its bos_org record has
// orgpattern.patterntype "1" or "2".
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;

public class OrgUnitServiceHelper {
    private static final String ADMIN_VIEW = "01";

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return subordinates(viewId, orgIds, Integer.MAX_VALUE, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return subordinates(viewNumber, orgIds, Integer.MAX_VALUE, includeSelf);
    }

    /** The orgs down to the given number of levels below the orgs, in the admin view. */
    public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int level, boolean includeSelf) {
        return subordinates(ADMIN_VIEW, orgIds, level, includeSelf);
    }

    /** The superiors of the org, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return superiors(parents(viewNumber), orgId);
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = parents(viewNumber);
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, superiors(parents, orgId));
        }
        return result;
    }

    /** The orgs related to the orgs by application scope: no such relations are held here, so the orgs themselves. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        return includeSelf ? new ArrayList<>(orgIds) : new ArrayList<>();
    }

    /** The root of the admin org tree (0 when there are no orgs). */
    public static long getRootOrgId() {
        return root(ADMIN_VIEW);
    }

    public static Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        Map<Long, Long> result = new LinkedHashMap<>();
        for (Long viewId : viewIds) {
            result.put(viewId, root(viewId));
        }
        return result;
    }

    /** The company of the org (the org itself or its nearest superior that is a company): id, number, name; empty when none. */
    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        Map<String, Object> company = new LinkedHashMap<>();
        if (orgId == null) {
            return company;
        }
        List<Long> chain = superiors(parents(ADMIN_VIEW), orgId);
        chain.add(0, orgId);
        for (Long id : chain) {
            DynamicObject org = MemoryStore.find("bos_org", id);
            String pattern = org == null ? null : org.getString("orgpattern.patterntype");
            if ("1".equals(pattern) || "2".equals(pattern)) {
                company.put("id", id);
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
        }
        return company;
    }

    public static Map<String, Object> getCompanyByAdminOrg(Long orgId) {
        return getCompanyfromOrg(orgId);
    }

    public static Map<Long, Map<String, Object>> getCompanyOfOrg(String viewNumber, Set<Long> orgIds) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, getCompanyfromOrg(orgId));
        }
        return result;
    }

    private static List<Long> subordinates(Object view, Collection<Long> orgIds, int levels, boolean includeSelf) {
        Map<Long, Long> parents = parents(view);
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Set<Long> level = new LinkedHashSet<>(orgIds);
        for (int i = 0; i < levels && !level.isEmpty(); i++) {
            Set<Long> next = new LinkedHashSet<>();
            parents.forEach((org, parent) -> {
                if (level.contains(parent) && !result.contains(org) && !orgIds.contains(org)) {
                    next.add(org);
                }
            });
            result.addAll(next);
            level.clear();
            level.addAll(next);
        }
        return new ArrayList<>(result);
    }

    private static List<Long> superiors(Map<Long, Long> parents, long orgId) {
        List<Long> result = new ArrayList<>();
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && !result.contains(parent) && parent != orgId) {
            result.add(parent);
            parent = parents.get(parent);
        }
        return result;
    }

    private static long root(Object view) {
        for (Map.Entry<Long, Long> e : parents(view).entrySet()) {
            if (e.getValue() == 0L) {
                return e.getKey();
            }
        }
        return 0L;
    }

    /** Org id to parent id (0 for none) in the view. */
    private static Map<Long, Long> parents(Object view) {
        Map<Long, Long> parents = new LinkedHashMap<>();
        List<DynamicObject> rows = MemoryStore.records("bos_org_structure");
        if (rows.isEmpty()) {
            for (DynamicObject org : MemoryStore.records("bos_org")) {
                parents.put(org.getLong("id"), org.getLong("parent"));
            }
        }
        for (DynamicObject row : rows) {
            if (inView(row, view)) {
                parents.put(row.getLong("org"), row.getLong("parent"));
            }
        }
        return parents;
    }

    private static boolean inView(DynamicObject row, Object view) {
        if (row.get("view") == null) {
            return true;
        }
        String text = String.valueOf(view);
        return text.equals(row.getString("view.number")) || text.equals(row.getString("view.treetype"))
                || text.matches("\\d+") && Long.parseLong(text) == row.getLong("view");
    }
}
