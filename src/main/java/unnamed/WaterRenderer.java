/*
 * Draws water meshes whose .xmta material is Water or WaterSpec with a custom shader. addModel
 * uses regular expressions on the .xmta text to find the material, the two texture names and the
 * per-layer uv speeds, stores them with the model's renderables in a WaterEntry, and builds the
 * shader when the first model is accepted. advance accumulates a millisecond clock, and render
 * multiplies it by each speed to scroll the two normalmap layers. Textures are cached by name
 * across entries, and dispose releases them together with the shader.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Renderizador dos modelos de agua ("Water" e "WaterSpec" nos .xmta): duas
 *  camadas de normalmap com uv deslocado pelo tempo perturbam a normal, e a
 *  cor vem da colortex em funcao do angulo de vista. "WaterSpec" soma ainda
 *  um brilho especular. */
public class WaterRenderer implements Disposable {
    /**
     * Only the first Material attribute in a file is examined by both callers.
     */
    private static final Pattern materialPattern = Pattern.compile("Material=\"(\\w+)\"");
    /**
     * Order matters: the first match is the normalmap, the second the colortex, and further
     * matches are ignored.
     */
    private static final Pattern texturePattern = Pattern.compile("<Texture>([^<]+)</Texture>");
    // name="SpeedXY0" value="vx;vy" (SpeedXY1 idem)
    private static final Pattern speedPattern = Pattern.compile("name=\"SpeedXY([01])\"\\s+value=\"([-\\d.eE]+);([-\\d.eE]+)\"");

    /**
     * Passes the world position and the world-space normal to the fragment stage, and builds two
     * uv sets by adding each layer's offset to the single texture coordinate.
     */
    private static final String vertexShader = """
            attribute vec3 a_position;
            attribute vec3 a_normal;
            attribute vec2 a_texCoord0;
            uniform mat4 u_projView;
            uniform mat4 u_world;
            uniform mat3 u_normalMatrix;
            uniform vec2 u_uvOffset0;
            uniform vec2 u_uvOffset1;
            varying vec3 v_pos;
            varying vec3 v_normal;
            varying vec2 v_uv0;
            varying vec2 v_uv1;
            void main() {
              vec4 w = u_world * vec4(a_position, 1.0);
              v_pos = w.xyz;
              v_normal = normalize(u_normalMatrix * a_normal);
              v_uv0 = a_texCoord0 + u_uvOffset0;
              v_uv1 = a_texCoord0 + u_uvOffset1;
              gl_Position = u_projView * w;
            }
            """;

    // Soma as duas camadas do normalmap (y/z trocados) a normal voltada para
    // cima e le a colortex em v = dot(normal, vista), u = 0.
    private static final String fragmentShader = """
            #ifdef GL_ES
            precision highp float;
            #endif
            uniform sampler2D u_normalTex;
            uniform sampler2D u_colorTex;
            uniform vec3 u_camera;
            uniform vec3 u_lightDir;
            uniform float u_spec;
            varying vec3 v_pos;
            varying vec3 v_normal;
            varying vec2 v_uv0;
            varying vec2 v_uv1;
            void main() {
              vec3 t = texture2D(u_normalTex, v_uv0).xyz + texture2D(u_normalTex, v_uv1).xyz - 1.0;
              vec3 base = v_normal.y < 0.0 ? -v_normal : v_normal;
              vec3 n = normalize(base + vec3(t.x, t.z, t.y));
              vec3 e = normalize(u_camera - v_pos);
              vec3 color = texture2D(u_colorTex, vec2(0.0, dot(n, e))).rgb;
              if (u_spec > 0.0) {
                vec3 h = normalize(u_lightDir + e);
                color += vec3(u_spec * pow(max(dot(n, h), 0.0), 60.0));
              }
              gl_FragColor = vec4(color, 1.0);
            }
            """;

