// Stand-in for the platform: the format of a kind.
package kd.bos.entity.format;

public final class FormatFactory {

    private FormatFactory() {
    }

    public static NumberFormat get(FormatTypes type) {
        return type == FormatTypes.Currency ? new CurrencyFormat() : new NumberFormat();
    }
}
