package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NavMeshes {

    /**
     * Pulls the NavMesh path from the map's Config xml with a regex, without parsing the XML.
     */
    private static final Pattern navMeshPattern = Pattern.compile("name=\"NavMesh\"\\s+value=\"([^\"]+)\"");

    /**
     * Both caches are keyed by map name. A map without a navmesh is never stored, so each forMap
     * call for it checks the files again.
     */
    private static final ObjectMap cache = new ObjectMap();
    private static final ObjectMap shootCache = new ObjectMap();

    /* o NavMesh dos bots */
    public final NavMeshPathFinder navMesh;

    /* a malha de colisao do mapa */
    public final TriangleBvh collisionMesh;

    /* o que o tiro bate: as malhas de colisao extras do mapa, ou a colisao
       se o mapa nao cadastra nenhuma */
    public final TriangleBvh shootMesh;

    private NavMeshes(NavMeshPathFinder navMesh, TriangleBvh collisionMesh, TriangleBvh shootMesh) {
        this.navMesh = navMesh;
        this.collisionMesh = collisionMesh;
        this.shootMesh = shootMesh;
    }

    /* caminho do NavMesh cadastrado no Config xml do mapa, ou null se o mapa nao tem */
    public static String navMeshPath(String mapName) {
        FileHandle config = Gdx.files.internal("gwm/Level/" + mapName + "Config.xml");
        if (!config.exists()) return null;

        Matcher m = navMeshPattern.matcher(config.readString("UTF-8"));
        if (m.find()) return AssetPaths.toAssetPath(m.group(1));
        return null;
    }

    /* le as malhas do mapa e monta o NavMesh, a colisao e a malha de tiro,
       com cache. null = sem NavMesh, e ai o bot fica parado */
    public static synchronized NavMeshes forMap(MapData map) {
        NavMeshes cached = (NavMeshes) cache.get(map.name);
        if (cached != null) return cached;

        long t0 = System.nanoTime();
        FileHandle navAsset = null;
        String navPath = navMeshPath(map.name);
        if (navPath != null) navAsset = Gdx.files.internal(navPath);
        // A missing Config entry and a missing asset file are handled the same way.
        if (navAsset == null || !navAsset.exists()) {
            Gdx.app.error("BotWorld", map.name + ": sem navmesh, bots ficam parados");
            return null;
        }

        // Without an explicit collision mesh, the map's first mesh is used.
        String collisionPath = map.collisionMesh != null ? map.collisionMesh : map.meshes.first();
        NavMeshPathFinder nav = new NavMeshPathFinder(GlbModel.load(navAsset));
        TriangleBvh collision = new TriangleBvh(GlbModel.load(Gdx.files.internal(collisionPath)));
        NavMeshes result = new NavMeshes(nav, collision, buildShootMesh(map, collision));
        cache.put(map.name, result);
        // Elapsed time is printed in ms, from nanoTime divided by 1,000,000.
        Gdx.app.log("BotWorld", map.name + ": navmesh " + nav.polyCount + " poligonos, colisao "
            + collision.getTriangleCount() + " triangulos, tiros " + result.shootMesh.getTriangleCount()
            + " triangulos (" + (System.nanoTime() - t0) / 1000000 + " ms)");
        return result;
    }

    /* a malha que o tiro bate: junta toda malha de colisao que o mapa cadastra
       num BVH so. sem nenhuma, cai na colisao mesmo */
    static TriangleBvh buildShootMesh(MapData map, TriangleBvh collision) {
        // The triangles of every registered collision mesh are concatenated into one array, and
        // one BVH is built over all of them.
        FloatArray tris = new FloatArray();
        for (String path : map.collisionData.keys()) {
            tris.addAll(GlbModel.load(Gdx.files.internal(path)).toTriangleVertices());
        }
        if (tris.size == 0) return collision;
        return new TriangleBvh(tris.toArray());
    }

    /* a malha de tiro, tambem pros mapas que nao entram no cache principal
       (sem navmesh), cacheada separado */
    public static synchronized TriangleBvh shootMeshFor(MapData map) {
        NavMeshes cached = (NavMeshes) cache.get(map.name);
        // Checks the main cache first, so a map loaded by forMap reuses that shoot mesh instead of
        // building a second one.
        if (cached != null) return cached.shootMesh;

        TriangleBvh cachedShoot = (TriangleBvh) shootCache.get(map.name);
        if (cachedShoot != null) return cachedShoot;

        /* a colisao do mapa so e montada quando ele nao cadastra malha de
           colisao: senao o buildShootMesh nem usa ela */
        TriangleBvh collision;
        if (map.collisionData.size == 0) {
            String collisionPath = map.collisionMesh != null ? map.collisionMesh : map.meshes.first();
            collision = new TriangleBvh(GlbModel.load(Gdx.files.internal(collisionPath)));
        } else {
            collision = null;
        }

        TriangleBvh shoot = buildShootMesh(map, collision);
        shootCache.put(map.name, shoot);
        return shoot;
    }
}
