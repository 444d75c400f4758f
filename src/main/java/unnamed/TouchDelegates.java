/*
 * Wraps a map of screen regions to the views that handle touches there as accessibility
 * touch-delegate info.
 */
package unnamed;

import android.graphics.Region;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

public abstract class TouchDelegates {
    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map<Region, View> mapping) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(mapping);
    }
}
