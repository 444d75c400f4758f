/*
 * Static helpers that always throw: a prefix joined with a number and a detail becomes a
 * RuntimeException, a prefix plus an argument becomes a GdxRuntimeException, and a bare message
 * becomes a NoSuchElementException.
 */
package unnamed;

import com.badlogic.gdx.utils.GdxRuntimeException;
import java.util.NoSuchElementException;

/**
 * Utilitário de falha.
 */
public final class Errors {

    /**
     * Lança uma exceção com o conteúdo passado.
     */
    public static void fail(String prefix, int value, Object detail) {
        throw new RuntimeException(new StringBuilder(prefix).append(value).append(detail).toString());
    }

    public static void fail(String prefix, Object arg) {
        throw new GdxRuntimeException(new StringBuilder(prefix).append(arg).toString());
    }

  public static void fail(String message) {
    throw new NoSuchElementException(message);
  }
}