    private ShaderProgram shader;
    /**
     * One entry per accepted model, drawn in insertion order.
     */
    private final Array<WaterEntry> waters = new Array<>();
    /**
     * Keyed only by texture name, so a second request for the same name reuses the first texture
     * with its original wrap mode.
     */
    private final ObjectMap<String, Texture> textureCache = new ObjectMap<>();
    /**
     * Supplies the Renderable objects that ModelInstance.getRenderables fills in addModel.
     */
    private final Pool<Renderable> renderPool = new Pool<Renderable>() {
        @Override
        protected Renderable newObject() {
            return new Renderable();
        }
    };
    /**
     * Reused for every renderable to hold the inverse transpose of the upper 3x3 of its world
     * matrix.
     */
    private final Matrix3 normalMatrix = new Matrix3();
    private final Vector3 lightDir = new Vector3();
    /**
     * Milliseconds of water time, kept below one hour by advance.
     */
    private float time;

    public WaterRenderer(Vector3 sunLightDirection) {
        // Negated so that the vector points from the surface toward the sun, as the fragment
        // shader's half vector needs; for example, a sun direction of (0, -1, 0) gives (0, 1, 0).
        lightDir.set(sunLightDirection).scl(-1f).nor();
    }

    /**
     * Fractional part, in [0, 1) even for negative values: -0.25 gives 0.75.
     */
    private static float fract(float value) {
        return value - (float) Math.floor(value);
    }

    /** True when the .xmta at {@code path} uses one of the water materials. */
    public static boolean isWaterMaterial(String path) {
        // A null path or a missing file counts as not water.
        FileHandle file = path == null ? null : AssetPaths.getHandle(path);
        if (file == null || !file.exists())
            return false;
        Matcher material = materialPattern.matcher(file.readString("UTF-8"));
        return material.find() && (material.group(1).equals("Water") || material.group(1).equals("WaterSpec"));
    }

    private Texture loadTexture(String name, Texture.TextureWrap wrap) {
        Texture texture = textureCache.get(name);
        if (texture == null) {
            // The true argument makes libGDX generate mipmaps, which the MipMapLinearLinear
            // minification filter samples.
            texture = new Texture(AssetPaths.getHandle(name), true);
            texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            // repeat no normalmap (uv deslocado com o tempo), clamp na colortex
            texture.setWrap(wrap, wrap);
            textureCache.put(name, texture);
        }
        return texture;
    }

    public void addModel(Model water, String path) {
        String xmta = AssetPaths.getHandle(path).readString("UTF-8");
        WaterEntry entry = new WaterEntry();
        Matcher material = materialPattern.matcher(xmta);
        // Any material other than WaterSpec, including none at all, gives a non-specular entry.
        entry.specular = material.find() && material.group(1).equals("WaterSpec");
        Array<String> textures = new Array<>();
        Matcher texture = texturePattern.matcher(xmta);
        while (texture.find())
            textures.add(texture.group(1).trim());
        // A model without both textures is skipped entirely, so it is never drawn and does not
        // trigger shader creation.
        if (textures.size < 2) {
            Gdx.app.error("WaterRenderer", path + ": sem as duas texturas");
            return;
        }
        entry.normalTexture = loadTexture(textures.get(0), Texture.TextureWrap.Repeat);
        entry.colorTexture = loadTexture(textures.get(1), Texture.TextureWrap.ClampToEdge);
        Matcher speed = speedPattern.matcher(xmta);
        while (speed.find()) {
            // SpeedXY0 fills slots 0 and 1 and SpeedXY1 fills slots 2 and 3; for example, SpeedXY1
            // value="0.02;-0.01" sets slots 2 and 3 to 0.02 and -0.01. A missing speed leaves 0, a
            // still layer, and a repeated name overwrites the earlier value.
            int layer = Integer.parseInt(speed.group(1)) * 2;
            entry.uvOffsets[layer] = Float.parseFloat(speed.group(2));
            entry.uvOffsets[layer + 1] = Float.parseFloat(speed.group(3));
        }
        // The instance is not kept; render uses each renderable's worldTransform as it is filled
        // here.
        ModelInstance instance = new ModelInstance(water);
        instance.getRenderables(entry.renderables, renderPool);
        waters.add(entry);
        Gdx.app.log("WaterRenderer", path + " em " + instance.calculateBoundingBox(new BoundingBox()));
        // Compiled lazily, so no shader exists until a water model is accepted; a failed compile
        // is logged, and render then draws nothing.
        if (shader == null) {
            shader = new ShaderProgram(vertexShader, fragmentShader);
            if (!shader.isCompiled())
                Gdx.app.error("WaterRenderer", "shader: " + shader.getLog());
        }
    }

