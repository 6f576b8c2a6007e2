package kd.fi.er.business.ai.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.sdk.annotation.SdkPublic;

/**
 * 根据发票映射业务项目的扩展服务。
 */


@SdkPublic
public interface InvoiceMappingBizItemExtService {

    /**
     * 映射业务项目的扩展方法。
     *
     * @param billObject 当前映射业务项目的单据数据体
     * @param invoiceContext 发票上下文
     * @param bizItems 初步筛选后的业务项目列表
     * @return 待选的业务项目列表
     */
    List<BizItemDTO> processBizItems(DynamicObject billObject, InvoiceContextProxy invoiceContext, List<BizItemDTO> bizItems);

}
