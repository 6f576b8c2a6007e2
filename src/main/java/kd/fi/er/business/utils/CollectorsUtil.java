/*
 * Stream collectors the JDK lacks.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class CollectorsUtil {

    private CollectorsUtil() {
    }

    /** The sum of the mapped amounts; null amounts count as zero, no elements give zero. */
    public static <T> Collector<T, ?, BigDecimal> summingBigDecimal(Function<? super T, BigDecimal> mapper) {
        return Collectors.reducing(BigDecimal.ZERO, t -> {
            BigDecimal amount = mapper.apply(t);
            return amount == null ? BigDecimal.ZERO : amount;
        }, BigDecimal::add);
    }
}
