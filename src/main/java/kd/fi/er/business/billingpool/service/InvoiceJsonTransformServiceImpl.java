/*
 * Builds billing-pool models for invoices identified by serial number, then adds data from each
 * request item's standard type. transform first indexes the request items by serial number. It
 * then queries er_standard_type twice through the private loaders: once for the immediatereim
 * flag, and once for types whose number maps to lease in the special bill type mapping. Next it
 * fetches the full invoice JSON from InvoiceService for the collector's company, converts it to
 * InvoiceVO, and extracts reimbursement periods only for lease invoices. Finally it runs the
 * inherited transformInvoiceVOs and writes bizItemId, expected reimburse date, reimDate and
 * monthNum onto each head, matched by serial number.
 */
package kd.fi.er.business.billingpool.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel.InvoicePoolItem;
import kd.fi.er.business.billingpool.period.ReimPeriodExtractService;
import kd.fi.er.business.billingpool.period.model.PeriodExtractResult;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.service.InvoiceService;
import kd.fi.er.business.utils.EntrySplitUtil;
import kd.fi.er.common.invoice.model.InvoiceCollectorBo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;

import org.apache.commons.collections.CollectionUtils;

/**
 * json字符串转换实现类
 *
 * @description json字符串转换实现类
 */
public class InvoiceJsonTransformServiceImpl
        extends AbstractInvoicePoolTransformService
        implements BillingPoolTransformService<InvoicePoolItem> {

    private static final Log log = LogFactory.getLog(InvoiceJsonTransformServiceImpl.class);

    public InvoiceJsonTransformServiceImpl(InvoiceCollectorBo collectorBo) {
        super(collectorBo);
    }

    /**
     * The lookup maps are built from the request items before the remote query. Models are matched
     * back to them by serial number, not by position, so a serial number the query does not return
     * simply produces no model.
     */
    @Override
    public List<PoolGenerateModel> transform(List<InvoicePoolItem> invoicePoolItems) {
        // 检查参数
        if (CollectionUtils.isEmpty(invoicePoolItems)) {
            return Collections.emptyList();
        }

        // 构建 serialNo -> bizItemId 映射，用于后续注入标准类型ID（bizItemId可能为空，保留首个）
        Map<String, Long> serialNoBizItemMap = new HashMap<>();
        // For duplicate serial numbers the first item's bizItemId wins, even when it is null,
        // because containsKey counts a null value as present. The reim-date map below instead
        // keeps the first non-null date, since null dates are filtered out before collecting.
        for (InvoicePoolItem item : invoicePoolItems) {
            if (!serialNoBizItemMap.containsKey(item.getSerialNo())) {
                serialNoBizItemMap.put(item.getSerialNo(), item.getBizItemId());
            }
        }

        // 构建 serialNo -> reimDate 映射，用于传递报销日期
        Map<String, Date> serialNoReimDateMap = invoicePoolItems.stream()
                .filter(item -> item.getReimDate() != null)
                .collect(Collectors.toMap(InvoicePoolItem::getSerialNo,
                        InvoicePoolItem::getReimDate,
                        (existing, replacement) -> existing));

        // 查询bizItemId对应的标准类型，判断是否为立即报销
        Set<Long> allBizItemIds = serialNoBizItemMap.values().stream()
                .filter(Objects::nonNull).collect(Collectors.toSet());
        // Only non-null bizItemIds reach the loaders. An empty set short-circuits to an empty
        // result without any query.
        Set<Long> immediateReimBizItemIds = loadImmediateReimBizItemIds(allBizItemIds);

        // 取出发票集合
        List<String> serialNos = invoicePoolItems.stream().map(InvoicePoolItem::getSerialNo).collect(Collectors.toList());

        // 取出收票公司
        Long collectCompanyId = collectorBo.getCollectCompanyId();
        // The collector's company is loaded as a bos_org object to build the query proxy. The same
        // id is also sent as the invoice org.
        DynamicObject costCompanyDO = BusinessDataServiceHelper
                .loadSingle(collectCompanyId, "bos_org");

        // 调用发票云接口获取发票信息
        InvoiceServiceProxyDynamicObject proxyDO = new InvoiceServiceProxyDynamicObject(costCompanyDO);
        QueryInvoiceReqExtParam reqParam = new QueryInvoiceReqExtParam();
        reqParam.setSerialNos(serialNos);
        reqParam.setInvoiceOrgId(collectCompanyId);
        // All serial numbers, duplicates included, go out in one request.
        JSONArray jsonArray = InvoiceService.getInstanceService()
                .queryInvoiceJsonArrayBySerialNos(proxyDO, reqParam);

        // If no invoice is returned there are no models, even when the request items carried
        // bizItemIds or reim dates.
        if (jsonArray == null || jsonArray.isEmpty()) {
            return Collections.emptyList();
        }

        // 对报销日期进行提取，目前只对附带房租场景的进行记账月提取
        List<InvoiceVO> invoiceVOs = JSON.parseArray(jsonArray.toJSONString(), InvoiceVO.class);
        // The returned array was serialized to a string and reparsed into InvoiceVO. An empty
        // parse result also ends the conversion here.
        if (CollectionUtils.isEmpty(invoiceVOs)) {
            return Collections.emptyList();
        }

        // 查询标准类型表设置为房租的标准类型id集合
        Set<Long> leaseBizItemIds = loadLeaseBizItemIds(allBizItemIds);

        // 找出bizItemId对应标准类型为房租的那些发票
        Set<String> leaseSerialNos = new HashSet<>();
        for (InvoicePoolItem item : invoicePoolItems) {
            // Every request item is checked, not only the first one per serial number. One item
            // with a lease type is enough to mark its serial number.
            if (item.getBizItemId() != null && leaseBizItemIds.contains(item.getBizItemId())) {
                leaseSerialNos.add(item.getSerialNo());
            }
        }

        // 提取这些房租发票的报销日期信息
        ReimPeriodExtractService periodService = new ReimPeriodExtractService();
        Map<String, PeriodExtractResult> serialNoPeriodMap = new HashMap<>();
        // Period extraction runs only for returned invoices whose serial number is in the lease
        // set. A null extraction result leaves that invoice to the passed reimDate fallback below.
        if (!leaseSerialNos.isEmpty()) {
            for (InvoiceVO vo : invoiceVOs) {
                if (vo.getSerialNo() == null || !leaseSerialNos.contains(vo.getSerialNo())) {
                    continue;
                }
                PeriodExtractResult periodResult = periodService.extract(vo);
                if (periodResult != null) {
                    serialNoPeriodMap.put(vo.getSerialNo(), periodResult);
                }
            }
        }

        // 将发票实体转换为账单池实体
        List<PoolGenerateModel> poolModels = transformInvoiceVOs(invoiceVOs);

        // 注入标准类型ID、设置预计报销日期、注入报销月份信息
        for (PoolGenerateModel poolModel : poolModels) {
            // Models without a head model are left as produced.
            PoolHeadModel poolHeadModel = poolModel.getPoolHeadModel();
            if (poolHeadModel == null) {
                continue;
            }
            // 注入标准类型ID
            Long bizItemId = serialNoBizItemMap.get(poolHeadModel.getSerialNo());
            // Set unconditionally. A serial number whose first request item had a null bizItemId
            // therefore gets null here.
            poolHeadModel.setBizItemId(bizItemId);
            // 立即报销：预计报销日期为当天
            if (bizItemId != null && immediateReimBizItemIds.contains(bizItemId)) {
                // The expected date is the current time of conversion, not a value from the
                // request.
                poolHeadModel.setExpectedReimburseDate(new Date());
            }
            // 注入房租发票的报销日期（记账月信息）
            PeriodExtractResult period = serialNoPeriodMap.get(poolHeadModel.getSerialNo());
            // An extracted lease period takes precedence over the reimDate passed in the request.
            // The passed date is used only when no period was extracted.
            if (period != null) {
                poolHeadModel.setReimDate(period.getReimDate());
                // 不跨月时monthNum=1，不需设置monthNum
                if (period.getMonthNum() > 1) {
                    // monthNum is written only for spans longer than one month. For example, a
                    // period of 3 sets 3, while 1 leaves the head's existing value.
                    poolHeadModel.setMonthNum(period.getMonthNum());
                }
            } else {
                // 非房租发票，如果传递了reimDate则赋值
                Date reimDate = serialNoReimDateMap.get(poolHeadModel.getSerialNo());
                if (reimDate != null) {
                    poolHeadModel.setReimDate(reimDate);
                }
            }
        }

        // Models are returned in the order produced by transformInvoiceVOs.
        return poolModels;
    }

    /**
     * 查询标准类型表中设置为房租的标准类型id集合
     *
     * @param bizItemIds 标准类型id集合
     * @return 标准类型为房租且id在bizItemIds中的id集合
     */
    private Set<Long> loadLeaseBizItemIds(Set<Long> bizItemIds) {
        // An empty id set avoids a query with an empty in-list.
        if (bizItemIds.isEmpty()) {
            return new HashSet<>(0);
        }
        // 查询标准类型编码与特殊单据类型的映射，房租为lease
        Map<String, String> specialBillTypeMapping = EntrySplitUtil.getSpecialBillTypeMapping();
        // The mapping goes from standard-type number to special bill type. With no entries, no
        // type can qualify as lease.
        if (specialBillTypeMapping.isEmpty()) {
            return new HashSet<>(0);
        }
        // 查询标准类型表，筛选出id在bizItemIds中且标准类型编码在房租映射中的记录
        DynamicObject[] standardTypes = BusinessDataServiceHelper.load(
                "er_standard_type",
                "id,number",
                new QFilter[] {
                        new QFilter("id", "in", bizItemIds)
                });

        Set<Long> result = new HashSet<>(standardTypes.length);
        for (DynamicObject st : standardTypes) {
            String number = st.getString("number");
            // A number absent from the mapping yields null, which never matches. The comparison
            // with lease ignores case.
            if ("lease".equalsIgnoreCase(specialBillTypeMapping.get(number))) {
                // The primary key is cast to Long, the same type as the ids passed in.
                result.add((Long) st.getPkValue());
            }
        }
        return result;
    }

    /**
     * 查询bizItemId对应的标准类型中，immediatereim=true的标准类型id集合
     *
     * @param bizItemIds 标准类型id集合
     * @return 立即报销的标准类型id集合
     */
    private Set<Long> loadImmediateReimBizItemIds(Set<Long> bizItemIds) {
        if (bizItemIds.isEmpty()) {
            return new HashSet<>(0);
        }
        // Only id and immediatereim are loaded. Ids with no matching standard type are simply
        // absent from the result.
        DynamicObject[] standardTypes = BusinessDataServiceHelper.load(
                "er_standard_type",
                "id,immediatereim",
                new QFilter[] {
                        new QFilter("id", "in", bizItemIds)
                });
        Set<Long> result = new HashSet<>(standardTypes.length);
        for (DynamicObject st : standardTypes) {
            // A type counts as immediate reimbursement only when this flag is true.
            if (st.getBoolean("immediatereim")) {
                result.add((Long) st.getPkValue());
            }
        }
        return result;
    }
}
