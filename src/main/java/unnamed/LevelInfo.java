/*
 * Loads the playable levels from LevelConfig.xml on first use and keeps them in one static array
 * that every later lookup reads. Entries whose map fails MapData.isPlayableMap are skipped.
 * Mode-based helpers map a Network mode to a player cap, a display label, and a checked score or
 * round limit.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.bravobex.game.net.Network;

public class LevelInfo {

	public String levelKey;
	public String displayName;
	public String frameName;
	public String frameHistory;
	public final Array<String> modes = new Array<>();

	private static Array<LevelInfo> levels;

	/**
	 * The first call parses the file and later calls return the same cached array. Because levels
	 * is assigned before parsing, a parse that throws leaves an empty or partial list cached.
	 */
	public static synchronized Array<LevelInfo> loadLevels() {
		if (levels != null) return levels;
		levels = new Array<>();

		XmlReader reader = new XmlReader();
		XmlReader.Element root = reader.parse(Gdx.files.internal("gwm/Config/LevelConfig.xml"));
		for (XmlReader.Element lv : root.getChildrenByName("Level")) {
			LevelInfo info = new LevelInfo();
			String path = lv.getAttribute("path", "");
			// The key is the file name after the last '/' with ".lv" removed, so "maps/Desert.lv"
			// becomes "Desert". A path with no '/' is used whole.
			info.levelKey = path.substring(path.lastIndexOf('/') + 1).replace(".lv", "");
			// Ignora entradas cujo mapa não é jogável.
			if (!MapData.isPlayableMap(info.levelKey)) continue;
			info.displayName = lv.getAttribute("name", info.levelKey);
			info.frameName = lv.getAttribute("frame", null);
			info.frameHistory = lv.getAttribute("frameHistory", null);
			for (XmlReader.Element mode : lv.getChildrenByName("Mode")) {
				info.modes.add(mode.getAttribute("name"));
			}
			levels.add(info);
		}
		return levels;
	}

	/**
	 * An unknown key falls back to the first loaded level. Array.first throws if no level was
	 * loaded.
	 */
	public static LevelInfo findLevel(String key) {
		for (LevelInfo l : loadLevels()) {
			if (l.levelKey.equals(key)) return l;
		}
		return loadLevels().first();
	}

	/** Limite de jogadores: 15 em FFA, 10 nos demais modos. */
	public static int getPlayerLimit(int mode) {
		return Network.ffa(mode) ? 15 : 10;
	}

	public static String getModeName(int mode) {
		if (mode == Network.MODE_KNIFE) return Localizer.localize("Só Faca", "Knife Only");
		if (mode == Network.MODE_ROUNDS) return Localizer.localize("Equipe por Rounds", "Team Rounds");
		if (mode == Network.MODE_FREE_FOR_ALL) return "TXT_FREE_FOR_ALL";
		if (mode == Network.MODE_BOMB) return "TXT_BOMB_MATCH";
		return "TXT_TEAM_DEATHMATCH";
	}

	private static final int[] scoreLimits = {10, 20, 30, 50, 75, 100};
	private static final int[] roundLimits = {3, 5, 7, 10, 15};

	/**
	 * Only values in the mode's allowed list pass through unchanged. Any other value falls back to
	 * a default: in a score mode 40 becomes 50, and in a round mode 4 becomes 5.
	 */
	public static int getLimit(int mode, int value) {
		for (int l : getLimits(mode)) {
			if (l == value) return value;
		}
		return Network.rounds(mode) ? 5 : 50;
	}

	/**
	 * The shared static array is returned itself, so writing into it changes the limits for every
	 * caller.
	 */
	public static int[] getLimits(int mode) {
		return Network.rounds(mode) ? roundLimits : scoreLimits;
	}

	public boolean hasBomb() {
		return modes.contains("Bomb", false);
	}

	public int getMaxPlayers(int mode) {
		return getPlayerLimit(mode);
	}

	public boolean isModeAvailable(int mode) {
		// Only bomb mode depends on the level's own mode list.
		if (mode == Network.MODE_BOMB) return hasBomb();
		return true;
	}
}
