/*
 * Holds the option TripBuilder reads for a closed chain with several days: emit the last day as a
 * separate return record, or merge it; off by default.
 */
package kd.fi.er.business.travelmatch.buildtrip;

/**
 * 行程构建设置
 */
public class TripBuilderConfig {
    /**
     * 闭环状态下是否构建成两个行程
     */
    private boolean generateReturnTrip = false;

    public boolean isGenerateReturnTrip() {
        return generateReturnTrip;
    }

    public void setGenerateReturnTrip(boolean generateReturnTrip) {
        this.generateReturnTrip = generateReturnTrip;
    }

    private TripBuilderConfig() {

    }

    public static TripBuilderConfig create() {
        return new TripBuilderConfig();
    }
}
