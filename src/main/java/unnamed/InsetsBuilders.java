/*
 * Exposes Android's `WindowInsets.Builder` copy constructor as a static call.
 */
package unnamed;

import android.view.WindowInsets;

public abstract class InsetsBuilders {

    public static WindowInsets.Builder builderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }
}
