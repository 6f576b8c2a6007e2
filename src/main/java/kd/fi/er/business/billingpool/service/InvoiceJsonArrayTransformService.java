/*
 * Turns invoice data that arrives as fastjson objects into billing-pool models. The array overload
 * copies each element into a list and hands it to the list overload. The list overload binds every
 * non-null object onto InvoiceVO, drops nulls, and passes the rest to transformInvoiceVOs,
 * inherited from AbstractInvoicePoolTransformService together with the collector given to the
 * constructor. Empty or all-null input returns an immutable empty list without reaching the shared
 * conversion.
 */
package kd.fi.er.business.billingpool.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.invoice.model.InvoiceCollectorBo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票数据转换service
 *
 * @description <p>将【发票数据】转为账单池实体，发票数据为JSONObject列表或JSONArray格式</p>
 */
public class InvoiceJsonArrayTransformService extends AbstractInvoicePoolTransformService implements BillingPoolTransformService<JSONObject> {

    private static final Log log = LogFactory.getLog(InvoiceJsonArrayTransformService.class);

    public InvoiceJsonArrayTransformService(InvoiceCollectorBo collectorBo) {
        super(collectorBo);
    }

    @Override
    public List<PoolGenerateModel> transform(List<JSONObject> invoiceJsonList) {
        if (CollectionUtils.isEmpty(invoiceJsonList)) {
            return Collections.emptyList();
        }

        // 将JSONObject列表转换为InvoiceVO列表
        List<InvoiceVO> invoiceVOs = new ArrayList<>(invoiceJsonList.size());
        for (JSONObject jsonObj : invoiceJsonList) {
            if (jsonObj == null) {
                continue;
            }
            // fastjson binds the JSON keys onto InvoiceVO. A null result is skipped, so the shared
            // conversion never receives null entries.
            InvoiceVO vo = jsonObj.toJavaObject(InvoiceVO.class);
            if (vo != null) {
                invoiceVOs.add(vo);
            }
        }

        // Checked again because every element may have been null or unbindable. For example, a
        // list of two nulls returns here with an empty result.
        if (CollectionUtils.isEmpty(invoiceVOs)) {
            return Collections.emptyList();
        }

        log.info("InvoiceJsonArrayTransformService: 开始转换{}张发票为账单池模型", invoiceVOs.size());

        // 复用父类的核心转换逻辑
        return transformInvoiceVOs(invoiceVOs);
    }

    /**
     * 直接处理JSONArray的便捷方法
     *
     * @param invoiceJsonArray 发票数据，JSONArray格式
     * @return 账单池模型列表
     */
    public List<PoolGenerateModel> transform(com.alibaba.fastjson.JSONArray invoiceJsonArray) {
        if (invoiceJsonArray == null || invoiceJsonArray.isEmpty()) {
            return Collections.emptyList();
        }

        // 转为JSONObject列表后调用列表转换方法
        List<JSONObject> jsonList = new ArrayList<>(invoiceJsonArray.size());
        // Null elements come back from getJSONObject as null and are dropped later by the list
        // overload.
        for (int i = 0; i < invoiceJsonArray.size(); i++) {
            jsonList.add(invoiceJsonArray.getJSONObject(i));
        }
        return transform(jsonList);
    }
}
