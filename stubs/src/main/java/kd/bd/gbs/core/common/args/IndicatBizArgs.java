// Stand-in for the platform: another app (indicators); one indicator value of a period and an org.
package kd.bd.gbs.core.common.args;

public class IndicatBizArgs {
    private final String number;
    private final String period;
    private final IndicatBizOrgArgs org;
    private final String value;

    public IndicatBizArgs(String number, String period, IndicatBizOrgArgs org, String value) {
        this.number = number;
        this.period = period;
        this.org = org;
        this.value = value;
    }

    public String getNumber() {
        return number;
    }

    public String getPeriod() {
        return period;
    }

    public IndicatBizOrgArgs getOrg() {
        return org;
    }

    public String getValue() {
        return value;
    }
}
