package unnamed;

/** Monta a mensagem de uma soma acima do limite e lança o erro. */
public final class ArgChecks {
    /** Sempre lança IllegalArgumentException. */
    public static void checkSumAtMost(String prefix, int first, int second, int limit) {
        // The message is the prefix followed by "first + second <= limit".
        throw new IllegalArgumentException(
            new StringBuilder(prefix).append(first).append(" + ").append(second)
                .append(" <= ").append(limit).toString());
    }
}
