/*
 * Copies an array into a read-only list of non-null elements.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class Lists {

    /**
     * The first null element throws `NullPointerException`, so no list is returned.
     */
    public static List toUnmodifiableList(Object[] a) {
        ArrayList list = new ArrayList<>(a.length);
        for (Object e : a) {
            list.add(Objects.requireNonNull(e));
        }
        return Collections.unmodifiableList(list);
    }
}
