/*
 * Pairs a raw upload recognition result with a classification map so both travel as one
 * serializable response. Both fields start null, and the setters store the given references as
 * they are.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 识别结果 + 分类结果
 */
public class UploadRecognizeAndClassifyResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private UploadRecognizeResponse uploadResult;    // 原始识别结果
    private Map<String, Object> classifyResult;      // 分类结果

    public UploadRecognizeResponse getUploadResult() { return uploadResult; }
    public void setUploadResult(UploadRecognizeResponse r) { this.uploadResult = r; }
    public Map<String, Object> getClassifyResult() { return classifyResult; }
    public void setClassifyResult(Map<String, Object> r) { this.classifyResult = r; }
}
