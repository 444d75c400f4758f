package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StyleSheetParser.StyleBlock;

/**
 * Map data parsed from a .lv level file and the object templates: static mesh paths, materials,
 * collision data, spawn points, bomb zones and sky/sun settings.
 */
public class MapData {
    public static final String[] mapNames = {"Map01", "Map02", "Map03", "Map04", "Map05", "Map06", "Map07", "Map08", "Map09", "Map10", "Map11" };
    /** Maps that are listed in mapNames but are not playable. */
    public static final String[] excludedMaps = { "Map09" };

    /**
     * True when {@code name} is an entry in {@link #mapNames} that is not excluded.
     */
    public static boolean isPlayableMap(String name) {
        if (name == null) return false;
        // Exclusion is checked first, so a name listed in both arrays is not playable.
        for (String excluded : excludedMaps) if (excluded.equals(name)) return false;
        for (String map : mapNames) if (map.equals(name)) return true;
        return false;
    }

    public final String name;

    /** Static mesh paths */
    public final Array<String> meshes = new Array<>();
    /** Mesh path -> material */
    public final ObjectMap<String, String> materials = new ObjectMap<>();
    /** Mesh path -> collision data value */
    public final ObjectMap<String, Integer> collisionData = new ObjectMap<>();
    /** Spawn points: position + rotation + team */
    public final Array<SpawnPoint> spawnPoints = new Array<>();
    /** Bomb plant zone positions. */
    public final Array<Vector3> bombZones = new Array<>();
    /** Meshes visible only in the "TeamBomb" mode, see {@link #removeHiddenMeshes}. */
    public final Array<String> hiddenMeshes = new Array<>();

    /** Sky dome texture path from the Sky Dome Component. */
    public String skyTexture;
    /** Sun/moon world position from the Sun Moon Component, or null. */
    public Vector3 sunPosition;
    /** Collision mesh path from the "_Col" object template, or null. */
    public String collisionMesh;

    // Well-known objectTemplate names used during parsing
    private static final String ZONE_A_TEMPLATE = "ZoneA";
    private static final String ZONE_B_TEMPLATE = "ZoneB";
    /** Bomb plant zone template. */
    private static final String BOMB_ZONE_TEMPLATE = "BombZone";

    private MapData(String name) {
        this.name = name;
    }
    
    /**
     * Load map data by parsing the .lv file and the object templates.
     */
    public static MapData load(String mapName) {
        MapData mapData = new MapData(mapName);
        
        // Load object templates (cached)
        ObjectMap<String, StyleBlock> templates = getTemplates();
        
        String lvText = Gdx.files.internal("gwm/Level/" + mapName + ".lv").readString("UTF-8");
        Array<StyleBlock> lvBlocks = StyleSheetParser.parse(lvText);
        
        for (StyleBlock lv : lvBlocks) {
            StyleBlock gameObj = lv.findChild("Game object");
            // Blocks without a "Game object" child, or whose template is unknown, are skipped
            // without error.
            if (gameObj == null) continue;
            
            String templateName = gameObj.getPropertyOr("objectTemplate", "");
            StyleBlock template = templates.get(templateName);
            if (template == null) continue;
            
            mapData.processObject(gameObj, templateName, template, templates);
        }
        
        return mapData;
    }
    
