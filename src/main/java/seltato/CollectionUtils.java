package seltato;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers for collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** @return a fixed-size list backed by <code>items</code> */
    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return Arrays.asList(items);
    }

    /** @return <code>true</code> if <code>c</code> is neither <code>null</code> nor empty */
    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }
}
