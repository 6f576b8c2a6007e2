/*
 * Pairs the pending recognition record produced when an asynchronous recognition is submitted with
 * the response parameters returned by that submission. Both are fixed at construction and never
 * change afterwards.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AsyncAiRecognitionRespParam;

/**
 * 提交阶段返回结果
 */
public class AsyncSubmitResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PendingForeignRecognition pending;
    private final AsyncAiRecognitionRespParam respParam;

    /**
     * Either argument may be null; the constructor stores both exactly as given.
     */
    public AsyncSubmitResult(PendingForeignRecognition pending,
                             AsyncAiRecognitionRespParam respParam) {
        this.pending = pending;
        this.respParam = respParam;
    }

    public PendingForeignRecognition getPending() {
        return pending;
    }

    public AsyncAiRecognitionRespParam getRespParam() {
        return respParam;
    }
}
