/*
 * Sends attachment file URLs to a remote OCR classifier, turns the classifier's JSON result into
 * typed attachment DTOs, and attaches the files to expense bills. recognizeAttachments starts a
 * classification task and returns its task id. queryClassifyResult later fetches that task and,
 * through buildClassifyResultList and the per-template builders, maps the extracted fields into
 * hotel, travel, payment, entertainment or fail DTOs. bindAttachmentsToBills runs those queries,
 * writes an invoiceattachinfo entry for each new attachment, saves the bill, and then uploads the
 * files to the bill's attachment panel. directBindAttachmentsToBills skips OCR and uploads plain
 * file URLs to the panel. Both binding paths group links per bill, check files against the panel's
 * existing attachments, and report each link as success or failure.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.ai.service.dto.AttachmentBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingResultDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.BaseAttachmentOcrDto;
import kd.fi.er.business.ai.service.dto.EntertainmentDetailRowDto;
import kd.fi.er.business.ai.service.dto.EntertainmentOcrDto;
import kd.fi.er.business.ai.service.dto.HotelBillOcrDto;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;
import kd.fi.er.business.ai.service.dto.PaymentRecordOcrDto;
import kd.fi.er.business.ai.service.dto.TravelBillOcrDto;
import kd.fi.er.business.ai.service.dto.TravelBillTableRowDto;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.AttachmentDedupHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.MockUtils;
import kd.fi.er.common.OcrFileTypeEnum;
import kd.fi.er.common.model.attachment.AttachmentData;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields. Its only fields are the static logger and the date patterns, so every
 * method works from its arguments and from the remote and platform services it calls.
 */
public class AttachmentOcrOpenApiService {
    private static final Log logger = LogFactory.getLog(AttachmentOcrOpenApiService.class);
    /**
     * Date formats that convertValue tries in this order. The pattern with a time part comes first
     * so that text carrying a time keeps it, because the date-only pattern would also accept such
     * text and drop the time. New formats belong here rather than in convertValue.
     */
    private static final String[] DATE_PATTERNS = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy"};

    /**
     * Starts a classification task for the given files and returns the task id the classifier
     * issues. The caller later passes that id to queryClassifyResult. Entries with a null or empty
     * fileUrl are skipped rather than rejected, so the call fails only when the list is null,
     * empty, or has no usable URL at all.
     */
    public String recognizeAttachments(List<InvoiceFileModel> fileList) {
        if (fileList != null && !fileList.isEmpty()) {
            // Only the URLs are forwarded, in list order. No other InvoiceFileModel field is part
            // of the request.
            List<String> urls = new ArrayList(fileList.size());
            Iterator<InvoiceFileModel> fileIterator = fileList.iterator();

            while(fileIterator.hasNext()) {
                InvoiceFileModel file = fileIterator.next();
                if (StringUtils.isNotEmpty(file.getFileUrl())) {
                    urls.add(file.getFileUrl());
                }
            }

            if (urls.isEmpty()) {
                throw new IllegalArgumentException("No valid fileUrl found in fileList");
            } else {
                // The configured classifier number and the whole URL list go out in a single
                // remote call, so one call yields at most one task id for all the files.
                String clsNumber = ErStdConfig.getCLSNumber();
                String resultStr = (String)DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrClassifierService", "classifyFilesForOpenApi", new Object[]{clsNumber, urls});
                logger.info("OcrClassifierService.classifyFilesForOpenApi invoked, classifierNumber: {}, urls: {}, response: {}", new Object[]{clsNumber, urls, resultStr});
                String taskId = null;
                // The response is a JSON object whose data field holds the task id. When data is
                // empty, the description field becomes the KDBizException message. An empty
                // response skips this block and the method returns null, so callers must handle a
                // null task id.
                if (StringUtils.isNotEmpty(resultStr)) {
                    JSONObject resultJson = JSONObject.parseObject(resultStr);
                    taskId = resultJson.getString("data");
                    if (StringUtils.isEmpty(taskId)) {
                        throw new KDBizException(resultJson.getString("description"));
                    }
                }

                return taskId;
            }
        } else {
            throw new IllegalArgumentException("fileList must not be empty");
        }
    }

    /**
     * Fetches a classification task and converts it to DTOs. The response map must carry errorCode
     * "0" for success. Any other code, including a missing one, becomes a KDBizException whose
     * message is errorMsg when present and otherwise names the code.
     */
    public List<BaseAttachmentOcrDto> queryClassifyResult(String taskId) {
        // Local environments get mock results instead of calling the OCR service
        if (RequestContext.get().getClientFullContextPath().contains("localhost")) {
            return MockUtils.buildMockOcrResults();
        } else if (StringUtils.isEmpty(taskId)) {
            throw new IllegalArgumentException("taskId must not be empty");
        } else {
            Map<String, Object> rawResult = this.getAttachmentContent(taskId);
            if (rawResult == null) {
                throw new KDBizException("Microservice returned null response");
            } else {
                // Both values are cast to String, so the remote map must hold them as strings. The
                // data value passed on below is likewise the raw JSON text that
                // buildClassifyResultList parses.
                String code = (String)rawResult.get("errorCode");
                String errorMsg = (String)rawResult.get("errorMsg");
                if (code != null && code.equals("0")) {
                    return this.buildClassifyResultList((String)rawResult.get("data"));
                } else {
                    String msg = StringUtils.isNotEmpty(errorMsg) ? errorMsg : "Microservice error, errorCode: " + code;
                    logger.warn("OcrClassifierService.queryClassifyResult returned error, taskId: {}, errorCode: {}, errorMsg: {}", new Object[]{taskId, code, errorMsg});
                    throw new KDBizException(msg);
                }
            }
        }
    }

