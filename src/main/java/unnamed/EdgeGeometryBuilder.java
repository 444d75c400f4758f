/*
 * Builds extra walkable geometry from a flat triangle list of nine floats per triangle. Edges are
 * keyed by rounded endpoint coordinates and counted, and an edge used by exactly one triangle is
 * open. build runs generateSlopes twice: first in ramp mode, which makes flat strips reaching
 * across a drop to a surface found further out, then, on the input plus those ramps, in wall mode,
 * which raises vertical quads along open edges up to the nearest overhead surface. Both passes
 * probe the scene through a TriangleBvh built from the list they receive, and the results come
 * back together in EdgeGeometry.
 */
package unnamed;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectIntMap;

/** Generates extra triangles along the open edges of walkable surfaces in a triangle list. */
public abstract class EdgeGeometryBuilder {
	/**
	 * Appends the triangle, swapping b and c when needed so that the y component of (b - a) x (c -
	 * a) is not negative, so every output triangle winds upward under the right-hand rule.
	 */
	private static void addTriangle(FloatArray vertices, float ax, float ay, float az, float bx, float by, float bz, float cx,
			float cy, float cz) {
		float normalY = (bz - az) * (cx - ax) - (bx - ax) * (cz - az);
		if (normalY >= 0.0F) {
			vertices.addAll(ax, ay, az, bx, by, bz, cx, cy, cz);
		} else {
			vertices.addAll(ax, ay, az, cx, cy, cz, bx, by, bz);
		}
	}

	/**
	 * The two vertex keys are put in order, so neighbouring triangles that walk the same edge in
	 * opposite directions produce the same key.
	 */
	private static String edgeKey(float[] triangles, int triangle, int startEdge, int endEdge) {
		int base = triangle * 9;
		String a = vertexKey(triangles, base + startEdge * 3);
		String b = vertexKey(triangles, base + endEdge * 3);
		return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
	}

