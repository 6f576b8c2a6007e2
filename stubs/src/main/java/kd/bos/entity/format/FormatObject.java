// Stand-in for the platform: a user's display formats (number and currency).
package kd.bos.entity.format;

public class FormatObject {

    private final FormatSetting numberFormat = new FormatSetting();
    private final FormatSetting currencyFormat = new FormatSetting();

    public FormatSetting getNumberFormat() {
        return numberFormat;
    }

    public FormatSetting getCurrencyFormat() {
        return currencyFormat;
    }
}
