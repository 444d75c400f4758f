/*
 * Indexes a flat triangle list, nine floats per triangle, in a bounding volume hierarchy and
 * answers ray and segment queries against it. The constructor averages each triangle's vertices
 * into a center. It then recursively splits an index order at the median center along each node's
 * longest axis, numbering nodes depth-first so a left child always directly follows its parent.
 * Finally it copies the triangles into leaf order. Queries walk the tree with an explicit stack,
 * test node boxes with the slab method, run the Möller–Trumbore test on triangles in reached
 * leaves, and shrink the distance limit as closer hits appear.
 */
package unnamed;

public final class TriangleBvh {
    private int nodeCount;
    // Per node: minX, minY, minZ, maxX, maxY, maxZ.
    private final float[] nodeBounds;
    // Per node: right child index (-1 for a leaf), first triangle, triangle count. The left child is node + 1.
    private final int[] nodeChildren;
    // Triangle vertices reordered to match the leaf ranges, 9 floats per triangle.
    private final float[] triangles;

    public TriangleBvh(float[] vertices) {
        // Integer division drops trailing floats that do not form a whole triangle; for example,
        // 20 floats give 2 triangles.
        int triangleCount = vertices.length / 9;
        int[] order = new int[triangleCount];
        float[] centers = new float[triangleCount * 3];
        for (int i = 0; i < triangleCount; i++) {
            order[i] = i;
            for (int axis = 0; axis < 3; axis++) {
                centers[i * 3 + axis] = (vertices[i * 9 + axis]
                    + vertices[i * 9 + 3 + axis]
                    + vertices[i * 9 + 6 + axis]) / 3f;
            }
        }

        // Every split gives each child at least two triangles, so n triangles need at most 2n - 1
        // nodes; the max with 1 leaves room for the single empty root when n is 0.
        int capacity = Math.max(1, triangleCount * 2);
        nodeBounds = new float[capacity * 6];
        nodeChildren = new int[capacity * 3];
        // The tree must be built before the copy below, because partitioning reorders order in
        // place.
        buildNode(vertices, centers, order, 0, triangleCount);
        triangles = new float[triangleCount * 9];
        for (int i = 0; i < triangleCount; i++) {
            // Copying in order's sequence makes each leaf's triangle range a contiguous run in
            // triangles.
            System.arraycopy(vertices, order[i] * 9, triangles, i * 9, 9);
        }
    }

    private int buildNode(float[] vertices, float[] centers, int[] order, int start, int count) {
        // The node index is taken before any child is built, so the left child, built next, is
        // always node + 1.
        int node = nodeCount++;
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        // A count of 0 leaves the bounds inverted, with min at Float.MAX_VALUE and max at
        // -Float.MAX_VALUE.
        for (int i = start; i < start + count; i++) {
            int triangle = order[i] * 9;
            for (int vertex = 0; vertex < 9; vertex += 3) {
                minX = Math.min(minX, vertices[triangle + vertex]);
                minY = Math.min(minY, vertices[triangle + vertex + 1]);
                minZ = Math.min(minZ, vertices[triangle + vertex + 2]);
                maxX = Math.max(maxX, vertices[triangle + vertex]);
                maxY = Math.max(maxY, vertices[triangle + vertex + 1]);
                maxZ = Math.max(maxZ, vertices[triangle + vertex + 2]);
            }
        }
        nodeBounds[node * 6] = minX;
        nodeBounds[node * 6 + 1] = minY;
        nodeBounds[node * 6 + 2] = minZ;
        nodeBounds[node * 6 + 3] = maxX;
        nodeBounds[node * 6 + 4] = maxY;
        nodeBounds[node * 6 + 5] = maxZ;
        nodeChildren[node * 3 + 1] = start;
        nodeChildren[node * 3 + 2] = count;
        // Ranges of four or fewer triangles become leaves; every range of five or more is split.
        if (count <= 4) {
            nodeChildren[node * 3] = -1;
            return node;
        }

        // Split along the longest axis at the median triangle center.
        float spanX = maxX - minX;
        float spanY = maxY - minY;
        float spanZ = maxZ - minZ;
        // Ties prefer X, then Y; for example, spans of 2, 2, 1 pick X.
        int axis = spanX >= spanY && spanX >= spanZ ? 0 : (spanY >= spanZ ? 1 : 2);
        // Example: start 10 and count 9 give middle 14, so the left child covers 10..13 (4
        // triangles) and the right covers 14..18 (5 triangles).
        int middle = start + count / 2;
        // Afterwards, no center before middle is greater along the axis than any center from
        // middle on, so the two halves split at the median.
        partition(centers, order, start, start + count - 1, middle, axis);
        // The left child's index is not stored; it is implied as node + 1.
        buildNode(vertices, centers, order, start, middle - start);
        int right = buildNode(vertices, centers, order, middle, start + count - middle);
        // Slot 0 holds the right child's index for inner nodes and -1 for leaves, which is how
        // queries tell them apart.
        nodeChildren[node * 3] = right;
        return node;
    }

