/*
 * Wraps the two arguments, in order, in an array and passes it to Lists.toUnmodifiableList.
 */
package unnamed;

import java.util.List;

/**
 * Lista de dois elementos.
 */
public abstract class ObjectLists {

    public static List pairList(
        final Object first, final Object second
    ) {
        return Lists.toUnmodifiableList(
            new Object[]{first, second}
        );
    }
}