    /**
     * Process a single game object from the .lv file.
     */
    private void processObject(StyleBlock gameObj, String templateName, StyleBlock template, ObjectMap<String, StyleBlock> templates) {
        // Spawn points
        StyleBlock spawn = template.findChild("Spawn point component");
        // The checks below run in order and each returns. An object counts only under the first
        // component it matches, such as a spawn point, before any mesh handling.
        if (spawn != null) {
            spawnPoints.add(new SpawnPoint(
                spawn.getInt("teamID1", 0),
                readPosition(gameObj),
                convertRotation(gameObj.getFloat("rotationY", 0))
            ));
            return;
        }

        // Bomb plant zones
        if (template.findChild("Bomb Zone Component") != null || templateName.equals(BOMB_ZONE_TEMPLATE)) {
            // A bomb zone is recognised by either the component or the template name.
            bombZones.add(readPosition(gameObj));
            return;
        }

        // Zone A/B markers
        if (templateName.equals(ZONE_A_TEMPLATE) || templateName.equals(ZONE_B_TEMPLATE)) {
            // With several ZoneA or ZoneB objects, the last one read wins.
            if (templateName.equals(ZONE_A_TEMPLATE)) zoneAPosition = readPosition(gameObj);
            else  zoneBPosition = readPosition(gameObj);
            return;
        }

        // Sky dome
        StyleBlock sky = template.findChild("Sky Dome Component");
        if (sky != null) {
            String tex = sky.getPropertyOr("skyTexture", "");
            // An empty skyTexture keeps any earlier value.
            if (!tex.isEmpty()) skyTexture = tex;
            return;
        }

        // Sun/moon position
        StyleBlock sun = template.findChild("Sun Moon Component");
        if (sun != null) {
            sunPosition = readPosition(gameObj);
            return;
        }

        StyleBlock match = template.findChild("Game Match Visible");

        // PvE-only objects are skipped.
        if (match != null && match.getPropertyOr("mode", "").equals("PvE")) return;

        // Meshes visible only in TeamBomb matches.
        boolean teamBombOnly = match != null && match.getPropertyOr("mode", "").equals("TeamBomb");

        // Mesh + template -> look up mesh path
        String meshFile = template.getProperty("meshFile");
        if (meshFile == null || meshFile.isEmpty()) {
            // Group file: add the meshes of the object templates it references.
            String groupFile = template.getProperty("groupFile");
            if (groupFile == null || groupFile.isEmpty()) return;

            // Group meshes return here, before the "_Col", visible and TeamBomb checks below.
            // Referenced templates without a meshFile are skipped.
            String groupText = AssetPaths.getHandle(groupFile).readString("UTF-8");
            Matcher gm = objectTemplatePattern.matcher(groupText);
            while (gm.find()) {
                StyleBlock groupTemplate = templates.get(gm.group(1));
                String gmesh = groupTemplate == null ? null : groupTemplate.getProperty("meshFile");
                if (gmesh == null || gmesh.isEmpty()) continue;
                addMesh(gmesh, groupTemplate);
            }
            return;
        }

        // "_Col" templates hold the collision mesh.
        if (templateName.endsWith("_Col")) {
            // With several "_Col" objects, the last one read sets the path.
            collisionMesh = AssetPaths.toAssetPath(meshFile);
            return;
        }

        // Invisible objects are skipped.
        if (!gameObj.getPropertyOr("visible", "true").equals("true")) return;

        addMesh(meshFile, template);

        // TeamBomb-only meshes are added like all others but recorded for later removal.
        if (teamBombOnly) hiddenMeshes.add(AssetPaths.toAssetPath(meshFile));
    }
    
    /**
     * Captures the template attribute. For example, <Object template="Rock01" yields Rock01.
     */
    private static final Pattern objectTemplatePattern = Pattern.compile("<Object\\s+template=\"([^\"]+)\"");
    
    /**
     * Register a mesh and take its material and collision data from the given template.
     * Shared by the inline meshFile path and the group-file path.
     */
    private void addMesh(String meshFile, StyleBlock template) {
        String assetPath = AssetPaths.toAssetPath(meshFile);
        meshes.add(assetPath);
        
        // Read material from the Material Override Component
        StyleBlock mat = template.findChild("Material Override Component");
        String materialFile = mat == null ? null : mat.getPropertyOr("material", "");
        if (materialFile != null && !materialFile.isEmpty()) {
            materials.put(assetPath, materialFile);
        }
        
        // Read collision data; alpha-tested and water materials get no collision.
        StyleBlock col = template.findChild("Object Collision Component");
        if (col != null) {
            // Without a material name readMaterial gives "", so the collision data is kept.
            String matName = readMaterial(materialFile);
            boolean skipCollision = matName.equals("AlphaTest")
                    || matName.equals("Water") || matName.equals("WaterSpec");
            if (!skipCollision)
                collisionData.put(assetPath, col.getInt("collisionData", 0));
        }
    }

