package unnamed;

public final class ArgumentErrors {

    /**
     * Хелпер для компактного кидания IllegalArgumentException с двумя интами.
     */
    public static void throwIllegalArgument(String prefix, int a, Object mid, int b) {
        // Always throws. The message is prefix, a, mid and b joined without separators.
        throw new IllegalArgumentException(new StringBuilder(prefix).append(a).append(mid).append(b).toString());
    }
}