    /**
     * Slab test: intersects the ray's parameter intervals across the three axis slabs and accepts
     * the box when that overlap reaches into [0, maxDistance].
     */
    private boolean hitsNodeBox(int node, float originX, float originY, float originZ,
                                float inverseX, float inverseY, float inverseZ, float maxDistance) {
        int base = node * 6;
        // The inverse direction is multiplied instead of dividing; a zero direction component
        // makes it infinite, and slabMin and slabMax handle that.
        float firstX = (nodeBounds[base] - originX) * inverseX;
        float secondX = (nodeBounds[base + 3] - originX) * inverseX;
        float near = slabMin(firstX, secondX);
        float far = slabMax(firstX, secondX);

        float firstY = (nodeBounds[base + 1] - originY) * inverseY;
        float secondY = (nodeBounds[base + 4] - originY) * inverseY;
        near = Math.max(near, slabMin(firstY, secondY));
        far = Math.min(far, slabMax(firstY, secondY));

        float firstZ = (nodeBounds[base + 2] - originZ) * inverseZ;
        float secondZ = (nodeBounds[base + 5] - originZ) * inverseZ;
        near = Math.max(near, slabMin(firstZ, secondZ));
        far = Math.min(far, slabMax(firstZ, secondZ));
        // Clamping near to 0 rejects boxes wholly behind the origin but keeps a box that contains
        // the origin: near -2 and far 3 pass whenever maxDistance >= -2.
        return far >= Math.max(near, 0f) && near <= maxDistance;
    }

    // A zero direction with the origin on a face gives 0 * infinity; that slab is never left.
    private static float slabMin(float first, float second) {
        // Math.min returns NaN if either argument is NaN, so one undefined end makes the whole
        // slab unbounded.
        float value = Math.min(first, second);
        return Float.isNaN(value) ? Float.NEGATIVE_INFINITY : value;
    }

    private static float slabMax(float first, float second) {
        float value = Math.max(first, second);
        return Float.isNaN(value) ? Float.POSITIVE_INFINITY : value;
    }

