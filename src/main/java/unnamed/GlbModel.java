/*
 * Parses a binary glTF buffer into one flat list of world-space vertex positions and triangle
 * indices. load checks the header, parses the JSON chunk and hands it, with the byte buffer, to
 * GlbReader. GlbReader walks the node graph from the scene roots, multiplying each node's local
 * transform into its parent's, and appends each triangle primitive's transformed positions and
 * offset indices to shared growing arrays. When CollisionMeshes reports collision data for the
 * file's path, the triangles are then expanded, clipped by it and rebuilt with one index per
 * vertex.
 */
package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Carrega um .glb (o formato binario unico do glTF) e entrega os triangulos
 * em espaco de mundo.
 *
 * Cada no carrega translation/rotation/scale ou matrix. Primitives que nao
 * sao do modo TRIANGLES sao puladas inteiras.
 */
public final class GlbModel {

    /**
     * Vertex k occupies entries 3k, 3k+1 and 3k+2.
     */
    public final float[] vertices; // xyz, em espaco de mundo
    /**
     * Each consecutive triple is one triangle and holds vertex numbers, not float offsets into
     * vertices.
     */
    public final int[] indices;

    private GlbModel(
        final float[] vertices,
        final int[] indices
    ) {
        this.vertices = vertices;
        this.indices = indices;
    }

    /** Le accessors do chunk BIN e acumula posicoes e indices da cena. */
    private static final class GlbReader {

        /**
         * Both arrays grow across every primitive of every visited node, and indices holds
         * absolute vertex numbers into positions.
         */
        final FloatArray positions = new FloatArray();
        final IntArray indices = new IntArray();

        final JsonValue json;
        final ByteBuffer buffer;
        /**
         * Byte position in buffer where the BIN chunk data starts; every accessor offset is added
         * to it.
         */
        final int binOffset;

        GlbReader(
            final JsonValue json,
            final ByteBuffer buffer,
            final int binOffset
        ) {
            this.json = json;
            this.buffer = buffer;
            this.binOffset = binOffset;
        }

        private static Vector3 toVector3(final float[] values) {
            return new Vector3(
                values[0], values[1], values[2]
            );
        }

        // Resolve accessor -> {offset no BIN, stride} do bufferView.
        private int[] resolveBufferView(
            final JsonValue accessor,
            final int defaultStride
        ) {
            // Missing offsets count as 0 and a missing byteStride falls back to the caller's
            // default; for example, binOffset 128, view byteOffset 64 and accessor byteOffset 12
            // give a start of 204.
            final var bufferView = this.json.get("bufferViews")
                .get(accessor.getInt("bufferView"));

            return new int[] {
                this.binOffset
                    + bufferView.getInt("byteOffset", 0)
                    + accessor.getInt("byteOffset", 0),
                bufferView.getInt("byteStride", defaultStride),
            };
        }

        // Accessor VEC3 float (POSITION). Sem byteStride no bufferView,
        // assume tres floats colados (12 bytes).
        float[] readVec3Accessor(
            final int accessorIndex
        ) {
            final var accessor = this.json.get("accessors")
                .get(accessorIndex);

            final int count = accessor.getInt("count");
            final int[] base = this.resolveBufferView(accessor, 12);
            final float[] out = new float[count * 3];

            for (int i = 0; i < count; i++) {
                // Element i starts at base + i * stride, so with base 204 and stride 12, element 2
                // reads its three floats at 228, 232 and 236; a larger stride skips interleaved
                // data.
                final int at = base[0] + i * base[1];
                out[i * 3] = this.buffer.getFloat(at);
                out[i * 3 + 1] = this.buffer.getFloat(at + 4);
                out[i * 3 + 2] = this.buffer.getFloat(at + 8);
            }

            return out;
        }

