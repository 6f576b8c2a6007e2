/*
 * Looks up the enabled billing-pool configurations visible to a cost-bearing company and ranks
 * them. The company's own configuration wins; otherwise shared ones come newest-modified first.
 * queryPoolConfigs runs the query through ActionLocalCache keyed by the org id, and
 * genConfigModels turns the rows into models and orders them. queryPoolConfig and enablePoolConfig
 * take the first result.
 */
package kd.fi.er.business.billingpool.util;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.collections.CollectionUtils;

/**
 * 票据池配置的共通类
 *
 */
public class BillingPoolConfigUtils {

    /**
     * 判断费用承担公司是否存在可用的票据池配置
     * @param accountOrgId 费用承担公司
     * @return 是否存在票据池配置
     */
    public static boolean enablePoolConfig(Long accountOrgId) {
        // True exactly when queryPoolConfig finds at least one visible enabled configuration.
        BillingPoolConfigModel poolConfigModel = queryPoolConfig(accountOrgId);
        return poolConfigModel != null;
    }

    /**
     * Returns the top-ranked configuration, or null when none is visible or the org id is null or
     * zero.
     */
    public static BillingPoolConfigModel queryPoolConfig(Long accountOrgId) {
        List<BillingPoolConfigModel> poolConfigModels = queryPoolConfigs(accountOrgId);
        if (CollectionUtils.isNotEmpty(poolConfigModels)) {
            return poolConfigModels.get(0);
        }
        return null;
    }

    /**
     * 按accountOrgId查询当前可用配置，公司自有配置优先，否则按修改时间倒序排列。
     *
     * @param accountOrgId 费用承担公司
     * @return 票据池配置model
     */
    public static List<BillingPoolConfigModel> queryPoolConfigs(Long accountOrgId) {
        // The query is handed to ActionLocalCache as a supplier under "billingPoolUtils" and the
        // org id, and the result is cast to a raw List.
        return (List) ActionLocalCache.get().get("billingPoolUtils", accountOrgId, () -> {
            String fields = "id,number,name,createorg,ctrlstrategy,canimport,canmanualadd,collectorselectrange,"
                    + "equalwl,equalcostcompany,rangofsync,uniquecon,enableoffset,"
                    + "ctltype,period,iscrossyear,uptomonth,dupexpense,modifytime";

            QFilter qFilter = QFilter.of("enable = '1'");
            // A null or zero org gives an empty list before any query runs, so enablePoolConfig
            // returns false for it.
            if (null == accountOrgId || accountOrgId == 0) { // 公司参数至少得填一个
                return Lists.newLinkedList();
            }
            // Restricts the rows to enabled configurations that the base-data control rules make
            // visible to this org.
            qFilter = qFilter.and(BaseDataServiceHelper.getBaseDataFilter("er_bd_billingpoolcfg", accountOrgId));
            Map<Object, DynamicObject> queryBaseDataFromCache = BusinessDataServiceHelper.loadFromCache("er_bd_billingpoolcfg", fields, new QFilter[] {qFilter}, "modifytime desc");
            // 检索的结果只会有公司自有配置（包括非共享配置）和共享的配置
            if (queryBaseDataFromCache.isEmpty()) {
                return Lists.newLinkedList();
            }
            // The values are ranked again by genConfigModels rather than relying on the map's
            // iteration order.
            return genConfigModels(accountOrgId, queryBaseDataFromCache.values());
        });
    }

    private static List<BillingPoolConfigModel> genConfigModels(Long accountOrgId, Collection<DynamicObject> configDynamicObjs) {
        List<BillingPoolConfigModel> list = Lists.newLinkedList();
        for (DynamicObject configDynamicObj : configDynamicObjs) {
            Long createorg = configDynamicObj.getLong("createorg.id");
            BillingPoolConfigModel model = new BillingPoolConfigModel();
            model.setCreateOrg(createorg);
            model.setId(configDynamicObj.getLong("id"));
            model.setNumber(configDynamicObj.getString("number"));
            model.setName(configDynamicObj.getString("name"));
            model.setCtrlStrategy(configDynamicObj.getInt("ctrlstrategy"));
            model.setCanImport(configDynamicObj.getString("canimport"));
            model.setCanManualAdd(configDynamicObj.getString("canmanualadd"));
            model.setEqualWl(configDynamicObj.getString("equalwl"));
            model.setCollectorSelectRange(configDynamicObj.getString("collectorselectrange"));
            model.setEqualCostCompany(configDynamicObj.getString("equalcostcompany"));
            model.setRangOfSync(configDynamicObj.getString("rangofsync"));
            model.setUniqueCon(configDynamicObj.getString("uniquecon"));
            model.setEnableOffset(configDynamicObj.getString("enableoffset"));
            model.setCtlType(configDynamicObj.getString("ctltype"));
            model.setPeriod(configDynamicObj.getInt("period"));
            model.setIsCrossYear(configDynamicObj.getString("iscrossyear"));
            model.setUpToMonth(configDynamicObj.getInt("uptomonth"));
            model.setDupExpense(configDynamicObj.getString("dupexpense"));
            model.setModifytime(configDynamicObj.getDate("modifytime"));
            // A row created by the company itself is inserted at index zero and the list is
            // returned at once, unsorted and without the rows not yet read. For example, rows
            // shared1, own, shared2 give [own, shared1].
            if (createorg.equals(accountOrgId)) {
                // 公司自主配置优先级高于共享配置
                list.add(0, model);
                return list;
            } else {
                list.add(model);
            }
        }
        // 修改时间倒序排列
        list.sort((o1, o2) -> {
            // Reached only when no own configuration was found. A row modified later comes before
            // one modified earlier, and a pair where either date is null compares as equal.
            Date o1Modifytime = o1.getModifytime();
            Date o2Modifytime = o2.getModifytime();
            if (o1Modifytime == null || o2Modifytime == null) {
                return 0;
            }
            if (o1Modifytime.after(o2Modifytime)) {
                return -1;
            };
            return 1;
        });
        return list;
    }
}
