/*
 * Defines a single hook that receives the bill object and the raw invoice JSON array and returns
 * the array to use in place of the raw data.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInvoiceRawDataCustomizeService {

    /**
     * 自定义发票原始数据
     *
     * @param billDo          费用单据
     * @param invoiceRawDatas 发票原始数据
     * @return 自定义后的发票原始数据
     */
    JSONArray customizeRawData(DynamicObject billDo, JSONArray invoiceRawDatas);
}
