// Stand-in for the Android desugaring library's j$.time.Instant: wraps java.time.Instant.
package j$.time;

import j$.time.temporal.ChronoUnit;

import java.time.ZonedDateTime;

public final class Instant {
    private final java.time.Instant value;

    public Instant(java.time.Instant value) {
        this.value = value;
    }

    public static Instant now() {
        return new Instant(java.time.Instant.now());
    }

    public Instant plus(long amount, ChronoUnit unit) {
        return new Instant(value.plus(amount, unit.unit));
    }

    public boolean isAfter(Instant other) {
        return value.isAfter(other.value);
    }

    public ZonedDateTime atZone(ZoneId zone) {
        return value.atZone(zone.value);
    }
}
