/*
 * Answers a name search over administrative organizations and returns DeptDTOs, each carrying a
 * has-children flag and an ancestor path. Before searching, it works out the applier's main
 * department and company from the first non-part-time user entry. When a company is found, it
 * reads the costdeptscope parameter of that company and turns it into a set of allowed org ids.
 * Matching orgs outside that set are dropped. A null allowed set means no restriction, while an
 * empty set removes every match. Each returned org costs one exists query, plus one load and one
 * exists query for every ancestor.
 */
package kd.fi.er.business.ai.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.ai.service.dto.DeptDTO;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class DeptOpenApiService {

    /** 日志 */
    private final static Log logger = LogFactory.getLog(DeptOpenApiService.class);

    /** 查询字段 */
    private static final String SELECT_FIELDS = "id,number,name";

    /** 费用承担部门范围参数 */
    private static final String COSTDEPT_SCOPE_PARAM = "costdeptscope";


    /**
     * 根据名称模糊查询行政组织
     *
     * @param name 组织名称关键字
     * @param userId 申请人ID
     * @return 符合条件的行政组织列表
     */
    public List<DeptDTO> queryOrgByName(String name, Long userId) {

        //申请人主责部门和公司
        long[] mainDeptAndCompany = getMainDeptAndCompanyId(userId);
        Long mainDeptId = mainDeptAndCompany != null ? mainDeptAndCompany[0] : null; // 申请人主责部门ID
        // A zero company id from getMainDeptAndCompanyId is turned into null here, which disables
        // the scope check below.
        Long applierCompanyId = mainDeptAndCompany != null && mainDeptAndCompany[1] != 0L ? mainDeptAndCompany[1] : null; //申请人主责公司ID
        // 默认费控的报销单选择部门范围校验
        Set<Long> allowedOrgIds = null;
        // Without a company, allowedOrgIds stays null and every name match is returned.
        if (applierCompanyId != null) {
            // 获取报销单-选择部门范围参数
            Object costdeptScope = ErCommonUtils.getEMParameter(applierCompanyId.longValue(), DeptOpenApiService.COSTDEPT_SCOPE_PARAM);
            allowedOrgIds = resolveAllowedOrgIds(costdeptScope, applierCompanyId, mainDeptId, userId);
        }

        // 构建查询条件：名称模糊匹配、不含禁用状态、默认结构下
        QFilter filter = new QFilter("name", "like", "%" + name + "%");
        filter.and(QFilter.of("enable=? and status=?", "1", "C"));
        // Restricts matches to orgs that belong to the structure view numbered "01".
        filter.and(new QFilter("structure.view.number", "=", "01"));

        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", SELECT_FIELDS, filter.toArray());
        // Returns null when nothing matches the name. If matches exist but are all filtered out by
        // scope, an empty list is returned instead, so callers see two different results.
        if (orgMap == null || orgMap.isEmpty()) {
            logger.info("未查询到名称包含[{}]的组织", name);
            return null;
        }

        List<DeptDTO> resultList = new ArrayList<>(orgMap.size());
        for (DynamicObject org : orgMap.values()) {
            long orgId = org.getLong("id");
            // 过滤不在可选范围内的组织
            if (allowedOrgIds != null && !allowedOrgIds.contains(orgId)) {
                continue;
            }
            DeptDTO dto = new DeptDTO();
            dto.setId(String.valueOf(orgId));
            dto.setName(org.getString("name"));
            dto.setCode(org.getString("number"));
            dto.setHasChildren(checkHasChildren(orgId));
            // 构建祖先路径
            List<DeptDTO> ancestors = buildAncestors(orgId);
            // Orgs without superiors keep whatever ancestors value DeptDTO has by default.
            if (!ancestors.isEmpty()) {
                dto.setAncestors(ancestors);
            }
            resultList.add(dto);
        }
        return resultList.isEmpty() ? Collections.emptyList() : resultList;
    }


    /**
     * 获取申请人主责部门及其所属公司
     */
    private long[] getMainDeptAndCompanyId(Long userId) {
        // 查询用户信息
        DynamicObject user = CommonServiceHelper.getUser(userId);
        // A missing user yields null, which leaves the search unscoped.
        if (user == null) {
            logger.info("未查询到用户信息, userId={}", userId);
            return null;
        }
        // 排除兼岗分录（ispartjob=1），取第一个有部门的分录
        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        if (userEntrys == null || userEntrys.isEmpty()) {
            return null;
        }
        // Entry order decides. The first entry that is not part-time and has a dpt wins, and later
        // entries are never looked at.
        for (DynamicObject entry : userEntrys) {
            if (!entry.getBoolean("ispartjob")) {
                DynamicObject dept = entry.getDynamicObject("dpt");
                if (dept != null) {
                    long  deptId = dept.getLong("id");
                    Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
                    // A company id of 0 stands for "no company found" and is turned into null by
                    // the caller.
                    return new long[]{deptId, companyId != null ? companyId : 0L};
                }
            }
        }
        // Reached when all entries are part-time or lack a department.
        return null;
    }

    /**
     * 查询用户相关的全部部门ID（含兼岗分录）
     *
     * @param userId 用户ID
     * @return 用户相关的部门ID集合
     */
    private Set<Long> getApplierDeptIds(Long userId) {
        // Unlike getMainDeptAndCompanyId, this includes part-time entries. It returns an empty set
        // rather than null when the user or the entries are missing.
        DynamicObject user = CommonServiceHelper.getUser(userId);
        if (user == null) {
            return Collections.emptySet();
        }
        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        if (userEntrys == null || userEntrys.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> deptIds = new HashSet<>();
        for (DynamicObject entry : userEntrys) {
            DynamicObject dept = entry.getDynamicObject("dpt");
            if (dept != null) {
                deptIds.add(dept.getLong("id"));
            }
        }
        return deptIds;
    }

    /**
     * 根据费用承担部门范围参数，解析允许选择的部门ID集合
     *
     * @param costdeptScope     费用承担部门范围参数值
     * @param applierCompanyId  申请人主责公司ID
     * @param mainDeptId        申请人主责部门ID
     * @param userId            用户ID
     * @return 允许查询的组织ID集合；{@code null} 表示不过滤
     */
    private Set<Long> resolveAllowedOrgIds(Object costdeptScope, Long applierCompanyId,
                                                Long mainDeptId, Long userId) {
        // An unset parameter means no restriction.
        if (costdeptScope == null) {
            return null;
        }
        String scope = String.valueOf(costdeptScope);
        // The value is compared by its string form, so an Integer 2 and the String "2" both select
        // the same case. Unknown values fall to default and disable filtering.
        switch (scope) {
            case "2":
                // 申请人主责公司及其所有下级组织
                List<Long> allSubOrgs =
                        OrgUnitServiceHelper.getAllSubordinateOrgs("01",
                                Lists.newArrayList(applierCompanyId), true);
                // A null answer from the helper disables filtering rather than blocking
                // everything.
                return allSubOrgs != null ? new HashSet<>(allSubOrgs) : null;
            case "4":
                // 申请人相关部门所属公司及其所有下级组织
                Set<Long> deptIds = getApplierDeptIds(userId);
                // An applier with no departments gets an empty set, so every searched org is
                // excluded.
                if (deptIds.isEmpty()) {
                    return Collections.emptySet();
                }
                // Each department is mapped to its company. The subordinate lookup then covers all
                // of those companies together.
                List<Long> companyIds = deptIds.stream()
                        .map(CoreBaseBillServiceHelper::initCompanyByDept)
                        .collect(Collectors.toList());
                List<Long> allSubOrgs2 = OrgUnitServiceHelper.getAllSubordinateOrgs("01",
                        companyIds, true);
                return allSubOrgs2 != null ? new HashSet<>(allSubOrgs2) : null;
            case "6":
                // 仅申请人相关的部门
                return getApplierDeptIds(userId);
            case "8":
                // 申请人主责部门费用承担公司及相关应用范围下的所有部门
                Long costCompanyId = mainDeptId != null ? CoreBaseBillServiceHelper.getAccountOrgId(mainDeptId) : null;
                if (costCompanyId != null && costCompanyId != 0L) {
                    List<Long> orgIds = Collections.singletonList(costCompanyId);
                    // 费用承担公司及相关应用范围包含的所有组织
                    Set<Long> useOrgSet = new HashSet<>();
                    QFilter treeTypeFilter = new QFilter("view.treetype", "=", "01");
                    QFilter orgFilter = new QFilter("org.id", "=", costCompanyId);
                    // Subordinates are added only when the cost company appears in a structure row
                    // of tree type "01". The relation lookup below runs either way.
                    DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org_structure", "org", new QFilter[] { treeTypeFilter, orgFilter });
                    if (orgInfo != null) {
                        List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1L), orgIds, true);
                        if (allOrgList != null) {
                            useOrgSet.addAll(allOrgList);
                        }
                    }
                    //应用范围组织选择的全部组织
                    List<Long> relationOrgList = OrgUnitServiceHelper.getAdminOrgRelation(orgIds, true);
                    if (relationOrgList != null) {
                        useOrgSet.addAll(relationOrgList);
                    }
                    // Both an empty set and a filled set act as a filter. Only the default branch
                    // and null helper answers return null.
                    return useOrgSet.isEmpty() ? Collections.emptySet() : useOrgSet;
                }
                return Collections.emptySet();

            case "10":
                // 申请人主责公司及其直接下级中，排除指定组织形态的组织
                List<Long> subOrgs = OrgUnitServiceHelper.getSubOrgLimitLevel(
                        Lists.newArrayList(applierCompanyId),
                        1, true);
                if (subOrgs == null || subOrgs.isEmpty()) {
                    return Collections.emptySet();
                }
                Set<Long> rangeOrgs = new HashSet<>(subOrgs.size());
                List<String> excludePattern =
                        Lists.newArrayList("1", "2");
                // Loads full bos_org objects in one call so that orgpattern can be read for each
                // sub org.
                Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache(subOrgs.toArray(),
                        "bos_org");
                DynamicObject orgObj;
                Long orgPk;
                if (orgObjMap != null) {
                    for (Map.Entry<Object, DynamicObject> e : orgObjMap
                            .entrySet()) {
                        orgObj = e.getValue();
                        if (orgObj == null) {
                            continue;
                        }

                        orgPk = ErCommonUtils.getPk(orgObj);
                        // Entries without a usable primary key are skipped.
                        if (orgPk == null || orgPk == 0L) {
                            continue;
                        }

                        // 始终保留申请人主责公司本身
                        if (orgPk.compareTo(applierCompanyId) == 0) {
                            rangeOrgs.add(orgPk);
                            continue;
                        }

                        // Orgs with no orgpattern are dropped. Orgs whose patterntype is "1" or
                        // "2" are excluded, and all others are kept.
                        DynamicObject orgpattern = orgObj.getDynamicObject("orgpattern");
                        if (orgpattern != null) {
                            String patterntype =
                                    orgpattern.getString("patterntype");
                            if (!excludePattern.contains(patterntype)) {
                                rangeOrgs.add(orgPk);
                            }
                        }
                    }
                }
                return rangeOrgs;
            default:
                // 其他取值不过滤
                return null;
        }
    }

    /**
     * 检查指定组织是否有下级组织
     *
     * @param orgId 组织ID
     * @return true表示有下级组织，false表示无
     */
    private boolean checkHasChildren(long orgId) {
        // Looks at structure rows of view "01" only. A child in that structure makes this return
        // true.
        QFilter parentFilter = new QFilter("parent", "=", orgId);
        QFilter viewFilter = new QFilter("view.number", "=", "01");
        return QueryServiceHelper.exists("bos_org_structure", new QFilter[]{parentFilter, viewFilter});
    }

    /**
     * 构建指定组织的祖先路径列表
     *
     * @param orgId 目标组织ID
     * @return 祖先组织列表
     */
    private List<DeptDTO> buildAncestors(long orgId) {
        // Ancestors are kept in the order the helper returns them. Each one is loaded separately,
        // and ids that no longer load are skipped.
        List<Long> superiorOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId);
        if (superiorOrgIds == null || superiorOrgIds.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<DeptDTO> ancestors = new ArrayList<>(superiorOrgIds.size());
        for (Long superiorOrgId : superiorOrgIds) {
            DynamicObject parentOrg = BusinessDataServiceHelper.loadSingle("bos_org", SELECT_FIELDS,
                    new QFilter[]{new QFilter("id", "=", superiorOrgId)});
            if (parentOrg == null) {
                continue;
            }
            DeptDTO ancestorDTO = new DeptDTO();
            ancestorDTO.setId(String.valueOf(parentOrg.getLong("id")));
            ancestorDTO.setName(parentOrg.getString("name"));
            ancestorDTO.setCode(parentOrg.getString("number"));
            // One extra exists query per ancestor, which adds to the per-result cost of
            // queryOrgByName.
            ancestorDTO.setHasChildren(checkHasChildren(superiorOrgId));
            ancestors.add(ancestorDTO);
        }
        return ancestors;
    }
}
