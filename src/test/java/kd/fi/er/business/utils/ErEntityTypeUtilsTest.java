/*
 * Checks how ErEntityTypeUtils maps form ids, including mobile, grid and card-grid variants, to a
 * bill's entity kind, its expense-info key type and its invoice mapping type. Some overloads take
 * a form id, others a FormView or its model. Ids with unknown suffixes, a null id and bill kinds
 * without a mapping give null.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.common.invoice.model.mapping.DailyReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.WithholdingInvoiceMappingType;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

class ErEntityTypeUtilsTest {

    private static FormView view(String formId) {
        // The record is empty because these lookups depend only on the form id.
        return new FormView(formId, MemoryStore.fromJson(formId, new JSONObject()));
    }

    @Test
    void mobileAndGridFormsBelongToTheKindOfTheirBill() {
        assertEquals(EntityTypeEnum.DAILY_REIMBURSE, ErEntityTypeUtils.getEntityType("er_dailyreimbursebill_mob"));
        assertEquals(EntityTypeEnum.TRIP_REIMBURSE, ErEntityTypeUtils.getEntityType("er_tripreimbill_grid"));
        // An unknown "_x" suffix is not removed, so only certain suffixes lead back to the base
        // bill.
        assertNull(ErEntityTypeUtils.getEntityType("er_dailyreimbursebill_x"));
        assertNull(ErEntityTypeUtils.getEntityType(null));
        assertEquals(BillExpenseInfoFildKeyType.TripReimburse, ErEntityTypeUtils.getBillType("er_tripreim_grid_mb"));
        assertEquals(BillExpenseInfoFildKeyType.PublicReimburse, ErEntityTypeUtils.getBillType("er_publicreimbursebill"));
        // A loan bill has no expense-info key type.
        assertNull(ErEntityTypeUtils.getBillType("er_dailyloanbill"));
    }

    @Test
    void invoiceMappingFollowsTheBillKind() {
        // assertSame: the result must be the very object the mapping class returns, not an equal
        // copy.
        assertSame(TripReimburseInvoiceMappingType.getInvoiceBillMappingType(),
                ErEntityTypeUtils.getInvoiceMappingType("er_tripreimburse_cardgrid_mob"));
        assertSame(DailyReimburseInvoiceMappingType.getInvoiceBillMappingType(),
                ErEntityTypeUtils.getInvoiceMappingType(view("er_dailyreimbursebill_mob")));
        assertSame(WithholdingInvoiceMappingType.getInvoiceBillMappingType(),
                ErEntityTypeUtils.getInvoiceMappingType("er_withholdingbill"));
        assertNull(ErEntityTypeUtils.getInvoiceMappingType("er_tripreqbill"));
        // The model overload returns a form id instead: a grid form gives its base bill id, and an
        // unknown form id comes back unchanged.
        assertEquals("er_tripreimbursebill", ErEntityTypeUtils.getInvoiceMappingType(view("er_tripreimbill_grid").getModel()));
        assertEquals("er_some_form", ErEntityTypeUtils.getInvoiceMappingType(view("er_some_form").getModel()));
    }
}
