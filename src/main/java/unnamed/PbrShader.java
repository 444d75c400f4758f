/*
 * The nested provider chooses one of up to four program variants (skinned or not, gold or not) for
 * each renderable, compiles each variant the first time it is needed, and sends everything else to
 * a fallback provider. Each variant prepends #define lines to one shared vertex source and one
 * shared fragment source. The renderer calls begin to bind the program and set the camera and
 * light uniforms, then render for each renderable to set material state, textures, tint, rim and
 * bones before drawing its mesh part. The light direction is cached across renders and is read
 * again only when the environment object changes. A 1×1 white texture, shared by all instances, is
 * used when a material has no base colour texture.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectSet;

import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;

import unnamed.GoldReflectHelper.GoldReflectAttribute;
import unnamed.RimLighting.RimColorAttribute;

/**
 * Simple lit shader for glTF PBR materials: base colour texture and factor, a half-Lambert wrap
 * light term plus a rim term, optional skinning and an optional gold reflection variant.
 */
public class PbrShader implements Shader
{

    /**
     * Skinning adds up four bones, each a_boneWeightN holding (bone index, weight). The light term
     * wraps: with n·l = 0 it gives min(1, 0.45) × 1.05 ≈ 0.47, and at n·l ≥ 0.55 it saturates at
     * 1.05. The rim is (1 − n·v)² times the rim colour times its alpha. UVs are offset + uv ×
     * scale. A near-zero normal falls back to +Y, so normalizing never divides by zero.
     */
    private static final String VERT = "attribute vec3 a_position;\n"
    + "attribute vec3 a_normal;\n"
    + "attribute vec2 a_texCoord0;\n"
    + "#ifdef SKINNED\n"
    + "attribute vec2 a_boneWeight0;\n"
    + "attribute vec2 a_boneWeight1;\n"
    + "attribute vec2 a_boneWeight2;\n"
    + "attribute vec2 a_boneWeight3;\n"
    + "uniform mat4 u_bones[NUM_BONES];\n"
    + "#endif\n"
    + "uniform mat4 u_projView;\n"
    + "uniform mat4 u_world;\n"
    + "uniform vec3 u_cameraPos;\n"
    + "uniform vec3 u_lightDir;\n"
    + "uniform vec4 u_uvTransform;\n"
    + "uniform vec4 u_rimColor;\n"
    + "varying vec2 v_uv;\n"
    + "varying vec3 v_light;\n"
    + "varying vec3 v_rim;\n"
    + "#ifdef GOLD\n"
    + "varying vec2 v_goldUV;\n"
    + "#endif\n"
    + "void main() {\n"
    + "  mat4 world = u_world;\n"
    + "#ifdef SKINNED\n"
    + "  mat4 skin = a_boneWeight0.y * u_bones[int(a_boneWeight0.x)]\n"
    + "      + a_boneWeight1.y * u_bones[int(a_boneWeight1.x)]\n"
    + "      + a_boneWeight2.y * u_bones[int(a_boneWeight2.x)]\n"
    + "      + a_boneWeight3.y * u_bones[int(a_boneWeight3.x)];\n"
    + "  world = world * skin;\n"
    + "#endif\n"
    + "  vec4 pos = world * vec4(a_position, 1.0);\n"
    + "  vec3 n = (world * vec4(a_normal, 0.0)).xyz;\n"
    + "  float len = length(n);\n"
    + "  n = len > 0.0001 ? n / len : vec3(0.0, 1.0, 0.0);\n"
    + "  float ndl = min(1.0, max(dot(n, u_lightDir), 0.0) + 0.45);\n" // soft wrap so nothing drops fully black
    + "  v_light = vec3(ndl * 1.05);\n"
    + "  vec3 view = normalize(u_cameraPos - pos.xyz);\n"
    + "  float rim = 1.0 - max(0.0, dot(n, view));\n"
    + "  v_rim = rim * rim * u_rimColor.rgb * u_rimColor.a;\n"
    + "#ifdef GOLD\n"
    + // sphere-map UV from the reflected view vector: m = 2*sqrt(r.x^2+r.y^2+(r.z+1)^2), uv = r.xy/m+0.5.
    "  vec3 r = reflect(-view, n);\n"
    + "  float m = 2.0 * sqrt(r.x * r.x + r.y * r.y + (r.z + 1.0) * (r.z + 1.0));\n"
    + "  v_goldUV = r.xy / max(m, 0.0001) + 0.5;\n"
    + "#endif\n"
    + "  v_uv = u_uvTransform.xy + a_texCoord0 * u_uvTransform.zw;\n"
    + "  gl_Position = u_projView * pos;\n"
    + "}\n";

