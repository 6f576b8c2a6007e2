/*
 * Exercises the attachment service. recognizeAttachments returns a task id and journals a
 * classifier call. bindAttachmentsToBills copies a classified file's fields into a bill's
 * invoiceattachinfo row and attaches the file. directBindAttachmentsToBills attaches stored files
 * to existing bills and fails links whose bill is absent. queryClassifyResult maps one
 * classification's fields. Classification results come from an ocrClassifications member of the
 * host data beside records, and stored files are uploaded beforehand through the attachment file
 * service. These tests write the whole data and input JSON themselves, so no org is in the
 * context.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.ai.service.dto.AttachmentBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingResultDTO;

/**
 * Attachments are handed to the OCR classifier as a task, and what it recognised in them is bound to
 * bills; files bound straight to bills land in the bill's attachment panel, and a missing bill fails its links.
 */
class AttachmentOcrOpenApiServiceTest {

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    @Test
    void theFilesWithAUrlAreSentToTheClassifier() throws Exception {
        // The classifier number is read from the er_stdconfig row keyed ai.ocr.clsnumber.
        String data = """
                {"context": {"user": {"id": 1001}}, "records": {
                  "er_stdconfig": [{"id": 1, "key": "ai.ocr.clsnumber", "value": "CLS-01"}]}}
                """;
        // args holds one list, so the method receives the file list as its single argument. b.pdf
        // has an empty URL.
        String input = """
                {"method": "recognizeAttachments", "args": [[{"fileName": "a.pdf", "fileUrl": "/f/a.pdf"},
                  {"fileName": "b.pdf", "fileUrl": ""}]]}
                """;
        String taskId = (String) HostRunner.run(AttachmentOcrOpenApiService.class.getName(), JSON.parseObject(data),
                JSON.parseObject(input));
        // The first journaled send is the classifier call, tagged with the same task id the method
        // returned.
        Map<?, ?> call = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(0)).get("what");
        assertEquals(taskId, call.get("taskId"));
        assertEquals("CLS-01", call.get("classifierNumber"));
        // Only a.pdf's URL is sent; the file with an empty URL is left out.
        assertEquals(List.of("/f/a.pdf"), call.get("urls"));
    }

    @Test
    void aRecognisedHotelBillIsBoundToItsBill() throws Exception {
        // The file is stored under the URL the recognition input uses, so binding can find its
        // content.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("hotel.pdf", "/a1/hotel.pdf",
                new ByteArrayInputStream("%PDF-1".getBytes(StandardCharsets.UTF_8))));
        // The classification is keyed by file name, with the template name and field labels as the
        // classifier reports them. The amount is a string and the date is in ISO form.
        String data = """
                {"context": {"user": {"id": 1001}}, "records": {
                  "er_dailyreimbursebill": [{"id": 4711, "billno": "RC-4711", "billstatus": "A"}]},
                 "ocrClassifications": [{"file": "hotel.pdf", "templateName": "酒店水单",
                   "fields": {"城市": "Beijing", "合计金额": "320", "开始日期": "2025-05-01"}}]}
                """;
        String input = """
                {"method": "recognizeAttachments", "args": [[{"fileName": "hotel.pdf", "fileUrl": "/a1/hotel.pdf"}]]}
                """;
        String taskId = (String) HostRunner.run(AttachmentOcrOpenApiService.class.getName(), JSON.parseObject(data),
                JSON.parseObject(input));
        // The task id returned above ties the binding to that run's classification; the link names
        // the attachment by file name and bill 4711.
        AttachmentBindingDTO binding = JSON.parseObject("{\"taskIds\": [\"" + taskId + "\"], \"links\": ["
                + "{\"attachmentId\": \"hotel.pdf\", \"entityId\": \"er_dailyreimbursebill\", \"billId\": 4711}]}", AttachmentBindingDTO.class);
        // Called on a new instance outside HostRunner, while bill 4711 is read back from
        // MemoryStore below.
        List<AttachmentBindingResultDTO> results = new AttachmentOcrOpenApiService().bindAttachmentsToBills(binding);

        assertEquals(true, results.get(0).isSuccess());
        DynamicObject row = MemoryStore.find("er_dailyreimbursebill", 4711L).getDynamicObjectCollection("invoiceattachinfo").get(0);
        assertEquals("hotel.pdf", row.getString("attachno"));
        assertEquals("Beijing", row.getString("attcity"));
        // The string 320 from the classification is stored as a decimal amount.
        assertEquals(320, row.getBigDecimal("atttotalamount").intValue());
        // The attachment call is the third journaled send, index 2; it carries the stored URL and
        // the bill id as a string.
        Map<?, ?> attachment = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(2)).get("what");
        assertEquals("/a1/hotel.pdf", attachment.get("url"));
        assertEquals("4711", attachment.get("billPkId"));
    }

    @Test
    void aStoredFileIsAttachedToItsBill() throws Exception {
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("inv.pdf", "/a1/direct/inv.pdf",
                new ByteArrayInputStream("%PDF-1".getBytes(StandardCharsets.UTF_8))));
        // Clearing after the upload keeps anything the upload records out of the send count
        // checked below.
        Journal.clear();
        String data = """
                {"context": {"user": {"id": 1001}}, "records": {
                  "er_dailyreimbursebill": [{"id": 4711, "billno": "RC-4711", "billstatus": "A"}]}}
                """;
        // The second link points at bill 4712, which is not among the records, and has no
        // fileName.
        String input = """
                {"method": "directBindAttachmentsToBills", "args": [{"links": [
                  {"entityId": "er_dailyreimbursebill", "billId": 4711, "fileUrl": "/a1/direct/inv.pdf", "fileName": "inv.pdf"},
                  {"entityId": "er_dailyreimbursebill", "billId": 4712, "fileUrl": "/a1/direct/other.pdf"}]}]}
                """;
        List<?> results = (List<?>) HostRunner.run(AttachmentOcrOpenApiService.class.getName(), JSON.parseObject(data),
                JSON.parseObject(input));

        // Each link yields a result, including the one whose bill is missing.
        assertEquals(2, results.size());
        // Results are picked by bill id rather than position, so the test does not depend on their
        // order.
        AttachmentBindingResultDTO missing = (AttachmentBindingResultDTO) results.stream()
                .filter(r -> ((AttachmentBindingResultDTO) r).getBillId() == 4712L).findFirst().orElseThrow();
        assertEquals(false, missing.isSuccess());
        AttachmentBindingResultDTO bound = (AttachmentBindingResultDTO) results.stream()
                .filter(r -> ((AttachmentBindingResultDTO) r).getBillId() == 4711L).findFirst().orElseThrow();
        assertEquals(true, bound.isSuccess());
        assertEquals("inv.pdf", bound.getFileName());

        List<Object> sent = Journal.snapshot().get("sent");
        // Only the link to the existing bill produces a send.
        assertEquals(1, sent.size(), String.valueOf(sent));
        Map<?, ?> attachment = (Map<?, ?>) ((Map<?, ?>) sent.get(0)).get("what");
        assertEquals("inv.pdf", attachment.get("name"));
        // Six is the byte length of the stored content %PDF-1, so the size reflects the stored
        // file.
        assertEquals(6L, ((Number) attachment.get("size")).longValue());
        assertEquals("4711", attachment.get("billPkId"));
        assertEquals("er_dailyreimbursebill", attachment.get("entityNum"));
        assertEquals("web", attachment.get("client"));
    }

    @Test
    void aDateInAnotherFormatLeavesTheDateEmpty() throws Exception {
        // No records are needed; the classification is found through its taskId t1, which matches
        // the argument. The start date is in a non-ISO form.
        String data = """
                {"context": {"user": {"id": 1001}},
                 "ocrClassifications": [{"file": "hotel.pdf", "taskId": "t1", "templateName": "酒店水单",
                   "fields": {"城市": "Beijing", "开始日期": "2025年05月01日"}}]}
                """;
        List<?> results = (List<?>) HostRunner.run(AttachmentOcrOpenApiService.class.getName(), JSON.parseObject(data),
                JSON.parseObject("{\"method\": \"queryClassifyResult\", \"args\": [\"t1\"]}"));

        // The result is serialized and reparsed so its fields can be read as a map, whatever its
        // class.
        Map<?, ?> hotel = JSON.parseObject(JSON.toJSONString(results.get(0)));
        assertEquals("Beijing", hotel.get("attcity"));
        // The city is still filled while the start date stays null, so an unparsable date does not
        // fail the whole result.
        assertEquals(null, hotel.get("attstartdate"));
    }
}
