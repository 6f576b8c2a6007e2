/*
 * Checks how RelationBO scores a candidate for invoice-to-bill mapping. setMapResult records a hit
 * or miss for each factor, and getRightCount counts the hits or returns -1 once the candidate is
 * rejected. compareTo ranks two candidates along the PRIORITY order, and realMapResult checks the
 * configured factors. The formula must be set before init, and init clears earlier results so a
 * new pass can start.
 */
package kd.fi.er.common.model.invoice.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RelationBOTest {

    /**
     * The order compareTo walks; a factor earlier in the list is compared first.
     */
    private static final List<String> PRIORITY = List.of("inv_type", "inv_ext_goods", "bill_company");

    private static RelationBO candidate(String formula) {
        RelationBO bo = new RelationBO(1L, PRIORITY);
        bo.setAutoMapFormula(formula);
        bo.init();
        return bo;
    }

    @Test
    void preciseMatchingRejectsOnOneMissAndANewPassStartsClean() {
        // With formula "1", misses do not reject. Hits on inv_type and inv_ext_goods give a count
        // of 2.
        RelationBO loose = candidate("1");
        loose.setMapResult(true, "inv_type");
        loose.setMapResult(false, "bill_company");
        loose.setMapResult(true, "inv_ext_goods", "1");
        assertEquals(2, loose.getRightCount());

        // With formula "2", a miss normally rejects. A miss on inv_ext_goods with match type "0"
        // does not.
        RelationBO precise = candidate("2");
        precise.setMapResult(true, "inv_type");
        precise.setMapResult(false, "inv_ext_goods", "0");
        assertEquals(1, precise.getRightCount(), "a miss of one open-factor match type is not a rejection");
        // The bill_company miss sets the count to -1, and the later inv_ext_goods hit leaves it
        // there.
        precise.setMapResult(false, "bill_company");
        precise.setMapResult(true, "inv_ext_goods", "1");
        assertEquals(-1, precise.getRightCount(), "later hits do not undo a rejection");
        precise.init();
        precise.setMapResult(true, "inv_type");
        assertEquals(1, precise.getRightCount());
    }

    @Test
    void theFirstPriorityFactorWhereCandidatesDifferDecides() {
        // Both candidates hit inv_type and differ first on inv_ext_goods. The side with match type
        // "0" compares as 1, so the bill_company hit further down the list never counts.
        RelationBO exactGoods = candidate("1");
        exactGoods.setMapResult(true, "inv_type");
        exactGoods.setMapResult(true, "inv_ext_goods", "0");
        RelationBO partGoodsSameCompany = candidate("1");
        partGoodsSameCompany.setMapResult(true, "inv_type");
        partGoodsSameCompany.setMapResult(true, "inv_ext_goods", "1");
        partGoodsSameCompany.setMapResult(true, "bill_company");
        assertEquals(1, exactGoods.compareTo(partGoodsSameCompany));
        assertEquals(-1, partGoodsSameCompany.compareTo(exactGoods));
        // The same results on every factor compare as 0.
        RelationBO other = candidate("1");
        other.setMapResult(true, "inv_type");
        other.setMapResult(true, "inv_ext_goods", "0");
        assertEquals(0, exactGoods.compareTo(other));
    }

    @Test
    void aRealMatchHitsEveryConfiguredFactor() {
        // Configures inv_type plus an inv_ext_goods factor with mapping type "1". A miss recorded
        // under type "0" leaves realMapResult false; the hit under type "1" makes it true.
        RelationBO bo = candidate("1");
        bo.putFactorInfo("inv_type", "10");
        RelationBO.InvoiceOtherMapFactor goods = new RelationBO.InvoiceOtherMapFactor();
        goods.setInvoiceFactor("inv_ext_goods");
        goods.setMappingType("1");
        goods.setMapFactor(Set.of("fuel"));
        bo.getInvoiceOtherMapFactorList().add(goods);
        bo.setMapResult(true, "inv_type");
        bo.setMapResult(true, "bill_company");
        bo.setMapResult(false, "inv_ext_goods", "0");
        assertFalse(bo.realMapResult());
        bo.setMapResult(true, "inv_ext_goods", "1");
        assertTrue(bo.realMapResult());
    }
}
