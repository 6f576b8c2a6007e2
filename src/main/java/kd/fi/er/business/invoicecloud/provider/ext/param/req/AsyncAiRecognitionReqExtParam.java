/*
 * Carries the inputs for an asynchronous OCR recognition request on top of the common
 * InvoiceExtParam fields: organisation number, attachment type and download address, user and bill
 * flags, bill type, callback id and an optional base64 payload. Every field is a plain string with
 * no default, so any field a caller does not set stays null.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * 异步OCR识别请求入参
 *
 */
public class AsyncAiRecognitionReqExtParam extends InvoiceExtParam {
	/**
	 * 公司编码
	 */
	private String orgNumber;
	/**
	 * 单据附件类型
	 */
	private String fileType;
	/**
	 * 附件下载地址
	 */
	private String fileDownUrl;
	/**
	 * 用户标识
	 */
	private String resource;
	/**
	 * 单据标识
	 */
	private String verifyFlag;
	/**
	 * 单据类型
	 */
	private String billType;
	/**
	 * 回调标识
	 */
	private String callbackID;
	/**
	 * 用于上一传stream流转识别base64参数
	 */
	private String base64;

	/**
	 * Accessors only store and return values; nothing checks for null, empty strings or whether
	 * download address and base64 are both set.
	 */
	public String getOrgNumber() {
		return orgNumber;
	}

	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileDownUrl() {
		return fileDownUrl;
	}

	public void setFileDownUrl(String fileDownUrl) {
		this.fileDownUrl = fileDownUrl;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getVerifyFlag() {
		return verifyFlag;
	}

	public void setVerifyFlag(String verifyFlag) {
		this.verifyFlag = verifyFlag;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getCallbackID() {
		return callbackID;
	}

	public void setCallbackID(String callbackID) {
		this.callbackID = callbackID;
	}

	public String getBase64() {
		return base64;
	}

	/**
	 * The base64 text is kept as one string in memory, so its size grows with the attachment.
	 */
	public void setBase64(String base64) {
		this.base64 = base64;
	}
}
