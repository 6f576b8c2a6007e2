package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.image.pojo.ImageInfo;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;

/**
 * 图像相关扩展方法
 *
 */
public class ImageExtServiceImpl implements kd.fi.er.business.invoicecloud.provider.service.ImageExtServiceI {


    /**
     * 通知影像前端获取影像信息前，可以额外增加影像地址
     *
     * @param proxyDynamicObject 获取影像信息所需的影像参数
     * @param imageInfo          之前已设置的影像地址信息
     */
    @Override
    public void beforeNotifyImage(InvoiceServiceProxyDynamicObject proxyDynamicObject, ImageInfo imageInfo) {
    }
}
