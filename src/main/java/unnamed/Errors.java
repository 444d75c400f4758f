package unnamed;

/**
 * Utilitário de falha.
 */
public final class Errors {

    /**
     * Lança uma exceção com o conteúdo passado.
     */
    public static void fail(String code, int port, Object address) {
        // The parts are joined with no separator: "E", 80 and "x" give "E80x". This always throws.
        throw new RuntimeException(new StringBuilder(code).append(port).append(address).toString());
    }
}