    /**
     * Thin wrapper that calls the remote queryClassifyResult and logs the raw response with the
     * elapsed milliseconds. It does no validation and leaves null and error-code handling to
     * queryClassifyResult.
     */
    public Map<String, Object> getAttachmentContent(String taskId) {
        long start = System.currentTimeMillis();
        Map<String, Object> result = (Map)DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrClassifierService", "queryClassifyResult", new Object[]{taskId});
        logger.info("调用OcrClassifierService.queryClassifyResult，taskId：{}, 返回：{}, 耗时：{}ms", new Object[]{taskId, result, System.currentTimeMillis() - start});
        return result;
    }

    /**
     * Binds OCR-recognized attachments to bills. Every task id is queried first, so a failing
     * query throws before any bill is touched. Links are then grouped per bill, and each group
     * runs in its own try block, so one bill's failure does not stop the others. Results are
     * gathered in a HashSet and returned as a list, so their order is not the request order.
     */
    public List<AttachmentBindingResultDTO> bindAttachmentsToBills(AttachmentBindingDTO request) {
        List<BaseAttachmentOcrDto> allOcrResults = new ArrayList();
        Iterator<String> taskIdIterator = request.getTaskIds().iterator();

        while(taskIdIterator.hasNext()) {
            String taskId = taskIdIterator.next();
            // Each task's DTOs are appended in turn. An exception from any query leaves this
            // method before the grouping below starts.
            allOcrResults.addAll(this.queryClassifyResult(taskId));
        }

        // Indexes OCR results by attachment id. A result without an id cannot be matched by any
        // link and is dropped. If two tasks return the same id, the later result wins.
        Map<String, BaseAttachmentOcrDto> ocrResultMap = new HashMap(allOcrResults.size());
        Iterator<BaseAttachmentOcrDto> ocrResultIterator = allOcrResults.iterator();

        while(ocrResultIterator.hasNext()) {
            BaseAttachmentOcrDto dto = ocrResultIterator.next();
            if (dto.getAttachmentId() != null) {
                ocrResultMap.put(dto.getAttachmentId(), dto);
            }
        }

        // Group links by entity and bill so each bill is loaded and saved once
        Map<String, List<AttachmentBindingLinkDTO>> groupedLinks = new HashMap();
        Iterator<AttachmentBindingLinkDTO> linkIterator = request.getLinks().iterator();

        while(linkIterator.hasNext()) {
            AttachmentBindingLinkDTO link = linkIterator.next();
            // Key example: entity "billA" with bill 1001 gives "billA|1001". Links sharing both
            // values land in one list, and the first link of each list supplies the entity and
            // bill id used below.
            String key = link.getEntityId() + "|" + link.getBillId();
            groupedLinks.computeIfAbsent(key, (k) -> {
                return new ArrayList();
            }).add(link);
        }

        // A set rather than a list, so a result equal to one already added does not appear twice.
        Set<AttachmentBindingResultDTO> resultSet = new HashSet(16);
        Iterator<Map.Entry<String, List<AttachmentBindingLinkDTO>>> entryIterator = groupedLinks.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, List<AttachmentBindingLinkDTO>> entry = entryIterator.next();
            List<AttachmentBindingLinkDTO> groupLinks = entry.getValue();
            String entityId = groupLinks.get(0).getEntityId();
            Long billId = groupLinks.get(0).getBillId();
            // A missing bill marks every link in its group as failed, and nothing is saved for it.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityId);
            if (bill == null) {
                logger.warn("附件绑定排查：单据不存在，entityId={}, billId={}", entityId, billId);
                Iterator<AttachmentBindingLinkDTO> groupLinkIterator = groupLinks.iterator();

                while(groupLinkIterator.hasNext()) {
                    AttachmentBindingLinkDTO link = groupLinkIterator.next();
                    resultSet.add(AttachmentBindingResultDTO.fail(entityId, billId, link.getAttachmentId(), null, null, "Bill not found, entityId: " + entityId + ", billId: " + billId));
                }
            } else {
                // The bill's existing panel attachments are read once, before the loop. Files
                // uploaded for this group are not added to the list, so dedup here compares only
                // against what existed before this call. A failed read yields an empty list, which
                // lets every file through.
                List<Map<String, Object>> existingAttachments = getExistingAttachments(entityId, billId);
                List<BaseAttachmentOcrDto> matchedOcrDtos = new ArrayList();

                try {
                    Iterator<AttachmentBindingLinkDTO> groupLinkIterator = groupLinks.iterator();

                    while(groupLinkIterator.hasNext()) {
                        AttachmentBindingLinkDTO link = groupLinkIterator.next();
                        // A link whose attachment id is absent from the OCR results fails on its
                        // own. The loop continues with the remaining links, and the bill is still
                        // saved.
                        BaseAttachmentOcrDto matchedOcrResult = ocrResultMap.get(link.getAttachmentId());
                        if (matchedOcrResult == null) {
                            logger.warn("附件绑定排查：link的attachmentId在ocrResultMap中未找到匹配，attachmentId={}", link.getAttachmentId());
                            resultSet.add(AttachmentBindingResultDTO.fail(entityId, billId, link.getAttachmentId(), null, null, "Attachment not found in OCR results, attachmentId: " + link.getAttachmentId()));
                            continue;
                        }

                        // Entries created earlier in this loop are already in this collection. A
                        // second link with the same attachment id in the same group is therefore
                        // treated as already bound and reported as success, without a new entry.
                        DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection("invoiceattachinfo");
                        String attachmentId = link.getAttachmentId();
                        boolean alreadyExists = entryCollection.stream().anyMatch((existingEntry) -> {
                            return attachmentId.equals(existingEntry.getString("attachno"));
                        });
                        if (alreadyExists) {
                            resultSet.add(AttachmentBindingResultDTO.success(entityId, billId, attachmentId, null, null));
                            continue;
                        }

                        // AttachmentDedupHelper receives the name, the size from the file service
                        // and the path, along with the existing panel attachments. A duplicate is
                        // reported as success, gets no entry and is not uploaded.
                        FileService service = FileServiceFactory.getAttachmentFileService();
                        long fileSize = service.getFileSize(matchedOcrResult.getAttahcmentPatch());
                        if (AttachmentDedupHelper.isDuplicate(matchedOcrResult.getAttachmentName(), fileSize, matchedOcrResult.getAttahcmentPatch(), existingAttachments)) {
                            logger.info("附件绑定排查：文件去重跳过，attachmentId={}, fileName={}, fileSize={}", new Object[]{matchedOcrResult.getAttachmentId(), matchedOcrResult.getAttachmentName(), fileSize});
                            resultSet.add(AttachmentBindingResultDTO.success(entityId, billId, attachmentId, null, null));
                            continue;
                        }

                        // Only DTOs that reach this point get a new entry, are uploaded by
                        // attachmentBinding and receive a success result after the save.
                        matchedOcrDtos.add(matchedOcrResult);
                        DynamicObject newEntry = entryCollection.addNew();
                        logger.info("附件绑定排查：创建新分录，attachmentId={}, dtoType={}", attachmentId, matchedOcrResult.getClass().getSimpleName());
                        this.createAttachment(newEntry, matchedOcrResult);
                    }

                    // The bill is saved even when no entry was added, and the save runs before the
                    // upload. If attachmentBinding then throws, the save has already run, while
                    // the catch below reports every link in the group as failed.
                    OperateOption operateOption = OperateOption.create();
                    ErOperationServiceHelper.localInvokeOperation("save", new DynamicObject[]{bill}, operateOption);
                    attachmentBinding(bill, matchedOcrDtos);
                    Iterator<BaseAttachmentOcrDto> matchedIterator = matchedOcrDtos.iterator();

                    while(matchedIterator.hasNext()) {
                        BaseAttachmentOcrDto matchedDto = matchedIterator.next();
                        resultSet.add(AttachmentBindingResultDTO.success(entityId, billId, matchedDto.getAttachmentId(), null, null));
                    }

                } catch (Exception e) {
                    // Any exception in this group, including a save failure or an upload failure
                    // rethrown by attachmentBinding, adds a failure carrying the exception message
                    // for every link in the group. Results added earlier for those links stay in
                    // the set.
                    logger.error("Bindattachments to bill failed, entityId: {}, billId: {}", new Object[]{entityId, billId, e});
                    Iterator<AttachmentBindingLinkDTO> failedLinkIterator = groupLinks.iterator();

                    while(failedLinkIterator.hasNext()) {
                        AttachmentBindingLinkDTO link = failedLinkIterator.next();
                        resultSet.add(AttachmentBindingResultDTO.fail(entityId, billId, link.getAttachmentId(), null, null, e.getMessage()));
                    }
                }
            }
        }

