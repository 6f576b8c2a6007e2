/*
 * Holds one recommended execution plan, identified by fid, session, scheme type and bill, with
 * title, confirmation flag and extra info set afterwards. Its entries are read from the
 * er_agent_recommendplan record on every getEntryList call and ordered by seq. isAllDone only
 * inspects the list cached by the last such call, so a caller must load entries before asking
 * whether the plan is finished.
 */
package kd.fi.er.business.ai.agent.bean;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RecommendPlanBean implements Serializable {
    private Long fid;
    private String sessionId;
    private final String schemetype; //执行计划类型
    private Long billId;

    private List<Entry> entryList;
    private String title;
    private Boolean needConfirm;
    private Map<String,Object> extInfoMap;




    /**
     * Returns false while no entries have been loaded. An empty loaded list gives true, since
     * allMatch holds vacuously, and statuses 1,1,0 give false.
     */
    public boolean isAllDone(){

        if (entryList!=null)
        {
            // 检查是否全部条目都已完成
            return entryList.stream().allMatch(entry -> "1".equals(entry.entrystatus));
        }else {
            return false;
        }
    }


    public RecommendPlanBean(Long fid, String sessionId, String schemetype, Long billId) {

        this.fid = fid;
        this.sessionId = sessionId;
        this.schemetype = schemetype;
        this.billId = billId;
    }

    public Long getFid() {
        return fid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSchemetype() {
        return schemetype;
    }

    public Long getBillId() {
        return billId;
    }

    /**
     * Reloads from the database on each call rather than reusing the cached list. When no record
     * exists for fid, the previous list, or a new empty one on first use, is returned, so the
     * result is never null.
     */
    public List<Entry> getEntryList() {
        if (entryList == null) {
            entryList = Lists.newArrayListWithExpectedSize(10);
        }

        DynamicObject rec = BusinessDataServiceHelper.loadSingle(getFid(),"er_agent_recommendplan", "id,entryentity.seq,entryentity.agentnumber,entryentity.agentvalue_tag,entryentity.entrystatus");

        if (rec != null) {
            // Entries are sorted by seq before mapping, so seq values 3,1,2 yield entries in the
            // order 1,2,3; agentvalue_tag becomes the Entry's agentvalue.
            entryList = rec.getDynamicObjectCollection("entryentity").stream().sorted(Comparator.comparingInt(entry -> entry.getInt("seq"))).map( entry->
                new Entry(entry.getString("agentnumber"),entry.getString("agentvalue_tag"),entry.getString("entrystatus"))
            ).collect(Collectors.toList());

        }
        return entryList;
    }





    public static class Entry{

        private String agentnumber;
        private String agentvalue;
        private String entrystatus;

        public Entry(String agentnumber, String agentvalue, String entrystatus) {
            this.agentnumber = agentnumber;
            this.agentvalue = agentvalue;
            this.entrystatus = entrystatus;
        }

        public String getAgentvalue() {
            return agentvalue;
        }

        public String getEntrystatus() {
            return entrystatus;
        }

        public String getAgentnumber() {
            return agentnumber;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getNeedConfirm() {
        return needConfirm;
    }

    public void setNeedConfirm(Boolean needConfirm) {
        this.needConfirm = needConfirm;
    }

    public Map<String, Object> getExtInfoMap() {
        return extInfoMap;
    }

    public void setExtInfoMap(Map<String, Object> extInfoMap) {
        this.extInfoMap = extInfoMap;
    }
}
