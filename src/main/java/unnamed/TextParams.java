package unnamed;

import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class TextParams {
	public static PrecomputedText.Params.Builder paramsBuilder(TextPaint paint) {
		// PrecomputedText.Params.Builder exists only from Android API level 28 onward.
		return new PrecomputedText.Params.Builder(paint);
	}
}
