// Stand-in for the platform: the settings of a number or currency format.
package kd.bos.entity.format;

public class FormatSetting {

    private String currencySymbols = "";
    private int minimumFractionDigits = 2;

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols == null ? "" : currencySymbols;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }
}
