/*
 * Builds a one-element array holding the argument and passes it to Lists.toUnmodifiableList.
 */
package unnamed;

import java.util.List;

/**
 * Single-element list factory.
 */
public abstract class SingleObjectLists {
    public static List singleList(
        final Object input
    ) {
        return Lists.toUnmodifiableList(
            new Object[]{input}
        );
    }
}
