/*
 * Puts scanned invoice mails into the billing pool. The files of a mail record whose invoice is not
 * known yet are first recognised through the invoice cloud of the cost company (ErAIUtils), and the
 * recognised invoice is kept on the file's row. Each invoice file of a mail record that carries
 * recognised invoice data (serial number or invoice number, and the amount) and is not pooled yet
 * becomes one er_billingpool record of the user under the cost company, open for reimbursement
 * (billstatus E, the whole amount still to reimburse). A file whose invoice is already in the pool
 * is skipped. A record with at least one file pooled is done (processstatus 3, nothing reimbursed
 * yet); a record with none stays pending (processstatus 1) and its result tells why.
 */
package kd.fi.er.business.mailinvoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.mailinvoice.dto.MailToPoolRequestDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolResultDTO;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public class MailInvoiceToBillingPoolService {

    private static final Log logger = LogFactory.getLog(MailInvoiceToBillingPoolService.class);

    private static final String POOL_ENTITY = "er_billingpool";

    public List<MailToPoolResultDTO> convertToPool(MailToPoolRequestDTO request) {
        List<MailToPoolResultDTO> results = new ArrayList<>();
        if (request.getMailRecordIds() == null || request.getMailRecordIds().isEmpty()) {
            return results;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(MailInvoiceService.SCAN_ENTITY,
                "id,userid,processstatus,invoicefileentry.id,invoicefileentry.filename,invoicefileentry.fileurl,"
                        + "invoicefileentry.serialno,invoicefileentry.invoicetype,invoicefileentry.invoicecode,"
                        + "invoicefileentry.invoiceno,invoicefileentry.invoicedate,invoicefileentry.totalamount,"
                        + "invoicefileentry.taxamount,invoicefileentry.billingpoolid,invoicefileentry.reimbursestatus",
                new QFilter[]{new QFilter("id", "in", request.getMailRecordIds())});
        for (DynamicObject record : records) {
            results.add(convertRecord(record, request));
        }
        return results;
    }

    private MailToPoolResultDTO convertRecord(DynamicObject record, MailToPoolRequestDTO request) {
        MailToPoolResultDTO result = new MailToPoolResultDTO(record.getLong("id"));
        List<String> reasons = new ArrayList<>();
        List<DynamicObject> pools = new ArrayList<>();
        List<DynamicObject> pooledEntries = new ArrayList<>();
        recognise(record, request.getCostCompanyId());
        for (DynamicObject entry : record.getDynamicObjectCollection("invoicefileentry")) {
            if (entry.getLong("billingpoolid") != 0L) {
                continue;
            }
            String serialNo = entry.getString("serialno");
            String invoiceNo = entry.getString("invoiceno");
            BigDecimal total = entry.getBigDecimal("totalamount");
            String file = entry.getString("filename");
            if ((StringUtils.isBlank(serialNo) && StringUtils.isBlank(invoiceNo)) || total == null || total.signum() == 0) {
                reasons.add(file + ": no recognised invoice");
                continue;
            }
            if (isPooled(serialNo, entry.getString("invoicecode"), invoiceNo)) {
                reasons.add(file + ": invoice already in the billing pool");
                continue;
            }
            pools.add(newPool(entry, request));
            pooledEntries.add(entry);
        }
        if (pools.isEmpty()) {
            result.setMessage(reasons.isEmpty() ? "no invoice file to pool" : String.join("; ", reasons));
            return result;
        }
        SaveServiceHelper.save(pools.toArray(new DynamicObject[0]));
        for (int i = 0; i < pools.size(); i++) {
            DynamicObject entry = pooledEntries.get(i);
            entry.set("billingpoolid", pools.get(i).getLong("id"));
            entry.set("reimbursestatus", "0");
            entry.set("updatetime", new Date());
            result.getBillingPoolIds().add(pools.get(i).getLong("id"));
        }
        record.set("processstatus", "3");
        SaveServiceHelper.save(new DynamicObject[]{record});
        result.setSuccess(true);
        result.setMessage(reasons.isEmpty() ? null : String.join("; ", reasons));
        logger.info("mail record {} pooled {} invoices", record.getLong("id"), pools.size());
        return result;
    }

    private void recognise(DynamicObject record, Long costCompanyId) {
        Map<Tuple<String, String>, DynamicObject> files = new LinkedHashMap<>();
        for (DynamicObject entry : record.getDynamicObjectCollection("invoicefileentry")) {
            if (entry.getLong("billingpoolid") == 0L && StringUtils.isBlank(entry.getString("serialno"))
                    && StringUtils.isBlank(entry.getString("invoiceno")) && StringUtils.isNotBlank(entry.getString("fileurl"))) {
                files.put(new Tuple<>(entry.getString("filename"), entry.getString("fileurl")), entry);
            }
        }
        if (files.isEmpty()) {
            return;
        }
        ErAIUtils.fetchInvoiceDataByFile(files.keySet(), POOL_ENTITY, costCompanyId).forEach((file, answer) -> {
            InvoiceVO invoice = (InvoiceVO) answer.get("invoiceVo");
            if (!Boolean.TRUE.equals(answer.get("isPass")) || invoice == null) {
                logger.info("mail file {} not recognised: {}", file.item1, answer.get("msg"));
                return;
            }
            DynamicObject entry = files.get(file);
            entry.set("serialno", invoice.getSerialNo());
            entry.set("invoicetype", invoice.getInvoiceType());
            entry.set("invoicecode", invoice.getInvoiceCode());
            entry.set("invoiceno", invoice.getInvoiceNo());
            entry.set("invoicedate", invoice.getInvoiceDate());
            entry.set("totalamount", invoice.getTotalAmount());
            entry.set("taxamount", invoice.getTotalTaxAmount());
        });
    }

    private boolean isPooled(String serialNo, String invoiceCode, String invoiceNo) {
        if (StringUtils.isNotBlank(serialNo)) {
            return QueryServiceHelper.exists(POOL_ENTITY, new QFilter[]{new QFilter("serialno", "=", serialNo)});
        }
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and(new QFilter("invoicecode", "=", invoiceCode));
        }
        return QueryServiceHelper.exists(POOL_ENTITY, new QFilter[]{filter});
    }

    private DynamicObject newPool(DynamicObject entry, MailToPoolRequestDTO request) {
        DynamicObject pool = BusinessDataServiceHelper.newDynamicObject(POOL_ENTITY);
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(request.getUserId(), "bos_user");
        pool.set("applier", user);
        pool.set("creator", user);
        pool.set("costcompany", BusinessDataServiceHelper.loadSingleFromCache(request.getCostCompanyId(), "bos_org"));
        pool.set("billstatus", "E");
        pool.set("source", "mail");
        pool.set("serialno", entry.getString("serialno"));
        String invoiceType = entry.getString("invoicetype");
        pool.set("invoicetype", StringUtils.isBlank(invoiceType) ? null : BusinessDataServiceHelper.loadSingleFromCache(
                InvoiceTypeUtils.ENTITY, new QFilter[]{new QFilter("number", "=", invoiceType)}));
        pool.set("invoicecode", entry.getString("invoicecode"));
        pool.set("invoiceno", entry.getString("invoiceno"));
        pool.set("invoicedate", entry.getDate("invoicedate"));
        pool.set("totalamount", entry.getBigDecimal("totalamount"));
        pool.set("taxamount_invoice", entry.getBigDecimal("taxamount"));
        pool.set("oribalanceamount", entry.getBigDecimal("totalamount"));
        pool.set("fileurl", entry.getString("fileurl"));
        pool.set("createtime", new Date());
        return pool;
    }
}
