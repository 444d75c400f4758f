/*
 * Draws the background from an equirectangular image mapped onto a unit sphere around the camera.
 * load decides how the texture is made (straight from the file on desktop; on mobile, a prepared
 * texture or a halved RGB888 copy) and passes it to the private constructor, which sets sampling,
 * builds the sphere mesh once and compiles a small shader. render rebuilds a
 * rotation-and-projection matrix on each call, sets GL state, draws the mesh and restores only the
 * depth mask. dispose releases the texture, mesh and shader, all owned by the instance.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

/** An equirectangular environment texture drawn as the world background. The view translation is
 *  dropped each frame, so the sky stays centred on the camera; depth testing and writes are off
 *  while it is drawn. */
public class SkyDome implements Disposable {
    /**
     * 32 by 16 gives 33 x 17 = 561 vertices and 32 x 16 x 6 = 3072 indices, within the range of
     * short indices.
     */
    private static final int SLICES = 32, STACKS = 16;
    private final Texture skyTexture;
    private final Mesh mesh;
    private final ShaderProgram shader;
    /**
     * Scratch matrix reused on every render call, so drawing allocates nothing per frame.
     */
    private final Matrix4 viewProj = new Matrix4();

    private SkyDome(Texture texture) {
        skyTexture = texture;
        // Linear filtering; U wraps around the horizon, V is clamped at the poles.
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.ClampToEdge);
        mesh = buildMesh();
        shader = new ShaderProgram(
            "attribute vec3 a_position;\n"
                + "attribute vec2 a_texCoord0;\n"
                + "uniform mat4 u_viewRotProj;\n"
                + "varying vec2 v_uv;\n"
                + "void main() {\n"
                + "  v_uv = a_texCoord0;\n"
                + "  gl_Position = u_viewRotProj * vec4(a_position, 1.0);\n"
                + "}\n",
            "#ifdef GL_ES\n"
                + "precision mediump float;\n"
                + "#endif\n"
                + "uniform sampler2D u_sky;\n"
                + "varying vec2 v_uv;\n"
                + "void main() {\n"
                + "  gl_FragColor = vec4(texture2D(u_sky, v_uv).rgb, 1.0);\n"
                + "}\n");
        // A failed compile is only logged; render then returns without drawing rather than
        // throwing.
        if (!shader.isCompiled()) Gdx.app.error("SkyDome", "shader: " + shader.getLog());
    }

    /** A unit UV sphere: (SLICES + 1) x (STACKS + 1) vertices of position and texture coordinate. */
    private static Mesh buildMesh() {
        int slices = SLICES, stacks = STACKS;
        float[] v = new float[(slices + 1) * (stacks + 1) * 5];
        int i = 0;
        for (int slice = 0; slice <= slices; slice++) {
            // The slice loop runs to slices inclusive, so the last column repeats longitude 0 with
            // u = 1, letting u run 0 to 1 across the seam instead of jumping back to 0.
            float lon = MathUtils.PI2 * slice / slices;
            float sinLon = MathUtils.sin(lon);
            float cosLon = MathUtils.cos(lon);
            for (int stack = 0; stack <= stacks; stack++) {
                // Stack 0 is the top pole (lat = pi/2, y = 1, v = 0) and the last stack the bottom
                // pole (v = 1), so the top row of the image maps to the zenith.
                float lat = MathUtils.HALF_PI - MathUtils.PI * stack / stacks;
                float cosLat = MathUtils.cos(lat);
                // At longitude 0 the vertex lies on +z; as u grows it turns toward -x, reaching
                // (-1, 0, 0) at a quarter turn.
                v[i++] = -(cosLat * sinLon);
                v[i++] = MathUtils.sin(lat);
                v[i++] = cosLat * cosLon;
                v[i++] = slice / (float) slices;
                v[i++] = stack / (float) stacks;
            }
        }
        short[] idx = new short[slices * stacks * 6];
        i = 0;
        for (int slice = 0; slice < slices; slice++) {
            for (int stack = 0; stack < stacks; stack++) {
                // a and b are the same stack in neighbouring slice columns; each quad is split
                // into (a, b, a+1) and (a+1, b, b+1), e.g. slice 0, stack 0 gives a = 0 and b =
                // 17.
                int a = slice * (stacks + 1) + stack;
                int b = (slice + 1) * (stacks + 1) + stack;
                idx[i++] = (short) a;
                idx[i++] = (short) b;
                idx[i++] = (short) (a + 1);
                idx[i++] = (short) (a + 1);
                idx[i++] = (short) b;
                idx[i++] = (short) (b + 1);
            }
        }
        Mesh mesh = new Mesh(true, v.length / 5, idx.length,
            VertexAttribute.Position(), VertexAttribute.TexCoords(0));
        mesh.setVertices(v);
        mesh.setIndices(idx);
        return mesh;
    }

    /** Loads the equirectangular image at {@code file}, or returns null if it is missing. On mobile a
     *  prepared texture is used when one is available, otherwise the image is downsampled to half size
     *  as RGB888. */
    public static SkyDome load(FileHandle file) {
        if (file == null || !file.exists()) return null;
        // On desktop the full image is uploaded without mipmaps.
        if (!MainGame.isMobile()) return new SkyDome(new Texture(file, false));
        Texture etc1 = Etc1Textures.loadTexture(file.path());
        if (etc1 != null) return new SkyDome(etc1);
        Pixmap src = new Pixmap(file);
        // Integer halving rounds odd sizes down, e.g. 4097 x 2048 becomes 2048 x 1024.
        Pixmap halved = new Pixmap(src.getWidth() / 2, src.getHeight() / 2, Pixmap.Format.RGB888);
        halved.setFilter(Pixmap.Filter.BiLinear);
        halved.drawPixmap(src, 0, 0, src.getWidth(), src.getHeight(),
            0, 0, halved.getWidth(), halved.getHeight());
        // Both pixmaps are released once their pixels are uploaded; the Texture keeps its own GPU
        // copy.
        src.dispose();
        Texture texture = new Texture(halved);
        halved.dispose();
        return new SkyDome(texture);
    }

    public void render(Camera camera) {
        if (!shader.isCompiled()) return;
        viewProj.set(camera.view);
        viewProj.val[Matrix4.M03] = viewProj.val[Matrix4.M13] = viewProj.val[Matrix4.M23] = 0;
        // mulLeft puts the projection on the left, giving projection x view rotation, the order
        // the shader applies to each position.
        viewProj.mulLeft(camera.projection);
        GL20 gl = Gdx.gl;
        gl.glDisable(GL20.GL_DEPTH_TEST);
        gl.glDepthMask(false);
        // The camera sits inside the sphere, so face culling could drop the sky's triangles
        // depending on their winding.
        gl.glDisable(GL20.GL_CULL_FACE);
        gl.glDisable(GL20.GL_BLEND);
        // Unit 0 matches the sampler index set for u_sky just below.
        skyTexture.bind(0);
        shader.bind();
        shader.setUniformi("u_sky", 0);
        shader.setUniformMatrix("u_viewRotProj", viewProj);
        mesh.render(shader, GL20.GL_TRIANGLES);
        // Only the depth mask is restored; depth testing, culling and blending stay disabled after
        // drawing, so later passes must enable what they need.
        gl.glDepthMask(true);
    }

    @Override
    public void dispose() {
        skyTexture.dispose();
        mesh.dispose();
        shader.dispose();
    }
}
