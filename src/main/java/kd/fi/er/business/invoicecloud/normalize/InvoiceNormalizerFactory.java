/*
 * Chooses the normalizer for an invoice type code. A static block fills a map from codes to
 * normalizer instances once, at class initialization, and getNormalizer only reads it afterwards.
 * Missing or unknown codes fall back to a shared default. Each normalizer is created once and
 * shared by all callers, and for several types it is also shared by two codes.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.util.HashMap;
import java.util.Map;

/**
 * 发票规范化工厂类
 */
public class InvoiceNormalizerFactory {
    /**
     * Keyed by the exact type code string, and several keys point at the same instance.
     */
    private static final Map<String, AbstractInvoiceNormalizer> NORMALIZER_MAP = new HashMap<>(16);
    /**
     * Returned for every code without an entry, so getNormalizer never returns null.
     */
    private static final AbstractInvoiceNormalizer DEFAULT_NORMALIZER = new DefaultInvoiceNormalizer();

    static {
        // 机票
        AirTicketNormalizer airTicket = new AirTicketNormalizer();
        // Both codes share one instance, so anything a normalizer kept in a field would be seen by
        // both codes and by every caller.
        NORMALIZER_MAP.put("10", airTicket);
        NORMALIZER_MAP.put("28", airTicket);

        // 火车票
        TrainTicketNormalizer trainTicket = new TrainTicketNormalizer();
        NORMALIZER_MAP.put("9", trainTicket);
        NORMALIZER_MAP.put("29", trainTicket);

        // 通行费
        TollInvoiceNormalizer toll = new TollInvoiceNormalizer();
        NORMALIZER_MAP.put("15", toll);
        NORMALIZER_MAP.put("72", toll);

        // 电子发票
        ElectronicInvoiceNormalizer electronic = new ElectronicInvoiceNormalizer();
        NORMALIZER_MAP.put("1", electronic);
        NORMALIZER_MAP.put("26", electronic);

        // 数电专票
        DigitalSpecialInvoiceNormalizer digitalSpecial = new DigitalSpecialInvoiceNormalizer();
        NORMALIZER_MAP.put("27", digitalSpecial);

        // 形式发票
        ProformaInvoiceNormalizer proforma = new ProformaInvoiceNormalizer();
        NORMALIZER_MAP.put("30", proforma);
        NORMALIZER_MAP.put("31", proforma);

        // 完税证明
        TaxPaidProofNormalizer taxPaidProof = new TaxPaidProofNormalizer();
        NORMALIZER_MAP.put("19", taxPaidProof);

        // 海关缴款凭证
        CustomsPaymentNormalizer customsPayment = new CustomsPaymentNormalizer();
        NORMALIZER_MAP.put("21", customsPayment);

        // 财政收据
        FiscalReceiptNormalizer fiscalReceipt = new FiscalReceiptNormalizer();
        NORMALIZER_MAP.put("25", fiscalReceipt);

        // 船票
        ShipTicketNormalizer shipTicket = new ShipTicketNormalizer();
        NORMALIZER_MAP.put("20", shipTicket);
    }

    /**
     * No instances are created, and all access goes through the static method.
     */
    private InvoiceNormalizerFactory() {
    }

    /**
     * Lookup is an exact string match. Null or an empty string returns the default early, and any
     * other unmapped code, such as 99 or 10 with a leading space, also falls through to the
     * default.
     */
    public static AbstractInvoiceNormalizer getNormalizer(String invoiceType) {
        if (invoiceType == null || invoiceType.isEmpty()) {
            return DEFAULT_NORMALIZER;
        }
        return NORMALIZER_MAP.getOrDefault(invoiceType, DEFAULT_NORMALIZER);
    }
}
