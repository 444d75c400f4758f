/*
 * Builds a Recast/Detour navigation mesh from a GlbModel's vertices and indices when constructed,
 * then answers queries on it: nearest polygon, movement constrained to the surface, straight-line
 * paths and random reachable points. All queries share one NavMeshQuery and one default filter.
 * Polygon references are returned so callers can pass them back to moveAlong, and a reference of 0
 * means no polygon was found.
 */
package unnamed;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.List;

import org.recast4j.detour.DefaultQueryFilter;
import org.recast4j.detour.FindNearestPolyResult;
import org.recast4j.detour.FindRandomPointResult;
import org.recast4j.detour.MeshData;
import org.recast4j.detour.MoveAlongSurfaceResult;
import org.recast4j.detour.NavMesh;
import org.recast4j.detour.NavMeshBuilder;
import org.recast4j.detour.NavMeshDataCreateParams;
import org.recast4j.detour.NavMeshQuery;
import org.recast4j.detour.QueryFilter;
import org.recast4j.detour.Result;
import org.recast4j.detour.StraightPathItem;
import org.recast4j.recast.AreaModification;
import org.recast4j.recast.RecastBuilder;
import org.recast4j.recast.RecastBuilderConfig;
import org.recast4j.recast.RecastConfig;
import org.recast4j.recast.RecastConstants;
import org.recast4j.recast.geom.SimpleInputGeomProvider;

public final class NavMeshPathFinder {
    /**
     * Half-extents of the search box around a query point: ±1 horizontally and ±2 vertically.
     */
    private static final float[] extents = {1.0F, 2.0F, 1.0F};

    private final QueryFilter filter;

    private final NavMeshQuery.FRand random;

    private final NavMeshQuery query;

    public final int polyCount;

    public NavMeshPathFinder(GlbModel mesh) {
        filter = new DefaultQueryFilter();
        random = new NavMeshQuery.FRand();
        // The cell size and height and the walkable height, radius and climb passed here are
        // repeated in params below and must stay equal to them.
        RecastConfig config = new RecastConfig(RecastConstants.PartitionType.WATERSHED,
                0.15F, 0.03F, 1.8f, 0.15f,
                0.5f, 60.0f, 8, 20, 0.12f,
                1.3f, 6, 6.0f, 1.0f,
                new AreaModification(63)); // RC_WALKABLE_AREA, que o recast4j 1.5.6 nao declara
        var geometry = new SimpleInputGeomProvider(mesh.vertices, mesh.indices);
        var builderConfig = new RecastBuilderConfig(config, geometry.getMeshBoundsMin(), geometry.getMeshBoundsMax());
        var recastBuilder = new RecastBuilder();
        var result = recastBuilder.build(geometry, builderConfig);
        var polyMesh = result.getMesh();
        var detailMesh = result.getMeshDetail();
        // Every polygon gets a non-zero flag. Detour's default filter accepts a polygon only when
        // its flags share a bit with the include mask, so flags left at 0 would make every polygon
        // unusable.
        for (int j = 0; j < polyMesh.npolys; j++) {
            polyMesh.flags[j] = 1;
        }
        NavMeshDataCreateParams params = new NavMeshDataCreateParams();
        params.verts = polyMesh.verts;
        params.vertCount = polyMesh.nverts;
        params.polys = polyMesh.polys;
        params.polyAreas = polyMesh.areas;
        params.polyFlags = polyMesh.flags;
        params.polyCount = polyMesh.npolys;
        params.nvp = polyMesh.nvp;
        params.detailMeshes = detailMesh.meshes;
        params.detailVerts = detailMesh.verts;
        params.detailVertsCount = detailMesh.nverts;
        params.detailTris = detailMesh.tris;
        params.detailTriCount = detailMesh.ntris;
        params.walkableHeight = 1.8f;
        params.walkableRadius = 0.15f;
        params.walkableClimb = 0.5f;
        params.bmin = polyMesh.bmin;
        params.bmax = polyMesh.bmax;
        params.cs = 0.15f;
        params.ch = 0.03f;
        params.buildBvTree = true;

        MeshData data = NavMeshBuilder.createNavMeshData(params);
        if (data == null) {
            // Mesh-data creation can return null, for example when there are no polygons; the
            // throw ends construction even if Errors.fail returns.
            Errors.fail("Navmesh vazia");
            throw null;
        }

        query = new NavMeshQuery(new NavMesh(data, 6, 0));
        polyCount = polyMesh.npolys;
    }

    private static float[] toFloats(Vector3 v) {
        return new float[]{v.x, v.y, v.z};
    }

    /**
     * Draws from libGDX MathUtils, separate from the FRand instance that Detour uses for random
     * point queries.
     */
    static float randomFloat() {
        return MathUtils.random();
    }

