/*
 * Base of the integration order models (one per order form).
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.IDataHandleDao;

/**
 * Base of the integration order models (one per order form). A subclass sets the DAO that stores
 * it (orderHandle), the form id and its operation type. The fields here are the order head that
 * every order form has; the DAO copies each field onto the property of the same (lower-case)
 * name.
 */
public abstract class AbstractOrderModel implements IDataModel {

    /** Operation (trip item) type; the key is the code that expense items and settings use. */
    public enum OperationType {
        /** 酒店 */
        A("1"),
        /** 机票 */
        B("2"),
        /** 用车 */
        C("3"),
        /** 国际机票 */
        D("4"),
        /** 国际酒店 */
        E("5"),
        /** 火车票 */
        F("6"),
        /** 服务费 */
        G("10");

        private final String key;

        OperationType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Order type: O normal, T refund, G change, Q change-refund, Z other adjustment. */
    public enum OrderType {
        O("O"), T("T"), G("G"), Q("Q"), Z("Z");

        private final String key;

        OrderType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Product type: A private, B business (因公). */
    public enum ProductType {
        A("1"), B("2");

        private final String key;

        ProductType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Order sort: A one order, B a merged (multi-traveller) order. */
    public enum OrderSort {
        A("1"), B("2");

        private final String key;

        OrderSort(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Order nature: A booked through the integration. */
    public enum OrderNatrue {
        A("1");

        private final String key;

        OrderNatrue(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    @KDTripField(ignore = true)
    protected IDataHandleDao orderHandle;

    @KDTripField(ignore = true)
    protected String billFormId;

    protected OperationType operationType;

    private String orderNum;
    private String parentOrderNum;
    private String server;
    private OrderType orderType;
    private ProductType productType;
    private OrderSort orderSort;
    private OrderNatrue orderNatrue;
    private Date orderDate;
    private Date happendDate;
    private BigDecimal totalAmount;
    private BigDecimal personalFee;
    private String serviceFeePaytype;
    private String oaBillNum;

    /** The booker's supplier user number; the DAO resolves it to a user. */
    @KDTripField(ignore = true)
    private String sourceBookedId;

    /** Whether the model comes from a checking (settlement) run rather than an order push. */
    @KDTripField(ignore = true)
    private Boolean checking = Boolean.FALSE;

    /** Adds what this order needs looked up (its application bill and booker) to the lookups. */
    public void addExistDataFilter(ExistDataModel existData) {
        if (oaBillNum != null && !oaBillNum.isEmpty()) {
            existData.getReqbillFilter().add(oaBillNum);
        }
        if (sourceBookedId != null && !sourceBookedId.isEmpty()) {
            existData.getUserFilter().add(sourceBookedId);
        }
    }

    public IDataHandleDao getOrderHandle() {
        return orderHandle;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public void setParentOrderNum(String parentOrderNum) {
        this.parentOrderNum = parentOrderNum;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public OrderSort getOrderSort() {
        return orderSort;
    }

    public void setOrderSort(OrderSort orderSort) {
        this.orderSort = orderSort;
    }

    public void setOrderNatrue(OrderNatrue orderNatrue) {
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

    public String getSourceBookedId() {
        return sourceBookedId;
    }

    public void setSourceBookedId(String sourceBookedId) {
        this.sourceBookedId = sourceBookedId;
    }

    public Boolean getChecking() {
        return checking;
    }

    public void setChecking(Boolean checking) {
        this.checking = checking;
    }
}
