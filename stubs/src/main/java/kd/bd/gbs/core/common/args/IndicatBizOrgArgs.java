// Stand-in for the platform: another app (indicators); the org an indicator value belongs to.
package kd.bd.gbs.core.common.args;

public class IndicatBizOrgArgs {
    private final String number;
    private final String name;
    private final boolean all;

    public IndicatBizOrgArgs(String number, String name, boolean all) {
        this.number = number;
        this.name = name;
        this.all = all;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