    private static Vector3 setFromArray(Vector3 vector3, float[] v) {
        return vector3.set(v[0], v[1], v[2]);
    }

    /**
     * Slides from start toward goal along the mesh surface and returns the polygon reference the
     * move ends on. A zero or invalid reference is first re-resolved from start.
     */
    public long moveAlong(long ref, Vector3 start, Vector3 goal, Vector3 outPoint) {
        if (ref == 0L || !query.isValidPolyRef(ref, filter)) {
            ref = findNearestRef(start, null);
        }

        if (ref == 0L) {
            // With no polygon near start, the goal is passed through unconstrained and 0 is
            // returned.
            outPoint.set(goal);
            return 0;
        }

        Result<MoveAlongSurfaceResult> moveResult = query.moveAlongSurface(ref, toFloats(start), toFloats(goal), filter);

        if (moveResult.failed() || moveResult.result == null) {
            // A failed move keeps the caller in place and keeps the reference.
            outPoint.set(start);
            return ref;
        }

        setFromArray(outPoint, moveResult.result.getResultPos());

        List<Long> visitedPolys = moveResult.result.getVisited();

        if (!visitedPolys.isEmpty()) {
            // The last visited polygon contains the result position, so it becomes the reference
            // for the next call.
            ref = visitedPolys.get(visitedPolys.size() - 1);
        }

        Result<Float> heightResult = query.getPolyHeight(ref, toFloats(outPoint));

        if (heightResult.succeeded() && heightResult.result != null && !heightResult.result.isNaN()) {
            // The height is snapped to the polygon surface, because the move result's height is
            // not guaranteed to lie on that surface.
            outPoint.y = heightResult.result;
        }

        return ref;
    }

    /**
     * Returns 0 when nothing lies within the extents box; the snapped point is written only when a
     * polygon is found and outNearestPoint is non-null.
     */
    public long findNearestRef(Vector3 searchCenter, Vector3 outNearestPoint) {
        Result<FindNearestPolyResult> nearest = query.findNearestPoly(toFloats(searchCenter), extents, filter);

        if (nearest.failed() || nearest.result == null || nearest.result.getNearestRef() == 0L) {
            return 0L;
        }

        if (outNearestPoint != null) {
            setFromArray(outNearestPoint, nearest.result.getNearestPos());
        }

        return nearest.result.getNearestRef();
    }

    /**
     * Fills out with path corners from the snapped start to the snapped goal. The list is left
     * empty when either end has no polygon or a query fails.
     */
    public Array findPath(Vector3 start, Vector3 goal, Array out) {
        out.clear();
        Vector3 startAdjusted = new Vector3();
        Vector3 endAdjusted = new Vector3();
        long startRef = findNearestRef(start, startAdjusted);
        long endRef = findNearestRef(goal, endAdjusted);

        if (startRef == 0L || endRef == 0L) {
            return out;
        }

        Result<List<Long>> pathPolys = query.findPath(startRef, endRef, toFloats(startAdjusted), toFloats(endAdjusted), filter);

        if (pathPolys.failed() || pathPolys.result == null || pathPolys.result.isEmpty()) {
            return out;
        }

        var corridor = pathPolys.result;
        // The polygon corridor is capped at 256 polygons before corners are extracted.
        if (pathPolys.result.size() > 256) {
            corridor = pathPolys.result.subList(0, 256);
        }

        // At most 64 corners are produced, with no extra straight-path options.
        Result<List<StraightPathItem>> pathStraight = query.findStraightPath(toFloats(startAdjusted), toFloats(endAdjusted), corridor, 64, 0);

        if (pathStraight.failed() || pathStraight.result == null) {
            return out;
        }

        for (StraightPathItem item : pathStraight.result) {
            out.add(setFromArray(new Vector3(), item.getPos()));
        }

        // Drops a first corner within 0.1 units of start (squared distance under 0.01), keeping it
        // when it is the only point, so followers do not target their own position.
        if (out.size > 1 && ((Vector3) out.first()).dst2(start) < 0.01f) {
            out.removeIndex(0);
        }

        return out;
    }

    /**
     * Picks a reachable point within searchRadius of the mesh point nearest centerPosition. It
     * returns false, leaving resultPosition unchanged, when no polygon is near or the query fails.
     */
    public boolean findRandomPoint(Vector3 centerPosition, float searchRadius, Vector3 resultPosition) {
        Vector3 nearestPointInNavMesh = new Vector3();
        long r = findNearestRef(centerPosition, nearestPointInNavMesh);

        if (r == 0L) {
            return false;
        }

        Result<FindRandomPointResult> result = query.findRandomPointAroundCircle(r, toFloats(nearestPointInNavMesh), searchRadius, filter, random);

        if (!result.failed() && result.result != null) {
            setFromArray(resultPosition, result.result.getRandomPt());
            return true;
        }

        return false;
    }
}