        return new ArrayList(resultSet);
    }

    /**
     * Fills one invoiceattachinfo entry from an OCR DTO. The common fields come from the base DTO,
     * attachtype is fixed at 1, and attlargetxt_tag stores the whole DTO serialized as JSON. The
     * DTO's subtype then decides which extra columns are set.
     */
    public void createAttachment(DynamicObject entry, BaseAttachmentOcrDto ocrDto) {
        entry.set("attachno", ocrDto.getAttachmentId());
        entry.set("attachname", ocrDto.getAttachmentName());
        entry.set("originalname", ocrDto.getAttachmentName());
        entry.set("attachtype", 1);
        // The preview URL is set only when a path exists. A DTO without originalFileUrl leaves
        // attachurl unset.
        if (StringUtils.isNotEmpty(ocrDto.getAttahcmentPatch())) {
            entry.set("attachurl", UrlService.getAttachmentPreviewUrl(ocrDto.getAttahcmentPatch()));
        }

        entry.set("attlargetxt", ocrDto.getAttachmentName());
        entry.set("attlargetxt_tag", JSONObject.toJSONString(ocrDto));
        HotelBillOcrDto hotelDto;
        TravelBillOcrDto travelDto;
        PaymentRecordOcrDto paymentDto;
        // Entertainment DTOs and base fail DTOs match none of these branches and keep only the
        // common fields. Their full data survives only in attlargetxt_tag.
        if (ocrDto instanceof HotelBillOcrDto) {
            hotelDto = (HotelBillOcrDto)ocrDto;
            entry.set("attstartdate", hotelDto.getAttstartdate());
            entry.set("attenddate", hotelDto.getAttenddate());
            entry.set("attcity", hotelDto.getAttcity());
            entry.set("atttotalamount", hotelDto.getAtttotalamount());
            entry.set("attapplydate", hotelDto.getAttapplydate());
        } else if (ocrDto instanceof TravelBillOcrDto) {
            travelDto = (TravelBillOcrDto)ocrDto;
            entry.set("attstartdate", travelDto.getAttstartdate());
            entry.set("attenddate", travelDto.getAttenddate());
            entry.set("atttotalamount", travelDto.getAtttotalamount());
            entry.set("attapplydate", travelDto.getAttapplydate());
            // Only the first table row is copied onto the entry; later rows live only in the JSON
            // tag. For travel DTOs the city comes from that row, whereas hotel DTOs carry it at
            // the top level.
            List<TravelBillTableRowDto> tableRows = travelDto.getTableRows();
            if (tableRows != null && !tableRows.isEmpty()) {
                TravelBillTableRowDto rowDto = tableRows.get(0);
                entry.set("attstarttime", rowDto.getAttstarttime());
                entry.set("attcity", rowDto.getAttcity());
                entry.set("attfrom", rowDto.getAttfrom());
                entry.set("attto", rowDto.getAttto());
            }
        } else if (ocrDto instanceof PaymentRecordOcrDto) {
            paymentDto = (PaymentRecordOcrDto)ocrDto;
            // For payment records, the transaction amount fills the total amount column. The other
            // payment fields are not mapped to columns.
            entry.set("atttotalamount", paymentDto.getTransactionAmount());
        }

    }

    /**
     * Parses the task data JSON. claData.claFileInfos and claData.claRecoginzeDatas are read as
     * parallel arrays: the file info at index j is paired with the recognition data at the same
     * index. A null data string yields an empty list.
     */
    private List<BaseAttachmentOcrDto> buildClassifyResultList(String data) {
        List<BaseAttachmentOcrDto> list = new ArrayList(10);
        if (data == null) {
            return list;
        } else {
            JSONObject resultJson = JSONObject.parseObject(data);
            JSONObject claData = resultJson.getJSONObject("claData");
            JSONArray claFileInfos = claData.getJSONArray("claFileInfos");
            JSONArray claRecoginzeDatas = claData.getJSONArray("claRecoginzeDatas");

            for(int j = 0; j < claFileInfos.size(); ++j) {
                JSONObject claFileInfo = claFileInfos.getJSONObject(j);
                JSONObject claRecoginzeData = claRecoginzeDatas.getJSONObject(j);
                // A null DTO means a successful recognition with an unmapped template name. Such
                // files are left out of the list entirely, so a later bind cannot find them and
                // reports their links as not found.
                BaseAttachmentOcrDto dto = this.createAttachmentOcrDto(claFileInfo, claRecoginzeData);
                if (dto != null) {
                    // Common fields are applied after the typed builder, which sets only extracted
                    // values. This gives every DTO, typed or fail, its id, path, name and status
                    // from the file info.
                    this.buildDtoCommonFields(claFileInfo, dto);
                    list.add(dto);
                }
            }

            return list;
        }
    }

    /**
     * Chooses a DTO from the recognition result. A status of success with a non-empty templateType
     * is mapped by templateName to one of four builders; anything else becomes a fail DTO carrying
     * only file info. The llmSeq field list is first turned into a name-to-key map, because every
     * builder looks fields up by their readable name through it.
     */
    private BaseAttachmentOcrDto createAttachmentOcrDto(JSONObject claFileInfo, JSONObject claRecoginzeData) {
        String status = claRecoginzeData.getString("status");
        String templateType = claRecoginzeData.getString("templateType");
        // The status test is case-sensitive and accepts only the exact text success. templateType
        // is tested with the platform StringUtils, not the commons-lang one used elsewhere in the
        // class.
        if (status.equals("success") && !kd.bos.util.StringUtils.isEmpty(templateType)) {
            String templateName = claRecoginzeData.getString("templateName");
            JSONObject tieResult = claRecoginzeData.getJSONObject("tieResult");
            Map<String, String> nameNumberMap = this.getNameNumberMap(tieResult.getJSONArray("llmSeq"));
            JSONObject llmInfo = tieResult.getJSONObject("llmInfo");
            JSONObject llmTableInfo = tieResult.getJSONObject("llmTableInfo");
            if (OcrFileTypeEnum.HOTEL_BILL.getTypeName().equals(templateName)) {
                return this.buildHotelBillOcrDto(nameNumberMap, llmInfo);
            } else if (OcrFileTypeEnum.TRAVEL_BILL.getTypeName().equals(templateName)) {
                return this.buildTravelBillOcrDto(nameNumberMap, llmInfo, llmTableInfo);
            } else if (OcrFileTypeEnum.PAYMENT_RECORD.getTypeName().equals(templateName)) {
                return this.buildPaymentRecordOcrDto(nameNumberMap, llmInfo);
            } else {
                // Example: a successful result whose templateName matches none of the four types
                // returns null here, and buildClassifyResultList drops it.
                return OcrFileTypeEnum.ENTERTAINMENT_BILL.getTypeName().equals(templateName) ? this.buildEntertainmentOcrDto(nameNumberMap, llmInfo, llmTableInfo) : null;
            }
        } else {
            return this.buildFailDto(claFileInfo);
        }
    }

    /**
     * Builds the DTO for files that were not recognized. It sets the same four file fields that
     * buildDtoCommonFields sets and leaves attocrtype unset.
     */
    private BaseAttachmentOcrDto buildFailDto(JSONObject claFileInfo) {
        BaseAttachmentOcrDto dto = new BaseAttachmentOcrDto();
        dto.setAttachmentId(claFileInfo.getString("imageId"));
        dto.setAttahcmentPatch(claFileInfo.getString("originalFileUrl"));
        dto.setAttachmentName(claFileInfo.getString("imageName"));
        dto.setStatus(claFileInfo.getString("status"));
        return dto;
    }

    private BaseAttachmentOcrDto buildDtoCommonFields(JSONObject claFileInfo, BaseAttachmentOcrDto dto) {
        dto.setAttachmentId(claFileInfo.getString("imageId"));
        dto.setAttahcmentPatch(claFileInfo.getString("originalFileUrl"));
        dto.setAttachmentName(claFileInfo.getString("imageName"));
        dto.setStatus(claFileInfo.getString("status"));
        return dto;
    }

    /**
     * Each field label is loaded with Lang.zh_CN, because it must equal a space-stripped
     * extractFieldName key of nameNumberMap. A label with no matching key leaves that field null.
     * The last argument selects the conversion in convertValue: 1 text, 2 date, 3 amount.
     */
    private HotelBillOcrDto buildHotelBillOcrDto(Map<String, String> nameNumberMap, JSONObject llmInfo) {
        HotelBillOcrDto dto = new HotelBillOcrDto();
        dto.setAttocrtype(OcrFileTypeEnum.HOTEL_BILL.getType());
        dto.setAttstartdate((Date)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "开始日期", "AttachmentOcrCode_0", "fi-er-business", new Object[0]), 2));
        dto.setAttenddate((Date)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "结束日期", "AttachmentOcrCode_1", "fi-er-business", new Object[0]), 2));
        dto.setAttcity((String)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "城市", "AttachmentOcrCode_2", "fi-er-business", new Object[0]), 1));
        dto.setAtttotalamount((BigDecimal)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "合计金额", "AttachmentOcrCode_3", "fi-er-business", new Object[0]), 3));
        dto.setAttapplydate((Date)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "申请日期", "AttachmentOcrCode_4", "fi-er-business", new Object[0]), 2));
        dto.setAttcurrency((String)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "币种", "AttachmentOcrCode_5", "fi-er-business", new Object[0]), 1));
        dto.setAtthotelName((String)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "酒店名称", "AttachmentOcrCode_17", "fi-er-business", new Object[0]), 1));
        return dto;
    }

    /**
     * Top-level fields are read from llmInfo. If llmTableInfo has a non-empty t1 array, each of
     * its rows becomes one TravelBillTableRowDto in order; otherwise tableRows stays unset.
     */
    private TravelBillOcrDto buildTravelBillOcrDto(Map<String, String> nameNumberMap, JSONObject llmInfo, JSONObject llmTableInfo) {
        TravelBillOcrDto dto = new TravelBillOcrDto();
        dto.setAttocrtype(OcrFileTypeEnum.TRAVEL_BILL.getType());
        dto.setAttstartdate((Date)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "开始日期", "AttachmentOcrCode_0", "fi-er-business", new Object[0]), 2));
        dto.setAttenddate((Date)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "结束日期", "AttachmentOcrCode_1", "fi-er-business", new Object[0]), 2));
        dto.setAtttotalamount((BigDecimal)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "合计金额", "AttachmentOcrCode_3", "fi-er-business", new Object[0]), 3));
        dto.setAttapplydate((Date)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "申请日期", "AttachmentOcrCode_4", "fi-er-business", new Object[0]), 2));
        dto.setAttcurrency((String)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "币种", "AttachmentOcrCode_5", "fi-er-business", new Object[0]), 1));
        JSONArray t1Rows = llmTableInfo != null ? llmTableInfo.getJSONArray("t1") : null;
        if (t1Rows != null && t1Rows.size() > 0) {
            List<TravelBillTableRowDto> tableRows = new ArrayList(t1Rows.size());

            for(int m = 0; m < t1Rows.size(); ++m) {
                tableRows.add(this.buildTravelBillTableRowDto(nameNumberMap, t1Rows.getJSONObject(m)));
            }

            dto.setTableRows(tableRows);
        }

        return dto;
    }

    /**
     * Row labels carry the table prefix, so they match llmSeq entries named for table columns. The
     * boarding time uses type 4, which convertValue parses with the same patterns as type 2.
     */
    private TravelBillTableRowDto buildTravelBillTableRowDto(Map<String, String> nameNumberMap, JSONObject t1Row) {
        TravelBillTableRowDto row = new TravelBillTableRowDto();
        row.setAttstarttime((Date)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.上车时间", "AttachmentOcrCode_6", "fi-er-business", new Object[0]), 4));
        row.setAttcity((String)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.城市", "AttachmentOcrCode_10", "fi-er-business", new Object[0]), 1));
        row.setAttfrom((String)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.起点", "AttachmentOcrCode_7", "fi-er-business", new Object[0]), 1));
        row.setAttto((String)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.终点", "AttachmentOcrCode_8", "fi-er-business", new Object[0]), 1));
        row.setAttamount((BigDecimal)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.金额", "AttachmentOcrCode_9", "fi-er-business", new Object[0]), 3));
        return row;
    }

    /**
     * Payment records have no table part. All six fields come from llmInfo, and the amount is read
     * as a BigDecimal through type 3.
     */
    private PaymentRecordOcrDto buildPaymentRecordOcrDto(Map<String, String> nameNumberMap, JSONObject llmInfo) {
        PaymentRecordOcrDto dto = new PaymentRecordOcrDto();
        dto.setAttocrtype(OcrFileTypeEnum.PAYMENT_RECORD.getType());
        dto.setProductDescription((String)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "商品说明", "AttachmentOcrCode_11", "fi-er-business", new Object[0]), 1));
        dto.setOrderNo((String)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "订单号", "AttachmentOcrCode_12", "fi-er-business", new Object[0]), 1));
        dto.setPaymentMethod((String)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "付款方式", "AttachmentOcrCode_13", "fi-er-business", new Object[0]), 1));
        dto.setPaymentDate((Date)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "支付时间", "AttachmentOcrCode_14", "fi-er-business", new Object[0]), 2));
        dto.setMerchantName((String)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "收款方名称", "AttachmentOcrCode_15", "fi-er-business", new Object[0]), 1));
        dto.setTransactionAmount((BigDecimal)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "交易金额", "AttachmentOcrCode_16", "fi-er-business", new Object[0]), 3));
        return dto;
    }

    /**
     * Reads the apply date and title from llmInfo and turns each t1 row into an
     * EntertainmentDetailRowDto, keeping row order. With no t1 rows, detailRows stays unset. The
     * apply date label uses its own resource key, although its text matches the hotel and travel
     * label.
     */
    private EntertainmentOcrDto buildEntertainmentOcrDto(Map<String, String> nameNumberMap, JSONObject llmInfo, JSONObject llmTableInfo) {
        EntertainmentOcrDto dto = new EntertainmentOcrDto();
        dto.setAttocrtype(OcrFileTypeEnum.ENTERTAINMENT_BILL.getType());
        dto.setApplyDate((Date)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "申请日期", "AttachmentOcrCode_18", "fi-er-business", new Object[0]), 2));
        dto.setTitle((String)this.getObjectToInfo(nameNumberMap, llmInfo, ResManager.loadKDString(Lang.zh_CN, "标题", "AttachmentOcrCode_19", "fi-er-business", new Object[0]), 1));
        JSONArray t1Rows = llmTableInfo != null ? llmTableInfo.getJSONArray("t1") : null;
        if (t1Rows != null && t1Rows.size() > 0) {
            List<EntertainmentDetailRowDto> detailRows = new ArrayList(t1Rows.size());

            for(int m = 0; m < t1Rows.size(); ++m) {
                detailRows.add(this.buildEntertainmentDetailRowDto(nameNumberMap, t1Rows.getJSONObject(m)));
            }

            dto.setDetailRows(detailRows);
        }

        return dto;
    }

    /**
     * Maps one expense row. The expense date uses type 2 and the amount type 3, while the other
     * six columns are plain text.
     */
    private EntertainmentDetailRowDto buildEntertainmentDetailRowDto(Map<String, String> nameNumberMap, JSONObject t1Row) {
        EntertainmentDetailRowDto row = new EntertainmentDetailRowDto();
        row.setExpenseDate((Date)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.费用发生日期", "AttachmentOcrCode_20", "fi-er-business", new Object[0]), 2));
        row.setReason((String)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.事由", "AttachmentOcrCode_21", "fi-er-business", new Object[0]), 1));
        row.setCustomerInfo((String)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.客户方", "AttachmentOcrCode_22", "fi-er-business", new Object[0]), 1));
        row.setOurParticipants((String)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.我方参加人员", "AttachmentOcrCode_23", "fi-er-business", new Object[0]), 1));
        row.setEntertainmentForm((String)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.招待形式", "AttachmentOcrCode_24", "fi-er-business", new Object[0]), 1));
        row.setAmount((BigDecimal)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.金额", "AttachmentOcrCode_25", "fi-er-business", new Object[0]), 3));
        row.setPaymentMethod((String)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.支付方式", "AttachmentOcrCode_26", "fi-er-business", new Object[0]), 1));
        row.setRemark((String)this.getObjectToTabInfo(nameNumberMap, t1Row, ResManager.loadKDString(Lang.zh_CN, "表格1字段.备注", "AttachmentOcrCode_27", "fi-er-business", new Object[0]), 1));
        return row;
    }

    /**
     * Maps each llmSeq field name, with spaces removed, to its extractNum key. Example: an entry
     * with extractFieldName "开始 日期" and extractNum "k1" gives "开始日期" -> "k1", and the builders
     * then read llmInfo under "k1". A repeated name keeps the last key.
     */
    private Map<String, String> getNameNumberMap(JSONArray llmSeq) {
        Map<String, String> nameNumberMap = new HashMap(llmSeq.size());

        for(int i = 0; i < llmSeq.size(); ++i) {
            String name = llmSeq.getJSONObject(i).getString("extractFieldName").replace(" ", "");
            String number = llmSeq.getJSONObject(i).getString("extractNum");
            nameNumberMap.put(name, number);
        }

        return nameNumberMap;
    }

    /**
     * Looks up the key for the label, reads that key from llmInfo as an array, and converts only
     * the array's first element. An absent or empty array returns null.
     */
    private Object getObjectToInfo(Map<String, String> nameNumberMap, JSONObject llmInfo, String name, Integer type) {
        JSONArray llmArray = llmInfo.getJSONArray(nameNumberMap.get(name));
        if (llmArray != null && llmArray.size() > 0) {
            JSONObject llmObject = llmArray.getJSONObject(0);
            return this.convertValue(llmObject, type);
        } else {
            return null;
        }
    }

    /**
     * Table rows hold one object per key rather than an array, so the row's object for the label
     * is converted directly. An absent object returns null.
     */
    private Object getObjectToTabInfo(Map<String, String> nameNumberMap, JSONObject llmTabInfo, String name, Integer type) {
        JSONObject llmObject = llmTabInfo.getJSONObject(nameNumberMap.get(name));
        return llmObject != null ? this.convertValue(llmObject, type) : null;
    }

    // type: 1 text, 2 or 4 date/time, 3 amount; anything else returns the raw value
    private Object convertValue(JSONObject node, Integer type) {
        // All the work sits inside one try, so any exception raised while reading or converting is
        // logged and turns into null instead of reaching the builders. This includes unboxing a
        // null type.
        try {
            String text;
            if (type == 1) {
                return node.getString("text");
            } else {
                if (type != 2 && type != 4) {
                    if (type == 3) {
                        return node.getBigDecimal("text");
                    }
                } else {
                    text = node.getString("text");
                    // Each pattern gets a new SimpleDateFormat, and a ParseException only moves on
                    // to the next pattern. Parsing stops at the end of a match, so trailing text
                    // after a matched date is ignored. A null text makes parse throw a
                    // NullPointerException, which skips the remaining patterns and ends in the
                    // outer catch.
                    for (String pattern : DATE_PATTERNS) {
                        try {
                            return (new SimpleDateFormat(pattern)).parse(text);
                        } catch (ParseException e) {
                            // try the next pattern
                        }
                    }

                    logger.warn("时间格式转换错误： {}", text);
                    return null;
                }

                // Types other than 1 through 4 fall through to here and get the raw JSON value of
                // text without conversion.
                return node.get("text");
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Binds plain file URLs to bills without OCR. Links are grouped per entity and bill as in
     * bindAttachmentsToBills. A missing bill fails each of its links, and each found bill is
     * handed to directAttachmentBinding. Results are appended group by group in HashMap order, so
     * they need not follow request order.
     */
    public List<AttachmentBindingResultDTO> directBindAttachmentsToBills(AttachmentDirectBindingDTO request) {
        Map<String, List<AttachmentDirectBindingLinkDTO>> groupedLinks = new HashMap();
        Iterator<AttachmentDirectBindingLinkDTO> linkIterator = request.getLinks().iterator();

        while(linkIterator.hasNext()) {
            AttachmentDirectBindingLinkDTO link = linkIterator.next();
            String key = link.getEntityId() + "|" + link.getBillId();
            groupedLinks.computeIfAbsent(key, (k) -> {
                return new ArrayList();
            }).add(link);
        }

        List<AttachmentBindingResultDTO> results = new ArrayList();
        Iterator<Map.Entry<String, List<AttachmentDirectBindingLinkDTO>>> entryIterator = groupedLinks.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, List<AttachmentDirectBindingLinkDTO>> entry = entryIterator.next();
            List<AttachmentDirectBindingLinkDTO> groupLinks = entry.getValue();
            String entityId = groupLinks.get(0).getEntityId();
            Long billId = groupLinks.get(0).getBillId();
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityId);
            if (bill == null) {
                logger.warn("附件直接绑定：单据不存在，entityId={}, billId={}", entityId, billId);
                Iterator<AttachmentDirectBindingLinkDTO> groupLinkIterator = groupLinks.iterator();

                while(groupLinkIterator.hasNext()) {
                    AttachmentDirectBindingLinkDTO link = groupLinkIterator.next();
                    results.add(AttachmentBindingResultDTO.fail(entityId, billId, null, link.getFileUrl(), link.getFileName(), "Bill not found, entityId: " + entityId + ", billId: " + billId));
                }
            } else {
                // directAttachmentBinding turns per-file and upload exceptions into failure
                // results, so they arrive here in the returned list.
                List<AttachmentBindingResultDTO> groupResults = this.directAttachmentBinding(bill, groupLinks);
                results.addAll(groupResults);
            }
        }

        return results;
    }

    /**
     * Handles one bill in two phases. First each link is checked and prepared on its own, so one
     * bad file fails only its own link. Then all prepared files go up in a single upload call.
     * Entity and bill id for the results come from the first link, while the panel lookup and the
     * upload use the loaded bill's entity name and primary key.
     */
    private List<AttachmentBindingResultDTO> directAttachmentBinding(DynamicObject bill, List<AttachmentDirectBindingLinkDTO> links) {
        String entityName = bill.getDataEntityType().getName();
        Object billPkValue = bill.getPkValue();
        String entityId = links.get(0).getEntityId();
        Long billId = links.get(0).getBillId();
        List<AttachmentBindingResultDTO> results = new ArrayList(links.size());
        List<Map<String, Object>> newAttachmentDatas = new ArrayList(links.size());
        List<AttachmentDirectBindingLinkDTO> successLinks = new ArrayList(links.size());
        // Fetched once per bill, before the loop. Files accepted in this call are not added to it,
        // so two links to the same file in one request both pass the check.
        List<Map<String, Object>> existingAttachments = getExistingAttachments(entityName, billPkValue);
        Iterator<AttachmentDirectBindingLinkDTO> linkIterator = links.iterator();

        while(linkIterator.hasNext()) {
            AttachmentDirectBindingLinkDTO link = linkIterator.next();
            String fileUrl = link.getFileUrl();
            String fileName = link.getFileName();
            // The derived name is used for dedup, for the upload record and for failure results. A
            // URL with no separator becomes the name as a whole.
            if (StringUtils.isEmpty(fileName)) {
                // fall back to the last path segment of the URL
                int lastSlash = fileUrl.lastIndexOf(47);
                fileName = lastSlash >= 0 ? fileUrl.substring(lastSlash + 1) : fileUrl;
            }

            try {
                FileService service = FileServiceFactory.getAttachmentFileService();
                // Dedup uses the size reported by the file service, while the upload record below
                // uses the count of bytes actually read.
                long fileSize = service.getFileSize(fileUrl);
                if (AttachmentDedupHelper.isDuplicate(fileName, fileSize, fileUrl, existingAttachments)) {
                    logger.info("附件直接绑定：文件去重跳过，fileUrl={}, fileName={}, fileSize={}", new Object[]{fileUrl, fileName, fileSize});
                    results.add(AttachmentBindingResultDTO.success(entityId, billId, null, fileUrl, fileName));
                } else {
                    byte[] bytes;
                    // The file is read into memory only to measure its length. try-with-resources
                    // closes the stream, and a read failure lands in the catch below as a failed
                    // link.
                    try (InputStream inputStream = service.getInputStream(fileUrl)) {
                        bytes = ByteStreams.toByteArray(inputStream);
                    }
                    logger.info("附件直接绑定：读取文件字节完成，fileUrl={}, 字节数={}", fileUrl, bytes.length);
                    AttachmentData attachmentDataForUpload = new AttachmentData();
                    attachmentDataForUpload.setBillPkId(String.valueOf(billPkValue));
                    attachmentDataForUpload.setName(fileName);
                    attachmentDataForUpload.setUrl(fileUrl);
                    attachmentDataForUpload.setSize(bytes.length);
                    attachmentDataForUpload.setClient("web");
                    // Each record gets a new uid, the bill's primary key as text, and the current
                    // time as both created and modified time. JSON.toJSON turns it into the map
                    // form passed to AttachmentServiceHelper.upload.
                    String uid = AttachmentServiceHelper.generateUid();
                    attachmentDataForUpload.setUid(uid);
                    attachmentDataForUpload.setEntityNum(entityName);
                    attachmentDataForUpload.setStatus("success");
                    long currentTime = System.currentTimeMillis();
                    attachmentDataForUpload.setLastModified(currentTime);
                    attachmentDataForUpload.setCreatedate(currentTime);
                    Map<String, Object> attachmentMap = (Map)JSON.toJSON(attachmentDataForUpload);
                    // The link is kept next to its record so the upload outcome can be reported
                    // per link afterwards.
                    newAttachmentDatas.add(attachmentMap);
                    successLinks.add(link);
                }
            } catch (Exception e) {
                logger.error("附件直接绑定：处理附件异常，fileUrl={}", fileUrl, e);
                results.add(AttachmentBindingResultDTO.fail(entityId, billId, null, fileUrl, fileName, e.getMessage()));
            }
        }

        // The upload runs once for all prepared files. If it throws, every link prepared in this
        // call is reported as failed with the exception message. Dedup skips and earlier per-file
        // failures keep their results.
        if (!newAttachmentDatas.isEmpty()) {
            try {
                AttachmentServiceHelper.upload(entityName, billPkValue, "attachmentpanel", newAttachmentDatas);
                Iterator<AttachmentDirectBindingLinkDTO> successIterator = successLinks.iterator();

                while(successIterator.hasNext()) {
                    AttachmentDirectBindingLinkDTO link = successIterator.next();
                    results.add(AttachmentBindingResultDTO.success(entityId, billId, null, link.getFileUrl(), link.getFileName()));
                }
            } catch (Exception e) {
                logger.error("附件直接绑定：upload调用失败，entityName={}, billPkValue={}", new Object[]{entityName, billPkValue, e});
                Iterator<AttachmentDirectBindingLinkDTO> failedIterator = successLinks.iterator();

                while(failedIterator.hasNext()) {
                    AttachmentDirectBindingLinkDTO link = failedIterator.next();
                    results.add(AttachmentBindingResultDTO.fail(entityId, billId, null, link.getFileUrl(), link.getFileName(), e.getMessage()));
                }
            }
        }

        return results;
    }

    /**
     * Uploads the files of newly bound OCR DTOs to the bill's attachment panel. Each record is
     * built in its own try, so a file whose size cannot be read is logged and left out of the
     * upload. An upload failure is rethrown, so the caller's catch marks the whole group failed.
     */
    private static void attachmentBinding(DynamicObject bill, List<BaseAttachmentOcrDto> ocrDtos) {
        if (bill != null && !CollectionUtils.isEmpty(ocrDtos)) {
            String entityName = bill.getDataEntityType().getName();
            Object billPkValue = bill.getPkValue();
            List<Map<String, Object>> newAttachmentDatas = new ArrayList(ocrDtos.size());
            Iterator<BaseAttachmentOcrDto> ocrDtoIterator = ocrDtos.iterator();

            while(ocrDtoIterator.hasNext()) {
                BaseAttachmentOcrDto ocrDto = ocrDtoIterator.next();
                String attachmentName = ocrDto.getAttachmentName();
                String attahcmentPatch = ocrDto.getAttahcmentPatch();

                try {
                    FileService service = FileServiceFactory.getAttachmentFileService();
                    // The size comes from the file service. Unlike directAttachmentBinding, this
                    // path does not read the file's bytes.
                    long fileSize = service.getFileSize(attahcmentPatch);
                    logger.info("附件绑定排查：读取文件字节完成，attachmentId={}, 字节数={}", ocrDto.getAttachmentId(), fileSize);
                    AttachmentData attachmentDataForUpload = new AttachmentData();
                    attachmentDataForUpload.setBillPkId(String.valueOf(billPkValue));
                    attachmentDataForUpload.setName(attachmentName);
                    attachmentDataForUpload.setUrl(attahcmentPatch);
                    attachmentDataForUpload.setSize(fileSize);
                    attachmentDataForUpload.setClient("web");
                    String uid = AttachmentServiceHelper.generateUid();
                    attachmentDataForUpload.setUid(uid);
                    attachmentDataForUpload.setEntityNum(entityName);
                    attachmentDataForUpload.setStatus("success");
                    long currentTime = System.currentTimeMillis();
                    attachmentDataForUpload.setLastModified(currentTime);
                    attachmentDataForUpload.setCreatedate(currentTime);
                    Map<String, Object> attachmentMap = (Map)JSON.toJSON(attachmentDataForUpload);
                    logger.info("附件绑定排查：构建附件上传数据完成，attachmentId={}, fileName={}, url={}, size={}, uid={}, entityNum={}, billPkId={}, mapKeys={}", new Object[]{ocrDto.getAttachmentId(), attachmentName, attahcmentPatch, fileSize, uid, entityName, billPkValue, attachmentMap.keySet()});
                    newAttachmentDatas.add(attachmentMap);
                } catch (Exception e) {
                    logger.error("附件绑定排查：处理附件异常，attachmentId={}, attahcmentPatch={}", new Object[]{ocrDto.getAttachmentId(), ocrDto.getAttahcmentPatch(), e});
                }
            }

            // An empty list here means every record failed to build. No upload is attempted, and
            // the method returns normally.
            if (!newAttachmentDatas.isEmpty()) {
                try {
                    AttachmentServiceHelper.upload(entityName, billPkValue, "attachmentpanel", newAttachmentDatas);
                } catch (Exception e) {
                    logger.error("附件绑定排查：AttachmentServiceHelper.upload调用失败，entityName={}, billPkValue={}", new Object[]{entityName, billPkValue, e});
                    // Checked exceptions are wrapped and runtime ones are rethrown as they are, so
                    // the caller sees an unchecked exception either way.
                    throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
                }
            }

        } else {
            // Reached when the bill is null or no DTO was newly bound. The latter is the normal
            // case when every link was deduplicated or already present on the bill.
            logger.warn("附件绑定排查：attachmentBinding提前返回，bill为null={}, ocrDtos为空={}", bill == null, ocrDtos == null || ocrDtos.isEmpty());
        }
    }

    /**
     * Reads the attachments already on a bill's attachment panel for dedup. A null result or any
     * exception gives an empty list, so dedup then compares against nothing and a failed lookup
     * never stops binding.
     */
    private static List<Map<String, Object>> getExistingAttachments(String entityName, Object billPkValue) {
        try {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityName, billPkValue, "attachmentpanel");
            return attachments != null ? attachments : Collections.emptyList();
        } catch (Exception e) {
            logger.warn("附件去重：获取已有附件列表失败，entityName={}, billPkValue={}", new Object[]{entityName, billPkValue, e});
            return Collections.emptyList();
        }
    }
}
