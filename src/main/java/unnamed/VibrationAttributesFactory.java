/*
 * Creates a new Android VibrationAttributes.Builder for the caller to configure.
 */
package unnamed;

import android.os.VibrationAttributes;

public abstract class VibrationAttributesFactory {
    public static VibrationAttributes.Builder newBuilder() {
        return new VibrationAttributes.Builder();
    }
}
