package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.Disposable;

/* renderiza a cena num FrameBuffer na escala escolhida e, no end(), estica
   esse buffer no backbuffer */
public final class ScaledBuffer implements Disposable {

    private FrameBuffer buffer;
    private SpriteBatch batch;
    private boolean active;

    /* escala a partir de 0.99 nao usa o buffer: render direto */
    public void begin(float scale) {
        // begin and end must be called in pairs. active tells end whether there is a buffer to
        // close.
        active = scale < 0.99f;
        if (!active) return;

        // For example, a 1920x1080 backbuffer at scale 0.5 gives a 960x540 buffer, and never less
        // than 1x1.
        int width = Math.max(1, Math.round(Gdx.graphics.getBackBufferWidth() * scale));
        int height = Math.max(1, Math.round(Gdx.graphics.getBackBufferHeight() * scale));
        // The buffer is rebuilt only when the target size changes, for example on resize or a new
        // scale.
        if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
            if (buffer != null) buffer.dispose();
            // The last argument adds a depth attachment so 3D rendering into the buffer keeps
            // depth testing.
            buffer = new FrameBuffer(Pixmap.Format.RGB888, width, height, true);
            /* esticado, filtro linear */
            buffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }

        /* batch de um sprite so, pro blit */
        if (batch == null) batch = new SpriteBatch(1);
        buffer.begin();
    }

    @Override
    public void dispose() {
        if (buffer != null) buffer.dispose();
        if (batch != null) batch.dispose();
        buffer = null;
        batch = null;
    }

    /* fecha o buffer e estica ele no backbuffer */
    public void end() {
        if (!active) return;

        buffer.end();

        /* projecao 0..1: um quad cobrindo a tela toda */
        batch.getProjectionMatrix().setToOrtho2D(0, 0, 1, 1);
        // The blit is a plain opaque copy of the RGB buffer, and blending is restored afterwards
        // for other users of the state.
        batch.disableBlending();
        batch.begin();
        // v runs 0 to 1 from bottom to top, which draws the framebuffer texture upright.
        batch.draw(buffer.getColorBufferTexture(), 0, 0, 1, 1, 0, 0, 1, 1);
        batch.end();
        batch.enableBlending();
    }
}
