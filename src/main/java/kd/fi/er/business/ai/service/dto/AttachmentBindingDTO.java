/*
 * A request to bind recognised attachments to bills.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A request to bind recognised attachments to bills: the recognition tasks and the attachment-bill links.
 */
public class AttachmentBindingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> taskIds;
    private List<AttachmentBindingLinkDTO> links;

    public List<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    public List<AttachmentBindingLinkDTO> getLinks() {
        return links;
    }

    public void setLinks(List<AttachmentBindingLinkDTO> links) {
        this.links = links;
    }
}