        // Accessor de indices: u32, u16 ou u8.
        int[] readIndexAccessor(
            final int accessorIndex
        ) {
            final var accessor = this.json.get("accessors")
                .get(accessorIndex);

            final int count = accessor.getInt("count");
            final int componentType = accessor.getInt("componentType");
            // 5125 reads 4 bytes, 5123 reads 2, and any other type reads 1; the same size is the
            // default stride, so packed indices lie back to back.
            final int size = (
                componentType == 5125 ? 4
                : componentType == 5123 ? 2
                : 1
            );

            final int[] base = this.resolveBufferView(accessor, size);
            final int[] out = new int[count];

            for (int i = 0; i < count; i++) {
                final int at = base[0] + i * base[1];
                // The masks make the narrow values unsigned: a 16-bit value stored as 0xFFFF reads
                // as short -1 and becomes 65535.
                out[i] = size == 4 ? this.buffer.getInt(at)
                    : size == 2 ? this.buffer.getShort(at) & 0xFFFF
                    : this.buffer.get(at) & 0xFF;
            }

            return out;
        }

        void addMeshes(
            final JsonValue mesh,
            final Matrix4 transform
        ) {
            for (final var primitive : mesh.get("primitives")) {
                // A missing mode counts as 4, so primitives that give no mode are read as
                // triangles.
                if (primitive.getInt("mode", 4) != 4) { // != TRIANGLES
                    continue;
                }

                final float[] points = this.readVec3Accessor(
                    primitive.get("attributes")
                        .getInt("POSITION")
                );

                // The number of vertices already stored; with 10 earlier vertices, this
                // primitive's index 0 becomes vertex 10.
                final int base = this.positions.size / 3;

                // Um unico Vector3 reaproveitado para todos os vertices.
                final Vector3 world = new Vector3();

                for (
                    int i = 0;
                    i + 2 < points.length;
                    i += 3
                ) {
                    // Multiplying by the matrix applies its full transform, translation included,
                    // to each point.
                    world.set(
                        points[i], points[i + 1], points[i + 2]
                    ).mul(transform);

                    this.positions.add(
                        world.x, world.y, world.z
                    );
                }

                final int count = points.length / 3;

                if (primitive.has("indices")) {
                    final int[] idx = this.readIndexAccessor(
                        primitive.getInt("indices")
                    );

                    // A trailing group of fewer than three indices is dropped.
                    for (
                        int i = 0;
                        i + 2 < idx.length;
                        i += 3
                    ) {
                        this.indices.add(
                            base + idx[i],
                            base + idx[i + 1],
                            base + idx[i + 2]
                        );
                    }
                } else {
                    // Without indices, every three consecutive vertices form a triangle and
                    // leftovers are dropped; 7 vertices give 2 triangles and vertex 6 goes unused.
                    for (
                        int i = 0;
                        i + 2 < count;
                        i += 3
                    ) {
                        this.indices.add(
                            base + i,
                            base + i + 1,
                            base + i + 2
                        );
                    }
                }
            }
        }

        // No do grafo: matrix OU TRS. Compoe TRS na ordem T * R * S e
        // multiplica pela matriz do pai.
        void addNode(
            final JsonValue nodes,
            final int index,
            final Matrix4 parent
        ) {
            final var node = nodes.get(index);
            final var local = new Matrix4();

            if (node.has("matrix")) {
                // The 16 floats are copied into the matrix as given.
                local.set(
                    node.get("matrix").asFloatArray()
                );
            } else {
                final Vector3 translation = node.has("translation")
                    ? GlbReader.toVector3(
                        node.get("translation").asFloatArray()
                    ) : new Vector3();

                final Vector3 scale = node.has("scale")
                    ? GlbReader.toVector3(
                        node.get("scale").asFloatArray()
                    ) : new Vector3(1f, 1f, 1f);

                // A missing rotation defaults to the identity quaternion, written x, y, z, w as 0,
                // 0, 0, 1, just as translation defaults to zero and scale to one.
                final float[] q = node.has("rotation")
                    ? node.get("rotation").asFloatArray()
                    : new float[] { 0f, 0f, 0f, 1f };

                local.set(
                    translation,
                    new Quaternion(q[0], q[1], q[2], q[3]),
                    scale
                );
            }

            // The parent is copied before multiplying, so parent * local leaves it untouched and
            // each sibling builds on the same parent value.
            final Matrix4 world = new Matrix4(parent).mul(local);

            if (node.has("mesh")) {
                this.addMeshes(
                    this.json.get("meshes")
                        .get(node.getInt("mesh")),
                    world
                );
            }

            if (node.has("children")) {
                for (final var child : node.get("children")) {
                    // Each child receives this node's world matrix, so transforms stack down the
                    // tree.
                    this.addNode(nodes, child.asInt(), world);
                }
            }
        }
    }

