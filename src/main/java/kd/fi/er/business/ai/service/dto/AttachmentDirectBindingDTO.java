/*
 * Wraps a list of attachment-to-bill links for a direct binding request, matching the JSON shape
 * shown below.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 附件直推绑定 请求 DTO
 *
 * <p>请求结构：</p>
 * <pre>{
 *   "links": [
 *     {
 *       "attachmentId": "1984350938858872832",
 *       "entityId": "er_bizitem",
 *       "billId": 2029737662734966784
 *     }
 *   ]
 * }</pre>
 */
public class AttachmentDirectBindingDTO implements Serializable {

    /** 附件绑定链接列表 */
    private List<AttachmentDirectBindingLinkDTO> links;

    /**
     * Returns the stored list itself, so changes the caller makes show up in this object; it is
     * null until setLinks is called.
     */
    public List<AttachmentDirectBindingLinkDTO> getLinks() {
        return links;
    }

    public void setLinks(List<AttachmentDirectBindingLinkDTO> links) {
        this.links = links;
    }
}
