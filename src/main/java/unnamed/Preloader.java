package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectSet;


/**
 * Pré-carrega aos poucos as cenas do mapa atual e reúne os modelos do equipamento do jogador.
 */
public abstract class Preloader {

    /**
     * Mapa cuja lista de cenas foi resolvida; muda quando o jogador passa para outro mapa.
     */
    private static String currentMap;
    private static Array<String> assetQueue;
    private static int queueIndex;

    /**
     * The path goes into seen before the existence check, so each path is checked once, even when
     * its file is missing.
     */
    private static void addIfExists(Array<String> table, ObjectSet<String> seen, String source) {
        if (source == null) return;
        if (seen.add(source) && Gdx.files.internal(source).exists()) {
            table.add(source);
        }
    }

    private static void addAssets(Array<String> table, ObjectSet<String> seen, Weapon weapon) {
        if (weapon == null) return;
        addIfExists(table, seen, weapon.model);
        addIfExists(table, seen, weapon.magModel);
        addIfExists(table, seen, weapon.scopeModel);
        addIfExists(table, seen, weapon.partModel);
    }

    /**
     * Carrega a próxima cena ainda não carregada da lista do mapa. Devolve {@code true} quando o mapa já está totalmente preparado.
     */
    public static boolean preloadMap(String mapName) {
        if (mapName == null) return true;
        // A new map name rebuilds the queue. If loading fails, the queue stays empty, the call
        // returns true, and the same name is not retried.
        if (!mapName.equals(currentMap)) {
            currentMap = mapName;
            queueIndex = 0;
            assetQueue = new Array<String>();
            try {
                MapData data = MapData.load(mapName);
                ObjectSet<String> seen = new ObjectSet<String>();
                addIfExists(assetQueue, seen, data.collisionMesh);
                for (String path : data.meshes) addIfExists(assetQueue, seen, path);
            } catch (RuntimeException missingAssets) {
                Gdx.app.error("Preloader", "mapa " + mapName + ": " + missingAssets.getMessage());
            }
        }
        // Scenes already cached are skipped at no cost. At most one loadScene runs per call.
        while (queueIndex < assetQueue.size) {
            String sceneFile = assetQueue.get(queueIndex++);
            if (!SceneCache.isLoaded(sceneFile)) {
                SceneCache.loadScene(sceneFile);
                // Um modelo por chamada.
                return queueIndex >= assetQueue.size;
            }
        }
        return true;
    }

    /**
     * The result is free of duplicates. Order: own character, weapons, equipped gear, then every
     * character's third-person model.
     */
    public static Array<String> collectAssets() {
        Array<String> result = new Array<>();
        ObjectSet<String> seen = new ObjectSet<>();

        // Modelos do personagem atual
        PlayerCharacter playerChar = PlayerCharacter.findById(PlayerProfile.character);
        if (playerChar != null) {
            addIfExists(result, seen, playerChar.thirdPersonModel);
            addIfExists(result, seen, playerChar.firstPersonModel);
        }

        // Armas do arsenal atual
        addAssets(result, seen, PlayerProfile.getPrimaryWeapon());
        addAssets(result, seen, Weapon.getByName(PlayerProfile.secondaryWeapon));
        addAssets(result, seen, Weapon.findMelee(PlayerProfile.meleeWeapon));
        addAssets(result, seen, Weapon.getGrenade());
        addAssets(result, seen, Weapon.getBomb());

        // Itens de consumo equipados
        for (String itemName : PlayerProfile.equippedGear) {
            ConsumerItem item = ConsumerItem.findByName(itemName);
            if (item != null) addIfExists(result, seen, item.modelPath);
        }

        // Modelos em terceira pessoa de todos os personagens
        for (PlayerCharacter character : PlayerCharacter.loadCharacters()) {
            addIfExists(result, seen, character.thirdPersonModel);
        }

        return result;
    }
}
