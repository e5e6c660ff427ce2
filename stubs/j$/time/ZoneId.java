// Stand-in for the Android desugaring library's j$.time.ZoneId: wraps java.time.ZoneId.
package j$.time;

public final class ZoneId {
    final java.time.ZoneId value;

    private ZoneId(java.time.ZoneId value) {
        this.value = value;
    }

    public static ZoneId systemDefault() {
        return new ZoneId(java.time.ZoneId.systemDefault());
    }
}
