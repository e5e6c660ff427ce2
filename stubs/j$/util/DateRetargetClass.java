// Stand-in for the Android desugaring library's j$.util.DateRetargetClass: delegates to java.util.Date.
package j$.util;

import j$.time.Instant;

import java.util.Date;

public final class DateRetargetClass {
    private DateRetargetClass() {
    }

    public static Instant toInstant(Date date) {
        return new Instant(date.toInstant());
    }
}
