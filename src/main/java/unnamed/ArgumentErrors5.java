package unnamed;

/** Lança {@link IllegalArgumentException} com a mensagem montada a partir das partes. */
public final class ArgumentErrors5 {
    /**
     * The parts are joined without separators. This method always throws and never returns.
     */
    public static void throwWithDetails(String prefix, long handle, Object value) {
        StringBuilder message = new StringBuilder(prefix);
        message.append(handle);
        message.append(value);
        throw new IllegalArgumentException(message.toString());
    }
}