    /**
     * Möller–Trumbore test on the triangle starting at float index base. It returns the ray
     * parameter of the hit, in multiples of the direction's length, or -1 for a miss.
     */
    private float intersectTriangle(int base, float originX, float originY, float originZ,
                                    float directionX, float directionY, float directionZ, boolean culled) {
        float edge1X = triangles[base + 3] - triangles[base];
        float edge1Y = triangles[base + 4] - triangles[base + 1];
        float edge1Z = triangles[base + 5] - triangles[base + 2];
        float edge2X = triangles[base + 6] - triangles[base];
        float edge2Y = triangles[base + 7] - triangles[base + 1];
        float edge2Z = triangles[base + 8] - triangles[base + 2];

        float pvecX = directionY * edge2Z - directionZ * edge2Y;
        float pvecY = directionZ * edge2X - directionX * edge2Z;
        float pvecZ = directionX * edge2Y - directionY * edge2X;
        // The determinant is edge1 dotted with direction × edge2; near zero, the ray runs parallel
        // to the triangle's plane.
        float determinant = edge1X * pvecX + edge1Y * pvecY + edge1Z * pvecZ;
        // With culled set, only positive determinants pass, so rays that reach a triangle from the
        // side opposite its winding are ignored.
        if (culled ? determinant < 0.000000001f : Math.abs(determinant) < 0.000000001f) return -1f;

        float inverse = 1f / determinant;
        float tvecX = originX - triangles[base];
        float tvecY = originY - triangles[base + 1];
        float tvecZ = originZ - triangles[base + 2];
        // u is the barycentric weight of the second vertex; outside [0, 1] the hit point lies
        // outside the triangle.
        float u = (tvecX * pvecX + tvecY * pvecY + tvecZ * pvecZ) * inverse;
        if (u < 0f || u > 1f) return -1f;

        float qvecX = tvecY * edge1Z - tvecZ * edge1Y;
        float qvecY = tvecZ * edge1X - tvecX * edge1Z;
        float qvecZ = tvecX * edge1Y - tvecY * edge1X;
        float v = (directionX * qvecX + directionY * qvecY + directionZ * qvecZ) * inverse;
        // Together with u, this keeps the point inside the triangle: u >= 0, v >= 0 and u + v <=
        // 1.
        if (v < 0f || u + v > 1f) return -1f;
        // This can be negative, meaning behind the origin; callers keep only results >= 0.
        return (edge2X * qvecX + edge2Y * qvecY + edge2Z * qvecZ) * inverse;
    }

    /**
     * Closest hit with both faces counted. If nothing is hit, maxDistance comes back unchanged, so
     * callers compare the result with the value they passed in.
     */
    public float raycast(float originX, float originY, float originZ,
                         float directionX, float directionY, float directionZ, float maxDistance) {
        return raycastClosest(originX, originY, originZ,
            directionX, directionY, directionZ, maxDistance, false);
    }

    public float raycastClosest(float originX, float originY, float originZ,
                                float directionX, float directionY, float directionZ,
                                float maxDistance, boolean culled) {
        // A zero component gives an infinite inverse here rather than an exception.
        float inverseX = 1f / directionX;
        float inverseY = 1f / directionY;
        float inverseZ = 1f / directionZ;
        int[] stack = new int[64];
        int stackSize = 0;
        stack[stackSize++] = 0;
        while (stackSize > 0) {
            int node = stack[--stackSize];
            if (!hitsNodeBox(node, originX, originY, originZ,
                inverseX, inverseY, inverseZ, maxDistance)) continue;
            if (nodeChildren[node * 3] < 0) {
                int start = nodeChildren[node * 3 + 1];
                int end = start + nodeChildren[node * 3 + 2];
                for (int i = start; i < end; i++) {
                    float hit = intersectTriangle(i * 9, originX, originY, originZ,
                        directionX, directionY, directionZ, culled);
                    // Shrinking maxDistance makes later box tests prune nodes that lie only beyond
                    // the closest hit so far.
                    if (hit >= 0f && hit < maxDistance) maxDistance = hit;
                }
            } else if (stackSize + 2 <= stack.length) {
                stack[stackSize++] = nodeChildren[node * 3];
                // The left child is pushed last, so it is popped and visited before the right.
                stack[stackSize++] = node + 1;
            }
        }
        return maxDistance;
    }

