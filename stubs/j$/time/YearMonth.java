// Stand-in for the Android desugaring library's j$.time.YearMonth: wraps java.time.YearMonth.
package j$.time;

import java.time.temporal.TemporalAccessor;

public final class YearMonth {
    private final java.time.YearMonth value;

    private YearMonth(java.time.YearMonth value) {
        this.value = value;
    }

    public static YearMonth from(TemporalAccessor temporal) {
        return new YearMonth(java.time.YearMonth.from(temporal));
    }

    public static YearMonth now() {
        return new YearMonth(java.time.YearMonth.now());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof YearMonth && value.equals(((YearMonth) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
