/*
 * Moves base64-encoded files into the attachment file store and removes them again. uploadFiles
 * decodes each item and stores it under a path built from tenant, account, a random id and the
 * file name. It records per-item success or failure in a FileDTO, then re-reads each successful
 * upload to log its size and guessed type. deleteFiles removes stored files by URL with the same
 * per-item result shape. uploadAndBindAttachment checks that the bill exists, reuses uploadFiles
 * for one file, registers the stored URL on the bill's attachment panel and returns a full
 * download URL.
 */
package kd.fi.er.business.ai.service;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.fi.er.business.ai.service.dto.AttachmentUploadAndBindRequest;
import kd.fi.er.business.ai.service.dto.FileDTO;
import kd.fi.er.business.ai.service.dto.FileDeleteModel;
import kd.fi.er.business.ai.service.dto.FileUploadModel;

/**
 * 文件开放API服务类
 * 提供文件上传、删除、附件绑定等操作功能
 *
 */
public class FileOpenApiService {

    private static final Log logger = LogFactory.getLog(FileOpenApiService.class);

    /**
     * 批量上传文件
     *
     * @param fileList 文件列表（包含Base64编码的文件内容）
     * @return 文件上传结果列表，包含文件URL和上传状态
     */
    public List<FileDTO> uploadFiles(List<FileUploadModel> fileList) {
        // One result per input, in input order; a failure in one item never stops the rest.
        List<FileDTO> resultList = new ArrayList<>(fileList.size());
        // 获取附件文件服务实例
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Captured once; the tenant and account ids of the calling request go into every stored
        // path.
        RequestContext requestContext = RequestContext.get();

        // 遍历上传每个文件
        for (int i = 0; i < fileList.size(); i++) {
            FileUploadModel fileUploadModel = fileList.get(i);
            String fileBase64Str = fileUploadModel.getFileBase64();
            FileDTO fileDTO = new FileDTO();
            fileDTO.setFileName(fileUploadModel.getFileName());
            try {
                // 处理 Base64 编码格式，去掉 "data:...," 前缀
                if (fileBase64Str.startsWith("data:") && fileBase64Str.contains(",")) {
                    fileBase64Str = fileBase64Str.substring(fileBase64Str.indexOf(",") + 1);
                }
                // Invalid base64 throws here and a null fileBase64 throws at startsWith above; the
                // catch turns either into a 9999 result.
                byte[] fileBytes = Base64.getDecoder().decode(fileBase64Str);

                // 生成文件访问路径
                String fileName = fileUploadModel.getFileName();
                // The dash-free random id keeps paths distinct when two uploads share a file name.
                String uuid = UUID.randomUUID().toString().replace("-", "");
                String pathParam = FileNameUtils.getAttachmentFileName(
                        requestContext.getTenantId(),
                        requestContext.getAccountId(),
                        uuid,
                        fileName);

                // 创建文件项并上传
                FileItem fileItem = new FileItem(fileName, pathParam,
                        new ByteArrayInputStream(fileBytes));
                // The URL returned by the store is the address that verifyUploadedFiles and
                // deleteFiles later take.
                String uploadUrl = fileService.upload(fileItem);
                fileDTO.setUrl(uploadUrl);
                fileDTO.setStatus(true);
                // 0000 marks success and 9999 failure in both upload and delete results.
                fileDTO.setErrorCode("0000");
                fileDTO.setMsg("success");

                logger.info("第{}个文件上传成功: fileName={}, url={}", i + 1, fileName, uploadUrl);
            } catch (Exception e) {
                logger.error("第{}个文件上传失败", i + 1, e);
                fileDTO.setStatus(false);
                fileDTO.setErrorCode("9999");
                // The localized template's %1$s receives the exception message, which may be null.
                fileDTO.setMsg(String.format(ResManager.loadKDString("文件上传失败：%1$s", "ER-D-616585", "fi-er-business", new Object[0]), e.getMessage()));
            }
            resultList.add(fileDTO);
        }

        // 校验上传的文件是否存在
        verifyUploadedFiles(fileService, resultList);

        return resultList;
    }

    /**
     * 批量删除文件
     *
     * @param fileList 文件列表（包含文件URL）
     * @return 文件删除结果列表
     */
    public List<FileDTO> deleteFiles(List<FileDeleteModel> fileList) {
        List<FileDTO> resultList = new ArrayList<>(fileList.size());
        // 获取附件文件服务实例
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        // 遍历删除每个文件
        for (int i = 0; i < fileList.size(); i++) {
            FileDeleteModel deleteModel = fileList.get(i);
            FileDTO fileDTO = new FileDTO();
            fileDTO.setFileName(deleteModel.getFileName());
            // The URL is echoed even on failure so callers can match each result to its input.
            fileDTO.setUrl(deleteModel.getFileUrl());
            try {
                // 删除文件
                fileService.delete(deleteModel.getFileUrl());
                // Success is recorded only if delete returned without throwing.
                fileDTO.setStatus(true);
                fileDTO.setErrorCode("0000");
                fileDTO.setMsg("success");
                logger.info("第{}个文件删除成功: fileName={}, url={}", i + 1,
                        deleteModel.getFileName(), deleteModel.getFileUrl());
            } catch (Exception e) {
                logger.error("第{}个文件删除失败", i + 1, e);
                fileDTO.setStatus(false);
                fileDTO.setErrorCode("9999");
                fileDTO.setMsg(String.format(ResManager.loadKDString("文件删除失败：%1$s", "ER-D-271234", "fi-er-business", new Object[0]), e.getMessage()));
            }
            resultList.add(fileDTO);
        }

        return resultList;
    }

