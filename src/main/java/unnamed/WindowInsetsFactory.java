/*
 * Creates a new Android WindowInsets.Builder for callers.
 */
package unnamed;

import android.view.WindowInsets;

public abstract class WindowInsetsFactory {
  public static WindowInsets.Builder newBuilder() {
    return new WindowInsets.Builder();
  }
}
