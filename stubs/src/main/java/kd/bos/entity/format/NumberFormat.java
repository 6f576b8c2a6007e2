// Stand-in for the platform: number display: grouped thousands, the set number of decimals, half-up.
package kd.bos.entity.format;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.Format;

public class NumberFormat {

    public Format getFormat(FormatObject formatObject) {
        return format(formatObject.getNumberFormat(), "");
    }

    static Format format(FormatSetting setting, String prefix) {
        DecimalFormat f = new DecimalFormat("#,##0");
        f.setMinimumFractionDigits(setting.getMinimumFractionDigits());
        f.setMaximumFractionDigits(setting.getMinimumFractionDigits());
        f.setRoundingMode(RoundingMode.HALF_UP);
        f.setPositivePrefix(prefix);
        f.setNegativePrefix("-" + prefix);
        return f;
    }
}
