/*
 * Holds one billing pool configuration as plain fields with getters and setters. Several switches
 * are kept as strings and exposed through boolean accessors that compare against "1" in
 * getBoolean, while their setters still take the raw string. Numeric fields are primitives that
 * default to 0, and toString prints most fields for logging.
 */
package kd.fi.er.business.billingpool.model;

import java.io.Serializable;
import java.util.Date;

public class BillingPoolConfigModel implements Serializable {

    /**
     * Boxed, so it stays null until setId is called, unlike createOrg which defaults to 0.
     */
    private Long id;
    private String number;
    private String name;
    private long createOrg;
    private Date modifytime;
    private int ctrlStrategy;
    /**
     * From here the switch fields hold raw strings; their boolean getters report true only for
     * "1".
     */
    private String canImport;
    private String canManualAdd;
    /**
     * Plain string with no boolean view; getCollectorSelectRange returns it unchanged.
     */
    private String collectorSelectRange;
    private String equalWl;
    private String equalCostCompany;
    private String rangOfSync;
    private String uniqueCon;
    /**
     * Only a string getter exists for this value, so callers must interpret it themselves.
     */
    private String enableOffset;
    private String ctlType;
    /**
     * period and upToMonth are ints and read as 0 when never set.
     */
    private int period;
    private String isCrossYear;
    private int upToMonth;
    /**
     * Returned as a raw string with no boolean view, unlike the switches above.
     */
    private String dupExpense;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(long createOrg) {
        this.createOrg = createOrg;
    }

    public int getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(int ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    /**
     * Returns false when the value was never set, since null does not equal "1".
     */
    public boolean canImport() {
        return getBoolean(canImport);
    }

    public void setCanImport(String canImport) {
        this.canImport = canImport;
    }

    public boolean canManualAdd() {
        return getBoolean(canManualAdd);
    }

    public void setCanManualAdd(String canManualAdd) {
        this.canManualAdd = canManualAdd;
    }

    public String getCollectorSelectRange() {
        return collectorSelectRange;
    }

    public void setCollectorSelectRange(String collectorSelectRange) {
        this.collectorSelectRange = collectorSelectRange;
    }

    public boolean equalWl() {
        return getBoolean(equalWl);
    }

    public void setEqualWl(String equalWl) {
        this.equalWl = equalWl;
    }

    public boolean equalCostCompany() {
        return getBoolean(equalCostCompany);
    }

    public void setEqualCostCompany(String equalCostCompany) {
        this.equalCostCompany = equalCostCompany;
    }

    public String getRangOfSync() {
        return rangOfSync;
    }

    public void setRangOfSync(String rangOfSync) {
        this.rangOfSync = rangOfSync;
    }

    /**
     * Reads the uniqueCon string through getBoolean, so anything but "1" gives false.
     */
    public boolean isUniqueCon() {
        return getBoolean(uniqueCon);
    }

    public void setUniqueCon(String uniqueCon) {
        this.uniqueCon = uniqueCon;
    }

    public String getCtlType() {
        return ctlType;
    }

    public void setCtlType(String ctlType) {
        this.ctlType = ctlType;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    /**
     * The getter shares its name with the field; the setter is setIsCrossYear and takes the raw
     * string.
     */
    public boolean isCrossYear() {
        return getBoolean(isCrossYear);
    }

    public void setIsCrossYear(String isCrossYear) {
        this.isCrossYear = isCrossYear;
    }

    public int getUpToMonth() {
        return upToMonth;
    }

    public void setUpToMonth(int upToMonth) {
        this.upToMonth = upToMonth;
    }

    public String getDupExpense() {
        return dupExpense;
    }

    public void setDupExpense(String dupExpense) {
        this.dupExpense = dupExpense;
    }

    /**
     * Only an exact "1" counts as true; null, "0", "true" and " 1" all give false.
     */
    private boolean getBoolean(String field){
        return "1".equals(field);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEnableOffset() {
        return enableOffset;
    }

    public void setEnableOffset(String enableOffset) {
        this.enableOffset = enableOffset;
    }

    @Override
    public String toString() {
        // Omits modifytime and collectorSelectRange, and prints the int upToMonth inside quotes
        // like the string fields.
        return "BillingPoolConfigModel{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", createOrg=" + createOrg +
                ", ctrlStrategy=" + ctrlStrategy +
                ", canImport='" + canImport + '\'' +
                ", canManualAdd='" + canManualAdd + '\'' +
                ", equalWl='" + equalWl + '\'' +
                ", equalCostCompany='" + equalCostCompany + '\'' +
                ", rangOfSync='" + rangOfSync + '\'' +
                ", uniqueCon='" + uniqueCon + '\'' +
                ", enableOffset='" + enableOffset + '\'' +
                ", ctlType='" + ctlType + '\'' +
                ", period=" + period +
                ", isCrossYear='" + isCrossYear + '\'' +
                ", upToMonth='" + upToMonth + '\'' +
                ", dupExpense='" + dupExpense + '\'' +
                '}';
    }

    /**
     * The Date is stored and returned as the same reference, so changing it outside also changes
     * this model.
     */
    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }
}
