package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;

/** Completa a mensagem no builder dado e lança GdxRuntimeException. */
public final class BuilderFailures {
    /**
     * This appends directly into the caller's builder, with no separators, before throwing.
     */
    public static void fail(StringBuilder builder, Object first, Object second, Object third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        throw new GdxRuntimeException(builder.toString());
    }
}
