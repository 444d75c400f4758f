package unnamed;

import android.graphics.Insets;
import android.view.WindowInsetsAnimation;

/**
 * Fábrica de {@link WindowInsetsAnimation.Bounds}.
 */
public abstract class InsetsBounds {
    /**
     * Returns a new Bounds with the given lower and upper insets.
     */
    public static WindowInsetsAnimation.Bounds createBounds(Insets lowerBound, Insets upperBound) {
        return new WindowInsetsAnimation.Bounds(lowerBound, upperBound);
    }
}