    /**
     * The rim is added after the colour is multiplied by v_light, so lighting never darkens it,
     * and alpha passes through unlit. An alpha test value of 0 discards nothing, because alpha is
     * never negative.
     */
    private static final String FRAG = "#ifdef GL_ES\n"
    + "precision mediump float;\n"
    + "#endif\n"
    + "uniform sampler2D u_diffuse;\n"
    + "uniform vec4 u_color;\n"
    + "uniform float u_alphaTest;\n"
    + "varying vec2 v_uv;\n"
    + "varying vec3 v_light;\n"
    + "varying vec3 v_rim;\n"
    + "#ifdef GOLD\n"
    + "uniform sampler2D u_goldEnv;\n"
    + "uniform sampler2D u_goldMask;\n"
    + "varying vec2 v_goldUV;\n"
    + "#endif\n"
    + "void main() {\n"
    + "  vec4 c = texture2D(u_diffuse, v_uv) * u_color;\n"
    + "  if (c.a < u_alphaTest) discard;\n"
    + // gold: mix albedo toward the matcap where the mask's blue channel is set.
    "#ifdef GOLD\n"
    + "  c.rgb = mix(c.rgb, c.rgb * texture2D(u_goldEnv, v_goldUV).rgb, texture2D(u_goldMask, v_uv).b);\n"
    + "#endif\n"
    + "  gl_FragColor = vec4(c.rgb * v_light + v_rim, c.a);\n"
    + "}\n";

    /**
     * Built on the first call to white() and shared by every instance; releaseWhiteTexture clears
     * it so the next call builds a new one.
     */
    private static Texture whiteTexture;

    /**
     * These flags choose the #define prefix, and canRender accepts only renderables that match
     * them.
     */
    private final boolean skinned, gold;
    private final int boneCount;
    /**
     * Holds boneCount matrices of 16 floats each, one after another; null when the program is not
     * skinned.
     */
    private final float[] boneBuffer;
    private final ShaderProgram program;

    private RenderContext renderContext;
    /**
     * Set to null in begin, so the first renderable with a non-null environment reads its light
     * again.
     */
    private Environment lastEnvironment;
    /**
     * Points toward the light, because the shader takes dot(n, u_lightDir); it is used until an
     * environment supplies a directional light.
     */
    private final Vector3 lightDir = new Vector3(0.4F, 1.0F, 0.3F).nor();
    /**
     * Padding for unused bone slots; it is only read, so it stays the identity.
     */
    private final Matrix4 IDENTITY = new Matrix4();

    public PbrShader(boolean skinned, boolean gold, int boneCount)
    {
        this.skinned = skinned;
        this.gold = gold;
        this.boneCount = boneCount;
        this.boneBuffer = skinned ? new float[boneCount * 16] : null;
        // For example, skinned with 24 bones and gold gives "#define SKINNED\n#define NUM_BONES
        // 24\n#define GOLD\n". The same prefix goes on both stages so that the GOLD varyings
        // match.
        String prefix = (skinned ? "#define SKINNED\n#define NUM_BONES " + boneCount + "\n" : "") + (gold ? "#define GOLD\n" : "");
        program = new ShaderProgram(prefix + VERT, prefix + FRAG);
        // The compile log is captured first, and the failed program is disposed before Errors.fail
        // reports the log.
        if (!program.isCompiled())
        {
            String log = program.getLog();
            program.dispose();
            Errors.fail("OriginalShader: ", log);
        }
    }

    public static void releaseWhiteTexture()
    {
        whiteTexture = null;
    }

    private static Texture white()
    {
        if (whiteTexture == null)
        {
            // Needs a GL context on the first call; the pixmap is disposed once the texture has
            // been built from it.
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(1F, 1F, 1F, 1F);
            pixmap.fill();
            whiteTexture = new Texture(pixmap);
            pixmap.dispose();
        }
        return whiteTexture;
    }

    @Override
    public void init()
    {
    }

    @Override
    public void begin(Camera camera, RenderContext renderContext)
    {
        // The projection-view matrix, camera position and light direction are the same for every
        // renderable in a batch, so they are set once here.
        this.renderContext = renderContext;
        lastEnvironment = null;
        program.bind();
        program.setUniformMatrix("u_projView", camera.combined);
        program.setUniformf("u_cameraPos", camera.position);
        program.setUniformf("u_lightDir", lightDir);
        renderContext.setDepthTest(GL20.GL_LEQUAL);
    }