    /**
     * 校验上传的文件是否真实存在
     *
     * @param fileService 文件服务
     * @param resultList 上传结果列表
     */
    private void verifyUploadedFiles(FileService fileService, List<FileDTO> resultList) {
        for (FileDTO fileDTO : resultList) {
            // Failed uploads never had a URL set, so they are skipped.
            if (!fileDTO.isStatus()) {
                continue;
            }
            // Verification only logs: an unreadable or missing file leaves its status true, so
            // callers cannot see this check's outcome.
            try {
                // 尝试获取文件输入流来验证文件是否存在
                try (InputStream inputStream = fileService.getInputStream(fileDTO.getUrl())) {
                    // 读取文件内容以获取文件大小
                    byte[] bytes = ByteStreams.toByteArray(inputStream);
                    // The whole file is read into memory just to count its bytes.
                    long fileSize = bytes.length;

                    // 通过 InputStream 获取文件类型
                    String mimeType;
                    try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes)) {
                        // guessContentTypeFromStream inspects the leading bytes and returns null
                        // when no known signature matches; the null is only logged.
                        mimeType = URLConnection.guessContentTypeFromStream(bis);
                    }

                    logger.info("文件校验 - 文件名称：{}，文件大小：{}字节，文件类型：{}",
                            fileDTO.getFileName(), fileSize, mimeType);
                }
            } catch (Exception e) {
                logger.error("文件校验失败 - 文件名称：{}，url：{}",
                        fileDTO.getFileName(), fileDTO.getUrl(), e);
            }
        }
    }

    /**
     * 上传文件并绑定到指定单据的附件面板
     *
     * @param request 上传并绑定附件请求对象
     * @return 包含上传结果的Map
     * @throws RuntimeException 单据不存在或上传失败时抛出异常
     */
    public Map<String, Object> uploadAndBindAttachment(AttachmentUploadAndBindRequest request) {
        String entityNumber = request.getEntityNumber();
        Long billId = request.getBillId();
        String panelKey = request.getAttachmentPanelKey();

        // 检查单据是否存在
        QFilter filter = new QFilter("id", "=", billId);
        DynamicObjectCollection billCollection = QueryServiceHelper.query(
                entityNumber,
                "id",
                new QFilter[]{filter}
        );

        if (billCollection == null || billCollection.isEmpty()) {
            // Thrown before any upload, so a missing bill leaves nothing in the file store.
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("单据不存在，可能已被删除,单据id为: %s。", "EXP-W-461246", "fi-er-opplugin", new Object[0]),
                            billId
            ));
        }

        // 上传文件到服务器
        FileUploadModel uploadModel = new FileUploadModel();
        uploadModel.setFileName(request.getFileName());
        uploadModel.setFileBase64(request.getFileBase64());

        List<FileDTO> uploadResults = uploadFiles(Collections.singletonList(uploadModel));
        // uploadFiles returns one result per input, so index 0 is this file's result.
        FileDTO uploadResult = uploadResults.get(0);

        if (!uploadResult.isStatus()) {
            // The failure message from uploadFiles already carries the cause text.
            throw new RuntimeException(uploadResult.getMsg());
        }

        // 计算文件大小（Base64解码后的字节数）
        String base64Data = request.getFileBase64();
        // 去掉 "data:...;base64," 前缀
        if (base64Data.startsWith("data:") && base64Data.contains(",")) {
            base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
        }
        // The size is recomputed from the request instead of read from the store; e.g. four base64
        // characters without padding decode to 3 bytes.
        byte[] fileBytes = Base64.getDecoder().decode(base64Data);
        long fileSize = fileBytes.length;

        // 生成uid（使用当前时间戳）
        String uid = "rc-upload-" + new Date().getTime() + "-0";

        // 构造附件信息
        Map<String, Object> attachment = new HashMap<>(8);
        // The uid is a fixed prefix plus the millisecond clock, as in rc-upload-<millis>-0, so two
        // calls in the same millisecond get the same uid.
        attachment.put("uid", uid);
        attachment.put("name", request.getFileName());
        attachment.put("url", uploadResult.getUrl());
        attachment.put("size", fileSize);
        attachment.put("status", "success");

        // 设置到单据的附件面板
        AttachmentServiceHelper.upload(
                entityNumber,
                billId,
                panelKey,
                Collections.singletonList(attachment)
        );

        logger.info("附件上传并绑定成功: entityNumber={}, billId={}, panelKey={}, fileName={}",
                entityNumber, billId, panelKey, request.getFileName());

        // 构造返回结果
        Map<String, Object> result = new HashMap<>(4);
        result.put("fileName", request.getFileName());
        // This is the decoded byte count, not the length of the base64 text.
        result.put("size", attachment.get("size"));

        try {
            // URL编码后转换为完整URL
            String encodedUrl = URLEncoder.encode(uploadResult.getUrl(), "UTF-8");
            // The stored relative URL is percent-encoded as a whole before being turned into a
            // full attachment URL.
            String fullUrl = UrlService.getAttachmentFullUrl(encodedUrl);
            result.put("url", fullUrl);
        } catch (Exception e) {
            // 如果编码或转换失败，返回相对路径
            logger.warn("URL编码失败，返回相对路径: {}", uploadResult.getUrl());
            // On encoding or conversion failure the relative store URL is returned, so the result
            // always has a url entry.
            result.put("url", uploadResult.getUrl());
        }

        return result;
    }

}
