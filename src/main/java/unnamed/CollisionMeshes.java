/*
 * Rewrites flat collision triangle lists for meshes matched by path suffix. Triangles lying wholly
 * inside a box at the box's height are dropped, and when a box has a footprint they are replaced
 * by one flat quad. Triangles are read as runs of nine floats: three vertices of x, z, height.
 * hasCollision gates clipTriangles, so a null or unmatched path gets the input array itself back.
 */
package unnamed;

import com.badlogic.gdx.utils.FloatArray;

public abstract class CollisionMeshes {
    public static float[] clipTriangles (String path, float[] triangles) {
        if (!hasCollision(path)) return triangles;
        // Backslashes become slashes so paths written with either separator match a box path by
        // suffix.
        String key = path.replace('\\', '/');
        FloatArray out = new FloatArray(triangles.length);
        boolean[] replaced = new boolean[boxes.length];
        // Steps by whole triangles; any trailing floats short of nine are not copied to the
        // output.
        for (int i = 0; i + 8 < triangles.length; i += 9) {
            boolean removed = false;
            for (int b = 0; b < boxes.length && !removed; b++) {
                CollisionBox box = boxes[b];
                if (key.endsWith(box.path) && triangleInBox(box, triangles, i)) {
                    removed = true;
                    replaced[b] = true;
                }
            }
            if (!removed) out.addAll(triangles, i, 9);
        }
        for (int b = 0; b < boxes.length; b++) {
            CollisionBox box = boxes[b];
            if (replaced[b] && box.footprint != null) {
                // replaces the removed triangles with a flat quad spanning the footprint's x range
                float x0 = box.footprint[0], x1 = box.footprint[1];
                // With the single box below, the quad spans z from 4.42 to 8.39 at height
                // -18.12352, inset 0.01 from the box edges.
                float z0 = box.minZ + 0.01f, z1 = box.maxZ - 0.01f, h = box.height;
                out.addAll(x1, z1, h, x1, z0, h, x0, z0, h);
                out.addAll(x0, z0, h, x0, z1, h, x1, z1, h);
            }
        }
        return out.toArray();
    }

    public static boolean hasCollision (String path) {
        if (path == null) return false;
        String key = path.replace('\\', '/');
        for (CollisionBox box : boxes) if (key.endsWith(box.path)) return true;
        return false;
    }

    private static boolean triangleInBox (CollisionBox box, float[] vertices, int offset) {
        for (int i = 0; i < 9; i += 3) {
            float x = vertices[offset + i];
            float z = vertices[offset + i + 1];
            // A vertex counts as inside when its height is within 0.01 of the box height and x, z
            // lie in the closed box ranges; one vertex outside keeps the triangle.
            if (Math.abs(vertices[offset + i + 2] - box.height) > 0.01f ||
                x < box.minX || x > box.maxX || z < box.minZ || z > box.maxZ) return false;
        }
        return true;
    }

    private static final class CollisionBox {
        final String path;
        final float height, minX, maxX, minZ, maxZ;
        final float[] footprint;

        CollisionBox (String path, float height, float minX, float maxX, float minZ, float maxZ, float[] footprint) {
            this.path = path;
            this.height = height;
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.footprint = footprint;
        }
    }

    private static final CollisionBox[] boxes = {
        new CollisionBox("Map10/Map10_Col.glb", -18.12352f, -10.62f, -3.05f, 4.41f, 8.4f, new float[]{-10.613495f, -7.67f})
    };
}
