/*
 * Draws one-frame shot trails as camera-facing textured beams with additive blending. Glow
 * billboards are added at hit points, and optionally at the start point. addTrail raycasts to find
 * each trail's end and queues a pooled Trail. render draws all queued trails in one batch, then
 * returns them to the pool. renderPoint draws a lone billboard in its own batch.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public class TrailRenderer implements Disposable {

	/**
	 * Once 16 trails are queued, addTrail drops new ones until the next render empties the queue.
	 */
	private static final int MAX_TRAILS = 16;
	/** Meia largura do feixe no ponto inicial. */
	private static final float TRAIL_HALF_WIDTH = 0.006f;

	private static final float MAX_RAY_DIST = 60f;

	/**
	 * Trail reutilizado via pool: vetores e cor são reaproveitados,
	 * evitando alocação a cada disparo.
	 */
	private static final class Trail {
		final Vector3 start = new Vector3();
		final Vector3 end = new Vector3();
		final Color color = new Color();
		float width;
		boolean glow;
	}

	private final Array<Trail> activeTrails = new Array<Trail>();
	private final Array<Trail> pool = new Array<Trail>();

	private final ImmediateModeRenderer20 renderer;

	private final Vector3 sideA = new Vector3();
	private final Vector3 sideB = new Vector3();
	private final Vector3 segmentDir = new Vector3();
	private final Vector3 tmpPos = new Vector3();
	private final Vector3 right = new Vector3();
	private final Vector3 up = new Vector3();

	private final Texture texture;

	public TrailRenderer() {
		// Capacity is 288 colored, textured vertices without normals. That equals 16 trails × 18
		// vertices: 6 for the beam, 6 for the hit glow and 6 for the start billboard.
		renderer = new ImmediateModeRenderer20(288, false, true, 1);
		// Textura com mipmaps para o filtro MipMapLinearLinear.
		texture = new Texture(Gdx.files.internal("gwm/Textures/Billboard/TrailLight.png"), true);
		texture.setFilter(TextureFilter.MipMapLinearLinear, TextureFilter.Linear);
	}

	private void emitBeam(Camera camera, Trail trail) {
		segmentDir.set(trail.end).sub(trail.start);
		// Near-zero-length segments are skipped, since they cannot be normalized.
		if (segmentDir.len2() < 0.0001f)
			return;
		segmentDir.nor();

		// Engrossa com a distância entre o ponto final e a câmera.
		float width = Math.max(0.012f, trail.end.dst(camera.position) * 0.0025f);

		// Crossing the view ray to each end with the beam direction gives a side vector
		// perpendicular to both, which turns the quad toward the camera. The start keeps a fixed
		// half width. The end's half width is half of max(0.012, distance × 0.0025), so an end 20
		// units away gets 0.025.
		sideA.set(trail.start).sub(camera.position).crs(segmentDir);
		sideB.set(trail.end).sub(camera.position).crs(segmentDir);

		// When the camera lies on the beam's line, the cross product is zero and the beam is not
		// drawn.
		if (sideA.isZero() || sideB.isZero())
			return;

		sideA.nor().scl(TRAIL_HALF_WIDTH);
		sideB.nor().scl(width * 0.5f);

		Color c = trail.color;
		// Beams that hit something stay brighter at the far end: 0.45 instead of 0.10.
		float endAlpha = trail.glow ? 0.45f : 0.10f;
		float startAlpha = 0.9f;

		// Two triangles form the quad. v runs 0 to 1 across the beam's width, with the minus side
		// at 0 and the plus side at 1.
		emitVertex(trail.start.x - sideA.x, trail.start.y - sideA.y, trail.start.z - sideA.z, 0f, c, startAlpha);
		emitVertex(trail.start.x + sideA.x, trail.start.y + sideA.y, trail.start.z + sideA.z, 1f, c, startAlpha);
		emitVertex(trail.end.x + sideB.x, trail.end.y + sideB.y, trail.end.z + sideB.z, 1f, c, endAlpha);

		emitVertex(trail.start.x - sideA.x, trail.start.y - sideA.y, trail.start.z - sideA.z, 0f, c, startAlpha);
		emitVertex(trail.end.x + sideB.x, trail.end.y + sideB.y, trail.end.z + sideB.z, 1f, c, endAlpha);
		emitVertex(trail.end.x - sideB.x, trail.end.y - sideB.y, trail.end.z - sideB.z, 0f, c, endAlpha);
	}

	private void beginBatch(Camera camera) {
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
		Gdx.gl.glDepthMask(false);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		// Depth is tested but not written, so trails are hidden by scene geometry but never hide
		// each other. The blend is additive.
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

		texture.bind(0);

		renderer.begin(camera.combined, GL20.GL_TRIANGLES);
		// Points the shader's sampler at unit 0, where the trail texture was bound.
		renderer.getShader().setUniformi("u_sampler0", 0);
	}

	private void addVertex(Vector3 pos, int rightSign, int upSign, float u, float v, Color color, float alpha) {
		tmpPos.set(pos).mulAdd(right, rightSign).mulAdd(up, upSign);
		renderer.color(color.r, color.g, color.b, alpha);
		renderer.texCoord(u, v);
		renderer.vertex(tmpPos.x, tmpPos.y, tmpPos.z);
	}

	/** Desenha um quad voltado para a câmera, centrado em pos. */
	private void drawBillboard(Camera camera, Vector3 pos, float size, Color c, float alpha) {
		float half = size * 0.5f;
		// right is direction × up, and both axes are scaled to half the size, so the quad spans
		// size × size.
		right.set(camera.direction).crs(camera.up).nor().scl(half);
		up.set(camera.up).nor().scl(half);

		// Two triangles cover the quad. v is 1 at the bottom edge and 0 at the top.
		addVertex(pos, -1, -1, 0f, 1f, c, alpha);
		addVertex(pos,  1, -1, 1f, 1f, c, alpha);
		addVertex(pos,  1,  1, 1f, 0f, c, alpha);

		addVertex(pos, -1, -1, 0f, 1f, c, alpha);
		addVertex(pos,  1,  1, 1f, 0f, c, alpha);
		addVertex(pos, -1,  1, 0f, 0f, c, alpha);
	}

	/**
	 * Turns depth writes back on, disables depth testing, and returns to standard alpha blending.
	 * GL_BLEND stays enabled.
	 */
	private void end() {
		renderer.end();
		Gdx.gl.glDepthMask(true);
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	/** Vértice do feixe: u fica fixo em 0.5, o valor passado vai para v (0 e 1 nas duas bordas). */
	private void emitVertex(float x, float y, float z, float v, Color color, float alpha) {
		renderer.color(color.r, color.g, color.b, alpha);
		renderer.texCoord(0.5f, v);
		renderer.vertex(x, y, z);
	}

	/** Adiciona um trail via Raycast. */
	public void addTrail(GameWorld world, Vector3 start, Vector3 origin, Vector3 direction, Color color, float width) {
		// A null color is ignored.
		if (activeTrails.size >= MAX_TRAILS || color == null)
			return;

		// Reuses a pooled Trail when one is free, so steady firing stops allocating.
		Trail t = pool.size > 0 ? pool.pop() : new Trail();
		t.start.set(start);

		world.raycast(origin, direction, MAX_RAY_DIST, t.end);
		// On a hit, the end is pulled 0.02 back along the direction so the glow billboard sits
		// just in front of the hit surface.
		t.glow = world.hasHit();
		if (t.glow) {
			t.end.mulAdd(direction, -0.02f);
		}

		t.color.set(color);
		t.width = width;

		activeTrails.add(t);
	}

	@Override
	public void dispose() {
		renderer.dispose();
		texture.dispose();
	}

	/** Renderiza todos os trails ativos na frame atual. */
	public void render(Camera camera) {
		if (activeTrails.size == 0)
			return;

		beginBatch(camera);

		for (Trail t : activeTrails) {
			emitBeam(camera, t);

			if (t.glow) {
				// The glow grows with distance (10 units away gives 0.2) but never drops below
				// 0.10.
				drawBillboard(camera, t.end,
					Math.max(0.10f, t.end.dst(camera.position) * 0.02f),
					t.color, 1.0f);
			}

			// A width of zero or less skips the start billboard.
			if (t.width > 0f) {
				drawBillboard(camera, t.start, t.width, t.color, 1.0f);
			}
		}

		end();

		// Every trail is drawn exactly once and then goes back to the pool.
		pool.addAll(activeTrails);
		activeTrails.clear();
	}

	/**
	 * This works without any queued trails and runs its own begin/end pair.
	 */
	public void renderPoint(Camera camera, Vector3 pos, float width, Color color) {
		beginBatch(camera);
		drawBillboard(camera, pos, width, color, 1.0f);
		end();
	}
}
