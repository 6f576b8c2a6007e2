/*
 * An entertainment bill read by OCR: on top of the base attachment fields it holds the apply date,
 * the title and the rows of the detail table.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.Date;
import java.util.List;

public class EntertainmentOcrDto extends BaseAttachmentOcrDto {

    private Date applyDate;
    private String title;
    private List<EntertainmentDetailRowDto> detailRows;

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<EntertainmentDetailRowDto> getDetailRows() {
        return detailRows;
    }

    public void setDetailRows(List<EntertainmentDetailRowDto> detailRows) {
        this.detailRows = detailRows;
    }
}
