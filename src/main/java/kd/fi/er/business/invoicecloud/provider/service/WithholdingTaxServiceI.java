package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.vo.TaxAmountLineVo;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.sdk.annotation.SdkPublic;

/**
 * 预代扣个税扩展服务，该接口需要由开发者实现<br>
 * 详情见方法处的说明<br>
 */
@SdkPublic
public interface WithholdingTaxServiceI {

    /**
     * 费用报销单明细子单据体预代扣个税类别设置
     * 单据：运维单据                                                       <br>
     * 实体：运维服务明细                                                    <br>
     * 字段：预代扣个税类别                                                  <br>
     * 调用时机：从发票结果中带出相应的预代扣个税种类后                           <br>
     * 方法功能描述：厂商根据预代扣个税类别从应用获取相关的数据                    <br>
     * 返回值：运维服务明细的个税类别取值需要满足应用要求                          <br>
     *                                                                <br>
     * 单据：费用报销单（单据）                                              <br>
     * 实体：费用报销明细                                                  <br>
     * 字段：预代扣个税类别                                                 <br>
     * 调用时机：从发票结果中带出相应的预代扣个税种类后                           <br>
     * 方法功能描述：应用根据默认的预代扣个税种给预代扣个税类别赋值                  <br>
     * 返回值：运维服务明细的个税类别取值需要满足应用要求                          <br>
     * 注意：费用报销单 - 运维服务明细 - 税目明细 - 预代扣个税类别 使用的是相同的数据源<br>
     * @param taxLine taxLine
     * @param masterData masterData
     * @param certificateData certificateData
     */
    void afterWriteWithholdingCategory(TaxLineVo taxLine, DynamicObject masterData, DynamicObject certificateData);

    /**
     * 费用报销明细子单据体预代扣个税税额设置<br>
     * 单据：运维单据                                                      <br>
     * 实体：运维服务明细                                                   <br>
     * 字段：预代扣个税额                                                   <br>
     * 调用时机：从发票结果中带出相应的预代扣个税额后                            <br>
     * 方法功能描述：厂商根据预代扣个税类别从应用获取相关的数据                    <br>
     * 返回值：运维服务明细子单据体的数据填写可以满足应用要求                      <br>
     *                                                                <br>
     * 单据：费用报销单（单据）                                              <br>
     * 实体：预代扣个税额                                                   <br>
     * 字段：预代扣个税额                                                   <br>
     * 调用时机：从发票结果中带出相应的预代扣个税额后                            <br>
     * 方法功能描述：从票种获取的金额转换精度, 然后赋值给预代扣个税额               <br>
     * 返回值：运维服务明细子单据体的数据填写可以满足应用要求                       <br>
     * @param taxAmount taxAmount
     * @param masterData masterData
     * @param certificateData certificateData
     */
    void afterWriteWithholdingTaxAmount(TaxAmountLineVo taxAmount, DynamicObject masterData, DynamicObject certificateData);
}
