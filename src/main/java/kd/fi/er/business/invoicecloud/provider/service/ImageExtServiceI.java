/*
 * Declares a single hook, beforeNotifyImage, that takes a proxied bill object and an ImageInfo. It
 * returns nothing, so any effect must come through those arguments.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.image.pojo.ImageInfo;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.sdk.annotation.SdkPublic;

/**
 * @描述: 图片
 */
@SdkPublic
public interface ImageExtServiceI {

    void beforeNotifyImage(InvoiceServiceProxyDynamicObject formView,ImageInfo imageInfo);
}
