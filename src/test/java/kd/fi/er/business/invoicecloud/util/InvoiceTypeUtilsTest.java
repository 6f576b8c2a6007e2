/*
 * Checks the invoice-type lookups against six er_invoicetype records that are reloaded before
 * every test. It covers the flag groups, the lookups by number and the number map of the import
 * group. The fixture holds an enabled special type and an e-invoice. It also holds two enabled
 * vehicle types, one of them also travel, plus a disabled vehicle-and-travel type and a second
 * enabled type that reuses number 10. Each assertion therefore pins how disabled records and
 * repeated numbers are treated.
 */
package kd.fi.er.business.invoicecloud.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.MemoryStore;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;

class InvoiceTypeUtilsTest {

    @BeforeEach
    void loadTypes() {
        // Clearing first keeps the expected sets limited to these six records.
        MemoryStore.clear();
        MemoryStore.load(JSON.parseObject("{\"er_invoicetype\": ["
                + " {\"id\": 1, \"number\": \"1\", \"name\": \"VAT special\", \"enable\": \"1\", \"isspecial\": true},"
                + " {\"id\": 2, \"number\": \"26\", \"name\": \"VAT e-invoice\", \"enable\": \"1\", \"iselectronic\": true},"
                + " {\"id\": 3, \"number\": \"10\", \"name\": \"Train ticket\", \"enable\": \"1\", \"isvehicle\": true, \"istravel\": true},"
                + " {\"id\": 4, \"number\": \"11\", \"name\": \"Taxi\", \"enable\": \"1\", \"isvehicle\": true},"
                + " {\"id\": 5, \"number\": \"12\", \"name\": \"Old bus\", \"enable\": \"0\", \"isvehicle\": true, \"istravel\": true},"
                + " {\"id\": 6, \"number\": \"10\", \"name\": \"Train ticket copy\", \"enable\": \"1\", \"isvehicle\": true}]}"));
    }

    @Test
    void groupsHoldTheEnabledTypesWithTheirFlag() {
        assertEquals(Set.of("1"), InvoiceTypeUtils.loadSpecialInvoiceTypes());
        assertEquals(Set.of(1L), InvoiceTypeUtils.loadSpecialInvoiceIds());
        assertEquals(Set.of("26"), InvoiceTypeUtils.loadEInvoiceTypes());
        // Number 10 is on two enabled vehicle types yet appears once in the set; number 12 (id 5)
        // is left out because its enable is 0.
        assertEquals(Set.of("10", "11"), InvoiceTypeUtils.loadVehicleInvoiceTypes());
        // Unlike the number set above, the model list keeps both number-10 records, ids 3 and 6,
        // in the order 3, 4, 6.
        assertEquals(List.of(3L, 4L, 6L), InvoiceTypeUtils.loadVehicleInvoiceTypeModels().stream()
                .map(InvoiceTypeModel::getId).collect(Collectors.toList()));
        assertNull(InvoiceTypeUtils.loadInvoiceModel("12"), "a disabled type is not found");
        assertEquals("Taxi", InvoiceTypeUtils.loadInvoiceModel("11").getName());
        assertTrue(InvoiceTypeUtils.loadInvoiceModels().stream().noneMatch(m -> m.getId() == 5L));
    }

    @Test
    void theImportRunsGroupKeepsTheFirstTypeOfANumberAndOnlyRoutedTickets() {
        InvoiceTypeGroup group = new InvoiceTypeGroup();
        // Of the two enabled number-10 records, the first, id 3 named Train ticket, holds the map
        // entry; id 6 is not the one returned.
        assertEquals("Train ticket", group.loadInvoiceTypeModelMap().get("10").getName());
        // Among enabled types only id 3 is both vehicle and travel; id 5 carries both flags but is
        // disabled, so the set is just 10.
        assertEquals(Set.of("10"), group.loadDetailedTravelInvoiceTypes());
        // No record carries a proforma flag, so an empty set comes back; a null would fail here
        // with an exception.
        assertTrue(group.loadProformaInvoiceTypes().isEmpty());
    }
}