    /** Desenha as aguas com depth test e depth write, sem culling nem blending. */
    public void render(Camera camera) {
        // Nothing is drawn before a model is accepted or when the shader failed to compile.
        if (waters.isEmpty() || shader == null || !shader.isCompiled())
            return;
        GL20 gl = Gdx.gl;
        gl.glEnable(GL20.GL_DEPTH_TEST);
        // LEQUAL also lets water pass at depths equal to what is already in the depth buffer.
        gl.glDepthFunc(GL20.GL_LEQUAL);
        gl.glDepthMask(true);
        // Culling is off so both faces of the surface are drawn; the fragment shader flips
        // downward normals to match.
        gl.glDisable(GL20.GL_CULL_FACE);
        gl.glDisable(GL20.GL_BLEND);
        shader.bind();
        shader.setUniformMatrix("u_projView", camera.combined);
        shader.setUniformf("u_camera", camera.position);
        shader.setUniformf("u_lightDir", lightDir);
        // Samplers are fixed once to units 0 and 1, matching the bind calls in the loop.
        shader.setUniformi("u_normalTex", 0);
        shader.setUniformi("u_colorTex", 1);
        for (WaterEntry entry : waters) {
            entry.colorTexture.bind(1);
            // Unit 0 is bound last, which leaves it as the active texture unit afterwards.
            entry.normalTexture.bind(0);
            // Speed times milliseconds gives the scroll, and fract keeps the offset in [0, 1),
            // which the Repeat wrap samples identically. Example: a speed of 0.0001 at time 15000
            // gives 1.5, sent as 0.5.
            shader.setUniformf("u_uvOffset0", fract(entry.uvOffsets[0] * time), fract(entry.uvOffsets[1] * time));
            shader.setUniformf("u_uvOffset1", fract(entry.uvOffsets[2] * time), fract(entry.uvOffsets[3] * time));
            // WaterSpec adds specular at strength 0.6; zero skips the specular branch in the
            // shader.
            shader.setUniformf("u_spec", entry.specular ? 0.6f : 0f);
            for (Renderable renderable : entry.renderables) {
                shader.setUniformMatrix("u_world", renderable.worldTransform);
                // The inverse transpose keeps normals perpendicular to the surface under
                // non-uniform scale.
                shader.setUniformMatrix("u_normalMatrix", normalMatrix.set(renderable.worldTransform).inv().transpose());
                renderable.meshPart.render(shader);
            }
        }
        // Only the depth test is switched back off; the depth mask, culling and blending stay as
        // set above.
        gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    @Override
    public void dispose() {
        // The shader is null only if no model was ever accepted.
        if (shader != null)
            shader.dispose();
        for (Texture texture : textureCache.values())
            texture.dispose();
        textureCache.clear();
        // Entries are dropped together with the textures they referenced, since those textures are
        // now disposed.
        waters.clear();
    }

    /**
     * Per-model draw data; its textures may be shared with other entries through the cache.
     */
    private static final class WaterEntry {
        Texture normalTexture;
        Texture colorTexture;
        boolean specular;
        // velocidades de uv: SpeedXY0 (x, y) seguido de SpeedXY1 (x, y)
        final float[] uvOffsets = new float[4];
        final Array<Renderable> renderables = new Array<>();
    }

    /** Avanca o tempo das aguas, em ms, voltando a zero a cada hora. */
    public void advance(float deltaSeconds) {
        // Seconds become milliseconds, so a 0.016 s frame adds 16.
        time += deltaSeconds * 1000f;
        // Subtracts one hour once, which keeps time below 3.6e6 for any step shorter than an hour.
        if (time > 3.6e6f)
            time -= 3.6e6f;
    }
}
