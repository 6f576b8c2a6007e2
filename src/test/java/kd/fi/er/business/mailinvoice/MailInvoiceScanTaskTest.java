/*
 * Drives MailInvoiceScanTask through HostRunner on records held in memory, with a loopback HTTP
 * server answering the invoice cloud calls, then reads the saved scan and billing-pool records.
 * The task reaches the mailbox through the accessor class named in er_email_provider_config, here
 * TestMailbox. The first test checks three things: the new mail is saved and recognised, an older
 * pending scan is turned into pool records, and a serial already in the pool is not pooled again.
 * The second test checks that a mailbox entry without a user does not stop the next one.
 */
package kd.fi.er.business.mailinvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.mailinvoice.accessor.MailAccessor;
import kd.fi.er.business.mailinvoice.accessor.MailAccessorContext;
import kd.fi.er.business.mailinvoice.accessor.MailMessage;

/**
 * The mailbox scan task, reading the mailbox through the provider's accessor class; the scanned PDF is
 * recognised by the outside invoice cloud (on loopback) and pooled.
 */
class MailInvoiceScanTaskTest {

    /** The mailbox of the test provider: one invoice mail with a PDF. */
    public static class TestMailbox implements MailAccessor {
        /**
         * Init, connect and close do nothing, since the mail and attachment returned below are
         * fixed.
         */
        @Override
        public void init(MailAccessorContext context) {
        }

        @Override
        public void connect() {
        }

        /**
         * The range is not used for filtering; the mail's sent date is set to the range start it
         * is given.
         */
        @Override
        public List<MailMessage> searchByDateRange(Date from, Date to) {
            MailMessage mail = new MailMessage();
            mail.setMessageId("<m1@fapiao.com>");
            mail.setSubject("Your invoice 2026-12");
            mail.setFrom("service@fapiao.com");
            mail.setSentDate(from);
            mail.setBodyText("see the attachment");
            mail.setAttachmentNames(new String[]{"invoice.pdf"});
            return Collections.singletonList(mail);
        }

        @Override
        public List<MailMessage.AttachmentData> downloadAttachments(MailMessage msg) {
            // The attachment body is only the four-byte PDF header; the loopback server's reply
            // does not depend on it.
            return Collections.singletonList(new MailMessage.AttachmentData("invoice.pdf", "%PDF".getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public void close() {
        }
    }

    @Test
    void scanSavesTheInvoiceMailAndPoolsTheRecognisedInvoices() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back into the
        // http.outbound.base config.
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", exchange -> {
            // Path /api/userkey answers with a user key; every other path answers with one
            // invoice, serial S-9, total 53.00 and tax 3.00.
            byte[] reply = (exchange.getRequestURI().getPath().equals("/api/userkey") ? "{\"errcode\": \"0000\", \"data\": \"UK\"}"
                    : "{\"errcode\": \"0000\", \"data\": [{\"serialNo\": \"S-9\", \"invoiceType\": \"1\", \"invoiceNo\": \"0009\","
                    + " \"totalAmount\": 53.00, \"totalTaxAmount\": 3.00}]}").getBytes(StandardCharsets.UTF_8);
            // The reply is fully built before sending, so its exact length is given up front.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        cloud.start();
        // Records cover the cloud config for org 100, the type numbered 1 (id 301), the user and
        // org, and the mailbox with its provider. They also hold scan 70 in status 1 with two
        // files, and pool record 90, which already holds serial S-2.
        String records = "{"
                + "\"er_stdconfig\": [{\"id\": 1, \"key\": \"http.outbound.base\", \"value\": \"http://127.0.0.1:" + cloud.getAddress().getPort() + "\"},"
                + "  {\"id\": 2, \"key\": \"invoicecloud.domain_prod\", \"value\": \"https://cloud.example\"}],"
                + "\"er_bd_kdinvoicecloudcfg\": [{\"id\": 1, \"org\": {\"id\": 100}, \"enable\": true, \"clientid\": \"C1\", \"clientsecret\": \"S1\"}],"
                + "\"er_invoicecloudprovider\": [{\"id\": 1, \"enable\": \"1\", \"status\": \"C\", \"invoiceserviceentry\": []}],"
                + "\"er_invoicetype\": [{\"id\": 301, \"number\": \"1\"}],"
                + "\"bos_user\": [{\"id\": 1001, \"name\": \"Li\", \"entryentity\": [{\"id\": 1, \"dpt\": {\"id\": 100}}]}],"
                + "\"bos_org\": [{\"id\": 100, \"name\": \"HQ\", \"fisaccounting\": true, \"orgpattern\": {\"patterntype\": \"1\"}}],"
                + "\"er_email_provider_config\": [{\"id\": 1, \"providertype\": \"test\", \"isactive\": \"1\","
                + "  \"accessorclass\": \"" + TestMailbox.class.getName() + "\"}],"
                + "\"er_email_config\": [{\"id\": 5, \"userid\": {\"id\": 1001}, \"emailaddress\": \"li@corp.com\","
                + "  \"providertype\": \"test\", \"status\": \"1\"}],"
                + "\"er_mail_invoice_scan\": [{\"id\": 70, \"userid\": {\"id\": 1001}, \"emailaccount\": \"li@corp.com\","
                + "  \"messageid\": \"<old@shop.com>\", \"processstatus\": \"1\", \"invoicefileentry\": ["
                + "  {\"id\": 71, \"filename\": \"a.pdf\", \"serialno\": \"S-1\", \"invoiceno\": \"0001\", \"totalamount\": 120.50},"
                + "  {\"id\": 72, \"filename\": \"b.pdf\", \"serialno\": \"S-2\", \"invoiceno\": \"0002\", \"totalamount\": 30}]}],"
                + "\"er_billingpool\": [{\"id\": 90, \"serialno\": \"S-2\", \"totalamount\": 30}]}";
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": "
                + records + "}");
        // The server is stopped even when the task throws, so its port does not outlive the test.
        try {
            HostRunner.run(MailInvoiceScanTask.class.getName(), data,
                    JSON.parseObject("{\"params\": {\"dateFrom\": \"2026-12-01\", \"dateTo\": \"2026-12-15\"}}"));
        } finally {
            cloud.stop(0);
        }

        List<DynamicObject> scans = MemoryStore.records("er_mail_invoice_scan");
        DynamicObject scanned = scans.stream().filter(r -> "<m1@fapiao.com>".equals(r.getString("messageid"))).findFirst().get();
        // Status 3 is what the run leaves on the new scan, and below on old scan 70 as well.
        assertEquals("3", scanned.getString("processstatus"));
        DynamicObject file = scanned.getDynamicObjectCollection("invoicefileentry").get(0);
        assertEquals("invoice.pdf", file.getString("filename"));

        DynamicObject old = MemoryStore.find("er_mail_invoice_scan", 70L);
        assertEquals("3", old.getString("processstatus"));
        // Pool record 90 is left out of the count; the run adds two: one for the mail's invoice
        // and one for file S-1 of scan 70.
        List<DynamicObject> pools = MemoryStore.records("er_billingpool").stream()
                .filter(p -> p.getLong("id") != 90L).collect(Collectors.toList());
        assertEquals(2, pools.size());
        // The new scan's file row points at its pool record through billingpoolid.
        DynamicObject mailed = pools.stream().filter(p -> p.getLong("id") == file.getLong("billingpoolid")).findFirst().get();
        assertEquals("S-9", mailed.getString("serialno"));
        // Type number 1 from the reply is resolved to the er_invoicetype record with id 301, and
        // totalTaxAmount 3.00 lands in taxamount_invoice.
        assertEquals(301L, mailed.getDynamicObject("invoicetype").getLong("id"));
        assertEquals(0, new java.math.BigDecimal("3").compareTo(mailed.getBigDecimal("taxamount_invoice")));
        pools.remove(mailed);
        // The other new record is file S-1, with its total of 120.50 as the original balance and
        // org 100 as cost company.
        assertEquals("S-1", pools.get(0).getString("serialno"));
        assertEquals(0, new java.math.BigDecimal("120.50").compareTo(pools.get(0).getBigDecimal("oribalanceamount")));
        assertEquals(100L, pools.get(0).getDynamicObject("costcompany").getLong("id"));
        assertEquals(pools.get(0).getLong("id"), old.getDynamicObjectCollection("invoicefileentry").get(0).getLong("billingpoolid"));
        // File S-2 gets no link because pool record 90 already holds that serial, and no new pool
        // record was made for it.
        assertTrue(old.getDynamicObjectCollection("invoicefileentry").get(1).getLong("billingpoolid") == 0L);
    }

