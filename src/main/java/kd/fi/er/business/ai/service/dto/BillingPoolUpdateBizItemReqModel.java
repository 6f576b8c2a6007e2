/*
 * Carries a batch of business item replacements for invoice folder bills, one UpdateItem per entry
 * in the list.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 替换业务事项的输入.
 */
public class BillingPoolUpdateBizItemReqModel implements Serializable {

    private List<UpdateItem> items;

    public List<UpdateItem> getItems() {
        return items;
    }

    public void setItems(List<UpdateItem> items) {
        this.items = items;
    }

    /**
     * One replacement entry: the folder bill to change, the new business item ID, and a list of
     * project IDs. Nothing prevents two entries from naming the same folder bill.
     */
    public static class UpdateItem implements Serializable {

        /** 票夹单ID. 对应 pool_id */
        private Long poolId;

        /** 业务事项ID. 对应 biz_item_id */
        private Long bizItemId;

        /** 项目后台 List<Long>. 对应 project_ower */
        private List<Long> projectOwer;

        public Long getPoolId() {
            return poolId;
        }

        public void setPoolId(Long poolId) {
            this.poolId = poolId;
        }

        public Long getBizItemId() {
            return bizItemId;
        }

        public void setBizItemId(Long bizItemId) {
            this.bizItemId = bizItemId;
        }

        /**
         * Returns the stored list itself; it is null until set.
         */
        public List<Long> getProjectOwer() {
            return projectOwer;
        }

        public void setProjectOwer(List<Long> projectOwer) {
            this.projectOwer = projectOwer;
        }
    }
}
