package com.bravobex.game.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectMap;

import unnamed.CollisionMesh;
import unnamed.TriangleBvh;
import unnamed.GlbModel;
import unnamed.MapData;
import unnamed.EdgeGeometryBuilder;

/**
 * Geometria da fase para o servidor testar onde o jogador pode estar:
 * chão logo abaixo, parede no caminho e tempo no ar longe do chão.
 */
public final class MoveCheck {

    /** Quanto abaixo do início do voo o jogador tem de estar para não contar como voo. */
    public static final float AIR_DROP = 1f;

    /** Tempo máximo no ar longe do chão, em segundos (ver Air). */
    public static final float AIR_TIME = 1f;

    /** Altura acima dos pés de onde {@link #wall} dispara o raio. */
    public static final float CHEST = 1.1f;

    /**
     * Matches the probe reach in nearGround: 1.5 from 0.3 above the feet, so 1.2 below the feet.
     */
    public static final float GROUND_RAY = 1.2f;

    /** Anéis da sondagem de chão ao redor do jogador, afastamento em metros. */
    private static final float[] RING = {0.18f, 0.39f};
    /**
     * Eight unit directions 45 degrees apart. For example, i = 2 gives (0, 1). With two rings,
     * nearGround casts up to 17 rays.
     */
    private static final float[] DIR_X = new float[8];
    private static final float[] DIR_Z = new float[8];

    static {
        for (int i = 0; i < 8; i++) {
            DIR_X[i] = (float) Math.cos(i * Math.PI / 4);
            DIR_Z[i] = (float) Math.sin(i * Math.PI / 4);
        }
    }

    private static final ObjectMap<String, MoveCheck> cache = new ObjectMap<>();

    public final TriangleBvh mesh;

    public MoveCheck(float[] soup) {
        mesh = new TriangleBvh(soup);
    }

    /**
     * A geometria da fase, construída uma vez e cacheada pelo nome.
     * Nula sem malha de colisão.
     */
    public static synchronized MoveCheck forLevel(MapData level) {
        if (level == null || level.collisionMesh == null) return null;
        // Keyed by level name only. Two levels with the same name share the first geometry built.
        MoveCheck cached = cache.get(level.name);
        if (cached != null) return cached;
        float[] collision = GlbModel.load(Gdx.files.internal(level.collisionMesh)).toTriangleVertices();
        MoveCheck built = new MoveCheck(walkSoup(collision, CollisionMesh.loadCollisionVertices(level)));
        cache.put(level.name, built);
        return built;
    }

    /** Colisão, triângulos filtrados e o que a malha de navegação gera, numa sopa só. */
    public static float[] walkSoup(float[] collision, float[] visual) {
        // Order matters. The navigation mesh is built from the collision and filtered triangles,
        // then its ramps and vertices are appended.
        FloatArray all = new FloatArray(collision);
        all.addAll(CollisionMesh.filterTriangles(collision, visual));
        EdgeGeometryBuilder.EdgeGeometry built = EdgeGeometryBuilder.build(all.toArray());
        all.addAll(built.ramps);
        all.addAll(built.vertices);
        return all.toArray();
    }

    /** Tem chão a menos de 1.5 abaixo da sonda, no ponto ou em algum anel ao redor? */
    public boolean nearGround(float x, float y, float z) {
        float from = y + 0.3f; // a sonda começa um pouco acima dos pés
        // The ray is 1.5 long. With y = 10 the probe starts at 10.3, so a hit counts only if the
        // ground is above 8.8.
        if (mesh.raycast(x, from, z, 0, -1, 0, 1.5f) < 1.5f) return true;
        for (float radius : RING)
            for (int i = 0; i < 8; i++)
                if (mesh.raycast(x + DIR_X[i] * radius, from, z + DIR_Z[i] * radius, 0, -1, 0,
                        1.5f) < 1.5f)
                    return true;
        return false;
    }

    /**
     * Há parede entre a posição antiga e a nova, na altura do peito?
     * Movimento horizontal desprezível nunca conta como parede.
     */
    public boolean wall(float fx, float fy, float fz, float tx, float ty, float tz) {
        float dx = tx - fx, dz = tz - fz;
        // Squared distance, so moves under 1 mm horizontally are not tested.
        if (dx * dx + dz * dz < 1e-6f) return false;
        // Cast at chest height on both ends, so floor and low steps do not block.
        return !mesh.isSegmentClearCulled(fx, fy + CHEST, fz, tx, ty + CHEST, tz, true);
    }

    /** Estado de queda livre olhado de fora, entrada por entrada. */
    public static final class Air {
        public float groundX;
        public float groundY;
        public float groundZ;
        public boolean hasGround;
        public float startY;
        public float since = -1;

        /**
         * Keeps the last ground position. Only hasGround says whether it still counts.
         */
        public void reset() { since = -1; hasGround = false; }

        /** Como a outra, com o motor sem afirmar que está no ar. */
        public boolean update(MoveCheck check, float seconds, float x, float y, float z) {
            return update(check, seconds, x, y, z, false);
        }

        /**
         * Verdadeiro quando o jogador está há mais de {@link #AIR_TIME} longe do chão
         * sem ter descido {@link #AIR_DROP} abaixo de onde isso começou.
         *
         * @param airborne o motor diz que está no ar: não sonda e zera o cronômetro.
         */
        public boolean update(MoveCheck check, float seconds, float x, float y, float z, boolean airborne) {
            // Clears the timer, so air time starts over after the engine stops reporting airborne.
            if (airborne) { since = -1; return false; }
            if (check.nearGround(x, y, z)) {
                since = -1;
                groundX = x; groundY = y; groundZ = z;
                hasGround = true;
                return false;
            }
            // Primeira entrada longe do chão: começa a contar daqui.
            if (since < 0) {
                since = seconds;
                startY = y;
                return false;
            }
            // Worked example: the timer starts at 5.0 with y = 20. At 6.2 with y = 19.5, 1.2 > 1
            // and 19.5 > 19, so the result is true. With y = 18.5 the player fell more than
            // AIR_DROP, so it is false.
            return seconds - since > AIR_TIME && y > startY - AIR_DROP;
        }
    }
}
