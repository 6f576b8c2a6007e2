/*
 * Open-API invoice services: recognizing (and checking) the invoices in uploaded files for a bill.
 */
package kd.fi.er.business.ai.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.fi.er.business.ai.service.dto.BillInvoiceModel;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResponse;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResultDTO;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * Open-API invoice services: recognizing (and checking) the invoices in uploaded files for a bill.
 */
public class InvoiceOpenApiService {

    private static final String DEFAULT_ENTITY = "er_dailyreimbursebill";

    /**
     * Recognizes each file of the request through the invoice service, for the request's entity
     * (daily reimbursement by default) and cost company. Files whose invoice was recognized go to
     * the invoice list; the others to the attachment list, with the reason.
     */
    public InvoiceRecognizeResponse recognizeInvoices(BillInvoiceModel request) {
        List<InvoiceRecognizeResultDTO> invoices = new ArrayList<>();
        List<InvoiceRecognizeResultDTO> attachments = new ArrayList<>();
        Set<Tuple<String, String>> files = new LinkedHashSet<>();
        if (request.getFileList() != null) {
            for (InvoiceFileModel file : request.getFileList()) {
                if (StringUtils.isNotBlank(file.getFileUrl())) {
                    files.add(new Tuple<>(file.getFileName(), file.getFileUrl()));
                }
            }
        }
        String entityId = StringUtils.defaultIfBlank(request.getEntityName(), DEFAULT_ENTITY);
        Map<Tuple<String, String>, Map<String, Object>> recognized = files.isEmpty() ? java.util.Collections.emptyMap()
                : ErAIUtils.fetchInvoiceDataByFile(files, entityId, request.getCostCompanyId());
        for (Map.Entry<Tuple<String, String>, Map<String, Object>> entry : recognized.entrySet()) {
            InvoiceRecognizeResultDTO dto = new InvoiceRecognizeResultDTO();
            dto.setFileName(entry.getKey().item1);
            dto.setFileUrl(entry.getKey().item2);
            Map<String, Object> response = entry.getValue();
            Object vo = response == null ? null : response.get("invoiceVo");
            if (response != null && Boolean.TRUE.equals(response.get("isPass")) && vo instanceof InvoiceVO
                    && StringUtils.isNotBlank(((InvoiceVO) vo).getSerialNo())) {
                InvoiceVO invoice = (InvoiceVO) vo;
                dto.setSerialNo(invoice.getSerialNo());
                dto.setInvoiceType(invoice.getInvoiceType());
                dto.setInvoiceCode(invoice.getInvoiceCode());
                dto.setInvoiceNo(invoice.getInvoiceNo());
                dto.setInvoiceDate(invoice.getInvoiceDate() == null ? null
                        : new SimpleDateFormat("yyyy-MM-dd").format(invoice.getInvoiceDate()));
                dto.setTotalAmount(invoice.getTotalAmount());
                invoices.add(dto);
            } else {
                dto.setErrorMsg(response == null || response.get("msg") == null ? "" : response.get("msg").toString());
                attachments.add(dto);
            }
        }
        InvoiceRecognizeResponse result = new InvoiceRecognizeResponse();
        result.setInvoiceList(invoices);
        result.setAttachmentList(attachments);
        return result;
    }
}