    /**
     * A skinned renderable must also fit within NUM_BONES; for example, 30 bones is rejected by a
     * 24-bone program.
     */
    @Override
    public boolean canRender(Renderable renderable)
    {
        // Only renderables matching this program's skinning and gold variant.
        return (renderable.bones != null) == skinned
            && (!skinned || renderable.bones.length <= boneCount)
            && (renderable.material != null && renderable.material.has(GoldReflectAttribute.goldReflectType)) == gold;
    }

    @Override
    public void render(Renderable renderable)
    {
        // The environments are compared by reference, so renderables that share one environment
        // skip the light lookup.
        if (renderable.environment != lastEnvironment)
        {
            lastEnvironment = renderable.environment;
            // Use the first directional light if there is one; otherwise keep the current direction.
            DirectionalLightsAttribute dirLightsAttr = renderable.environment == null
                ? null
                : renderable.environment.get(DirectionalLightsAttribute.class, DirectionalLightsAttribute.Type);
            if (dirLightsAttr != null && dirLightsAttr.lights.size > 0)
            {
                Vector3 dir = dirLightsAttr.lights.first().direction;
                // A light's direction is the way it travels, so it is negated to point toward the
                // light; a light shining straight down, (0,-1,0), gives (0,1,0), which fully
                // lights upward normals.
                lightDir.set(dir).scl(-1F).nor();
                program.setUniformf("u_lightDir", lightDir);
            }
        }
        // Every piece of state below is set again for each renderable, so no setting carries over
        // from the previous draw.
        final Attributes attributes = renderable.material;

        final BlendingAttribute blending = attributes.get(BlendingAttribute.class, BlendingAttribute.Type);
        // A blended material uses its own factors and turns off depth writes, so it does not hide
        // surfaces drawn behind it later. An opaque material turns blending off and gets the
        // standard alpha factors.
        final boolean blend = blending != null && blending.blended;
        renderContext.setBlending(blend, blend ? blending.sourceFunction : GL20.GL_SRC_ALPHA, blend ? blending.destFunction : GL20.GL_ONE_MINUS_SRC_ALPHA);
        renderContext.setDepthMask(!blend);

        final IntAttribute culling = attributes.get(IntAttribute.class, IntAttribute.CullFace);
        // Back faces are culled unless the material sets CullFace.
        renderContext.setCullFace(culling == null ? GL20.GL_BACK : culling.value);

        final FloatAttribute alphaTest = attributes.get(FloatAttribute.class, FloatAttribute.AlphaTest);
        // A threshold of 0 keeps every fragment.
        program.setUniformf("u_alphaTest", alphaTest != null ? alphaTest.value : 0F);

        final TextureAttribute diffuse = (TextureAttribute)attributes.get(PBRTextureAttribute.BaseColorTexture);
        if (diffuse != null)
        {
            program.setUniformi("u_diffuse", renderContext.textureBinder.bind(diffuse.textureDescription));
            // The offset goes in xy and the scale in zw; with offset (0.5, 0) and scale (0.5, 1),
            // uv (0, 0) maps to (0.5, 0).
            program.setUniformf("u_uvTransform", diffuse.offsetU, diffuse.offsetV, diffuse.scaleU, diffuse.scaleV);
        }
        else
        {
            // The white texture with offset 0 and scale 1 makes the base colour equal to u_color
            // alone.
            program.setUniformi("u_diffuse", renderContext.textureBinder.bind(white()));
            program.setUniformf("u_uvTransform", 0F, 0F, 1F, 1F);
        }

        // With no factor, the tint is white and leaves the texture colour unchanged.
        final PBRColorAttribute tint = (PBRColorAttribute)attributes.get(PBRColorAttribute.BaseColorFactor);
        if (tint != null)
            program.setUniformf("u_color", tint.color);
        else
            program.setUniformf("u_color", 1F, 1F, 1F, 1F);

        // Gold variant: bind the reflection matcap and the mask texture.
        if (gold)
        {
            // The provider and canRender pick the gold variant only for materials that carry this
            // attribute.
            GoldReflectAttribute goldAttribute = (GoldReflectAttribute)attributes.get(GoldReflectAttribute.goldReflectType);
            program.setUniformi("u_goldEnv", renderContext.textureBinder.bind(goldAttribute.envmap));
            program.setUniformi("u_goldMask", renderContext.textureBinder.bind(goldAttribute.weaponTexture));
        }

        // With no rim attribute, a zero alpha makes v_rim zero.
        final RimColorAttribute rim = (RimColorAttribute)attributes.get(RimColorAttribute.rimColorType);
        if (rim != null)
            program.setUniformf("u_rimColor", rim.color);
        else
            program.setUniformf("u_rimColor", 0F, 0F, 0F, 0F);

        program.setUniformMatrix("u_world", renderable.worldTransform);

        if (skinned)
        {
            // The renderable's bone count may be below the program's NUM_BONES; identity-pad the
            // remainder so the uniform array never holds stale data.
            int count = Math.min(renderable.bones.length, boneCount);
            // Every slot up to boneCount is written. With 24 program bones and 10 renderable
            // bones, slots 0–9 copy the bones (null ones become identity) and slots 10–23 are
            // identity. Matrix4.val is column major, so it is copied as is.
            for (int b = 0; b < boneCount; b++)
            {
                Matrix4 bone = b < count && renderable.bones[b] != null ? renderable.bones[b] : IDENTITY;
                System.arraycopy(bone.val, 0, boneBuffer, b * 16, 16);
            }
            program.setUniformMatrix4fv("u_bones", boneBuffer, 0, boneCount * 16);
        }
        renderable.meshPart.render(program);
    }

