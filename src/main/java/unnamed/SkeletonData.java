/*
 * Reads a model's node hierarchy from a .skel.json file that sits beside its .glb, caching the
 * result per model path, and lets a path be redirected to another file. The constructor walks the
 * nodes array in order, so a node's position in the array is its index, and parentIndices refer to
 * those positions. Each local matrix is also broken down into translation, rotation and scale.
 * indexOf maps a node id back to its position. load and registerPathOverride are synchronized on
 * the class because both touch the shared cache and override map.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

public class SkeletonData
{
    private static final ObjectMap<String, SkeletonData> cache = new ObjectMap<>();
    private static final ObjectMap<String, String> pathOverrides = new ObjectMap<>();

    // Redirects a model path to another file; the cached skeleton for that path is dropped.
    public static synchronized void registerPathOverride(String original, String relocated)
    {
        if (original == null || relocated == null || original.equals(relocated))
            return;
        pathOverrides.put(original, relocated);
        // The cache is keyed by the original path, so removing the entry makes the next load read
        // the relocated file.
        cache.remove(original);
    }

    /**
     * When ids repeat, the last node with that id wins.
     */
    private final ObjectMap<String, Integer> idToIndex = new ObjectMap<>();

    public final int nodeCount;
    public final String[] nodeIds;
    public final String[] nodeNames;
    public final int[] parentIndices;
    public final Matrix4[] localTransforms;
    /**
     * Null for nodes that have no "bind" entry.
     */
    public final Matrix4[] bindTransforms;
    public final Vector3[] translations;
    public final Vector3[] scales;
    public final Quaternion[] rotations;

    public SkeletonData(JsonValue value)
    {
        final JsonValue nodes = value.get("nodes");
        nodeCount = nodes.size;
        nodeIds = new String[nodeCount];
        nodeNames = new String[nodeCount];
        parentIndices = new int[nodeCount];
        localTransforms = new Matrix4[nodeCount];
        bindTransforms = new Matrix4[nodeCount];
        translations = new Vector3[nodeCount];
        scales = new Vector3[nodeCount];
        rotations = new Quaternion[nodeCount];

        int index = 0;
        for (JsonValue node = nodes.child; node != null; index++, node = node.next)
        {
            nodeIds[index] = node.getString("id");
            nodeNames[index] = node.getString("name");
            parentIndices[index] = node.getInt("parent");
            localTransforms[index] = toMatrix(node.get("local").asFloatArray());

            if (node.has("bind"))
                bindTransforms[index] = toMatrix(node.get("bind").asFloatArray());

            translations[index] = localTransforms[index].getTranslation(new Vector3());
            // Passing true normalizes the axes first, so a scaled matrix still yields a unit
            // rotation.
            rotations[index] = localTransforms[index].getRotation(new Quaternion(), true);
            scales[index] = localTransforms[index].getScale(new Vector3());

            idToIndex.put(nodeIds[index], index);
        }
    }

    // Cached per model path; a missing .skel.json sidecar caches null so it is not retried.
    public static synchronized SkeletonData load(String model)
    {
        // containsKey tells a cached null (no sidecar) apart from a path that was never loaded.
        if (cache.containsKey(model))
            return cache.get(model);
        // For example, "models/hero.glb" becomes "models/hero.skel.json"; only a trailing .glb is
        // replaced, so any other path is used unchanged.
        FileHandle file = Gdx.files.internal(pathOverrides.get(model, model).replaceAll("\\.glb$", ".skel.json"));
        SkeletonData data = file.exists() ? new SkeletonData(new JsonReader().parse(file)) : null;
        cache.put(model, data);
        return data;
    }

    private static Matrix4 toMatrix(float[] values)
    {
        // Source values are row major; Matrix4.val is column major
        Matrix4 matrix = new Matrix4();
        // For example, values[1] (row 0, column 1) goes to val[1×4+0] = val[4].
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                matrix.val[col * 4 + row] = values[row * 4 + col];
        return matrix;
    }

    public int indexOf(String id)
    {
        // Returns -1 for an unknown id.
        return idToIndex.get(id, -1);
    }
}
