package unnamed;

import android.app.WallpaperColors;
import android.graphics.Color;

/**
 * Cria {@link WallpaperColors} a partir de três cores.
 */
public abstract class WallpaperColorsFactory {

	/**
	 * WallpaperColors needs API 27. The primary color must be non-null; the others may be null.
	 */
	public static WallpaperColors create(Color primary, Color secondary, Color tertiary) {
		return new WallpaperColors(primary, secondary, tertiary);
	}
}
