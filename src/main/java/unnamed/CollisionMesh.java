package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.physics.bullet.collision.btBvhTriangleMeshShape;
import com.badlogic.gdx.physics.bullet.collision.btTriangleMesh;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;

/** A map's collision as a triangle mesh, built from the level model's triangles, the walkable part of
 *  an optional navmesh, and the ramps derived from them. */
public class CollisionMesh implements Disposable {
    public final btBvhTriangleMeshShape shape;
    public final btTriangleMesh rawTriangles = new btTriangleMesh(true, false);
    /** Every added triangle's plane (normal.xyz, dist). */
    public final FloatArray planes = new FloatArray();
    public final BoundingBox bounds = new BoundingBox().inf();
    public int triangleCount, rampTriangleCount, filteredCount;
    public btBvhTriangleMeshShape filteredShape;

    private final FloatArray positions = new FloatArray();
    private final Vector3 edgeA = new Vector3(), edgeB = new Vector3(), normal = new Vector3();
    private btTriangleMesh triangleMesh;

    private static final float LAND_PROBE = 0.3f;

    /**
     * The order matters: solid triangles go in first so addFiltered tests navmesh coverage against
     * them, the edge geometry builder then sees solid plus accepted navmesh triangles, and shape is
     * built only after the ramps are added.
     */
    public CollisionMesh(Model solid, float[] navMesh, String mapName) {
        solid.calculateTransforms();
        FloatArray collected = new FloatArray();
        for (Node node : solid.nodes) collectNode(node, collected);
        addTriangles(CollisionMeshes.clipTriangles(mapName, collected.toArray()), false);
        addFiltered(navMesh);
        EdgeGeometryBuilder.EdgeGeometry edges = EdgeGeometryBuilder.build(positions.toArray());
        addTriangles(edges.ramps, false);
        shape = new btBvhTriangleMeshShape(rawTriangles, true);
        buildFilteredShape(edges);
    }

    private void addTriangle(Vector3 a, Vector3 b, Vector3 c) {
        rawTriangles.addTriangle(a, b, c, false);
        normal.set(edgeA.set(b).sub(a)).crs(edgeB.set(c).sub(a)).nor();
        planes.addAll(normal.x, normal.y, normal.z, normal.dot(a));
        bounds.ext(a).ext(b).ext(c);
        positions.addAll(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z);
        // Incremented once per triangle.
        triangleCount++;
    }

    /** Adds the walkable navmesh triangles that are not already covered by the solid geometry. */
    private void addFiltered(float[] navMesh) {
        if (navMesh == null) return;
        // Coverage is tested only against triangles added so far, i.e. the clipped solid geometry.
        TriangleBvh baked = new TriangleBvh(positions.toArray());
        FloatArray accepted = new FloatArray();
        // A trailing group of fewer than nine floats is ignored.
        for (int o = 0; o + 9 - 1 < navMesh.length; o += 9) {
            if (!isCovered(baked, navMesh, o)) accepted.addAll(navMesh, o, 9);
        }
        addTriangles(accepted.toArray(), true);
    }

    private void collectNode(Node node, FloatArray positions) {
        for (NodePart nodePart : node.parts) {
            if (!nodePart.enabled) continue;
            MeshPart part = nodePart.meshPart;
            if (part.primitiveType == GL20.GL_TRIANGLES) collectPart(node, part, positions);
        }
        for (Node child : node.getChildren()) collectNode(child, positions);
    }

    private void collectPart(Node node, MeshPart part, FloatArray positions) {
        Mesh mesh = part.mesh;
        // Sizes and offsets are in bytes; dividing by 4 gives float units, e.g. a 32-byte vertex
        // is a stride of 8 floats.
        int stride = mesh.getVertexSize() / 4;
        VertexAttribute pos = mesh.getVertexAttribute(VertexAttributes.Usage.Position);
        int offset = pos.offset / 4;
        float[] vertices = new float[mesh.getNumVertices() * stride];
        mesh.getVertices(vertices);
        // A mesh without indices is read directly, with part.offset counting vertices instead of
        // indices.
        short[] indices = mesh.getNumIndices() > 0 ? new short[mesh.getNumIndices()] : null;
        if (indices != null) mesh.getIndices(indices);
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        for (int i = part.offset; i + 2 < part.offset + part.size; i += 3) {
            readVertex(vertices, indices, i, stride, offset, a).mul(node.globalTransform);
            readVertex(vertices, indices, i + 1, stride, offset, b).mul(node.globalTransform);
            readVertex(vertices, indices, i + 2, stride, offset, c).mul(node.globalTransform);
            positions.addAll(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z);
        }
    }

    private void addTriangles(float[] positions, boolean walkableOnly) {
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        for (int i = 0; i + 9 - 1 < positions.length; i += 9) {
            a.set(positions[i], positions[i + 1], positions[i + 2]);
            b.set(positions[i + 3], positions[i + 4], positions[i + 5]);
            c.set(positions[i + 6], positions[i + 7], positions[i + 8]);
            // The normal field is only scratch here, since addTriangle overwrites it. A normal y
            // under 0.5 means the surface tilts more than 60 degrees from horizontal;
            // downward-facing triangles are skipped too.
            if (walkableOnly && normal.set(edgeA.set(b).sub(a)).crs(edgeB.set(c).sub(a)).nor().y < 0.5f) continue; // skip steep triangles
            addTriangle(a, b, c);
        }
    }

