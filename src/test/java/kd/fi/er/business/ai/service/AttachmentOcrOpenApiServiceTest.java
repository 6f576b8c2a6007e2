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
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.ai.service.dto.AttachmentBindingResultDTO;

/**
 * J46 and J47: attachments are handed to the OCR classifier as a task; files bound straight to bills land in the
 * bill's attachment panel, and a missing bill fails its links.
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
        String data = """
                {"context": {"user": {"id": 1001}}, "records": {
                  "er_stdconfig": [{"id": 1, "key": "ai.ocr.clsnumber", "value": "CLS-01"}]}}
                """;
        String input = """
                {"method": "recognizeAttachments", "args": [[{"fileName": "a.pdf", "fileUrl": "/f/a.pdf"},
                  {"fileName": "b.pdf", "fileUrl": ""}]]}
                """;
        String taskId = (String) HostRunner.run(AttachmentOcrOpenApiService.class.getName(), JSON.parseObject(data),
                JSON.parseObject(input));
        Map<?, ?> call = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(0)).get("what");
        assertEquals(taskId, call.get("taskId"));
        assertEquals("CLS-01", call.get("classifierNumber"));
        assertEquals(List.of("/f/a.pdf"), call.get("urls"));
    }

    @Test
    void aStoredFileIsAttachedToItsBill() throws Exception {
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("inv.pdf", "/a1/direct/inv.pdf",
                new ByteArrayInputStream("%PDF-1".getBytes(StandardCharsets.UTF_8))));
        Journal.clear();
        String data = """
                {"context": {"user": {"id": 1001}}, "records": {
                  "er_dailyreimbursebill": [{"id": 4711, "billno": "RC-4711", "billstatus": "A"}]}}
                """;
        String input = """
                {"method": "directBindAttachmentsToBills", "args": [{"links": [
                  {"entityId": "er_dailyreimbursebill", "billId": 4711, "fileUrl": "/a1/direct/inv.pdf", "fileName": "inv.pdf"},
                  {"entityId": "er_dailyreimbursebill", "billId": 4712, "fileUrl": "/a1/direct/other.pdf"}]}]}
                """;
        List<?> results = (List<?>) HostRunner.run(AttachmentOcrOpenApiService.class.getName(), JSON.parseObject(data),
                JSON.parseObject(input));

        assertEquals(2, results.size());
        AttachmentBindingResultDTO missing = (AttachmentBindingResultDTO) results.stream()
                .filter(r -> ((AttachmentBindingResultDTO) r).getBillId() == 4712L).findFirst().orElseThrow();
        assertEquals(false, missing.isSuccess());
        AttachmentBindingResultDTO bound = (AttachmentBindingResultDTO) results.stream()
                .filter(r -> ((AttachmentBindingResultDTO) r).getBillId() == 4711L).findFirst().orElseThrow();
        assertEquals(true, bound.isSuccess());
        assertEquals("inv.pdf", bound.getFileName());

        List<Object> sent = Journal.snapshot().get("sent");
        assertEquals(1, sent.size(), String.valueOf(sent));
        Map<?, ?> attachment = (Map<?, ?>) ((Map<?, ?>) sent.get(0)).get("what");
        assertEquals("inv.pdf", attachment.get("name"));
        assertEquals(6L, ((Number) attachment.get("size")).longValue());
        assertEquals("4711", attachment.get("billPkId"));
        assertEquals("er_dailyreimbursebill", attachment.get("entityNum"));
        assertEquals("web", attachment.get("client"));
    }
}