    @Override
    public int compareTo(Shader other)
    {
        // All shaders compare as equal, so this shader has no effect on sort order.
        return 0;
    }

    @Override
    public void end()
    {
    }

    @Override
    public void dispose()
    {
        // Only the program is released; the shared white texture is left alone.
        program.dispose();
    }

    public static class PbrShaderProvider implements ShaderProvider
    {
        /**
         * Set when any variant fails to compile. After that, new requests go to the fallback,
         * while renderables that already hold a PbrShader keep it through the reuse check.
         */
        private boolean failed;
        /**
         * Indexed as [skinned][gold], with 1 for true.
         */
        private final PbrShader[][] shaders = new PbrShader[2][2];
        /**
         * Holds the ids of materials already logged, so each material is logged only once.
         */
        private final ObjectSet<String> loggedMaterials = new ObjectSet<>();
        private final ShaderProvider fallback;
        /**
         * Used as NUM_BONES for every skinned variant and as the most bones a renderable may have
         * to be accepted.
         */
        private final int boneLimit;

        public PbrShaderProvider(ShaderProvider fallback, int boneLimit)
        {
            this.fallback = fallback;
            this.boneLimit = boneLimit;
        }

        private PbrShader create(boolean skinned, boolean gold)
        {
            try
            {
                // On failure the slot stays null, and because failed is set, getShader never calls
                // create again.
                return new PbrShader(skinned, gold, boneLimit);
            }
            catch (GdxRuntimeException exception)
            {
                Gdx.app.error("OriginalShader", exception.getMessage());
                failed = true;
                return null;
            }
        }

        @Override
        public void dispose()
        {
            // Disposes each variant that was created, then the fallback provider.
            for (PbrShader[] row : shaders)
                for (PbrShader shader : row)
                    if (shader != null)
                        shader.dispose();
            fallback.dispose();
        }

        @Override
        public Shader getShader(Renderable renderable)
        {
            // Reuse the current shader if it is one of ours and still fits.
            Shader reuse = renderable.shader;
            // Keeps the renderable's current shader when it is a PbrShader whose variant still
            // matches.
            if (reuse instanceof PbrShader && reuse.canRender(renderable))
                return renderable.shader;
            // The PBR path needs a base colour texture or factor and a bone count within the
            // limit; anything else falls through to the fallback.
            if (!failed && renderable.material != null &&
                (renderable.material.has(PBRTextureAttribute.BaseColorTexture) || renderable.material.has(PBRColorAttribute.BaseColorFactor)) &&
                (renderable.bones == null || renderable.bones.length <= boneLimit))
            {
                boolean skinned = renderable.bones != null;
                boolean gold = renderable.material.has(GoldReflectAttribute.goldReflectType);
                PbrShader[] byGold = shaders[skinned ? 1 : 0];
                int goldIndex = gold ? 1 : 0;
                if (byGold[goldIndex] == null)
                    byGold[goldIndex] = create(skinned, gold);
                // Read again because create may have stored null.
                PbrShader pbr = shaders[skinned ? 1 : 0][gold ? 1 : 0];
                if (pbr != null)
                    return pbr;
            }
            // Log each distinct material that is routed to the fallback.
            if (renderable.material != null && loggedMaterials.add(renderable.material.id))
                Gdx.app.log("OriginalShader", "PBR: material " + renderable.material.id
                    + " bones " + (renderable.bones != null ? renderable.bones.length : 0)
                    + " attrs " + renderable.meshPart.mesh.getVertexAttributes());
            // Reached for non-PBR materials, too many bones, or after a compile failure.
            return fallback.getShader(renderable);
        }
    }
}
