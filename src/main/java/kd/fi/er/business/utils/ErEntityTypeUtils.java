/*
 * Tells which kind of expense bill a form or entity id belongs to (see EntityTypeEnum for the ids
 * of each kind), and picks the invoice mapping type of reimbursement bills.
 */
package kd.fi.er.business.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.common.invoice.model.mapping.DailyReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.PublicReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.WithholdingInvoiceMappingType;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

/**
 * Every test in this class asks EntityTypeEnum.contains whether a kind holds an entity id; the
 * class only holds static methods, so nothing is shared between calls.
 */
public class ErEntityTypeUtils {

    private ErEntityTypeUtils() {
    }

    /** The kind whose form ids hold the id, or null. */
    public static EntityTypeEnum getEntityType(String entityId) {
        // Guarding here means contains is never asked about a null id during the loop below.
        if (entityId == null) {
            return null;
        }
        // Kinds are tried in enum declaration order and the first match wins, so an id held by two
        // kinds resolves to the earlier one.
        for (EntityTypeEnum type : EntityTypeEnum.values()) {
            if (type.contains(entityId)) {
                return type;
            }
        }
        return null;
    }

    /** Where the bill's expense details are kept; null for bills that are not reimbursements. */
    public static BillExpenseInfoFildKeyType getBillType(String entityId) {
        // Only the three reimbursement kinds are tested, trip first, so a card-grid trip id yields
        // null here unless the trip kind also holds it.
        if (isTripReimburseBill(entityId)) {
            return BillExpenseInfoFildKeyType.TripReimburse;
        } else if (isDailyReimburseBill(entityId)) {
            return BillExpenseInfoFildKeyType.DailyReimburse;
        } else if (isPublicReimburseBill(entityId)) {
            return BillExpenseInfoFildKeyType.PublicReimburse;
        }
        return null;
    }

    /** The invoice field mapping of a reimbursement or withholding bill; null for other bills. */
    public static InvoiceBillMappingType getInvoiceMappingType(String entityId) {
        // Unlike getBillType, the card-grid trip form shares the trip mapping, and withholding
        // bills get a mapping of their own.
        if (isTripReimburseBill(entityId) || isCardGridTripReimburseBill(entityId)) {
            return TripReimburseInvoiceMappingType.getInvoiceBillMappingType();
        } else if (isDailyReimburseBill(entityId)) {
            return DailyReimburseInvoiceMappingType.getInvoiceBillMappingType();
        } else if (isPublicReimburseBill(entityId)) {
            return PublicReimburseInvoiceMappingType.getInvoiceBillMappingType();
        } else if (EntityTypeEnum.WITHHOLDING.contains(entityId)) {
            return WithholdingInvoiceMappingType.getInvoiceBillMappingType();
        }
        return null;
    }

    /**
     * The form's entity name serves as the id, so an unmatched form yields null;
     * refreshInvoiceOffsetAndOutAmount in InvoiceOffsetUtils returns early on that null.
     */
    public static InvoiceBillMappingType getInvoiceMappingType(IFormView view) {
        return getInvoiceMappingType(view.getModel().getDataEntityType().getName());
    }

    /**
     * The name under which the model's invoice mapping type is known: the entity id of its bill
     * kind (for example "er_tripreimbursebill" for the trip grid form), or the model's own entity
     * id when it is not a reimbursement bill.
     */
    public static String getInvoiceMappingType(IDataModel model) {
        String entityId = model.getDataEntityType().getName();
        // Unlike the other two overloads this one never returns null for a named model: an unknown
        // entity falls back to its own name.
        EntityTypeEnum type = getEntityType(entityId);
        // The first id of the kind serves as its common name, so this needs every kind to list at
        // least one id, with the main form first.
        return type == null ? entityId : type.getEntityIds()[0];
    }

    /**
     * These one-kind tests pass the id to contains as it is, with no null guard of their own as
     * getEntityType has.
     */
    public static boolean isDailyReimburseBill(String entityId) {
        return EntityTypeEnum.DAILY_REIMBURSE.contains(entityId);
    }

    public static boolean isPublicReimburseBill(String entityId) {
        return EntityTypeEnum.PUBLIC_REIMBURSE.contains(entityId);
    }

    public static boolean isTripReimburseBill(String entityId) {
        return EntityTypeEnum.TRIP_REIMBURSE.contains(entityId);
    }

    /**
     * The card-grid trip kind is tested apart from TRIP_REIMBURSE, so isTripReimburseBill alone
     * may miss that form.
     */
    public static boolean isCardGridTripReimburseBill(String entityId) {
        return EntityTypeEnum.CARDGRID_TRIP_REIMBURSE.contains(entityId);
    }

    public static boolean isTripReqBill(String entityId) {
        return EntityTypeEnum.TRIP_REQ.contains(entityId);
    }

    /**
     * Only the international request kind is tested here; code that wants both request kinds must
     * call this and isTripReqBill.
     */
    public static boolean isTripReqBillInter(String entityId) {
        return EntityTypeEnum.TRIP_REQ_INTER.contains(entityId);
    }

    public static boolean isDailyApplyBill(String entityId) {
        return EntityTypeEnum.DAILY_APPLY.contains(entityId);
    }

    public static boolean isDailyLoanBill(String entityId) {
        return EntityTypeEnum.DAILY_LOAN.contains(entityId);
    }

    public static boolean isApplyPayBill(String entityId) {
        return EntityTypeEnum.APPLY_PAY.contains(entityId);
    }

    public static boolean isPrePayBill(String entityId) {
        return EntityTypeEnum.PREPAY.contains(entityId);
    }

    public static boolean isRepaymentBill(String entityId) {
        return EntityTypeEnum.REPAYMENT.contains(entityId);
    }

    public static boolean isContractBill(String entityId) {
        return EntityTypeEnum.CONTRACT.contains(entityId);
    }

    public static boolean isCheckingpayBill(String entityId) {
        return EntityTypeEnum.CHECKINGPAY.contains(entityId);
    }

    public static boolean isDailyVehicleBill(String entityId) {
        return EntityTypeEnum.DAILY_VEHICLE.contains(entityId);
    }

    public static boolean isMealApplicationBill(String entityId) {
        return EntityTypeEnum.MEAL_APPLICATION.contains(entityId);
    }

    public static boolean isReimCtlApplyBill(String entityId) {
        return EntityTypeEnum.REIMCTL_APPLY.contains(entityId);
    }

    public static boolean isAccountChangeBill(String entityId) {
        return EntityTypeEnum.ACCOUNT_CHANGE.contains(entityId);
    }

    public static boolean isStakeholderChangeBill(String entityId) {
        return EntityTypeEnum.STAKEHOLDER_CHANGE.contains(entityId);
    }

    /**
     * Neither getBillType nor getInvoiceMappingType(String) tests the record kinds, so both return
     * null for an id that only a record kind holds.
     */
    public static boolean isExpenseRecordBill(String entityId) {
        return EntityTypeEnum.EXPENSE_RECORD.contains(entityId);
    }

    public static boolean isTripRecordBill(String entityId) {
        return EntityTypeEnum.TRIP_RECORD.contains(entityId);
    }
}
