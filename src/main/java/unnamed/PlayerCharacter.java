/*
 * Holds the catalog of playable characters. loadCharacters reads CharacterConfig.xml once into a
 * shared list, keeps an unmodded copy, then layers mod characters and numeric overrides on top.
 * applyMods either swaps a catalog entry for a mod version with the same onlineId or appends a new
 * character that buildFromMod derives from a catalog base. applyOverrides recomputes hp, speeds
 * and bonuses from defaults captured on its first pass, so setOverrides can be called again at any
 * time. findById and findBase both go through loadCharacters, and findBase searches only the
 * unmodded copy.
 */
package unnamed;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlayerCharacter {

    public int onlineId;
    public String name;
    public String thirdPersonModel;
    public String firstPersonModel;
    public boolean shopVisible;
    public int coin;
    public int cash;
    public int hp = 100;
    // preco completo (quando tem duracao)
    public Suspension price = new Suspension();
    public float moveSpeed = 0.5f; 
    public float crouchSpeed = 0.15f;
    public String thirdPersonAnim;
    public String thirdPersonAnimHint;
    public String firstPersonAnim;
    public String firstPersonAnimHint;
    public String sprite;
    public String frame;
    public int bonusExp, bonusCoin;
    public boolean female;
    public String note;

    /**
     * The effective list of catalog entries plus mod characters; it is built once and then reused.
     */
    private static Array<PlayerCharacter> characters;
    /**
     * Holds catalog rows only and is copied before applyMods runs, so entries that mods replace or
     * add never appear here.
     */
    private static Array<PlayerCharacter> baseCharacters;
    /** valores efetivos pelo onlineId (null = defaults locais). */
    private static Map<Integer, float[]> overrides;
    /** campos "originais" do catalogo (XML + mods), pra overrides pisarem sempre a partir do mesmo ponto. */
    private boolean defaultsCaptured;
    private int defaultHp;
    private int defaultBonusExp;
    private int defaultBonusCoin;
    private float defaultMoveSpeed;
    private float defaultCrouchSpeed;

    /**
     * Synchronized lazy build: every later call returns the same list, so the config sheet and the
     * mods are read only once.
     */
    public static synchronized Array<PlayerCharacter> loadCharacters() {
        if (characters != null) return characters;
        characters = new Array<PlayerCharacter>();

        XmlSheet cfg = XmlSheet.load(Gdx.files.internal("gwm/Config/CharacterConfig.xml"));

        for (String[] row : cfg.rows) {
            String folder = cfg.cell(row, "Folder");
            // Rows with no Folder, and rows whose folder starts with Bot or Drone, are skipped.
            if (folder.isEmpty() || folder.startsWith("Bot") || folder.startsWith("Drone")) continue;

            PlayerCharacter d = new PlayerCharacter();
            d.onlineId = (int) cfg.cellFloat(row, "OnlineID", 0);
            d.name = cfg.cell(row, "Name");
            d.shopVisible = "true".equals(cfg.cell(row, "ShopVisible"));
            // Each model path joins a fixed root, the folder and the sheet's file name, with .dae
            // swapped for .glb.
            d.thirdPersonModel = "gwm/3D/Character/TP/" + folder + "/"
                + cfg.cell(row, "ThirdPersion").replace(".dae", ".glb");
            d.firstPersonModel = "gwm/3D/Character/FP/" + folder + "/"
                + cfg.cell(row, "FirstPersion").replace(".dae", ".glb");
            d.hp = (int) cfg.cellFloat(row, "HP", 100);
            d.moveSpeed = cfg.cellFloat(row, "MoveSpeed", d.moveSpeed);
            d.crouchSpeed = cfg.cellFloat(row, "CrouchSpeed", d.crouchSpeed);
            d.thirdPersonAnim = cfg.cell(row, "ThirdPersionAnim");
            d.thirdPersonAnimHint = cfg.cell(row, "AnimationHint");
            // female comes only from the folder prefix.
            d.female = folder.startsWith("Female");
            d.firstPersonAnim = cfg.cell(row, "FirstPersionAnim");
            d.firstPersonAnimHint = cfg.cell(row, "FPAnimationHint");
            d.sprite = cfg.cell(row, "Sprite");
            d.frame = cfg.cell(row, "Frame");
            d.coin = (int) cfg.cellFloat(row, "Coin", 0);
            d.cash = (int) cfg.cellFloat(row, "Cash", 0);
            d.price = Suspension.create(d.coin, d.cash);
            d.bonusExp = (int) cfg.cellFloat(row, "BonusEXP", 0);
            d.bonusCoin = (int) cfg.cellFloat(row, "BonusCOIN", 0);

            characters.add(d);
        }

        // Copied before mods run, so findBase and new mod characters see catalog entries only.
        baseCharacters = new Array<PlayerCharacter>(characters);
        applyMods();
        applyOverrides();
        return characters;
    }

    /** aplica alteracoes e personagens novos dos mods em cima do catalogo. roda uma vez, no load. */
    private static void applyMods() {
        // Ids already in use, so a new mod character cannot reuse a catalog id or an id added by
        // an earlier mod.
        Set<Integer> takenIds = new HashSet<Integer>();
        for (PlayerCharacter d : characters) takenIds.add(d.onlineId);

        for (ModDefinition mod : ModLoader.loadMods()) {
            for (ModDefinition.Character modCharacter : mod.characters) {
                if (modCharacter.replace) {
                    int slot = -1;
                    // If several entries share the id, the last one is the one replaced.
                    for (int i = 0; i < characters.size; i++) {
                        if (characters.get(i).onlineId == modCharacter.base) slot = i;
                    }
                    PlayerCharacter base = findBase(modCharacter.base);
                    // A replacement needs a live slot, a catalog entry with that id and a
                    // non-empty name.
                    if (slot < 0 || base == null || modCharacter.name.isEmpty()) {
                        Gdx.app.error("Mods", "alteracao de " + modCharacter.name + " (mod " + mod.name
                            + ") ignorada: original " + modCharacter.base + " nao existe");
                        continue;
                    }
                    characters.set(slot, buildFromMod(base, modCharacter, mod));
                } else {
                    PlayerCharacter base = null;
                    // New characters can derive only from catalog entries, never from other mod
                    // characters.
                    for (PlayerCharacter b : baseCharacters) {
                        if (b.onlineId == modCharacter.base) base = b;
                    }
                    if (base == null || takenIds.contains(modCharacter.id) || modCharacter.name.isEmpty()) {
                        Gdx.app.error("Mods", "personagem " + modCharacter.name + " (mod " + mod.name
                            + ") ignorado: base ou id invalido");
                        continue;
                    }
                    takenIds.add(modCharacter.id);
                    characters.add(buildFromMod(base, modCharacter, mod));
                }
            }
        }
    }

    /** aplica overrides; campo sem valor cai pro default do catalogo. */
    private static void applyOverrides() {
        for (PlayerCharacter d : characters) {
            // Defaults are captured once, after mods, so every override pass starts from the
            // modded catalog values.
            if (!d.defaultsCaptured) {
                d.defaultsCaptured = true;
                d.defaultHp = d.hp;
                d.defaultMoveSpeed = d.moveSpeed;
                d.defaultCrouchSpeed = d.crouchSpeed;
                d.defaultBonusExp = d.bonusExp;
                d.defaultBonusCoin = d.bonusCoin;
            }
            float[] o = overrides == null ? null : overrides.get(d.onlineId);
            // Indices 0 to 4 are hp, moveSpeed, crouchSpeed, bonusExp and bonusCoin, and a
            // negative entry keeps the default. Example: {150, -1, -1, 10, -1} gives hp 150 and
            // bonusExp 10, with the rest at their defaults.
            d.hp = o != null && o[0] >= 0 ? Math.round(o[0]) : d.defaultHp;
            d.moveSpeed = o != null && o[1] >= 0 ? o[1] : d.defaultMoveSpeed;
            d.crouchSpeed = o != null && o[2] >= 0 ? o[2] : d.defaultCrouchSpeed;
            d.bonusExp = o != null && o[3] >= 0 ? Math.round(o[3]) : d.defaultBonusExp;
            d.bonusCoin = o != null && o[4] >= 0 ? Math.round(o[4]) : d.defaultBonusCoin;
        }
    }

    /** overrides por onlineId; campo negativo = sem valor. */
    public static synchronized void setOverrides(java.util.Map<Integer, float[]> value) {
        // Only the map is copied, not the arrays inside it; before loading, the overrides wait for
        // loadCharacters to apply them.
        overrides = value == null ? null : new HashMap<Integer, float[]>(value);
        if (characters != null) applyOverrides();
    }

    /**
     * An unknown id falls back to the first character rather than returning null.
     */
    public static PlayerCharacter findById(int id) {
        for (PlayerCharacter d : loadCharacters()) {
            if (d.onlineId == id) return d;
        }
        return loadCharacters().first();
    }

    /** personagem de mod, derivado de um do catalogo. */
    public static PlayerCharacter buildFromMod(PlayerCharacter base, ModDefinition.Character a, ModDefinition mod) {
        PlayerCharacter d = new PlayerCharacter();
        // A replacement keeps the catalog id so it takes that character's place; a new character
        // uses its own id.
        d.onlineId = a.replace ? base.onlineId : a.id;
        d.name = a.name;
        d.thirdPersonModel = a.thirdPersonModel != null ? mod.modPath(a.thirdPersonModel) : base.thirdPersonModel;
        d.firstPersonModel = a.firstPersonModel != null ? mod.modPath(a.firstPersonModel) : base.firstPersonModel;
        // Links each resulting model path to the base's path; when the mod gives no model, the two
        // paths are the same.
        SkeletonData.registerPathOverride(d.thirdPersonModel, base.thirdPersonModel);
        SkeletonData.registerPathOverride(d.firstPersonModel, base.firstPersonModel);
        // Health counts only when positive, while speeds and bonuses accept 0 and treat only a
        // negative value as "inherit".
        d.hp = a.health > 0 ? a.health : base.hp;
        d.female = base.female;
        d.moveSpeed = a.moveSpeed >= 0 ? a.moveSpeed : base.moveSpeed;
        d.crouchSpeed = a.crouchSpeed >= 0 ? a.crouchSpeed : base.crouchSpeed;
        d.thirdPersonAnim = base.thirdPersonAnim;
        d.thirdPersonAnimHint = base.thirdPersonAnimHint;
        d.firstPersonAnim = base.firstPersonAnim;
        d.firstPersonAnimHint = base.firstPersonAnimHint;
        d.sprite = base.sprite;
        d.frame = base.frame;

        // icone propria do personagem de mod, como PNG via png:
        if (a.icon != null && !a.icon.isEmpty() && assetExists(mod.modPath(a.icon))) {
            d.sprite = "png:" + mod.modPath(a.icon);
            d.frame = "icon";
        }

        // alteracao sem preco proprio herda preco e visibilidade do base
        if (a.replace && !a.priceSet) {
            d.coin = base.coin;
            d.cash = base.cash;
            d.price = base.price;
            d.shopVisible = base.shopVisible;
        } else {
            d.coin = a.coin;
            d.cash = a.cash;
            // With rentDays, the price is one timed entry for that many days; otherwise
            // Suspension.create builds it from coin and cash.
            if (a.rentDays > 0) {
                d.price = new Suspension();
                d.price.add(a.rentDays, a.coin, a.cash);
            } else {
                d.price = Suspension.create(a.coin, a.cash);
            }
            d.shopVisible = a.shop;
        }
        // A blank note becomes null.
        d.note = a.shopNote == null || a.shopNote.trim().isEmpty() ? null : a.shopNote.trim();
        d.bonusExp = a.bonusExp >= 0 ? a.bonusExp : base.bonusExp;
        d.bonusCoin = a.bonusCoin >= 0 ? a.bonusCoin : base.bonusCoin;
        return d;
    }

    /** valida icone de personagem; seguro sem Gdx.files. */
    static boolean assetExists(String path) {
        if (path == null) return false;
        try {
            Files files = Gdx.files;
            // When Gdx.files is null, or when the lookup throws, the method reports true, so the
            // icon is accepted without a check.
            return files == null || files.internal(path).exists();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** catalogo original, sem mods. */
    public static synchronized PlayerCharacter findBase(int id) {
        // Makes sure baseCharacters exists. Unlike findById, this returns null when the id is not
        // in the catalog.
        loadCharacters();
        for (PlayerCharacter d : baseCharacters) {
            if (d.onlineId == id) return d;
        }
        return null;
    }
}
