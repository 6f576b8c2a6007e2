/*
 * Works out whose expense bills a trustee may handle for someone else, based on the delegated
 * reimbursement configurations in er_entrustreimburse. addConsignor widens a single applier into a
 * set of applier ids for one bill type, checking the configuration's enable flag and today's date.
 * getScopeFilter turns the same configurations into a list filter that shows the delegators' bills
 * within each configuration's date range. Both first look up the bill type in er_billtype by its
 * number and give up when it is not found.
 */
package kd.fi.er.business.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 受托报销配置工具类
 */
public class EntrustReimburseUtils {

    private static final Log logger = LogFactory.getLog(EntrustReimburseUtils.class);

    /**
     *  获取受托报销配置对应的委托人
     * @param applierId 当前用户id
     * @param billtype 当前申请单或报销单类型
     * @return 当前用户id和 委托人id集合
     */
    @SdkDeprecated
    public static Set<Long> addConsignor(Long applierId, String billtype) {
        // Looked up by number; when it is missing, only the applier itself is returned.
        DynamicObject billType = queryBilltype(billtype);
        // 返回结果
        Set<Long> applierIds = new HashSet<>();
        // The applier is always part of the result, so callers never receive an empty set.
        applierIds.add(applierId);
        if (billType == null) {
            return applierIds;
        }
        QFilter qFilter = new QFilter("trustee", QCP.equals, applierId);
        QFilter pFilter = new QFilter("enable", QCP.equals, "1");//启用的受托配置
        Date nowTime = new Date();
        // The configuration must be active now: start date on or before the current moment and end
        // date on or after it.
        QFilter qFilterDate = QFilter.of("startdate <= ? and enddate >= ?", new Object[] {nowTime,nowTime});
        QFilter[] qFilters = {qFilter, pFilter, qFilterDate};
        // 1.查询该当前人下的所有受托配置，且配置需要是启用的；
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(
                "er_entrustreimburse",
                "id,consignor,rentrustedscope,entrustedscope.FBaseDataId.number",//委托人，申请单范围
                qFilters);
        if (result != null && result.size() > 0) {
            for (Map.Entry<Object, DynamicObject> entry : result.entrySet()) {
                DynamicObject dynamicObject = entry.getValue();
                String rentrustedscope = (String)dynamicObject.get("rentrustedscope");
                // True when the configuration's multi-select scope lists the bill type's primary
                // key; empty base-data entries are ignored.
                boolean entrustedscope = dynamicObject.getDynamicObjectCollection("entrustedscope").stream().filter(v -> v.getDynamicObject("FBaseDataId") != null)
                        .anyMatch(v -> v.getDynamicObject("FBaseDataId").getPkValue().equals(billType.getPkValue()));
                // 2.过滤出申请单适用范围
                DynamicObject consignor = dynamicObject.getDynamicObject("consignor");
                // A delegator is added when the multi-select scope matches or the text scope,
                // split on semicolons, contains the bill type name; for example "A;B" matches bill
                // type name "B".
                if (consignor != null && (entrustedscope || Stream.of(rentrustedscope.split(";")).anyMatch(v -> v.equals(billType.getString("name"))))) {
                        applierIds.add(Long.valueOf(consignor.getPkValue().toString()));
                }
            }
        }
        return applierIds;
    }

    /**
     * 根据申请单或报销单类型 ，查询数据
     *
     * @param curBilltype 申请单或报销单类型
     * @return 单据类型
     */
    private static DynamicObject queryBilltype(String curBilltype) {
        QFilter qFilter = new QFilter("number", QCP.equals, curBilltype);
        return BusinessDataServiceHelper.loadSingleFromCache("er_billtype", "number,name", new QFilter[]{qFilter});
    }

    /**
     * 查询userId受托范围内的来自entityId的申请单和报销单，返回单据列表Filter
     *
     * @param entityId 单据标识
     * @param userId   当前用户Id
     * @return QFilter
     */
    public static QFilter getScopeFilter(String entityId, Long userId) {
        logger.info("EntrustReimburseUtils>getScopeFilter>>: entityId: " + entityId + "; userId: " + userId);
        // A null entity, a null user or user id 0 yields null, as does an unknown bill type.
        if (entityId != null && userId != null && (!userId.equals(0L))) {
            QFilter entityFilter = new QFilter("number", QCP.equals, entityId);
            DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("er_billtype", "number, name", entityFilter.toArray());
            if (billType == null) {
                return null;
            }
            // The scope text is compared against the Simplified Chinese name only.
            String billTypeStr = billType.getLocaleString("name").getLocaleValue_zh_CN();
            QFilter entrustFilter = new QFilter("trustee", QCP.equals, userId);
            // Every configuration of the trustee is loaded, with no enable or date condition; the
            // configuration dates instead limit the bills' bizdate.
            DynamicObject[] entrustConfig = BusinessDataServiceHelper.load("er_entrustreimburse", "trustee, consignor, entrustdate, startdate, enddate, rentrustedscope", entrustFilter.toArray());
            QFilter returnFilter = null;
            for (DynamicObject config : entrustConfig) {
                String scope = config.getString("rentrustedscope");
                String[] split = scope.split(";");
                if (Arrays.asList(split).contains(billTypeStr)) {
                    DynamicObject consignorDym = config.getDynamicObject("consignor");
                    if (consignorDym != null) {
                        Long consignor = (Long) consignorDym.getPkValue();
                        Date startDate = config.getDate("startdate");
                        Date endDate = config.getDate("enddate");
                        // Each matching delegator contributes applier equal to that delegator and
                        // a bizdate between the configuration's start and end dates, both
                        // inclusive.
                        QFilter timeScope = new QFilter("bizdate", QCP.large_equals, startDate);
                        timeScope.and(new QFilter("bizdate", QCP.less_equals, endDate));
                        QFilter userScope = new QFilter("applier", QCP.equals, consignor);
                        userScope.and(timeScope);
                        // The per-configuration conditions are ORed, so a bill matches if any one
                        // configuration covers it; with no match the method returns null.
                        if (returnFilter == null){
                            returnFilter = userScope;
                        } else {
                            returnFilter = returnFilter.or(userScope);
                        }
                    }
                }
            }
            logger.info("EntrustReimburseUtils>getScopeFilter>>>" + returnFilter);
            return returnFilter;
        }
        return null;
    }
}
