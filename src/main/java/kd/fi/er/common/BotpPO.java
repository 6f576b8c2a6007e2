/*
 * The result of looking up bills up and down the conversion links.
 */
package kd.fi.er.common;

import kd.bos.entity.botp.runtime.TableDefine;

/**
 * 单据转换（上下查）结果
 */
public class BotpPO {

    /**
     * 下游单据：单据主键及其所在实体的主表
     */
    public static class downNodeBill {

        private final Long pk;
        private final TableDefine tableDefine;

        public downNodeBill(Long pk, TableDefine tableDefine) {
            this.pk = pk;
            this.tableDefine = tableDefine;
        }

        public Long getPk() {
            return pk;
        }

        public TableDefine getTableDefine() {
            return tableDefine;
        }
    }
}
