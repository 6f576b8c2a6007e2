/*
 * One invoice-to-item mapping configuration as a scoring candidate.
 */
package kd.fi.er.common.model.invoice.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One invoice-to-item mapping configuration as a scoring candidate. The configured factor values
 * are kept by factor key; each scoring pass (after init()) records per key whether the invoice or
 * bill value hit, and counts the hits. Formula "2" is precise matching: one miss rejects the
 * candidate by setting its count to -1.
 */
public class RelationBO implements Comparable<RelationBO> {

    private static final String PRECISE_FORMULA = "2";

    private final Long itemId;
    private final List<String> priorityList;
    private final Map<String, Object> factorMap = new LinkedHashMap<>();
    private final List<InvoiceOtherMapFactor> invoiceOtherMapFactorList = new ArrayList<>();
    /** Hit results of the current pass: key -> (match type -> hit); plain factors use type "". */
    private final Map<String, Map<String, Boolean>> mapResults = new HashMap<>();
    private int rightCount;
    private String number;
    private String autoMapFormula;
    private Date modifyTime;
    private Long createOrgId;
    private String relbilltype;

    public RelationBO(Long itemId, List<String> priorityList) {
        this.itemId = itemId;
        this.priorityList = priorityList == null ? new ArrayList<>(0) : priorityList;
    }

    /**
     * Starts a new scoring pass: no results and a count of zero.
     */
    public void init() {
        mapResults.clear();
        rightCount = 0;
    }

    public void setMapResult(boolean hit, String factorKey) {
        setMapResult(hit, factorKey, "");
    }

    /**
     * Records the result of one factor (of one match type for open invoice factors); a hit adds one
     * to the count, a plain miss under precise matching rejects the candidate.
     */
    public void setMapResult(boolean hit, String factorKey, String mappingType) {
        mapResults.computeIfAbsent(factorKey, k -> new HashMap<>(2)).put(mappingType, hit);
        if (hit) {
            if (rightCount >= 0) {
                rightCount++;
            }
        } else if ("".equals(mappingType) && PRECISE_FORMULA.equals(autoMapFormula)) {
            rightCount = -1;
        }
    }

    /**
     * True when every factor that this configuration sets was hit in the current pass.
     */
    public boolean realMapResult() {
        for (String key : factorMap.keySet()) {
            if (!hasHit(key)) {
                return false;
            }
        }
        Set<String> otherKeys = new HashSet<>();
        for (InvoiceOtherMapFactor factor : invoiceOtherMapFactorList) {
            otherKeys.add(factor.getInvoiceFactor());
        }
        for (String key : otherKeys) {
            if (!hasHit(key)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasHit(String key) {
        Map<String, Boolean> results = mapResults.get(key);
        return results != null && results.containsValue(Boolean.TRUE);
    }

    /**
     * Weight of one factor's result: a plain or exact hit 2, a partial (contains) hit 1, else 0.
     */
    private int score(String key) {
        Map<String, Boolean> results = mapResults.get(key);
        if (results == null) {
            return 0;
        }
        if (Boolean.TRUE.equals(results.get("")) || Boolean.TRUE.equals(results.get("0"))) {
            return 2;
        }
        return Boolean.TRUE.equals(results.get("1")) ? 1 : 0;
    }

    /**
     * Compares the results factor by factor in priority order; the first factor where they differ
     * decides. 1 means this candidate is better, -1 the other one, 0 a tie.
     */
    @Override
    public int compareTo(RelationBO other) {
        for (String key : priorityList) {
            int diff = score(key) - other.score(key);
            if (diff != 0) {
                return diff > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    public void putFactorInfo(String key, Object value) {
        factorMap.put(key, value);
    }

    public Object getFactorInfo(String key) {
        return factorMap.get(key);
    }

    public Map<String, Object> getFactorMap() {
        return factorMap;
    }

    public List<InvoiceOtherMapFactor> getInvoiceOtherMapFactorList() {
        return invoiceOtherMapFactorList;
    }

    public Long getItemId() {
        return itemId;
    }

    public int getRightCount() {
        return rightCount;
    }

    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAutoMapFormula() {
        return autoMapFormula;
    }

    public void setAutoMapFormula(String autoMapFormula) {
        this.autoMapFormula = autoMapFormula;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public String getRelbilltype() {
        return relbilltype;
    }

    public void setRelbilltype(String relbilltype) {
        this.relbilltype = relbilltype;
    }

    @Override
    public String toString() {
        return "RelationBO{number=" + number + ", itemId=" + itemId + ", rightCount=" + rightCount + "}";
    }

    /**
     * Texts configured for one open invoice factor with one match type: "0" exact, "1" contains.
     */
    public static class InvoiceOtherMapFactor {

        private String invoiceFactor;
        private String mappingType;
        private Set<String> mapFactor = new HashSet<>();

        public String getInvoiceFactor() {
            return invoiceFactor;
        }

        public void setInvoiceFactor(String invoiceFactor) {
            this.invoiceFactor = invoiceFactor;
        }

        public String getMappingType() {
            return mappingType;
        }

        public void setMappingType(String mappingType) {
            this.mappingType = mappingType;
        }

        public Set<String> getMapFactor() {
            return mapFactor;
        }

        public void setMapFactor(Set<String> mapFactor) {
            this.mapFactor = mapFactor;
        }
    }
}
