/*
 * Checks how ErStdConfig reads key/value settings from er_stdconfig records in MemoryStore. The
 * tests cover defaults for absent keys, trimming and parsing of numbers with fallbacks when
 * parsing fails, on/off switches, and finding the "other charges" expense item by its number. The
 * store is cleared before each test, so every test starts with no settings.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.MemoryStore;
import kd.fi.er.common.model.invoice.merge.ItemEnum;

class ErStdConfigTest {

    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
    }

    /**
     * Builds one er_stdconfig record per key/value pair, so the arguments must come in pairs. For
     * example, config("a", "1", "b", "2") gives {"er_stdconfig": [{"key": "a", "value":
     * "1"},{"key": "b", "value": "2"}]}. Values go in unescaped, so they must not contain quotes.
     */
    private static void config(String... keyValues) {
        StringBuilder json = new StringBuilder("{\"er_stdconfig\": [");
        for (int i = 0; i < keyValues.length; i += 2) {
            // The comma is written only before the second and later records.
            json.append(i == 0 ? "" : ",").append("{\"key\": \"").append(keyValues[i]).append("\", \"value\": \"")
                    .append(keyValues[i + 1]).append("\"}");
        }
        MemoryStore.load(JSON.parseObject(json.append("]}").toString()));
    }

    @Test
    void unsetOrUnreadableValuesFallBackToTheirDefaults() {
        assertTrue(ErStdConfig.isProduct());
        assertEquals("1", ErStdConfig.getInvoiceAmountCheck());
        assertEquals("1", ErStdConfig.taxShareType());
        assertEquals(700, ErStdConfig.getImportInvoicePageSize().getHeight());
        // The width " 900 " is trimmed and read as 900. The height "tall" cannot be read, so the
        // default of 700 stays. The diff range "abc" becomes zero.
        config("invoicecloud.importpage.width", " 900 ", "invoicecloud.importpage.height", "tall",
                "safe.accentry.diffrange", "abc", "tax.difference.clear", "0.05", "tax.share.type", "3");
        assertEquals(900, ErStdConfig.getImportInvoicePageSize().getWidth());
        assertEquals(700, ErStdConfig.getImportInvoicePageSize().getHeight());
        assertEquals(BigDecimal.ZERO, ErStdConfig.getSafeAccentryDiffRange());
        assertEquals(new BigDecimal("0.05"), ErStdConfig.taxDifferenceClear());
        assertEquals("3", ErStdConfig.taxShareType());
    }

    @Test
    void switchesAreOnForTrueOrOneOnly() {
        // "TRUE" switches not_prod on and "1" switches xh on, but "yes" leaves dev off. A
        // wechatcard value of "0" comes back as the string "false".
        config("invoicecloud.not_prod", "TRUE", "invoicecloud.xh", "1", "er.dev", "yes", "invoicecloud.wechatcard", "0");
        assertFalse(ErStdConfig.isProduct());
        assertTrue(ErStdConfig.isInvoiceCloudXH());
        assertFalse(ErStdConfig.isDev());
        assertEquals("false", ErStdConfig.includeWechatCardInInvoicePackage());
    }

    @Test
    void otherChargesItemPrefersTheBillKindKeyAndMustExist() {
        MemoryStore.load(JSON.parseObject("{\"er_expenseitemedit\": [{\"id\": 51, \"number\": \"FY-OTHER\"},"
                + " {\"id\": 52, \"number\": \"FY-TRIP\"}]}"));
        // With no settings at all, there is no other-charges item.
        assertNull(ErStdConfig.getInvoiceCloudOtherCharges(ItemEnum.EXPENSE_ITEM, 100L, "er_dailyreimbursebill"));
        // A bill-kind key wins over the general key. A number with no expense item ("GONE") gives
        // null rather than the general item, and a TRIP_ITEM request finds nothing.
        config("invoicecloud.othercharges", "FY-OTHER", "invoicecloud.othercharges.er_tripreimbursebill", "FY-TRIP",
                "invoicecloud.othercharges.er_publicreimbursebill", "GONE");
        assertEquals(51L, ErStdConfig.getInvoiceCloudOtherCharges(ItemEnum.EXPENSE_ITEM, 100L, "er_dailyreimbursebill"));
        assertEquals(52L, ErStdConfig.getInvoiceCloudOtherCharges(ItemEnum.EXPENSE_ITEM, 100L, "er_tripreimbursebill"));
        assertNull(ErStdConfig.getInvoiceCloudOtherCharges(ItemEnum.EXPENSE_ITEM, 100L, "er_publicreimbursebill"));
        assertNull(ErStdConfig.getInvoiceCloudOtherCharges(ItemEnum.TRIP_ITEM, 100L, "er_dailyreimbursebill"));
    }
}
