/*
 * Holds a lookup from org IDs to the company data the org service returns for them, used when
 * matching trip standards. initialMapByOrgs fills the map in one batch call; getComByOrgs and
 * containsDepCom then read it, and setOrgByPattern replaces it wholesale.
 */
package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 出差标准匹配的机构org-company映射关系对象
 */
public class DepCompanyObj {
    private static final Log logger = LogFactory.getLog(DepCompanyObj.class);
    /**
     * Keyed by org ID, each value being that org's company attribute map; starts empty so reads
     * before initialisation find nothing instead of failing.
     */
    Map<Long,Map<String,Object>> orgByPattern = new HashMap<>();

    @SdkDeprecated
    public void initialMapByOrgs(Set<Long> orgs){
        String orgViewNumber = "01";
        // A null set becomes an empty one so the service call always receives a collection.
        Set<Long> orgsCol = orgs==null? new HashSet<>():orgs;
        Map<Long,Map<String,Object>> orgByPatternBuild = OrgUnitServiceHelper.getCompanyOfOrg(orgViewNumber, orgsCol);
        // A null service result becomes an empty map, so reads after this call never hit null.
        orgByPattern = orgByPatternBuild ==null? new HashMap<>(0):orgByPatternBuild;
    }

    @SdkDeprecated
    public Map<String,Object> getComByOrgs(Long dept){
        Map<String,Object> orgMap = orgByPattern.get(dept);
        // Unknown org IDs yield an empty map rather than null, so callers can read keys without a
        // null check.
        return orgMap == null? new HashMap<>(0):orgMap;
    }

    public boolean containsDepCom(Long dept){
        return orgByPattern.containsKey(dept);
    }

    @SdkDeprecated
    public Map<Long, Map<String, Object>> getOrgByPattern() {
        return orgByPattern;
    }

    public void setOrgByPattern(Map<Long, Map<String, Object>> orgByPattern) {
        this.orgByPattern = orgByPattern;
    }
}
