/*
 * Chooses the projector for an invoice type code by exact string lookup in a table built once at
 * class load. Null, empty or unknown codes get the default projector. Several codes share one
 * instance, and the projectors keep no instance fields, so one object serves every call.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.HashMap;
import java.util.Map;

/**
 * 按 invoiceType 选择投影器，未命中走 Default。
 */
public class InvoiceResponseProjectorFactory {

    /**
     * Filled only in the static block, and afterwards only read through getProjector.
     */
    private static final Map<String, InvoiceResponseProjector> PROJECTOR_MAP = new HashMap<>(16);
    private static final InvoiceResponseProjector DEFAULT_PROJECTOR = new DefaultInvoiceResponseProjector();

    static {
        // 航空运输电子客票行程单
        AirTicketResponseProjector airTicket = new AirTicketResponseProjector();
        // Both codes point at the same shared object.
        PROJECTOR_MAP.put("10", airTicket);
        PROJECTOR_MAP.put("28", airTicket);

        // 火车票
        TrainTicketResponseProjector trainTicket = new TrainTicketResponseProjector();
        PROJECTOR_MAP.put("9", trainTicket);
        PROJECTOR_MAP.put("29", trainTicket);

        // 过路费发票
        TollInvoiceResponseProjector toll = new TollInvoiceResponseProjector();
        PROJECTOR_MAP.put("15", toll);
        PROJECTOR_MAP.put("72", toll);

        // 普票货物
        ElectronicInvoiceResponseProjector electronic = new ElectronicInvoiceResponseProjector();
        PROJECTOR_MAP.put("1", electronic);
        PROJECTOR_MAP.put("26", electronic);
        PROJECTOR_MAP.put("27", electronic);

        // 专票货物
        SpecialVatInvoiceResponseProjector specialVat = new SpecialVatInvoiceResponseProjector();
        PROJECTOR_MAP.put("2", specialVat);
        PROJECTOR_MAP.put("4", specialVat);

        // 形式发票
        ProformaInvoiceResponseProjector proforma = new ProformaInvoiceResponseProjector();
        PROJECTOR_MAP.put("30", proforma);
        PROJECTOR_MAP.put("31", proforma);

        // 船票
        PROJECTOR_MAP.put("20", new ShipTicketResponseProjector());
    }

    private InvoiceResponseProjectorFactory() {
    }

    public static InvoiceResponseProjector getProjector(String invoiceType) {
        if (invoiceType == null || invoiceType.isEmpty()) {
            return DEFAULT_PROJECTOR;
        }
        // Matching is exact: "28" gives the air ticket projector, while "028", " 28" or "99" all
        // get the default.
        return PROJECTOR_MAP.getOrDefault(invoiceType, DEFAULT_PROJECTOR);
    }
}