    /**
     * Same traversal as raycastClosest without culling, but it also remembers which triangle was
     * closest. The unit normal written to normal is edge1 × edge2, so its direction follows the
     * triangle's winding. normal is left untouched when nothing is hit or the triangle is
     * degenerate.
     */
    public float raycastWithNormal(float originX, float originY, float originZ,
                                   float directionX, float directionY, float directionZ,
                                   float maxDistance, float[] normal) {
        float inverseX = 1f / directionX;
        float inverseY = 1f / directionY;
        float inverseZ = 1f / directionZ;
        int[] stack = new int[64];
        int stackSize = 0;
        stack[stackSize++] = 0;
        int bestTriangle = -1;
        while (stackSize > 0) {
            int node = stack[--stackSize];
            if (!hitsNodeBox(node, originX, originY, originZ,
                inverseX, inverseY, inverseZ, maxDistance)) continue;
            if (nodeChildren[node * 3] < 0) {
                int start = nodeChildren[node * 3 + 1];
                int end = start + nodeChildren[node * 3 + 2];
                for (int i = start; i < end; i++) {
                    float hit = intersectTriangle(i * 9, originX, originY, originZ,
                        directionX, directionY, directionZ, false);
                    if (hit >= 0f && hit < maxDistance) {
                        maxDistance = hit;
                        bestTriangle = i;
                    }
                }
            } else if (stackSize + 2 <= stack.length) {
                stack[stackSize++] = nodeChildren[node * 3];
                stack[stackSize++] = node + 1;
            }
        }

        if (bestTriangle >= 0 && normal != null) {
            int base = bestTriangle * 9;
            float edge1X = triangles[base + 3] - triangles[base];
            float edge1Y = triangles[base + 4] - triangles[base + 1];
            float edge1Z = triangles[base + 5] - triangles[base + 2];
            float edge2X = triangles[base + 6] - triangles[base];
            float edge2Y = triangles[base + 7] - triangles[base + 1];
            float edge2Z = triangles[base + 8] - triangles[base + 2];
            float normalX = edge1Y * edge2Z - edge1Z * edge2Y;
            float normalY = edge1Z * edge2X - edge1X * edge2Z;
            float normalZ = edge1X * edge2Y - edge1Y * edge2X;
            float length = (float) Math.sqrt(
                normalX * normalX + normalY * normalY + normalZ * normalZ);
            // A near-zero cross product means a degenerate triangle, so no normal is written.
            if (length > 0.000000000001f) {
                normal[0] = normalX / length;
                normal[1] = normalY / length;
                normal[2] = normalZ / length;
            }
        }
        return maxDistance;
    }

    public boolean isSegmentClear(float startX, float startY, float startZ,
                                  float endX, float endY, float endZ) {
        return isSegmentClearCulled(startX, startY, startZ, endX, endY, endZ, false);
    }

    /**
     * Normalizing the direction makes the ray parameter equal distance, so the segment length can
     * serve directly as the limit. Example: (0,0,0) to (3,4,0) has length 5 and direction (0.6,
     * 0.8, 0); a hit at 2 returns 2 < 5, so the segment is blocked.
     */
    public boolean isSegmentClearCulled(float startX, float startY, float startZ,
                                        float endX, float endY, float endZ, boolean culled) {
        float dx = endX - startX;
        float dy = endY - startY;
        float dz = endZ - startZ;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 0.0001 count as clear without casting.
        if (distance < 0.0001f) return true;
        float hit = raycastClosest(startX, startY, startZ,
            dx / distance, dy / distance, dz / distance, distance, culled);
        // With no hit, raycastClosest returns distance itself, so >= holds; a hit exactly at the
        // end point also counts as clear.
        return hit >= distance;
    }

    public int getTriangleCount() {
        return triangles.length / 9;
    }

    // Quickselect: moves the triangle whose center is the target-th along the axis into place.
    private static void partition(float[] centers, int[] order, int start, int end, int target, int axis) {
        while (end > start) {
            // The pivot is the center value at the range's midpoint; >>> 1 keeps the index sum
            // from turning negative.
            float pivot = centers[order[(start + end) >>> 1] * 3 + axis];
            int left = start;
            int right = end;
            // Hoare scheme: left and right close in, swapping pairs that sit on the wrong side of
            // the pivot.
            while (left <= right) {
                while (centers[order[left] * 3 + axis] < pivot) left++;
                while (centers[order[right] * 3 + axis] > pivot) right--;
                if (left <= right) {
                    int temp = order[left];
                    order[left] = order[right];
                    order[right] = temp;
                    left++;
                    right--;
                }
            }
            // The search continues only in the side that holds target. If target lies strictly
            // between right and left, that slot already holds a pivot-equal value and the loop
            // stops.
            if (target <= right) end = right;
            else if (target >= left) start = left;
            else break;
        }
    }

    public TriangleBvh(GlbModel model) {
        // Delegates to the vertex-array constructor using the model's flattened triangle vertices.
        this(model.toTriangleVertices());
    }
}
