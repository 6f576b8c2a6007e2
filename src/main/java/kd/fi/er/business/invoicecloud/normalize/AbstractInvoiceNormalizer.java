/*
 * Turns one invoice VO from the invoice cloud into an invoice entry BO with its item BOs. normalize
 * creates the BO under the pre-allocated head ID, lets the subclass run the shared mappers it needs
 * (doNormalize), then builds one item BO for each VO item with the pre-allocated item IDs
 * (mapItemFields, which subclasses may refine). The mappers each fill one group of fields.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.TravelerInfo;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractInvoiceNormalizer {

    private static final String[] AIRPORT_OR_STATION = {"机场", "航站楼", "车站", "高铁站"};

    public InvoiceEntryBO normalize(InvoiceVO vo, long headId, long[] itemIds, InvoiceContext context) {
        InvoiceEntryBO bo = new InvoiceEntryBO();
        bo.setEntryId(headId);
        doNormalize(vo, bo, context);
        List<InvoiceItemEntryBO> itemBOs = new ArrayList<>();
        List<InvoiceItemVO> items = vo.getItems();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                long itemId = itemIds != null && i < itemIds.length ? itemIds[i] : 0L;
                itemBOs.add(mapItemFields(vo, bo, items.get(i), itemId, context));
            }
        }
        bo.setInvoiceItemEntryBOs(itemBOs);
        return bo;
    }

    protected abstract void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context);

    /**
     * One item BO from one VO item: the goods, the amounts (tax and excluded tax, null read as zero)
     * and the link to its head.
     */
    protected InvoiceItemEntryBO mapItemFields(InvoiceVO vo, InvoiceEntryBO bo, InvoiceItemVO itemVO, long itemId,
            InvoiceContext context) {
        InvoiceItemEntryBO itemBO = new InvoiceItemEntryBO();
        itemBO.setEntryId(itemId);
        itemBO.setInvoiceEntryId(bo.getEntryId());
        itemBO.setInvoiceEntryBO(bo);
        itemBO.setInvoiceItemSerialNo(bo.getSerialNo());
        itemBO.setInvoiceNo_item(bo.getInvoiceNo());
        itemBO.setInvoiceCurrency_item(bo.getInvoiceCurrencyId());
        itemBO.setReimDate(bo.getInvoiceDate());
        itemBO.setGoodsCode(itemVO.getGoodsCode());
        itemBO.setGoodsName(itemVO.getGoodsName());
        itemBO.setSpecModel(itemVO.getSpecModel());
        itemBO.setUnit(itemVO.getUnit());
        itemBO.setNum(itemVO.getNum());
        itemBO.setUnitPrice(itemVO.getUnitPrice());
        itemBO.setTaxType(itemVO.getTaxType());
        BigDecimal detailAmount = zeroIfNull(itemVO.getDetailAmount());
        BigDecimal taxAmount = zeroIfNull(itemVO.getTaxAmount());
        itemBO.setInvoiceItemTaxRate(zeroIfNull(itemVO.getTaxRate()));
        itemBO.setInvoiceItemTaxAmout(taxAmount);
        itemBO.setExcludeAmount(detailAmount);
        itemBO.setExcludedTaxAmount(detailAmount);
        itemBO.setTotalAmount(detailAmount.add(taxAmount));
        return itemBO;
    }

    /**
     * Serial number, type (with the enabled type's id and name), number, code, date, buyer, seller
     * and check status.
     */
    protected void mapBasicInfo(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        bo.setSerialNo(vo.getSerialNo());
        bo.setInvoiceType(vo.getInvoiceType());
        InvoiceTypeModel type = vo.getInvoiceType() == null ? null
                : context.getDbCache().getInvoiceTypeGroup().loadInvoiceTypeModelMap().get(vo.getInvoiceType());
        if (type != null) {
            bo.setInvoiceTypeId(type.getId());
            bo.setInvoiceTypeName(type.getName());
        }
        bo.setInvoiceNo(StringUtils.defaultIfBlank(vo.getInvoiceNo(), ""));
        bo.setInvoiceCode(StringUtils.defaultIfBlank(vo.getInvoiceCode(), ""));
        bo.setInvoiceDate(vo.getInvoiceDate());
        bo.setBuyerOrgName(StringUtils.defaultIfBlank(vo.getBuyerName(), ""));
        bo.setBuyerTaxNo(StringUtils.defaultIfBlank(vo.getBuyerTaxNo(), ""));
        bo.setMakeOutCompanyName(StringUtils.defaultIfBlank(vo.getSalerName(), ""));
        bo.setCheckStatus(vo.getCheckStatus());
    }

    /**
     * Total, tax (the tax amount, else the total tax amount) and the amount without tax (the
     * invoice amount, else total minus tax).
     */
    protected void mapAmountInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        BigDecimal total = zeroIfNull(vo.getTotalAmount());
        BigDecimal tax = vo.getTaxAmount() != null && vo.getTaxAmount().signum() != 0 ? vo.getTaxAmount()
                : zeroIfNull(vo.getTotalTaxAmount());
        bo.setTotalAmount(total);
        bo.setTaxAmount(tax);
        bo.setInvoiceNoTaxAmount(vo.getInvoiceAmount() != null ? vo.getInvoiceAmount() : total.subtract(tax));
    }

    /**
     * The head's tax rate (else the first item's) as the invoice factor "taxrate".
     */
    protected void mapTaxRateInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        BigDecimal rate = vo.getTaxRate();
        InvoiceItemVO first = firstItem(vo);
        if (rate == null && first != null) {
            rate = first.getTaxRate();
        }
        if (rate != null) {
            bo.getCustomFields().put("taxrate", rate);
        }
    }

    protected void mapRemarkInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        bo.setRemark_Invoice(StringUtils.defaultIfBlank(vo.getRemark(), ""));
    }

    /**
     * The travel date (first of air, departure, train, ship time, or the first traveler's date);
     * the invoice date when none can be read.
     */
    protected void mapCarrierDate(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        TravelerInfo traveler = firstTraveler(vo);
        String[] times = {vo.getAirTime(), vo.getDepartureTime(), vo.getTrainTime(), vo.getTime(),
                traveler == null ? null : traveler.getTravelDate()};
        Date carrierDate = null;
        for (String time : times) {
            carrierDate = parseDate(time);
            if (carrierDate != null) {
                break;
            }
        }
        bo.setCarrierDate(carrierDate != null ? carrierDate : vo.getInvoiceDate());
    }

    protected void mapAirportFeeInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        BigDecimal airportFee = zeroIfNull(vo.getAirportConstructionFee());
        bo.setAirportConstructionFee(airportFee);
        bo.setAirConstFee(airportFee);
        bo.setOtherTotalTaxAmount(zeroIfNull(vo.getOtherTotalTaxAmount()));
        bo.setInsurancePremium(zeroIfNull(vo.getInsurancePremium()));
    }

    /**
     * The invoice's currency, else the run's import currency.
     */
    protected void mapCurrencyInfo(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        Long currencyId = vo.getCurrencyId();
        if (currencyId == null && context.getInvoiceConfig() != null) {
            currencyId = context.getInvoiceConfig().getInvoiceCurrencyId();
        }
        bo.setInvoiceCurrencyId(currencyId);
    }

    /**
     * Identity number, flight or train number, seat, time, the cloud's deduction flag, withholding
     * amounts and whether the run maps expense items.
     */
    protected void mapMiscFields(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        String idNumber = vo.getCustomerIdentityNum();
        bo.setCustomerIDNumber("null".equalsIgnoreCase(idNumber) ? "" : StringUtils.defaultIfBlank(idNumber, ""));
        bo.setFlightTrainNums(StringUtils.defaultIfBlank(vo.getFlightNum(), StringUtils.defaultIfBlank(vo.getTrainNum(), "")));
        bo.setSeatGrade(StringUtils.defaultIfBlank(vo.getSeatGrade(), ""));
        bo.setAirTime(vo.getAirTime());
        bo.setCanBeDeduction(vo.isCanBeDeduction());
        bo.setInvWithholdingTaxRate(zeroIfNull(vo.getWithholdingTaxRate()));
        bo.setInvWithholdingTaxAmount(zeroIfNull(vo.getWithholdingTaxAmount()));
        bo.setInvCurWithholdingTaxAmount(zeroIfNull(vo.getCurWithholdingTaxAmount()));
        bo.setMapExpenseItem(context.isMapExpenseItem());
    }

    /**
     * Start and destination city from the trip ("A-B").
     */
    protected void mapAreaInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        String[] trip = splitTrip(vo.getTrip());
        bo.setStartCity(trip[0]);
        bo.setDestCity(trip[1]);
    }

    /**
     * From and to: the first traveler's places, else the trip's two ends.
     */
    protected void mapStationInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        TravelerInfo traveler = firstTraveler(vo);
        String[] trip = splitTrip(vo.getTrip());
        bo.setFrom(traveler != null && StringUtils.isNotBlank(traveler.getStartPlace()) ? traveler.getStartPlace() : trip[0]);
        bo.setTo(traveler != null && StringUtils.isNotBlank(traveler.getEndPlace()) ? traveler.getEndPlace() : trip[1]);
    }

    protected void mapPassengerName(InvoiceVO vo, InvoiceEntryBO bo) {
        String name = vo.getPassengerName();
        bo.setPassengerName("null".equalsIgnoreCase(name) ? "" : StringUtils.defaultIfBlank(name, ""));
    }

    /**
     * "1" when some item is a transport service, else "0".
     */
    protected void mapTransportNote(InvoiceVO vo, InvoiceEntryBO bo) {
        String transportService = ResManager.loadKDString("运输服务", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_4",
                "fi-er-business");
        boolean transport = vo.getItems() != null
                && vo.getItems().stream().anyMatch(item -> StringUtils.contains(item.getGoodsName(), transportService));
        bo.setTransportNote(transport ? "1" : "0");
    }

    /**
     * The change or refund mark of a ticket as the invoice factor "ticketchanges".
     */
    protected void mapTicketChanges(InvoiceVO vo, InvoiceEntryBO bo) {
        bo.getCustomFields().put("ticketchanges", StringUtils.defaultIfBlank(vo.getTicketChanges(), ""));
    }

    protected void mapVerifyResult(InvoiceVO vo, InvoiceEntryBO bo) {
        if (vo.getVerifyResult() != null) {
            bo.setVerifyResult(new ArrayList<>(vo.getVerifyResult()));
        }
    }

    /**
     * Goods name, plate and tax period of the first item.
     */
    protected void mapFirstItemFields(InvoiceVO vo, InvoiceEntryBO bo) {
        InvoiceItemVO first = firstItem(vo);
        if (first == null) {
            return;
        }
        bo.setInvoiceGoodsName(StringUtils.defaultIfBlank(first.getGoodsName(), ""));
        bo.setVehPlate(StringUtils.defaultIfBlank(first.getVehPlate(), ""));
        bo.setTaxPeriod(first.getTaxPeriod());
    }

    /** Whether the place names an airport or a station. */
    public static boolean containsAirportOrStation(String text) {
        return StringUtils.isNotBlank(text) && StringUtils.containsAny(text, AIRPORT_OR_STATION);
    }

    private static InvoiceItemVO firstItem(InvoiceVO vo) {
        return vo.getItems() == null || vo.getItems().isEmpty() ? null : vo.getItems().get(0);
    }

    private static TravelerInfo firstTraveler(InvoiceVO vo) {
        return vo.getTravelerList() == null || vo.getTravelerList().isEmpty() ? null : vo.getTravelerList().get(0);
    }

    private static String[] splitTrip(String trip) {
        String[] ends = {"", ""};
        if (StringUtils.isNotBlank(trip)) {
            String[] parts = trip.split("[-—－~→]+", 2);
            ends[0] = parts[0].trim();
            ends[1] = parts.length > 1 ? parts[1].trim() : "";
        }
        return ends;
    }

    private static Date parseDate(String time) {
        if (StringUtils.isBlank(time) || time.trim().length() < 10) {
            return null;
        }
        String day = time.trim().substring(0, 10).replace('/', '-').replace('.', '-');
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.parse(day);
        } catch (ParseException e) {
            return null;
        }
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return ObjectUtils.defaultIfNull(value, BigDecimal.ZERO);
    }
}
