package unnamed;

import java.util.NoSuchElementException;

public final class Errors3 {
  /**
   * Always throws NoSuchElementException and never returns normally.
   */
  public static void fail(String message) {
    throw new NoSuchElementException(message);
  }
}
