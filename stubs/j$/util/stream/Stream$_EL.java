// Stand-in for the Android desugaring library's j$.util.stream.Stream$-EL: delegates to java.util.stream.
package j$.util.stream;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Stream$_EL {
    private Stream$_EL() {
    }

    public static <T> List<T> toList(Stream<T> stream) {
        return Collections.unmodifiableList(stream.collect(Collectors.toList()));
    }
}