	/** With ramps set, returns flat ramp triangles past open edges; otherwise vertical wall quads along them. */
	private static float[] generateSlopes(float[] triangles, boolean ramps, int maxFaces) {
		// Edges of every triangle are counted, including those past maxFaces, so openness is
		// judged against the whole list while only the first maxFaces triangles get new geometry.
		int triangleCount = triangles.length / 9;
		ObjectIntMap<String> edges = new ObjectIntMap<String>();
		for (int i = 0; i < triangleCount; i++) {
			for (int edge = 0; edge < 3; edge++) {
				edges.getAndIncrement(edgeKey(triangles, i, edge, (edge + 1) % 3), 0, 1);
			}
		}

		TriangleBvh bvh = new TriangleBvh(triangles);
		FloatArray faces = new FloatArray();
		FloatArray rampFaces = new FloatArray();
		Vector3 v0 = new Vector3();
		Vector3 v1 = new Vector3();
		Vector3 v2 = new Vector3();
		Vector3 tmp0 = new Vector3();
		Vector3 tmp1 = new Vector3();
		Vector3 start = new Vector3();
		Vector3 end = new Vector3();
		Vector3 normal = new Vector3();
		Vector3 edgeDir = new Vector3();
		Vector3 side = new Vector3();
		int limit = Math.min(triangleCount, maxFaces);
		for (int i = 0; i < limit; i++) {
			readVertex(triangles, i, 0, v0);
			readVertex(triangles, i, 1, v1);
			readVertex(triangles, i, 2, v2);
			normal.set(tmp0.set(v1).sub(v0)).crs(tmp1.set(v2).sub(v0));
			// Skips degenerate triangles and those whose unit normal has y below 0.64, slopes
			// steeper than about 50 degrees; nor() normalizes normal in place. The normal is (v1 -
			// v0) x (v2 - v0), so a triangle wound the other way has negative y and is skipped as
			// well.
			if (normal.len2() < 1.0E-10F || normal.nor().y < 0.64F) {
				continue;
			}
			for (int edge = 0; edge < 3; edge++) {
				int endVertex = (edge + 1) % 3;
				// Only edges shared by no other triangle are open.
				if (edges.get(edgeKey(triangles, i, edge, endVertex), 0) != 1) {
					continue;
				}
				readVertex(triangles, i, edge, start);
				readVertex(triangles, i, endVertex, end);
				readVertex(triangles, i, (edge + 2) % 3, v2);
				edgeDir.set(end).sub(start);
				float edgeLength = edgeDir.len();
				if (edgeLength < 0.05F) {
					continue;
				}
				edgeDir.scl(1.0F / edgeLength);
				// side becomes the horizontal unit direction pointing away from the triangle
				// across this edge: the edge-parallel part of start - v2 is removed, then y is
				// dropped; if nothing is left the edge is skipped.
				side.set(start).sub(v2);
				side.mulAdd(edgeDir, -side.dot(edgeDir));
				side.y = 0.0F;
				if (side.len2() < 1.0E-8F) {
					continue;
				}
				side.nor();
				// Splits the edge into pieces no longer than one unit, e.g. an edge 2.5 long gives
				// 3 steps of about 0.83.
				int steps = Math.max(1, (int) Math.ceil(edgeLength / 1.0F));
				for (int step = 0; step < steps; step++) {
					v0.set(start).lerp(end, step / (float) steps);
					v1.set(start).lerp(end, (step + 1) / (float) steps);
					float stepLength = edgeLength / steps;
					if (!canWalkSegment(bvh, v0, v1, side, stepLength)) {
						continue;
					}
					// In ramp mode a segment yields output only when jumpHeight finds a landing;
					// in wall mode height stays 0 and control falls through to the wall branch.
					float height = ramps ? jumpHeight(bvh, v0, v1, side, stepLength) : 0.0F;
					if (ramps && height <= 0.0F) {
						continue;
					}
					// The ramp is a flat quad at the segment's own heights, pushed outward along
					// side by height and split into two upward-wound triangles.
					if (height > 0.0F) {
						addTriangle(rampFaces, v0.x, v0.y, v0.z, v1.x, v1.y, v1.z, v1.x + side.x * height, v1.y,
							v1.z + side.z * height);
						addTriangle(rampFaces, v0.x, v0.y, v0.z, v1.x + side.x * height, v1.y, v1.z + side.z * height,
							v0.x + side.x * height, v0.y, v0.z + side.z * height);
						continue;
					}
					// Wall height is the smallest overhead clearance at both ends and the
					// midpoint, capped at 3; walls under 0.3 are dropped. v2 can hold the midpoint
					// because it is read again for each edge.
					float roof = Math.min(3.0F, Math.min(groundDistance(bvh, v0), groundDistance(bvh, v1)));
					roof = Math.min(roof, groundDistance(bvh, v2.set(v0).add(v1).scl(0.5F)));
					if (roof < 0.3F) {
						continue;
					}
					faces.addAll(v0.x, v0.y, v0.z, v1.x, v1.y, v1.z, v1.x, v1.y + roof, v1.z);
					faces.addAll(v0.x, v0.y, v0.z, v1.x, v1.y + roof, v1.z, v0.x, v0.y + roof, v0.z);
				}
			}
		}

		return ramps ? rampFaces.toArray() : faces.toArray();
	}

	/**
	 * Tries outward offsets from 0.55 in steps of 0.15 up to 1.45 and returns the first offset
	 * plus 0.1 at which every sample's downward ray, starting 0.35 above edge height with range
	 * 0.7, reports less than 0.7, meaning a surface within 0.35 of edge height; returns 0 when no
	 * offset qualifies.
	 */
	private static float jumpHeight(TriangleBvh bvh, Vector3 a, Vector3 b, Vector3 side, float length) {
		// Samples sit at the centres of equal slices, e.g. length 1.0 gives 3 samples at 1/6, 1/2
		// and 5/6 along the segment; at least 2 are taken.
		int sampleCount = Math.max(2, (int) (length / 0.5F) + 1);
		float horizontal = 0.55F;
		while (horizontal <= 1.5F) {
			boolean free = true;
			for (int sample = 0; free && sample < sampleCount; sample++) {
				float alpha = (sample + 0.5F) / sampleCount;
				float x = a.x + (b.x - a.x) * alpha + side.x * horizontal;
				float y = a.y + (b.y - a.y) * alpha;
				float z = a.z + (b.z - a.z) * alpha + side.z * horizontal;
				free = bvh.raycast(x, y + 0.35F, z, 0.0F, -1.0F, 0.0F, 0.7F) < 0.7F;
			}
			if (free) {
				return horizontal + 0.1F;
			}
			horizontal += 0.15F;
		}

		return 0.0F;
	}

