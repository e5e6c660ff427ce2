// Stand-in for the Android desugaring library's j$.util.DesugarTimeZone (no registry serves the
// j$ names): delegates to java.util.TimeZone.
package j$.util;

import java.util.TimeZone;

public final class DesugarTimeZone {
    private DesugarTimeZone() {
    }

    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }
}
