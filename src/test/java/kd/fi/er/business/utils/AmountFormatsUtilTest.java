/*
 * Checks that formatMoneyByUser builds an amount's text from the currency's sign and amount
 * precision. The currencies are loaded into MemoryStore before each test. The cases cover a full
 * currency record, a record holding only an id, rounding of a negative half, a null currency, a
 * null amount and an id that is not in the store.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;

class AmountFormatsUtilTest {

    @BeforeEach
    void loadCurrencies() {
        // Emptying the store first means only the two currencies below can be found through
        // bd_currency.
        MemoryStore.clear();
        MemoryStore.load(JSON.parseObject("{\"bd_currency\": [{\"id\": 1, \"sign\": \"¥\", \"amtprecision\": 2},"
                + " {\"id\": 2, \"sign\": \"JP¥\", \"amtprecision\": 0}]}"));
    }

    private static DynamicObject currency(String json) {
        return MemoryStore.fromJson("bd_currency", JSON.parseObject(json));
    }

    @Test
    void moneyTextTakesSignAndPrecisionOfTheCurrency() {
        BigDecimal amount = new BigDecimal("1234.5");
        assertEquals("¥1,234.50", AmountFormatsUtil.formatMoneyByUser(1001L, currency("{\"id\": 1, \"sign\": \"¥\", \"amtprecision\": 2}"), amount));
        // a bare reference is completed from bd_currency
        assertEquals("JP¥1,235", AmountFormatsUtil.formatMoneyByUser(1001L, currency("{\"id\": 2}"), amount));
        // At precision 2, -0.125 becomes -¥0.13: the half is rounded away from zero, and the minus
        // sign goes before the currency sign.
        assertEquals("-¥0.13", AmountFormatsUtil.formatMoneyByUser(1001L, currency("{\"id\": 1}"), new BigDecimal("-0.125")));
        // no currency or no amount: plain number with two decimals
        assertEquals("1,234.50", AmountFormatsUtil.formatMoneyByUser(1001L, (DynamicObject) null, amount));
        // Unlike a null currency, a null amount still takes the currency's sign and precision, and
        // is shown as zero.
        assertEquals("¥0.00", AmountFormatsUtil.formatMoneyByUser(1001L, currency("{\"id\": 1}"), null));
        // an unknown currency id falls back to no sign and two decimals
        assertEquals("7.00", AmountFormatsUtil.formatMoneyByUser(1001L, currency("{\"id\": 9}"), BigDecimal.valueOf(7)));
    }
}