    public static GlbModel load(final FileHandle handle) {
        final var data = ByteBuffer.wrap(
            handle.readBytes()
        ).order(ByteOrder.LITTLE_ENDIAN);

        // The header is read little-endian, matching the order set on the buffer.
        final int magic = data.getInt(0);

        if (magic != 0x46546C67) { // "glTF"
            IllegalArgs.fail(
                "Nao e um .glb: ", handle.path()
            );
            // This line is reached only if IllegalArgs.fail returns normally.
            return null;
        }

        // The int at byte 12 is the first chunk's length, and its JSON text starts at byte 20;
        // with jsonLength 100, BIN data starts at 128.
        final int jsonLength = data.getInt(12);

        final var json = new JsonReader().parse(
            new String(
                data.array(), 20, jsonLength,
                StandardCharsets.UTF_8
            )
        );

        // O BIN comeca depois do header (12) + chunk JSON (8 + jsonLength) + header do chunk BIN (8).
        final var reader = new GlbReader(json, data, 20 + jsonLength + 8);

        final JsonValue nodes = json.get("nodes");

        // A cena padrao se declarar uma; fallback nos nos que nao sao filhos
        // de ninguem.
        final var scenes = json.has("scenes")
            ? json.get("scenes")
            : null;

        final var scene = scenes != null
            ? scenes.get(json.getInt("scene", 0))
            : null;

        // A declared scene without a "nodes" list also takes the fallback branch below.
        if (scene != null && scene.has("nodes")) {
            for (final var root : scene.get("nodes")) {
                // Each root starts from the identity matrix.
                reader.addNode(nodes, root.asInt(), new Matrix4());
            }
        } else {
            // Every node named in some children list is flagged; if node 0 has children 1 and 2
            // and node 3 has none, roots 0 and 3 are walked.
            final boolean[] child = new boolean[nodes.size];

            for (final var node : nodes) {
                if (node.has("children")) {
                    for (final var c : node.get("children")) {
                        child[c.asInt()] = true;
                    }
                }
            }

            for (int i = 0; i < nodes.size; i++) {
                if (!child[i]) {
                    reader.addNode(nodes, i, new Matrix4());
                }
            }
        }

        final var source = new GlbModel(
            reader.positions.toArray(),
            reader.indices.toArray()
        );

        // Se houver malha de colisao para este arquivo, os triangulos saem
        // recortados por ela, desindexados (um indice por vertice).
        if (!CollisionMeshes.hasCollision(handle.path())) {
            return source;
        }

        final float[] cut = CollisionMeshes.clipTriangles(
            handle.path(), source.toTriangleVertices()
        );

        // Every three floats are one vertex, and the identity indices make triangle t use vertices
        // 3t to 3t+2; 18 floats give 6 vertices, indices 0 to 5 and 2 triangles.
        final int vertexCount = cut.length / 3;
        final int[] newIndices = new int[vertexCount];

        for (int i = 0; i < vertexCount; i++) {
            newIndices[i] = i;
        }

        return new GlbModel(cut, newIndices);
    }

    /** Triangulos desindexados, 9 floats por triangulo — o formato que {@link CollisionMeshes#clipTriangles} recorta. */
    public float[] toTriangleVertices() {
        final int count = this.getTriangleCount();
        final float[] out = new float[count * 9];

        for (int t = 0; t < count; t++) {
            for (int v = 0; v < 3; v++) {
                // With indices 2, 0, 1, triangle 0 copies vertices 6 to 8, then 0 to 2, then 3 to
                // 5.
                final int src = this.indices[t * 3 + v] * 3;
                System.arraycopy(this.vertices, src, out, t * 9 + v * 3, 3);
            }
        }

        return out;
    }

    public int getTriangleCount() {
        // Integer division drops any trailing indices that do not fill a triangle.
        return this.indices.length / 3;
    }
}