    /**
     * \w+ stops at the first non-word character, so the captured name has no quotes, dots or
     * spaces.
     */
    private static final Pattern materialPattern = Pattern.compile("Material=\"(\\w+)\"");
    
    /**
     * Read the Material= name from a material file.
     * Returns "" if the file is not found or does not contain a material name.
     */
    private static String readMaterial(String matFile) {
        if (matFile == null || matFile.isEmpty()) return "";
        FileHandle f = AssetPaths.getHandle(matFile);
        if (f == null || !f.exists()) return "";
        String text = f.readString("UTF-8");
        Matcher m = materialPattern.matcher(text);
        return m.find() ? m.group(1) : "";
    }
    
    // ===== Template caching =====
    private static ObjectMap<String, StyleBlock> templateCache;
    
    /**
     * Parsed once and kept for the process. Every caller gets the same map, and a later block with
     * the same name replaces an earlier one.
     */
    private static synchronized ObjectMap<String, StyleBlock> getTemplates() {
        if (templateCache == null) {
            templateCache = new ObjectMap<>();
            String ctText = Gdx.files.internal("gwm/ObjectConfig/ObjectTemplate.css").readString("UTF-8");
            Array<StyleBlock> ctBlocks = StyleSheetParser.parse(ctText);
            for (StyleBlock ct : ctBlocks) {
                templateCache.put(ct.name, ct);
            }
        }
        return templateCache;
    }
    
    /**
     * X is negated and all axes are scaled by 0.01. For example, positionX 1831.772 becomes
     * -18.31772.
     */
    public static Vector3 readPosition(StyleBlock obj) {
        // Game object blocks use flat properties ("positionX 1831.772") not nested blocks
        return new Vector3(
            -obj.getFloat("positionX", 0f),
             obj.getFloat("positionY", 0f),
             obj.getFloat("positionZ", 0f)
        ).scl(0.01f);  // divide by 100
    }
    
    public static float convertRotation(float floatRot) {
        // For example, 0 becomes 180 and 90 stays 90.
        return 180f - floatRot;
    }
    
    // ===== Zone markers (referenced by ZoneA/ZoneB objects) =====
    public Vector3 zoneAPosition;
    public Vector3 zoneBPosition;

    /** Removes the meshes recorded in {@link #hiddenMeshes}. */
    public void removeHiddenMeshes() {
        for (String hidden : hiddenMeshes) {
            // Each recorded entry removes one matching path, compared by equals. The material and
            // collision entries for that path are removed entirely.
            meshes.removeValue(hidden, false);
            materials.remove(hidden);
            collisionData.remove(hidden);
        }
    }

    /** Spawn points for one team. Team 0 returns all points; without points of the team the
     *  team-0 points are used, and without those all points. */
    public Array<SpawnPoint> getSpawnPoints(int team) {
        // Team 0, and the final fallback, return the internal array itself rather than a copy.
        if (team == 0) return spawnPoints;
        Array<SpawnPoint> own = new Array<>();
        for (SpawnPoint sp : spawnPoints) if (sp.team == team) own.add(sp);
        if (!own.isEmpty()) return own;
        for (SpawnPoint sp : spawnPoints) if (sp.team == 0) own.add(sp);
        return own.isEmpty() ? spawnPoints : own;
    }

    public static class SpawnPoint {
        /** Team of the spawn point; 0 = any team. */
        public final int team;
        public final Vector3 position;
        public final float rotation;
        
        SpawnPoint(int team, Vector3 position, float rotation) {
            this.team = team;
            this.position = position;
            this.rotation = rotation;
        }
    }
}
