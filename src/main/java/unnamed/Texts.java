/*
 * Loads localized strings from the gwm/Texts/Texts.xml spreadsheet into two maps keyed by TXT_
 * identifiers: translations for the chosen language and rawTexts for the English column. resolve
 * and format read translations, while get prefers the English text. Before load runs, lookups
 * return the key itself. For Portuguese, a built-in table then overrides or adds entries.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;

public abstract class Texts {
	private static final ObjectMap translations = new ObjectMap();
	private static final ObjectMap rawTexts = new ObjectMap();
	private static String currentLang;

	public static String get(String key) {
		String raw = (String) rawTexts.get(key);
		// An empty English cell counts as missing, so get falls back to the translation or the
		// key.
		return (raw != null && !raw.isEmpty()) ? raw : resolve(key);
	}

	public static String format(String key, Object... args) {
		String text = resolve(key);
		for (int i = 0; i < args.length; i++) {
			// With Portuguese loaded, format("TXT_WEAPON_LEVEL", 3) gives "NÍVEL 3"; placeholders
			// with no argument stay in the text.
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}

	/** {@code text} written {@code count} times in a row, e.g. masking a password. */
	public static String repeat(String text, int count) {
		// A negative count gives an empty string instead of the exception String.repeat would
		// throw.
		return text.repeat(Math.max(0, count));
	}

	public static String resolve(String key) {
		if (key == null) return "";
		// Only TXT_ keys are looked up; other keys and missing translations come back unchanged.
		if (key.startsWith("TXT_")) {
			String txt = (String) translations.get(key);
			if (txt != null) return txt;
		}
		return key;
	}

	/** Load gwm/Texts/Texts.xml and pick the column matching {@code lang} (pt = LANG_PORTUGUESE, else English). */
	public static void load(String lang) {
		// Loading a different language first clears both maps, so keys from the previous load do
		// not linger.
		if (lang.equals(currentLang)) return;
		translations.clear();
		rawTexts.clear();
		XmlReader.Element root = new XmlReader().parse(Gdx.files.internal("gwm/Texts/Texts.xml"));
		for (XmlReader.Element ws : root.getChildrenByName("Worksheet")) {
			XmlReader.Element table = ws.getChildByName("Table");
			if (table == null) continue;
			boolean header = true;
			// English defaults to column 1; langCol stays -1 when the wanted language has no
			// column, which makes every translation fall back to English.
			int langCol = -1, enCol = 1;
			for (XmlReader.Element row : table.getChildrenByName("Row")) {
				String[] cells = XmlSheet.parseRow(row);
				if (header) {
					for (int i = 0; i < cells.length; i++) {
						boolean isEn = cells[i].equals("LANG_ENGLISH") || cells[i].equals("LANG_EN");
						if (isEn) enCol = i;
						// Any lang other than "pt" selects the English column, and when several
						// headers match, the rightmost wins.
						if (lang.equals("pt") ? cells[i].equals("LANG_PORTUGUESE") : isEn) langCol = i;
					}
					header = false;
					continue;
				}
				if (cells.length == 0 || !cells[0].startsWith("TXT_")) continue;
				String txt = (langCol >= 0 && langCol < cells.length) ? cells[langCol] : "";
				String enTxt = (enCol < cells.length) ? cells[enCol] : "";
				// A blank or missing cell in the chosen column falls back to English, and both
				// stay empty if English is missing too.
				if (txt.isEmpty()) txt = enTxt;
				// The literal text &#10; in a cell becomes a newline.
				rawTexts.put(cells[0], enTxt.replace("&#10;", "\n"));
				translations.put(cells[0], txt.replace("&#10;", "\n"));
			}
		}
		if (lang.equals("pt")) {
			for (String[] e : PORTUGUESE_TEXTS) {
				translations.put(e[0], e[1]);
			}
		}
		// Set only after a complete load, so a failed parse makes the next call try again.
		currentLang = lang;
	}

	private static final String[][] PORTUGUESE_TEXTS =
		{ { "TXT_YOU_WERE_KILL_BY", "VOCÊ FOI MORTO POR" },
			{ "TXT_BACKBAG", "COSTAS" },
			{ "TXT_BAG", "MOCHILA" },
			{ "TXT_SKATEBOARD", "SKATE" },
			{ "TXT_MUSICBOX", "CAIXA DE SOM" },
			{ "TXT_ROCKGUITAR", "GUITARRA" },
			{ "TXT_CHANGE_POSITION", "MUDAR POSIÇÃO" },
			{"TXT_RESET_DEFAULT", "PADRÃO"},
			{ "TXT_UPGRADE", "MELHORAR" },
			{ "TXT_UPGRADE_REQUIRED", "Para melhorar" },
			{ "TXT_UPGRADE_PATH", "CAMINHO DE MELHORIA" },
			{ "TXT_ALERT_UPGRADE", "Você não tem o necessário para melhorar" },
			{ "TXT_WEAPON_LEVEL", "NÍVEL {0}" },
			{ "TXT_ACHIEVEMENT_UPGRADE_WEAPON", "MELHORAR ARMA" },
			{ "TXT_ACHIEVEMENT_UPGRADE_WEAPON_INFO", "Melhore <1>{0}<0> arma(s)" },
			{ "TXT_ACHIEVEMENT_PURCHASE_CONSUMER", "COMPRAR CONSUMÍVEL" },
			{ "TXT_ACHIEVEMENT_PURCHASE_CONSUMER_INFO", "Compre <1>{0}<0> pacote(s) de kit de vida" },
			{ "TXT_ACHIEVEMENT_PLAY_FREE_MATCH", "JOGAR TODOS CONTRA TODOS" },
			{ "TXT_ACHIEVEMENT_PLAY_FREE_MATCH_INFO", "Complete <1>{0}<0> partida(s) de todos contra todos" },
			{ "TXT_ACHIEVEMENT_PLAY_TEAMDM_MATCH", "JOGAR EM EQUIPE" },
			{ "TXT_ACHIEVEMENT_PLAY_TEAMDM_MATCH_INFO", "Complete <1>{0}<0> partida(s) em equipe" },
			{ "TXT_ACHIEVEMENT_WIN_PVP", "VENCER PARTIDAS" },
			{ "TXT_ACHIEVEMENT_WIN_PVP_INFO", "Vença <1>{0}<0> partida(s) contra jogadores" },
			{ "TXT_ACHIEVEMENT_KILL_BOT_INFO", "Mate <1>{0}<0> bot(s) no treino" },
			{"TXT_CLAIMED", "Recebido"},
			{"TXT_DAILYQUEST", "MISSÕES DIÁRIAS"},
			{ "TXT_WARNING_BOMB_ACTIVATED", "BOMBA ATIVADA" },
			{ "TXT_WARNING_BOMB_DEACTIVATED", "BOMBA DESATIVADA" },
			{ "TXT_NOTIFICATION_LOST_INTERNET", "O seu dispositivo está offline.\nConecte-se à internet para ativar o modo on-line" },
			{ "TXT_QUESTION_ACTIVE_ITEM", "Tem certeza que deseja ativar este item?" },
			{ "TXT_TRANSACTION_HISTORY", "Histórico de Transações" }
		};
}