	/**
	 * Distance from point up to the first surface above it, with the ray starting 0.02 above point
	 * and searching 3.05, less a 0.05 margin.
	 */
	private static float groundDistance(TriangleBvh bvh, Vector3 point) {
		return bvh.raycast(point.x, point.y + 0.02F, point.z, 0.0F, 1.0F, 0.0F, 3.05F) - 0.05F;
	}

	/**
	 * At each sample 0.4 outward, the segment fails if anything lies within 40 below a point 0.5
	 * above edge height, if the path from the edge to that point is blocked at both 0.5 and 2.0
	 * above edge height, or if anything lies between 1.6 and 0.3 above edge height there.
	 */
	private static boolean canWalkSegment(TriangleBvh bvh, Vector3 a, Vector3 b, Vector3 side, float length) {
		int sampleCount = Math.max(2, (int) (length / 0.5F) + 1);
		float centerClearance = 0.4F;
		for (int sample = 0; sample < sampleCount; sample++) {
			float alpha = (sample + 0.5F) / sampleCount;
			float x = a.x + (b.x - a.x) * alpha + side.x * centerClearance;
			float y = a.y + (b.y - a.y) * alpha;
			float z = a.z + (b.z - a.z) * alpha + side.z * centerClearance;
			if (bvh.raycast(x, y + 0.5F, z, 0.0F, -1.0F, 0.0F, 40.0F) < 40.0F) {
				return false;
			}

			float sourceX = a.x + (b.x - a.x) * alpha;
			float sourceZ = a.z + (b.z - a.z) * alpha;
			if (!bvh.isSegmentClearCulled(sourceX, y + 0.5F, sourceZ, x, y + 0.5F, z, true)
				&& !bvh.isSegmentClearCulled(sourceX, y + 2.0F, sourceZ, x, y + 2.0F, z, true)) {
				return false;
			}

			if (bvh.raycast(x, y + 1.6F, z, 0.0F, -1.0F, 0.0F, 1.3F) < 1.3F) {
				return false;
			}
		}

		return true;
	}

	public static EdgeGeometry build(float[] triangles) {
		return build(triangles, triangles.length / 9);
	}

	/**
	 * The ramp pass always covers every input triangle and ignores maxFaces. The wall pass runs on
	 * input plus ramps, so ramp triangles are wall candidates too, and a maxFaces equal to the
	 * input count is widened to the combined count: with 100 input triangles and 10 ramp
	 * triangles, build(t) considers all 110, while build(t, 50) considers only the first 50.
	 */
	public static EdgeGeometry build(float[] triangles, int maxFaces) {
		float[] ramps = generateSlopes(triangles, true, triangles.length / 9);
		float[] combined = new float[triangles.length + ramps.length];
		System.arraycopy(triangles, 0, combined, 0, triangles.length);
		System.arraycopy(ramps, 0, combined, triangles.length, ramps.length);
		return new EdgeGeometry(generateSlopes(combined, false, maxFaces == triangles.length / 9 ? combined.length / 9 : maxFaces),
			ramps);
	}

	/**
	 * Rounds each coordinate to the nearest thousandth, so vertices differing by less than that
	 * share a key.
	 */
	private static String vertexKey(float[] triangles, int i) {
		return Math.round(triangles[i] * 1000.0F) + "," + Math.round(triangles[i + 1] * 1000.0F) + ","
			+ Math.round(triangles[i + 2] * 1000.0F);
	}

	private static void readVertex(float[] triangles, int triangle, int vertex, Vector3 out) {
		int index = triangle * 9 + vertex * 3;
		out.set(triangles[index], triangles[index + 1], triangles[index + 2]);
	}

	/**
	 * vertices holds the wall-pass triangles and ramps the ramp-pass triangles, both nine floats
	 * per triangle.
	 */
	public static final class EdgeGeometry {
		public final float[] vertices;
		public final float[] ramps;

		EdgeGeometry(float[] vertices, float[] ramps) {
			this.vertices = vertices;
			this.ramps = ramps;
		}
	}
}