    @Test
    void aMailboxWithoutUserLeavesTheNextMailboxConverted() throws Exception {
        // Mailbox 4 has no userid and comes before mailbox 5 of user 1001; this run has no cloud
        // config and no HTTP server.
        String records = "{\"bos_user\": [{\"id\": 1001, \"name\": \"Li\", \"entryentity\": [{\"id\": 1, \"dpt\": {\"id\": 100}}]}],"
                + "\"bos_org\": [{\"id\": 100, \"name\": \"HQ\", \"fisaccounting\": true, \"orgpattern\": {\"patterntype\": \"1\"}}],"
                + "\"er_email_provider_config\": [{\"id\": 1, \"providertype\": \"outlook\", \"isactive\": \"1\","
                + "  \"accessorclass\": \"kd.fi.er.business.mailinvoice.accessor.GraphApiMailAccessor\"}],"
                + "\"er_email_config\": [{\"id\": 4, \"emailaddress\": \"shared@corp.com\", \"providertype\": \"outlook\", \"status\": \"1\"},"
                + "  {\"id\": 5, \"userid\": {\"id\": 1001}, \"emailaddress\": \"li@corp.com\", \"providertype\": \"outlook\", \"status\": \"1\"}],"
                + "\"er_mail_invoice_scan\": [{\"id\": 70, \"userid\": {\"id\": 1001}, \"emailaccount\": \"li@corp.com\","
                + "  \"messageid\": \"<old@shop.com>\", \"processstatus\": \"1\", \"invoicefileentry\": ["
                + "  {\"id\": 71, \"filename\": \"a.pdf\", \"serialno\": \"S-1\", \"invoiceno\": \"0001\", \"totalamount\": 120.50}]}]}";
        HostRunner.run(MailInvoiceScanTask.class.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001},"
                + " \"org\": {\"id\": 100}}, \"records\": " + records + "}"), JSON.parseObject("{\"params\": {}}"));

        // Scan 70 still reaches status 3 and is pooled, so the user-less mailbox 4 did not end the
        // run.
        assertEquals("3", MemoryStore.find("er_mail_invoice_scan", 70L).getString("processstatus"));
        // The pool starts empty in this test, so S-1 is the only serial.
        assertEquals(List.of("S-1"), MemoryStore.records("er_billingpool").stream().map(p -> p.getString("serialno"))
                .collect(Collectors.toList()));
    }
}
