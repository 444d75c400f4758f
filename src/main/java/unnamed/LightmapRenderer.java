/*
 * Draws static level geometry in two passes: models lit by a baked lightmap texture, and models
 * whose pixels are cut out by an alpha test. addLightmap and addAlphaModel copy each model part's
 * mesh into a position-plus-two-UV mesh and record its world bounds, color and texture transform
 * in a RenderItem; each compiles its shader once, on first use. render then draws the lightmap
 * groups and then the alpha items, skipping items outside the frustum and carrying the face
 * culling state from item to item. The static helpers read a model's text metadata and GLB JSON to
 * find its material kind, lightmap texture and base color image names, and dispose frees the
 * shaders, cached textures and converted meshes.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;

public class LightmapRenderer implements Disposable {
    /**
     * Captures the word inside the first Material="..." attribute of a model's text file;
     * hasAlphaTest and getLightmapPath compare it with AlphaTest and Lightmap.
     */
    private static final Pattern materialPattern = Pattern.compile("Material=\"(\\w+)\"");
    /**
     * Captures the text between Texture tags; it is read only when the material word is Lightmap.
     */
    private static final Pattern texturePattern = Pattern.compile("<Texture>([^<]+)</Texture>");

    /**
     * One group per successful addLightmap call, each holding its lightmap texture and the items
     * drawn with it.
     */
    private final Array<LightmapGroup> lightmapGroups = new Array<LightmapGroup>();
    private final Array<RenderItem> alphaItems = new Array<RenderItem>();
    /**
     * Keyed by the path string passed to addLightmap, so models that share a lightmap load it
     * once; dispose frees the values.
     */
    private final ObjectMap<String, Texture> lightmapTextures = new ObjectMap<String, Texture>();
    /**
     * Mask textures keyed by relative path; a path whose file is missing is stored with a null
     * value so the file is not checked again.
     */
    private final ObjectMap<String, Texture> textureCache = new ObjectMap<String, Texture>();
    /**
     * Converted meshes keyed by their source mesh, so parts that share a mesh share one converted
     * copy; dispose frees the values.
     */
    private final ObjectMap<Mesh, Mesh> meshCache = new ObjectMap<Mesh, Mesh>();
    /**
     * Supplies the Renderable objects that ModelInstance.getRenderables fills; RenderItems keep
     * them and the shown code never frees them back to the pool.
     */
    private final Pool<Renderable> renderablePool = new Pool<Renderable>() {
        @Override
        protected Renderable newObject() {
            return new Renderable();
        }
    };
    /**
     * Scratch matrix and box reused for every item, so collecting and rendering allocate none.
     */
    private final Matrix4 tmpMatrix = new Matrix4();
    private final BoundingBox tmpBounds = new BoundingBox();

    private ShaderProgram lightmapShader;
    private ShaderProgram alphaShader;
    /**
     * A 1x1 white texture made on the first render with items; it is bound in place of a missing
     * base color texture, so the diffuse sample is white and the item color shows alone.
     */
    private Texture whiteTexture;

    /**
     * Builds a mesh with only position, UV set 0 and a lightmap UV set, the layout both shaders
     * read, or returns it from meshCache. Returns null when the source has no position or no UV
     * set 0. When there is no UV set 1, UV set 0 is copied into both slots. Vertex order is kept,
     * so the copied indices still point at the right vertices.
     */
    private Mesh createLightmapMesh(Mesh source) {
        Mesh cached = meshCache.get(source);
        if (cached != null)
            return cached;

        VertexAttributes attributes = source.getVertexAttributes();
        VertexAttribute pos = attributes.findByUsage(VertexAttributes.Usage.Position);

        VertexAttribute firstUv = null;
        VertexAttribute secondUv = null;
        // Only units 0 and 1 are picked up; any further texture coordinate sets are ignored.
        for (VertexAttribute a : attributes) {
            if (a.usage != VertexAttributes.Usage.TextureCoordinates)
                continue;
            if (a.unit == 0)
                firstUv = a;
            else if (a.unit == 1)
                secondUv = a;
        }

        if (pos == null || firstUv == null)
            return null;

        VertexAttribute lightmapUv = secondUv == null ? firstUv : secondUv;
        // vertexSize is in bytes, so dividing by 4 gives floats per vertex. For example, position
        // (12 bytes), normal (12) and UV0 (8) make 32 bytes, a stride of 8. A position offset of 0
        // gives s = 0, a UV0 offset of 24 gives d0 = 6, and with no UV1, d1 is also 6.
        int stride = attributes.vertexSize / 4;
        int count = source.getNumVertices();

        float[] src = new float[count * stride];
        source.getVertices(src);

        // position (3) + first UV (2) + second UV (2)
        int floatsPerVertex = 7;
        float[] out = new float[count * floatsPerVertex];
        int s = pos.offset / 4;
        int d0 = firstUv.offset / 4;
        int d1 = lightmapUv.offset / 4;

        // in walks the source in steps of stride floats and outOffset walks the output in steps of
        // 7. Each vertex gets three position floats and two floats from each UV set.
        for (int i = 0, in = 0, outOffset = 0; i < count; i++, in += stride, outOffset += floatsPerVertex) {
            out[outOffset] = src[in + s];
            out[outOffset + 1] = src[in + s + 1];
            out[outOffset + 2] = src[in + s + 2];
            out[outOffset + 3] = src[in + d0];
            out[outOffset + 4] = src[in + d0 + 1];
            out[outOffset + 5] = src[in + d1];
            out[outOffset + 6] = src[in + d1 + 1];
        }

        int indexCount = source.getNumIndices();
        // Static mesh whose attributes carry the a_position, a_texCoord0 and a_texCoord1 names the
        // shaders declare.
        Mesh lightmapMesh = new Mesh(
                true,
                count,
                indexCount,
                VertexAttribute.Position(),
                VertexAttribute.TexCoords(0),
                VertexAttribute.TexCoords(1));
        lightmapMesh.setVertices(out);
        // A source with no indices gets no index buffer and is drawn from its vertices alone.
        if (indexCount > 0) {
            short[] indices = new short[indexCount];
            source.getIndices(indices);
            lightmapMesh.setIndices(indices);
        }
        meshCache.put(source, lightmapMesh);
        return lightmapMesh;
    }

    /**
     * Draws one item unless its world bounding sphere lies outside the camera frustum.
     * cullFaceEnabled is the GL face culling state the caller last left; GL is changed only when
     * the item needs the other state. The resulting state is returned so the caller can pass it to
     * the next item. Texture unit 0 gets the item's base color texture, or the white texture when
     * it has none.
     */
    private boolean renderItem(ShaderProgram shader, RenderItem item, Camera camera, boolean cullFaceEnabled) {
        if (!camera.frustum.sphereInFrustum(item.center, item.radius))
            return cullFaceEnabled;
        if (item.cullFaceEnabled != cullFaceEnabled) {
            cullFaceEnabled = item.cullFaceEnabled;
            if (cullFaceEnabled)
                Gdx.gl.glEnable(GL20.GL_CULL_FACE);
            else
                Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        }

        (item.texture == null ? whiteTexture : item.texture).bind(0);
        shader.setUniformf("u_color", item.color);
        shader.setUniformf("u_uvTransform", item.offsetU, item.offsetV, item.scaleU, item.scaleV);
        // The world transform is folded into the camera's projection-view matrix, matching the
        // single u_projViewWorld uniform.
        tmpMatrix.set(camera.combined).mul(item.renderable.worldTransform);
        shader.setUniformMatrix("u_projViewWorld", tmpMatrix);
        item.renderable.meshPart.render(shader);
        return cullFaceEnabled;
    }

    /**
     * True only when the text file for modelPath exists and its first Material attribute is
     * exactly AlphaTest; a null path or a missing file gives false.
     */
    public static boolean hasAlphaTest(String modelPath) {
        FileHandle file = modelPath == null ? null : AssetPaths.getHandle(modelPath);
        if (file != null && file.exists()) {
            Matcher material = materialPattern.matcher(file.readString("UTF-8"));
            if (material.find() && material.group(1).equals("AlphaTest"))
                return true;
        }
        return false;
    }

    /**
     * Returns the trimmed text of the first Texture element, but only when the first Material
     * attribute is Lightmap. A null path, a missing file, another material or no Texture element
     * gives null.
     */
    public static String getLightmapPath(String modelPath) {
        FileHandle file = modelPath == null ? null : AssetPaths.getHandle(modelPath);
        if (file == null || !file.exists())
            return null;
        String content = file.readString("UTF-8");
        Matcher material = materialPattern.matcher(content);
        if (material.find() && material.group(1).equals("Lightmap")) {
            Matcher texture = texturePattern.matcher(content);
            if (texture.find())
                return texture.group(1).trim();
        }
        return null;
    }

    /**
     * Looks up or loads a repeating, mipmapped texture. Etc1Textures.loadTexture is tried first,
     * and a plain mipmapped Texture is built from the file when it returns null. A missing file
     * yields null, which is cached too. containsKey is tested rather than the result of get, so a
     * cached null is returned without touching the file again.
     */
    private Texture loadTexture(String relativePath) {
        if (textureCache.containsKey(relativePath))
            return textureCache.get(relativePath);
        FileHandle file = Gdx.files.internal(relativePath);
        Texture texture = null;
        if (file.exists()) {
            texture = Etc1Textures.loadTexture(relativePath);
            if (texture == null)
                texture = new Texture(file, true);
            texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        }
        textureCache.put(relativePath, texture);
        return texture;
    }

    /**
     * Maps each glTF material name to the name of the image its base color texture uses, following
     * the material to textures[index] and then to images[source]. Materials without a base color
     * texture, textures without a source and images without a name are skipped. A material with no
     * name is stored under the empty key. A file shorter than the 20-byte header, or JSON lacking
     * materials, textures or images, gives an empty map.
     */
    public static ObjectMap<String, String> readBaseColorTextures(FileHandle modelFile) {
        ObjectMap<String, String> materials = new ObjectMap<String, String>();
        byte[] data = modelFile.readBytes();
        if (data.length < 20)
            return materials;

        // GLB: little-endian JSON chunk length at byte 12, JSON chunk data from byte 20
        int jsonLength = (data[12] & 0xff) |
                ((data[13] & 0xff) << 8) |
                ((data[14] & 0xff) << 16) |
                ((data[15] & 0xff) << 24);
        JsonValue json = new JsonReader().parse(new String(data, 20, jsonLength, StandardCharsets.UTF_8));
        JsonValue materialsJson = json.get("materials");
        JsonValue texturesJson = json.get("textures");
        JsonValue imagesJson = json.get("images");
        if (materialsJson == null || texturesJson == null || imagesJson == null)
            return materials;

        for (JsonValue material = materialsJson.child; material != null; material = material.next) {
            JsonValue pbr = material.get("pbrMetallicRoughness");
            JsonValue info = pbr == null ? null : pbr.get("baseColorTexture");
            if (info == null)
                continue;
            JsonValue texture = texturesJson.get(info.getInt("index"));
            JsonValue image = texture == null || !texture.has("source") ? null : imagesJson.get(texture.getInt("source"));
            if (image != null && image.has("name"))
                materials.put(material.getString("name", ""), image.getString("name"));
        }
        return materials;
    }

    /**
     * Expands the model into Renderables and wraps each in a RenderItem holding its world bounding
     * sphere, base color texture, UV offset and scale, and base color factor. Each Renderable's
     * mesh is replaced by the converted mesh, keeping its offset and size. Returns null as soon as
     * a part has no texture coordinates or cannot be converted, so the caller adds nothing for
     * that model.
     */
    private Array<RenderItem> collectRenderables(Model model) {
        Array<Renderable> source = new Array<Renderable>();
        new ModelInstance(model).getRenderables(source, renderablePool);
        Array<RenderItem> items = new Array<RenderItem>();
        for (Renderable renderable : source) {
            if (renderable.meshPart.mesh.getVertexAttributes().findByUsage(VertexAttributes.Usage.TextureCoordinates) == null)
                return null;
            RenderItem item = new RenderItem(renderable);
            // The box is measured on the original mesh, before the swap below, over only this
            // part's index range.
            renderable.meshPart.mesh.calculateBoundingBox(tmpBounds, renderable.meshPart.offset, renderable.meshPart.size);
            Mesh mesh = createLightmapMesh(renderable.meshPart.mesh);
            if (mesh == null)
                return null;
            tmpBounds.mul(renderable.worldTransform).getCenter(item.center);
            // Half the box diagonal gives a sphere that encloses the box; a 2 by 2 by 1 box has
            // diagonal 3 and radius 1.5.
            item.radius = tmpBounds.getDimensions(new Vector3()).len() * 0.5f;
            renderable.meshPart.mesh = mesh;
            TextureAttribute base = renderable.material.get(TextureAttribute.class, PBRTextureAttribute.BaseColorTexture);
            if (base != null) {
                item.texture = base.textureDescription.texture;
                // Wrap and filter from the glTF description are set on the texture only when both
                // values of a pair are present; otherwise the texture keeps its current settings.
                if (base.textureDescription.uWrap != null && base.textureDescription.vWrap != null)
                    item.texture.setWrap(base.textureDescription.uWrap, base.textureDescription.vWrap);
                if (base.textureDescription.minFilter != null && base.textureDescription.magFilter != null)
                    item.texture.setFilter(base.textureDescription.minFilter, base.textureDescription.magFilter);
                // This offset and scale become u_uvTransform, which the vertex shader applies to
                // UV set 0 only.
                item.offsetU = base.offsetU;
                item.offsetV = base.offsetV;
                item.scaleU = base.scaleU;
                item.scaleV = base.scaleV;
            }
            PBRColorAttribute color = renderable.material.get(PBRColorAttribute.class, PBRColorAttribute.BaseColorFactor);
            if (color != null)
                item.color.set(color.color);
            items.add(item);
        }
        return items;
    }

    /**
     * Adds every part of model as one group lit by the texture at lightmapPath. Returns false and
     * adds nothing when the lightmap file is missing, the shader fails to compile or
     * collectRenderables rejects the model. The lightmap texture is loaded once per path and
     * shared by later groups with the same path.
     */
    public boolean addLightmap(Model model, String lightmapPath) {
        FileHandle lightmap = AssetPaths.getHandle(lightmapPath);
        if (!lightmap.exists()) {
            Gdx.app.error("LightmapRenderer", "lightmap nao encontrado: " + lightmap.path());
            return false;
        }

        if (lightmapShader == null) {
            lightmapShader = new ShaderProgram(
                    "attribute vec3 a_position;\n" +
                            "attribute vec2 a_texCoord0;\n" +
                            "attribute vec2 a_texCoord1;\n" +
                            "uniform mat4 u_projViewWorld;\n" +
                            "uniform vec4 u_uvTransform;\n" +
                            "varying vec2 v_uv0;\n" +
                            "varying vec2 v_uv1;\n" +
                            "void main() {\n" +
                            "  v_uv0 = u_uvTransform.xy + a_texCoord0 * u_uvTransform.zw;\n" +
                            "  v_uv1 = a_texCoord1;\n" +
                            "  gl_Position = u_projViewWorld * vec4(a_position, 1.0);\n" +
                            "}\n",
                    "#ifdef GL_ES\n" +
                            "precision mediump float;\n" +
                            "#endif\n" +
                            "uniform sampler2D u_diffuse;\n" +
                            "uniform sampler2D u_lightmap;\n" +
                            "uniform vec4 u_color;\n" +
                            "varying vec2 v_uv0;\n" +
                            "varying vec2 v_uv1;\n" +
                            "void main() {\n" +
                            "  vec3 diffuse = texture2D(u_diffuse, v_uv0).rgb * u_color.rgb;\n" +
                            "  vec3 light = texture2D(u_lightmap, v_uv1).rgb * 1.6;\n" +
                            "  gl_FragColor = vec4(diffuse * light, 1.0);\n" +
                            "}\n");
            // The shader is built on the first call that compiles it and reused by later ones.
            if (!lightmapShader.isCompiled()) {
                // On failure the program is freed and the field cleared, so the next call compiles
                // it again.
                Gdx.app.error("LightmapRenderer", "shader: " + lightmapShader.getLog());
                lightmapShader.dispose();
                lightmapShader = null;
                return false;
            }
        }

        Array<RenderItem> items = collectRenderables(model);
        if (items == null)
            return false;
        LightmapGroup group = new LightmapGroup();
        group.texture = lightmapTextures.get(lightmapPath);
        if (group.texture == null) {
            group.texture = Etc1Textures.loadTexture(lightmap.path());
            if (group.texture == null)
                group.texture = new Texture(lightmap, true);
            group.texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            lightmapTextures.put(lightmapPath, group.texture);
        }
        // Lightmapped items are drawn with back faces culled.
        for (RenderItem item : items)
            item.cullFaceEnabled = true;
        group.items.addAll(items);
        lightmapGroups.add(group);
        return true;
    }

    /**
     * Adds every part of model to the alpha-tested pass, drawn without face culling. modelFile is
     * read as GLB to find each material's base color image name. When a name is found, a mask
     * texture named after it is loaded, and its red channel replaces the diffuse alpha in the
     * discard test. Returns false when the shader fails to compile or collectRenderables rejects
     * the model.
     */
    public boolean addAlphaModel(Model model, FileHandle modelFile) {
        if (alphaShader == null) {
            alphaShader = new ShaderProgram(
                    "attribute vec3 a_position;\n" +
                            "attribute vec2 a_texCoord0;\n" +
                            "attribute vec2 a_texCoord1;\n" +
                            "uniform mat4 u_projViewWorld;\n" +
                            "uniform vec4 u_uvTransform;\n" +
                            "varying vec2 v_uv0;\n" +
                            "varying vec2 v_uv1;\n" +
                            "void main() {\n" +
                            "  v_uv0 = u_uvTransform.xy + a_texCoord0 * u_uvTransform.zw;\n" +
                            "  v_uv1 = a_texCoord1;\n" +
                            "  gl_Position = u_projViewWorld * vec4(a_position, 1.0);\n" +
                            "}\n",
                    "#ifdef GL_ES\n" +
                            "precision mediump float;\n" +
                            "#endif\n" +
                            "uniform sampler2D u_diffuse;\n" +
                            "uniform sampler2D u_mask;\n" +
                            "uniform float u_useMask;\n" +
                            "uniform vec4 u_color;\n" +
                            "varying vec2 v_uv0;\n" +
                            "void main() {\n" +
                            "  vec4 diffuse = texture2D(u_diffuse, v_uv0);\n" +
                            "  float a = mix(diffuse.a, texture2D(u_mask, v_uv0).r, u_useMask);\n" +
                            "  if (a < 0.5) discard;\n" +
                            "  gl_FragColor = vec4(diffuse.rgb * u_color.rgb, 1.0);\n" +
                            "}\n");
            if (!alphaShader.isCompiled()) {
                Gdx.app.error("LightmapRenderer", "shader alpha: " + alphaShader.getLog());
                alphaShader.dispose();
                alphaShader = null;
                return false;
            }
        }

        Array<RenderItem> items = collectRenderables(model);
        if (items == null)
            return false;
        ObjectMap<String, String> textures = readBaseColorTextures(modelFile);
        for (int i = 0; i < items.size; i++) {
            RenderItem item = items.get(i);
            item.cullFaceEnabled = false;
            // Renderables are matched to GLB materials by material id against the names that
            // readBaseColorTextures collected.
            String texture = textures.get(item.renderable.material.id);
            if (texture != null)
                item.maskTexture = loadTexture("gwm/3D/Enviroment/Texture/" + texture + "_.png");
        }
        alphaItems.addAll(items);
        return true;
    }

    @Override
    public void dispose() {
        if (lightmapShader != null)
            lightmapShader.dispose();
        if (alphaShader != null)
            alphaShader.dispose();
        if (whiteTexture != null)
            whiteTexture.dispose();
        for (Texture texture : lightmapTextures.values())
            texture.dispose();
        for (Texture texture : textureCache.values()) {
            if (texture != null)
                texture.dispose();
        }
        for (Mesh mesh : meshCache.values())
            mesh.dispose();
        lightmapTextures.clear();
        textureCache.clear();
        meshCache.clear();
        lightmapGroups.clear();
        alphaItems.clear();
    }

    /**
     * Draws all lightmap groups and then all alpha items, with depth testing and writing on and
     * blending off. Face culling starts off, and its state is passed through renderItem, so
     * glEnable and glDisable are issued only when consecutive items differ. Does nothing when
     * neither pass has items.
     */
    public void render(Camera camera) {
        if (lightmapGroups.isEmpty() && alphaItems.isEmpty())
            return;
        if (whiteTexture == null) {
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGB888);
            pixmap.setColor(Color.WHITE);
            pixmap.fill();
            whiteTexture = new Texture(pixmap);
            pixmap.dispose();
        }

        GL20 gl = Gdx.gl;
        gl.glEnable(GL20.GL_DEPTH_TEST);
        gl.glDepthFunc(GL20.GL_LEQUAL);
        gl.glDepthMask(true);
        gl.glDisable(GL20.GL_BLEND);
        gl.glCullFace(GL20.GL_BACK);
        gl.glDisable(GL20.GL_CULL_FACE);
        boolean cullFaceEnabled = false;
        // The samplers are set once per pass: unit 0 for base color and unit 1 for the lightmap,
        // with each group's lightmap bound to unit 1 before its items.
        if (lightmapShader != null && lightmapGroups.notEmpty()) {
            lightmapShader.bind();
            lightmapShader.setUniformi("u_diffuse", 0);
            lightmapShader.setUniformi("u_lightmap", 1);
            for (LightmapGroup group : lightmapGroups) {
                group.texture.bind(1);
                for (RenderItem item : group.items)
                    cullFaceEnabled = renderItem(lightmapShader, item, camera, cullFaceEnabled);
            }
        }

        if (alphaShader != null && alphaItems.notEmpty()) {
            alphaShader.bind();
            alphaShader.setUniformi("u_diffuse", 0);
            alphaShader.setUniformi("u_mask", 1);
            // With no mask, u_useMask 0 makes mix return the diffuse alpha, so whatever texture is
            // still on unit 1 has no effect.
            for (RenderItem item : alphaItems) {
                if (item.maskTexture != null)
                    item.maskTexture.bind(1);
                alphaShader.setUniformf("u_useMask", item.maskTexture == null ? 0 : 1);
                cullFaceEnabled = renderItem(alphaShader, item, camera, cullFaceEnabled);
            }
        }

        // Leaves culling and depth testing off and the active texture unit at 0, because binding
        // to unit 1 also changed the active unit.
        gl.glDisable(GL20.GL_CULL_FACE);
        gl.glDisable(GL20.GL_DEPTH_TEST);
        gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    /**
     * Lightmap texture shared by all items from one addLightmap call.
     */
    private static final class LightmapGroup {
        Texture texture;
        final Array<RenderItem> items = new Array<RenderItem>();
    }

    /**
     * Per-part draw state: the Renderable with its converted mesh and world transform, the world
     * bounding sphere for frustum tests, the base color texture, an optional alpha mask, the color
     * factor, the UV offset and scale, and whether back faces are culled.
     */
    private static final class RenderItem {
        final Renderable renderable;
        final Vector3 center = new Vector3();
        float radius;
        Texture texture;
        Texture maskTexture;
        final Color color = new Color(Color.WHITE);
        float offsetU;
        float offsetV;
        /**
         * Scale 1 and offset 0 leave UV set 0 unchanged when the material has no base color
         * texture attribute.
         */
        float scaleU = 1;
        float scaleV = 1;
        boolean cullFaceEnabled = true;

        RenderItem(Renderable renderable) {
            this.renderable = renderable;
        }
    }
}
