// Stand-in for the platform: currency display: the currency symbol before a formatted number.
package kd.bos.entity.format;

import java.text.Format;

public class CurrencyFormat extends NumberFormat {

    @Override
    public Format getFormat(FormatObject formatObject) {
        return format(formatObject.getCurrencyFormat(), formatObject.getCurrencyFormat().getCurrencySymbols());
    }
}
