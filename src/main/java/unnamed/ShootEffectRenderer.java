/*
 * Draws a short muzzle effect as textured quads in a frame built from the shot direction, using
 * additive blending. Each ShootState holds the timers and the random size and rotation of one
 * effect. renderShot advances that state by delta on each call and then draws it. A spark state
 * draws two crossed quads animated from a 5 by 4 frame sheet, and while fade is above zero a flat
 * quad is drawn as well.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

public class ShootEffectRenderer implements Disposable {
    /**
     * Holds at most 12 vertices with colors and one texture coordinate set; the two quads of six
     * vertices each in the spark branch fill it exactly.
     */
    private final ImmediateModeRenderer20 renderer = new ImmediateModeRenderer20(12, false, true, 1);
    private final Matrix4 billboardMatrix = new Matrix4();
    private final Matrix4 combinedMatrix = new Matrix4();
    private final Vector3 tmpRight = new Vector3();
    private final Vector3 tmpUp = new Vector3();
    private final Vector3 tmpDir = new Vector3();
    private final Texture fireTexture = loadParticleTexture("ShootFire.png");
    private final Texture sparkTexture = loadParticleTexture("ShootSpark.png");

    private static Texture loadParticleTexture(String fileName) {
        Texture texture = new Texture(Gdx.files.internal("gwm/Particles/Texture/" + fileName), true);
        texture.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.MipMapLinearLinear, com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);
        return texture;
    }

    /**
     * Emits the quad as two triangles, p1-p2-p3 and p1-p3-p4, with the corners mapped to u1/v1 and
     * u2/v2 in turn.
     */
    private void addQuad(float color, float p1x, float p1y, float p1z, float p2x, float p2y, float p2z,
            float p3x, float p3y, float p3z, float p4x, float p4y, float p4z, float u1, float v1, float u2, float v2) {
        addVertex(color, p1x, p1y, p1z, u1, v1);
        addVertex(color, p2x, p2y, p2z, u2, v1);
        addVertex(color, p3x, p3y, p3z, u2, v2);
        addVertex(color, p1x, p1y, p1z, u1, v1);
        addVertex(color, p3x, p3y, p3z, u2, v2);
        addVertex(color, p4x, p4y, p4z, u1, v2);
    }

    private void addVertex(float color, float x, float y, float z, float u, float v) {
        renderer.color(color);
        renderer.texCoord(u, v);
        renderer.vertex(x, y, z);
    }

    /**
     * Returns without drawing when the state is dead before or after advancing by delta. The frame
     * uses right = worldUp × direction, falling back to the X axis when they are parallel, up =
     * direction × right, and the direction as local Z. The effect is then spun about that axis by
     * state.rotation degrees and scaled by state.scale times scale.
     */
    public void renderShot(Camera camera, ShootState state, Vector3 position, Vector3 direction, Vector3 worldUp, float scale,
            Color color, float delta) {
        if (!state.isAlive())
            return;
        state.update(delta);
        if (!state.isAlive())
            return;

        tmpDir.set(direction).nor();
        tmpRight.set(worldUp).crs(tmpDir).nor();
        if (tmpRight.isZero())
            tmpRight.set(Vector3.X);
        tmpUp.set(tmpDir).crs(tmpRight).nor();
        billboardMatrix.set(tmpRight, tmpUp, tmpDir, position);
        billboardMatrix.rotate(Vector3.Z, state.rotation).scale(state.scale * scale, state.scale * scale, state.scale * scale);
        combinedMatrix.set(camera.combined).mul(billboardMatrix);

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        // Depth writes are off and blending adds source times alpha, so overlapping effects
        // brighten each other rather than hide each other; normal alpha blending is restored at
        // the end.
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        float packed = color.toFloatBits();

        if (state.spark) {
            // 5x4 sprite sheet, one frame every 0.01s
            int frame = (int)(state.age / 0.01f) % 20;
            float u1 = (frame % 5) / 5f;
            float v1 = ((frame / 5) / 4f);
            float u2 = u1 + 1f / 5f;
            float v2 = v1 + 1f / 4f;
            fireTexture.bind(0);
            renderer.begin(combinedMatrix, GL20.GL_TRIANGLES);
            renderer.getShader().setUniformi("u_sampler0", 0);
            // Two quads in the XZ and YZ planes, each 100 units wide and reaching 100 units
            // forward along the direction, crossed along that axis.
            addQuad(packed, 50, 0, 0, 50, 0, 100, -50, 0, 100, -50, 0, 0, u1, v1, u2, v2);
            addQuad(packed, 0, 50, 0, 0, 50, 100, 0, -50, 100, 0, -50, 0, u1, v1, u2, v2);
            renderer.end();
        }

        if (state.fade > 0) {
            sparkTexture.bind(0);
            renderer.begin(combinedMatrix, GL20.GL_TRIANGLES);
            renderer.getShader().setUniformi("u_sampler0", 0);
            // A 50 by 50 quad across the direction, facing along it, showing the whole texture.
            addQuad(packed, 25, -25, 0, 25, 25, 0, -25, 25, 0, -25, -25, 0, 0, 0, 1, 1);
            renderer.end();
        }

        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void dispose() {
        renderer.dispose();
        fireTexture.dispose();
        sparkTexture.dispose();
    }

    public static class ShootState {
        /**
         * age counts up while the state is alive and picks the sprite frame; life and fade count
         * down, and the state is alive while life is above zero.
         */
        float age;
        float life;
        float scale;
        float rotation;
        float fade;
        boolean spark;

        public boolean isAlive() {
            return life > 0f;
        }

        /**
         * Flat-quad effect lasting 0.1 s with scale 0.6 to 1.2; fade starts above life, so the
         * quad shows for the whole life.
         */
        public void initFire() {
            life = 0.1f;
            fade = 0.15f;
            spark = false;
            scale = 0.6f + MathUtils.random() * 0.6f;
            rotation = MathUtils.random() * 360f;
        }

        /**
         * Crossed-quad effect lasting 0.15 s with scale 0.6 to 1.6; in about half the calls fade
         * is set to 0.13, which adds the flat quad.
         */
        public void initSpark() {
            life = 0.15f;
            spark = true;
            scale = 0.6f + MathUtils.random();
            rotation = MathUtils.random() * 360f;
            if (MathUtils.random() < 0.5f)
                fade = 0.13f;
        }

        /**
         * Once life reaches zero, age is reset to 0 and life is clamped to 0, leaving the state
         * dead until it is initialized again.
         */
        void update(float delta) {
            life -= delta;
            if (life <= 0f) {
                age = 0f;
                life = 0f;
                return;
            }
            age += delta;
            fade = Math.max(0f, fade - delta);
        }
    }
}
