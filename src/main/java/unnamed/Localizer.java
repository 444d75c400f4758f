/*
 * Returns port only when PlayerProfile.language equals "pt"; otherwise, null included, returns
 * eng.
 */
package unnamed;

public abstract class Localizer {

	public static String localize(String port, String eng) {
		if ("pt".equals(PlayerProfile.language)) return port;
		else
			return eng;
	}
}
