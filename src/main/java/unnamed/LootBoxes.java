/*
 * Keeps the loot-box catalog as a list of Box objects. The static initializer calls reload, which
 * builds one bare Box per AccountNetwork.BOX_FRAMES entry, with ids 0 onward. load replaces that
 * list with the server's boxes and attaches each prize row to its box. The getters look a box up
 * by id and fall back to AccountNetwork or local defaults when the box or its field is missing.
 * The methods that touch the list directly are synchronized on the class.
 */
package unnamed;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.bravobex.game.net.AccountNetwork;

/* o catalogo das caixas de loot: os dados do AccountNetwork como padrao,
 * trocados pelas caixas e premios do ShopTable que vem do servidor */
public abstract class LootBoxes {

    /**
     * A null frame, name or color tells the getters to use their fallbacks. prizes and
     * prizeChances are filled together in load, so index i of one matches index i of the other.
     */
    public static final class Box {
        String frame, name, color, sprite = "Consumer01";
        public boolean tradable = true;
        public final Array prizes = new Array();
        public final FloatArray prizeChances = new FloatArray();
        public final int id;

        Box(int id) {
            this.id = id;
        }
    }

    /**
     * Indexed by box id for ids 0..2; getColor uses "228eaa" for any other id.
     */
    private static final String[] defaultColors = {"15a835", "228eaa", "d79a00"};
    /**
     * Indexed by rarity 0..5; getRarityColor maps out-of-range values to the first entry.
     */
    private static final String[] rarityColors = {"cecece", "4b69ff", "8847ff", "d32ce6", "eb4b4b", "e4ae39"};
    private static final Array<Box> boxes = new Array<>();

    static {
        reload();
    }

    // reconstroi a tabela padrao (AccountNetwork) e descarta as caixas vindas do servidor
    public static synchronized void reload() {
        boxes.clear();
        for (int i = 0; i < AccountNetwork.BOX_FRAMES.length; i++) {
            boxes.add(new Box(i));
        }
    }

    /**
     * Turns a null array, a short array, or a null or empty entry into null, so a missing server
     * value falls through to the getter defaults.
     */
    private static String valueAt(String[] values, int index) {
        return values == null || index >= values.length || values[index] == null || values[index].isEmpty() ? null : values[index];
    }

    public static synchronized Box findBox(int boxId) {
        for (Box b : boxes) {
            if (b.id == boxId) return b;
        }
        return null;
    }

    /* troca o catalogo pelas caixas e premios do ShopTable */
    public static synchronized void load(AccountNetwork.ShopTable table) {
        // Without box ids the current catalog is left untouched. Otherwise it is cleared and fully
        // rebuilt.
        if (table.boxIds == null) return;
        boxes.clear();
        for (int i = 0; i < table.boxIds.length; i++) {
            Box box = new Box(table.boxIds[i]);
            box.name = valueAt(table.boxNames, i);

            String sprite = valueAt(table.boxSprites, i);
            if (sprite != null) box.sprite = sprite;
            box.frame = valueAt(table.boxFrames, i);
            box.color = valueAt(table.boxColors, i);
            /* sem valor pra caixa em boxTradable, ela fica negociavel */
            box.tradable = table.boxTradable == null || i >= table.boxTradable.length || table.boxTradable[i];
            boxes.add(box);
        }
        // Only rows present in both arrays are read. For example, 5 box references and 3 prizes
        // give 3 rows.
        int n = table.boxPrizeBox == null || table.boxPrizes == null ? 0 : Math.min(table.boxPrizeBox.length, table.boxPrizes.length);
        for (int i = 0; i < n; i++) {
            // A row that names an unknown box or has a null prize is skipped. A missing chance
            // entry is stored as 0 so both arrays stay aligned.
            Box box = findBox(table.boxPrizeBox[i]);
            if (box == null || table.boxPrizes[i] == null) continue;
            box.prizes.add(table.boxPrizes[i]);
            box.prizeChances.add(table.boxPrizeChance != null && i < table.boxPrizeChance.length ? table.boxPrizeChance[i] : 0);
        }
    }

    public static synchronized int indexOf(int boxId) {
        for (int i = 0; i < boxes.size; i++) if (boxes.get(i).id == boxId) return i;
        // An id not in the list yields size plus id; with 3 boxes, id 7 gives 10.
        return boxes.size + boxId;
    }

    public static synchronized Array getBoxes() {
        // Returns a copy of the list, so callers can iterate while load rebuilds the catalog; the
        // Box objects themselves are shared.
        return new Array(boxes);
    }

    public static String getSprite(int boxId) {
        Box box = findBox(boxId);
        return box == null ? "Consumer01" : box.sprite;
    }

    public static String getFrame(int boxId) {
        Box box = findBox(boxId);
        if (box != null && box.frame != null) return box.frame;
        // An id outside BOX_FRAMES falls back to frame 0.
        return AccountNetwork.BOX_FRAMES[boxId >= 0 && boxId < AccountNetwork.BOX_FRAMES.length ? boxId : 0];
    }

    public static String getName(int boxId) {
        Box box = findBox(boxId);
        if (box != null && box.name != null) return box.name;
        // The localized default text is used for ids 0..BOX_TEXTS.length-1; any other id gets
        // "CAIXA" plus the id.
        return boxId >= 0 && boxId < AccountNetwork.BOX_TEXTS.length ? Texts.resolve(AccountNetwork.BOX_TEXTS[boxId]) : "CAIXA " + boxId;
    }

    public static String getColor(int boxId) {
        Box box = findBox(boxId);
        if (box != null && box.color != null) return box.color;
        return boxId >= 0 && boxId < defaultColors.length ? defaultColors[boxId] : "228eaa";
    }

    /* caixa fora do catalogo atual conta como negociavel */
    public static boolean isTradable(int boxId) {
        Box box = findBox(boxId);
        return box == null || box.tradable;
    }

    public static String getRarityColor(int rarity) {
        return rarity < 0 || rarity >= rarityColors.length ? rarityColors[0] : rarityColors[rarity];
    }

    public static String getRarityName(int rarity) {
        // Only rarities 1..5 have names. Rarity 0 and anything else return an empty string,
        // although getRarityColor still gives rarity 0 a color.
        switch (rarity) {
            case 1:
                return Localizer.localize("COMUM", "COMMON");
            case 2:
                return Localizer.localize("RARO", "RARE");
            case 3:
                return Localizer.localize("ÉPICO", "EPIC");
            case 4:
                return Localizer.localize("LENDÁRIO", "LEGENDARY");
            case 5:
                return Localizer.localize("ESPECIAL", "SPECIAL");
            default:
                return "";
        }
    }
}