    private void buildFilteredShape(EdgeGeometryBuilder.EdgeGeometry data) {
        positions.clear();
        // rampTriangleCount counts the ramp triangles, while filteredCount counts the edge
        // geometry builder's wall triangles.
        rampTriangleCount = data.ramps.length / 9;
        float[] pos = data.vertices;
        // With no vertices, filteredShape and triangleMesh stay null, which dispose allows for.
        if (pos.length == 0) return;
        triangleMesh = new btTriangleMesh(true, false);
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        for (int i = 0; i + 9 - 1 < pos.length; i += 9) {
            triangleMesh.addTriangle(a.set(pos[i], pos[i + 1], pos[i + 2]),
                b.set(pos[i + 3], pos[i + 4], pos[i + 5]),
                c.set(pos[i + 6], pos[i + 7], pos[i + 8]), false);
        }
        filteredCount = pos.length / 9;
        filteredShape = new btBvhTriangleMeshShape(triangleMesh, true);
    }

    /** A triangle is covered when its centre and each vertex pulled 20% toward the centre all have
     *  a surface just below them. */
    private static boolean isCovered(TriangleBvh baked, float[] navMesh, int tri) {
        float cx = (navMesh[tri] + navMesh[tri + 3] + navMesh[tri + 6]) / 3f;
        float cy = (navMesh[tri + 1] + navMesh[tri + 4] + navMesh[tri + 7]) / 3f;
        float cz = (navMesh[tri + 2] + navMesh[tri + 5] + navMesh[tri + 8]) / 3f;
        if (!hasSurfaceBelow(baked, cx, cy, cz)) return false;
        for (int v = 0; v < 9; v += 3) {
            int p = tri + v;
            float x = navMesh[p], y = navMesh[p + 1], z = navMesh[p + 2];
            // Each probe lies 20% of the way from the vertex to the centre, e.g. vertex (0,0,0)
            // with centre (3,0,0) gives (0.6,0,0).
            if (!hasSurfaceBelow(baked, x + (cx - x) * 0.2f, y + (cy - y) * 0.2f, z + (cz - z) * 0.2f)) return false;
        }
        return true;
    }

    /** Casts down from LAND_PROBE above the point; true when a surface is hit within 1.3 units. */
    private static boolean hasSurfaceBelow(TriangleBvh baked, float x, float y, float z) {
        // Starting 0.3 above with a ray length of 1.3, any surface from 0.3 above the point down
        // to 1.0 below it counts.
        return baked.raycast(x, y + LAND_PROBE, z, 0f, -1f, 0f, 1.3f) < 1.3f;
    }

    /** The navmesh triangles of {@code navMesh} that are neither covered by {@code sources} nor too steep
     *  or degenerate to walk on. */
    public static float[] filterTriangles(float[] sources, float[] navMesh) {
        if (navMesh == null) return new float[0];
        TriangleBvh baked = new TriangleBvh(sources);
        FloatArray accepted = new FloatArray();
        for (int o = 0; o + 9 - 1 < navMesh.length; o += 9) {
            if (isCovered(baked, navMesh, o)) continue;
            float ax = navMesh[o], ay = navMesh[o + 1], az = navMesh[o + 2];
            float e1x = navMesh[o + 3] - ax, e1y = navMesh[o + 4] - ay, e1z = navMesh[o + 5] - az;
            float e2x = navMesh[o + 6] - ax, e2y = navMesh[o + 7] - ay, e2z = navMesh[o + 8] - az;
            float nx = e1y * e2z - e1z * e2y;
            float ny = e1z * e2x - e2z * e1x;
            float nz = e1x * e2y - e1y * e2x;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // This uses the same 0.5 normal-y limit as addTriangles. Zero-area triangles are
            // dropped by the length test.
            if (!(len < 1e-9f) && !(ny / len < 0.5f)) accepted.addAll(navMesh, o, 9);
        }
        return accepted.toArray();
    }

    /** The bundled navmesh triangles for {@code map}, or null if it has none. */
    public static float[] loadCollisionVertices(MapData map) {
        String path = NavMeshes.navMeshPath(map.name);
        if (path != null && Gdx.files.internal(path).exists()) {
            return GlbModel.load(Gdx.files.internal(path)).toTriangleVertices();
        }
        return null;
    }

    private static Vector3 readVertex(float[] vertices, short[] indices, int index, int stride, int offset, Vector3 out) {
        // Masking reads the short as unsigned, so indices up to 65535 resolve correctly.
        int vertexIndex = indices == null ? index : (indices[index] & 0xffff);
        int p = vertexIndex * stride + offset;
        return out.set(vertices[p], vertices[p + 1], vertices[p + 2]);
    }

    /**
     * Each shape is disposed before the triangle mesh it was built from.
     */
    @Override public void dispose() {
        shape.dispose();
        rawTriangles.dispose();
        if (filteredShape != null) filteredShape.dispose();
        if (triangleMesh != null) triangleMesh.dispose();
    }
}
