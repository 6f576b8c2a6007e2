/*
 * Attachment kinds that the OCR classifier recognises.
 */
package kd.fi.er.common;

/**
 * Attachment kinds that the OCR classifier recognises: the type is the code stored in an
 * attachment row's "attocrtype", the type name is the template name the classifier returns.
 */
public enum OcrFileTypeEnum {

    HOTEL_BILL("1", "酒店水单"),
    TRAVEL_BILL("2", "行程单"),
    ENTERTAINMENT_BILL("3", "业务招待费申请单"),
    PAYMENT_RECORD("5", "支付记录");

    private final String type;
    private final String typeName;

    OcrFileTypeEnum(String type, String typeName) {
        this.type = type;
        this.typeName = typeName;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }
}
