package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

/** Lists the active mods: those named in the bundled index file, followed by {@link #extraMods}, where an extra mod replaces every entry with the same id. The result is computed once and cached. */
public abstract class ModLoader {
    private static Array<ModDefinition> cachedMods;

    /** Additional mods added at runtime. They are merged in after the bundled mods. */
    public static final Array extraMods = new Array();

    /**
     * The first call fixes the result: later changes to extraMods are not seen, and every caller
     * gets this same cached Array.
     */
    public static synchronized Array<ModDefinition> loadMods() {
        if (cachedMods != null)
            return cachedMods;
        Array<ModDefinition> mods = new Array<>();
        FileHandle index = Gdx.files.internal("gwm/mods/index.txt");
        if (index.exists()) {
            // Each non-blank line not starting with # names a mod folder, and that name becomes
            // the mod's id, overriding any id from mod.json.
            for (String line : index.readString("UTF-8").split("\\r?\\n")) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                FileHandle json = Gdx.files.internal("gwm/mods/" + line + "/mod.json");
                // A folder without mod.json is skipped silently, and one that fails to parse is
                // logged and skipped.
                if (!json.exists()) {
                    continue;
                }
                try {
                    ModDefinition mod = ModDefinition.load(json);
                    mod.modId = line;
                    mods.add(mod);
                } catch (RuntimeException e) {
                    Gdx.app.error("Mods", "mod " + line + " ilegivel: " + e);
                }
            }
        }
        // When two extras share an id, the later one replaces the earlier one in the earlier one's
        // position.
        for (Object extra : extraMods) {
            ModDefinition mod = (ModDefinition) extra;
            boolean duplicate = false;
            for (Object existing : mods)
                duplicate |= ((ModDefinition) existing).modId.equals(mod.modId);
            if (!duplicate) {
                mods.add(mod);
                continue;
            }
            for (int i = 0; i < mods.size; i++)
                if (mods.get(i).modId.equals(mod.modId))
                    mods.set(i, mod);
        }
        cachedMods = mods;
        return mods;
    }
}
