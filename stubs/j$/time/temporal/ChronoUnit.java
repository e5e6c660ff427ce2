// Stand-in for the Android desugaring library's j$.time.temporal.ChronoUnit: names java.time's units.
package j$.time.temporal;

public enum ChronoUnit {
    MINUTES(java.time.temporal.ChronoUnit.MINUTES);

    public final java.time.temporal.ChronoUnit unit;

    ChronoUnit(java.time.temporal.ChronoUnit unit) {
        this.unit = unit;
    }
}
