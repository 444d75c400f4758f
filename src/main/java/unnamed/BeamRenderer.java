/*
 * Draws shot tracers as camera-facing textured strips that travel from a shot's origin to its end
 * point, then passes the impact to an ImpactEffects listener. addBeam stores each shot as a Beam
 * with a unit direction and a length. render advances every beam and draws its visible segment
 * with additive blending. When a beam reaches its end, render fires the hit effect and blood decal
 * there and removes the beam. Both methods write the same scratch vectors, so their calls must not
 * overlap.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

public class BeamRenderer implements Disposable {
    /**
     * Per-shot state; time is the distance travelled so far along direction, in the same units as
     * length, startTime and fadeDelay.
     */
    private static class Beam {
        final Vector3 origin = new Vector3();
        final Vector3 direction = new Vector3();
        float length, time, speed, width, fadeDelay, startTime;
        /**
         * A startId below zero means no blood decal is spawned when the beam ends.
         */
        int startId = -1, endId;
        Vector3 target;
    }

    /**
     * Caps the quads drawn per render: 100 quads times 6 vertices equals the 600-vertex capacity
     * given to the renderer.
     */
    private static final int MAX_BEAMS_PER_CALL = 100;

    private final Array<Beam> beams = new Array<>();
    /**
     * Arguments are 600 vertices, no normals, per-vertex colour and one texture-coordinate set,
     * which is the layout addVertex fills.
     */
    private final ImmediateModeRenderer20 renderer = new ImmediateModeRenderer20(600, false, true, 1);
    private final ImpactEffects listener;
    private final Texture beamTexture;
    private final Vector3 beamStart = new Vector3(), beamEnd = new Vector3(), sideOffset = new Vector3(), scratch = new Vector3();

    public BeamRenderer(ImpactEffects listener) {
        this.listener = listener;
        beamTexture = new Texture(Gdx.files.internal("gwm/Particles/Texture/BulletsBeam.png"), true);
        beamTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
    }

    /**
     * Emits two triangles covering a strip from start to end, widened by side in both directions;
     * u runs 0 to 1 along the beam and v runs 0 to 1 across it.
     */
    private void addBeamQuad(Vector3 start, Vector3 end, Vector3 side) {
        addVertex(start.x - side.x, start.y - side.y, start.z - side.z, 0, 0);
        addVertex(start.x + side.x, start.y + side.y, start.z + side.z, 0, 1);
        addVertex(end.x + side.x, end.y + side.y, end.z + side.z, 1, 1);
        addVertex(start.x - side.x, start.y - side.y, start.z - side.z, 0, 0);
        addVertex(end.x + side.x, end.y + side.y, end.z + side.z, 1, 1);
        addVertex(end.x - side.x, end.y - side.y, end.z - side.z, 1, 0);
    }

    private void addVertex(float x, float y, float z, float u, float v) {
        // Opaque white vertex colour leaves the tint to the texture alone.
        renderer.color(1, 1, 1, 1);
        renderer.texCoord(u, v);
        renderer.vertex(x, y, z);
    }

    /**
     * Speed is max(1, timeScale) times 10 units per second, so a timeScale of 0.5 gives 10 and a
     * timeScale of 3 gives 30; non-instant beams stay hidden for their first 4 units of travel.
     */
    public void addBeam(Vector3 start, Vector3 end, float timeScale, float width, float fadeDelay, boolean instant, Vector3 endTarget, int shooterId, int targetId) {
        Beam b = new Beam();
        b.startId = shooterId;
        b.endId = targetId;
        if (endTarget != null) b.target = new Vector3(endTarget);
        b.startTime = instant ? 0 : 4;
        b.speed = Math.max(1, timeScale) * 10;
        b.width = width;
        b.fadeDelay = fadeDelay;
        b.origin.set(start);
        b.direction.set(end).sub(start);
        b.length = b.direction.len();
        // Beams shorter than 0.5 units are never stored: their effects fire at once with a null
        // camera, and the decal direction is the raw start-to-end vector.
        if (b.length < 0.5f) {
            if (listener != null) {
                if (b.target != null) listener.spawnHitEffect(end, b.target, b.endId, null);
                if (shooterId >= 0) listener.spawnBloodDecal(end, scratch.set(end).sub(start), shooterId, null);
            }
            return;
        }
        // Normalising makes direction times time the point at that distance from the origin.
        b.direction.scl(1 / b.length);
        beams.add(b);
    }

    /**
     * Listener effects are rendered even when no beams are active, so call this every frame.
     */
    public void render(Camera camera, float delta) {
        if (listener != null) listener.render(camera, delta);
        if (beams.size == 0) return;
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // Additive blending, and depth writes off, so overlapping beams brighten each other, while
        // depth testing still hides them behind geometry.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        Gdx.gl.glDepthMask(false);
        beamTexture.bind(0);
        renderer.begin(camera.combined, GL20.GL_TRIANGLES);
        renderer.getShader().setUniformi("u_sampler0", 0);
        int quads = 0;
        // Walks backward so removeIndex does not shift the next beam into an already visited
        // index.
        for (int i = beams.size - 1; i >= 0; i--) {
            Beam b = beams.get(i);
            b.time += b.speed * delta;
            if (b.time > b.length) {
                // beamEnd is used here as a scratch vector holding origin plus direction times
                // length, the beam's end point.
                if (listener != null && b.target != null)
                    listener.spawnHitEffect(beamEnd.set(b.direction).scl(b.length).add(b.origin), b.target, b.endId, camera);
                if (listener != null && b.startId >= 0)
                    listener.spawnBloodDecal(beamEnd.set(b.direction).scl(b.length).add(b.origin), b.direction, b.startId, camera);

                beams.removeIndex(i);
            } else if (b.time > b.startTime) {
                // Beams beyond the cap still advance and can still finish; only their drawing is
                // skipped this frame.
                if (quads >= MAX_BEAMS_PER_CALL) continue;
                // The drawn segment trails the head by fadeDelay, clamped at the origin: with time
                // 12 and fadeDelay 5, it runs from 7 to 12.
                beamStart.set(b.direction).scl(Math.max(0, b.time - b.fadeDelay)).add(b.origin);
                beamEnd.set(b.direction).scl(b.time).add(b.origin);
                // 0.04 is 0.2 squared, so tails within 0.2 units of the camera are not drawn.
                if (beamStart.dst2(camera.position) < 0.040000003f) continue;
                // Crossing the view vector with the beam direction gives a sideways axis
                // perpendicular to both, so the strip faces the camera; the axis is zero when
                // looking straight along the beam, which the next check skips.
                sideOffset.set(scratch.set(beamStart).sub(camera.position)).crs(b.direction).nor().scl(b.width * 0.5f);
                if (sideOffset.isZero()) continue;
                addBeamQuad(beamStart, beamEnd, sideOffset);
                quads++;
            }
        }
        renderer.end();
        // Restores depth writes and normal alpha blending; depth testing is left disabled
        // afterwards.
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void dispose() {
        renderer.dispose();
        beamTexture.dispose();
    }
}
