/*
 * Draws a fire backdrop with additive blending: a row of animated, pulsing flame sprites along the
 * bottom edge and sparks that rise from below the screen and drift left. update advances the
 * shared clock in elapsed and spawns, moves and culls sparks. draw reads that clock to pick the
 * flame frame and the pulse. Both textures are loaded by the constructor and freed by dispose.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/** Chamas na base da tela e faíscas subindo a partir dela. */
public class FireEffect implements Disposable {

    private final Array<Particle> particles = new Array<Particle>();
    private final Texture sparkTexture;   // faíscas
    private final Texture fireTexture;

    // === Recortes da chama: cada textura é atlas de 4 chamas em 2x2 ===
    private final TextureRegion[] flames = new TextureRegion[4];
    /**
     * Seconds accumulated by update; it picks the flame frame at six frames per second and phases
     * every sine pulse and the spark sway.
     */
    private float elapsed;


    /**
     * Fractional spawn credit at 22 sparks per second: a delta of 0.1 adds 2.2, spawns two sparks
     * and carries 0.2 to the next frame.
     */
    private float spawnTimer;

    public FireEffect() {
        sparkTexture = new Texture(Gdx.files.internal("gwm/Particles/Texture/SparkYellow_TX_64_1x1.png"));
        sparkTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // Atlas 2x2: cada quadro ocupa metade da largura e da altura da textura.
        fireTexture = new Texture(Gdx.files.internal("gwm/Particles/Texture/Fire_4x4.png"));
        fireTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // A 256x256 texture gives four 128x128 regions: index 0 top-left, 1 top-right, 2
        // bottom-left, 3 bottom-right.
        int cw = fireTexture.getWidth() / 2;
        int ch = fireTexture.getHeight() / 2;
        for (int i = 0; i < 4; i++) {
            int col = i % 2, row = i / 2;
            flames[i] = new TextureRegion(fireTexture, col * cw, row * ch, cw, ch);
        }
    }

    public void draw(SpriteBatch batch, float cameraX, float screenHeight) {
        // Additive blending makes overlapping flames and sparks brighten; the standard alpha blend
        // is restored at the end for whatever draws next with this batch.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

        // === Chama atrás do painel: fundo quase sem brilho (atmosferica) ===
        int flame = (int) (elapsed * 6f) % 4;                 // qual fatia desenhar agora
        TextureRegion fr = flames[flame];
        for (int i = 0; i < 7; i++) {
            // The row shifts by 3% of the camera x, so cameraX = 1000 moves it 30 px.
            float parallax = cameraX * 0.03f;
            float x = i * 70f + parallax;
            // Centers sit 70 px apart from x = 0, with sizes cycling 150, 180, 210.
            float size = 150f + (i % 3) * 30f;
            // Alpha oscillates between 0.16 and 0.28, with each flame offset in phase by its
            // index.
            float a = 0.22f                                    // brilho baixo (fundo)
                    + MathUtils.sin(elapsed * 3f + i) * 0.06f;
            batch.setColor(1f, 0.55f, 0.25f, a);
            // Sprites start 35% of their height below y = 0, so their lower part falls off the
            // screen.
            batch.draw(fr, x - size / 2f, -size * 0.35f, size, size);
        }

        // === Faíscas na frente ===
        for (Particle p : particles) {
            // t runs from 1 at spawn to 0 at death; alpha fades in over the first sixth of the
            // life and out over the last third, e.g. t = 0.9 gives 1 × 0.6 = 0.6, and green drops
            // from 1.0 to 0.75 as the spark ages.
            float t = p.life / p.maxLife;
            batch.setColor(1f, 0.75f + 0.25f * t, 0.35f,
                    Math.min(1f, t * 3f) * Math.min(1f, (1f - t) * 6f));
            // Particle y grows downward from the top, so screenHeight - y flips it into the
            // batch's bottom-up space; the quad is four times the size, centered on the particle.
            batch.draw(sparkTexture,
                    p.x - p.size * 2f, screenHeight - p.y - p.size * 2f,
                    p.size * 4f, p.size * 4f);
        }
        batch.setColor(1, 1, 1, 1);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private static class Particle {
        float x, y;
        float vx, vy;
        float life, maxLife;
        float size;
    }

    public void update(float delta, float screenWidth, float screenHeight) {
        elapsed += delta;              // avanca o tempo (anima chama e faiscas)

        spawnTimer += delta * 22f;
        while (spawnTimer >= 1f) {
            spawnTimer -= 1f;
            Particle p = new Particle();
            // New sparks appear 10 px below the bottom edge, between x = -50 and 75% of the width.
            p.x = MathUtils.random(-50f, screenWidth * 0.75f);
            p.y = screenHeight + 10f;
            p.vx = MathUtils.random(-45f, -10f);
            p.vy = MathUtils.random(-70f, -25f);
            // The lifetime is 4–11 s; maxLife also offsets each spark's sway phase.
            p.maxLife = p.life = MathUtils.random(4f, 11f);
            p.size = MathUtils.random(1.5f, 4f);
            particles.add(p);
        }
        // Iterating backwards lets removeIndex drop a spark without skipping the next one.
        for (int i = particles.size - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.life -= delta;
            // Horizontal acceleration stays between -24 and -4 px/s², so sparks keep drifting
            // left; the vy term accelerates them further up.
            p.vx += (-14f + MathUtils.sin(elapsed * 1.3f + p.maxLife) * 10f) * delta;
            p.vy += -4f * delta;
            p.x += p.vx * delta;
            p.y += p.vy * delta;
            // y < -20 means the spark has passed 20 px above the top edge.
            if (p.life <= 0f || p.y < -20f || p.x < -30f) particles.removeIndex(i);
        }
    }

    @Override
    public void dispose() {
        sparkTexture.dispose();
        fireTexture.dispose();
    }
}
