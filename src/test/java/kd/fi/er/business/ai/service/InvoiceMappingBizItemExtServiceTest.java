/*
 * Calls the default business-item extension directly, without the host runner, on a reimbursement
 * bill of company 100 with applier 1001. Two standard types are seeded: 500 maps expense item 20
 * to er_special, and 501 maps item 21 to er_other. Only item 20 has an audited quota row for the
 * current year. Both item ids go into one mapping result, so the different outcomes come only from
 * the quota.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Year;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.mapping.MappingResultItem;
import kd.fi.er.common.model.invoice.mapping.MappingSourceType;
import kd.fi.er.common.model.invoice.merge.ItemEnum;

/**
 * The default extension that completes business items when invoices are mapped, called with the bill and the
 * import's mapping results (built here as the import builds them): a business item gets the special bill of its
 * standard-type entry whose mapped expense item has an audited quota this year.
 */
class InvoiceMappingBizItemExtServiceTest {

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    @Test
    void onlyTheExpenseItemWithAQuotaGivesItsSpecialBill() {
        // The year is read from the clock so the quota row is always in the current year, whenever
        // the test runs.
        String year = String.valueOf(Year.now().getValue());
        // The quota's currency 1 matches the base currency of org 100, which is the bill's company
        // and cost company.
        MemoryStore.load(JSON.parseObject("{\"bos_org\": [{\"id\": 100, \"basecurrency\": {\"id\": 1}}],"
                + " \"er_standard_type\": [{\"id\": 500, \"entryentity\": [{\"id\": 51, \"expenseitem\": {\"id\": 20}, \"specialbill\": \"er_special\"}]},"
                + "  {\"id\": 501, \"entryentity\": [{\"id\": 52, \"expenseitem\": {\"id\": 21}, \"specialbill\": \"er_other\"}]}],"
                + " \"er_reimburseamount\": [{\"id\": 7, \"company\": {\"id\": 100}, \"employee\": {\"id\": 1001}, \"expenseitem\": {\"id\": 20},"
                + "  \"currency\": {\"id\": 1}, \"dateyear\": \"" + year + "\", \"auditstatus\": \"1\"}]}"));
        DynamicObject bill = MemoryStore.fromJson("er_dailyreimbursebill", JSON.parseObject(
                "{\"id\": 1, \"company\": {\"id\": 100}, \"costcompany\": {\"id\": 100}, \"applier\": {\"id\": 1001}}"));
        // Only the form view with the bill is given to the context; the other three arguments are
        // null.
        InvoiceContext context = new InvoiceContext(new FormView("er_dailyreimbursebill", bill), null, null, null);
        MappingResultItem mapped = new MappingResultItem();
        mapped.setPrimaryItemEnum(ItemEnum.EXPENSE_ITEM);
        mapped.addPrimaryItemId(20L);
        mapped.addPrimaryItemId(21L);
        // The mapping result is registered on the context's container as coming from invoice
        // items, with expense item as its primary kind.
        context.getMappingResultContainer().addResult(MappingSourceType.INVOICE_ITEM, mapped);
        BizItemDTO withQuota = new BizItemDTO();
        withQuota.setBizItemId(500L);
        BizItemDTO withoutQuota = new BizItemDTO();
        withoutQuota.setBizItemId(501L);
        // Item 501 starts with a special bill already set. The last assertion shows it is replaced
        // by an empty string rather than left as it was.
        withoutQuota.setSpecialbill("stale");

        // The assertions read the returned list by position, expecting the order of the items
        // passed in.
        List<BizItemDTO> items = new DefaultInvoiceMappingBizItemExtService()
                .processBizItems(bill, new InvoiceContextProxy(context), List.of(withQuota, withoutQuota));

        assertEquals("er_special", items.get(0).getSpecialbill());
        assertEquals("", items.get(1).getSpecialbill());
    }
}
