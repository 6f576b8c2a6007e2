/*
 * Base of the checking (settlement) detail models, one per checking detail form.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.IDataHandleDao;

/**
 * Base of the checking (settlement) detail models, one per checking detail form. A subclass sets
 * the DAO that stores it (handle), the form id and its operation type. The DAO copies each field
 * onto the property of the same (lower-case) name.
 */
public abstract class AbstractCheckingBillDetailModel implements IDataModel {

    /** Detail sort: A one order, B a merged (multi-traveller) order. */
    public enum OrderSort {
        /**
         * The keys "1" and "2" are the values stored on the row, not the constant names.
         */
        A("1"), B("2");

        private final String key;

        OrderSort(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * The DAO is marked ignore so it is not copied onto the row; each subclass constructor assigns
     * it, and it stays null if a subclass does not.
     */
    @KDTripField(ignore = true)
    protected IDataHandleDao handle;

    /**
     * Also marked ignore; the form id chooses the target form and is not a row property.
     */
    @KDTripField(ignore = true)
    protected String billFormId;

    /**
     * Not marked ignore, so it is copied like the data fields; subclasses give it a default (hotel
     * sets A, key "1") that the setter can replace.
     */
    protected AbstractOrderModel.OperationType operationType;

    /**
     * The fields below are the row data; several have only setters, because the DAO reads them by
     * name.
     */
    private String orderNum;
    private String parentordernum;
    private String server;
    private String batchno;
    private String subBatchno;
    private String bookedname;
    private AbstractOrderModel.OrderType orderType;
    private AbstractOrderModel.ProductType productType;
    private OrderSort orderSort;
    private AbstractOrderModel.OrderNatrue orderNatrue;
    private Date orderDate;
    private Date happendDate;
    private BigDecimal totalAmount;
    private BigDecimal personalFee;
    private String serviceFeePaytype;
    private String oaBillNum;
    /**
     * Boxed, so an unset account stays null rather than 0.
     */
    private Integer accountID;

    /** The booker's supplier user number; the DAO resolves it to a user. */
    @KDTripField(ignore = true)
    private String sourceBookedId;

    /** Adds what this detail needs looked up (its application bill and booker) to the lookups. */
    public void addExistDataFilter(ExistDataModel existData) {
        // The check does not trim, so a whitespace-only bill number is still added to the lookup.
        if (oaBillNum != null && !oaBillNum.isEmpty()) {
            existData.getReqbillFilter().add(oaBillNum);
        }
        // The booker goes to the user lookup, which subclasses may share for their own traveller
        // numbers.
        if (sourceBookedId != null && !sourceBookedId.isEmpty()) {
            existData.getUserFilter().add(sourceBookedId);
        }
    }

    /**
     * The DAO that stores this row, as set by the subclass constructor.
     */
    public IDataHandleDao getHandle() {
        return handle;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public AbstractOrderModel.OperationType getOperationType() {
        return operationType;
    }

    /**
     * Overrides the subclass default; the DAO reads the value when it stores the row.
     */
    public void setOperationType(AbstractOrderModel.OperationType operationType) {
        this.operationType = operationType;
    }

    public String getOrderNum() {
        return orderNum;
    }

    /**
     * orderNum is one of the few data fields with a getter, so other code can read it back after
     * the row is filled.
     */
    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public void setParentordernum(String parentordernum) {
        this.parentordernum = parentordernum;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getBatchno() {
        return batchno;
    }

    public void setBatchno(String batchno) {
        this.batchno = batchno;
    }

    public void setSubBatchno(String subBatchno) {
        this.subBatchno = subBatchno;
    }

    public void setBookedname(String bookedname) {
        this.bookedname = bookedname;
    }

    public AbstractOrderModel.OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(AbstractOrderModel.OrderType orderType) {
        this.orderType = orderType;
    }

    public void setProductType(AbstractOrderModel.ProductType productType) {
        this.productType = productType;
    }

    public OrderSort getOrderSort() {
        return orderSort;
    }

    public void setOrderSort(OrderSort orderSort) {
        this.orderSort = orderSort;
    }

    public void setOrderNatrue(AbstractOrderModel.OrderNatrue orderNatrue) {
        this.orderNatrue = orderNatrue;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public void setHappendDate(Date happendDate) {
        this.happendDate = happendDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getPersonalFee() {
        return personalFee;
    }

    public void setPersonalFee(BigDecimal personalFee) {
        this.personalFee = personalFee;
    }

    public void setServiceFeePaytype(String serviceFeePaytype) {
        this.serviceFeePaytype = serviceFeePaytype;
    }

    public String getOaBillNum() {
        return oaBillNum;
    }

    public void setOaBillNum(String oaBillNum) {
        this.oaBillNum = oaBillNum;
    }

    public void setAccountID(Integer accountID) {
        this.accountID = accountID;
    }

    /**
     * Returns the raw supplier number, not the resolved user key, which exists only on the stored
     * row.
     */
    public String getSourceBookedId() {
        return sourceBookedId;
    }

    /**
     * Set this before addExistDataFilter runs, or the booker is not looked up.
     */
    public void setSourceBookedId(String sourceBookedId) {
        this.sourceBookedId = sourceBookedId;
    }
}
