/*
 * Swaps glTF base-color textures, and single textures loaded by path, for pre-compressed files
 * listed in an index. This only happens on mobile devices whose GL offers the ETC1 extension or GL
 * ES 3. isSupported picks the compressed format once, keeps it, and turns support off when the
 * index can't be read; applyToScene and loadTexture both return early without it. The index maps a
 * scene name and a texture name to a file path. Etc1TextureData reads size and mip count from a
 * 52-byte header, loads the rest of the file lazily, and uploads each mip level as compressed
 * data.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import net.mgsx.gltf.data.GLTF;
import net.mgsx.gltf.data.material.GLTFMaterial;
import net.mgsx.gltf.data.texture.GLTFTextureInfo;
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute;
import net.mgsx.gltf.scene3d.scene.SceneAsset;

public abstract class Etc1Textures {
    /**
     * Scene name to (lowercase texture name to compressed file path); stays null until the index
     * file has been read.
     */
    private static ObjectMap index;
    /**
     * -1 means not yet checked, 0 means unsupported, and any other value is the GL internal format
     * passed to each upload.
     */
    private static int compressedFormat = -1;

    public static void applyToScene(SceneAsset asset, String scene) {
        GLTF data = asset.data;
        // Cleared before any check, so the asset drops its glTF data even when no texture gets
        // replaced.
        asset.data = null;

        if (!isSupported() || data == null
                || data.materials == null || data.textures == null || data.images == null) return;

        ObjectMap sceneIndex = (ObjectMap) loadIndex().get(scene);
        if (sceneIndex == null) return;

        // Nome do material -> nome da imagem da sua textura base.
        ObjectMap matTex = new ObjectMap();
        for (GLTFMaterial material : data.materials) {
            if (material.name == null || material.pbrMetallicRoughness == null) continue;
            GLTFTextureInfo baseColor = material.pbrMetallicRoughness.baseColorTexture;
            if (baseColor == null) continue;

            // Follows material to texture to image to get the image name; textures with no source
            // image are skipped.
            Integer img = data.textures.get(baseColor.index).source;
            if (img == null) continue;

            String texName = data.images.get(img).name;
            if (texName != null) matTex.put(material.name, texName);
        }

        // Texturas compartilhadas (mesma instancia em varios materiais) so
        // sao sobrescritas uma vez.
        ObjectSet done = new ObjectSet();
        int loaded = 0;

        Array<Material> materials = asset.scene.model.materials;
        for (int i = 0, n = materials.size; i < n; i++) {
            Material material = materials.get(i);
            String texName = (String) matTex.get(material.id);
            // Texture names are lowercased before the lookup, so the middle column of the index
            // must be lowercase to match.
            String etc1 = texName == null ? null : (String) sceneIndex.get(texName.toLowerCase(Locale.ROOT));
            TextureAttribute tex = (TextureAttribute) material.get(PBRTextureAttribute.BaseColorTexture);

            if (etc1 == null || tex == null) continue;

            Texture texture = tex.textureDescription.texture;
            // done holds textures already reloaded, so a texture shared by several materials loads
            // once and loaded counts textures, not materials.
            if (done.contains(texture) || !isTextureEligible(material, texName)) continue;

            FileHandle file = Gdx.files.internal(etc1);
            if (!file.exists()) continue;

            try {
                // Reloads the existing Texture object in place and keeps its managed flag, so
                // materials that point to it get the compressed data without being rebuilt.
                texture.load(new Etc1TextureData(file, compressedFormat, texture.getTextureData().isManaged()));
                done.add(texture);
                loaded++;
            } catch (GdxRuntimeException e) {
                Gdx.app.error("Etc1Textures", etc1 + ": " + e.getMessage());
            }
        }

        if (loaded > 0) Gdx.app.debug("Etc1Textures", scene + ": " + loaded + " texturas ETC1");
    }

    public static boolean isSupported() {
        if (!MainGame.isMobile()) return false;
        // Runs once; the result stays in compressedFormat, so later calls only compare it with 0.
        if (Etc1Textures.compressedFormat < 0) {
            compressedFormat = 0;
            if (Gdx.graphics.supportsExtension("GL_OES_compressed_ETC1_RGB8_texture")) {
                compressedFormat = 0x8D64;
            } else if (Gdx.gl30 != null) {
                compressedFormat = GL30.GL_COMPRESSED_RGB8_ETC2; // ETC2_RGB8
            }
            // Without the index no scene can be mapped, so support is turned off even when the GPU
            // could decode the format.
            if (compressedFormat != 0 && loadIndex() == null) {
                compressedFormat = 0; // sem index.txt = caminhos indisponiveis
            }
            Gdx.app.log("Etc1Textures",
                compressedFormat == 0 ? "sem ETC1 (texturas PNG)" : "texturas ETC1 0x" + Integer.toHexString(compressedFormat));
        }
        return compressedFormat != 0;
    }

    private static ObjectMap loadIndex() {
        ObjectMap cached = index;
        // When the file is missing nothing is cached, so every call looks for it again.
        if (cached != null) return cached;
        FileHandle file = Gdx.files.internal("gwm/etc1/index.txt");
        if (!file.exists()) return null;

        // Cada linha: cena|textura|ficheiro ETC1
        index = new ObjectMap();
        for (String line : file.readString("UTF-8").split("\n")) {
            String[] parts = line.trim().split("\\|");
            // Lines without exactly three fields, blank lines included, are skipped; a repeated
            // scene and texture pair keeps the last path.
            if (parts.length != 3) continue;
            ObjectMap scene = (ObjectMap) index.get(parts[0]);
            if (scene == null) index.put(parts[0], scene = new ObjectMap());
            scene.put(parts[1], parts[2]);
        }
        return index;
    }

    // Carrega a versao ETC1 (.pvr) de uma textura, ou null se indisponivel.
    public static Texture loadTexture(String path) {
        if (!isSupported()) return null;
        FileHandle file = Gdx.files.internal(toEtc1Path(path));
        if (!file.exists()) return null;

        try {
            // Created as managed, so its data can be read from the file again when GL needs to
            // reload textures.
            Texture texture = new Texture(new Etc1TextureData(file, compressedFormat, true));
            // Mipmap filtering is chosen only when the header lists more than one level.
            texture.setFilter(texture.getTextureData().useMipMaps() ? Texture.TextureFilter.MipMapLinearLinear
                : Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            return texture;
        } catch (GdxRuntimeException e) {
            Gdx.app.error("Etc1Textures", file.path() + ": " + e.getMessage());
            return null;
        }
    }

    private static boolean isTextureEligible(Material material, String texName) {
        BlendingAttribute blend = (BlendingAttribute) material.get(BlendingAttribute.Type);
        // Blended materials are excluded because the compressed data has no alpha channel.
        if (blend != null && blend.blended) return false;

        if (!material.has(FloatAttribute.AlphaTest)) return true;

        // ETC1 nao tem alfa: com alpha-test so substitui se existir a versao "_".
        return Gdx.files.internal("gwm/3D/Enviroment/Texture/" + texName + "_.png").exists();
    }

    public static String toEtc1Path(String filePath) {
        // Example: "gwm/ui/Logo.PNG" becomes "gwm/etc1/ui/logo.pvr"; the "gwm/" prefix is dropped,
        // a trailing letters-only extension becomes ".pvr", and the whole relative path is
        // lowercased.
        String relativePath = filePath.startsWith("gwm/") ? filePath.substring(4) : filePath;
        return "gwm/etc1/" +
            relativePath.replaceAll("\\.[A-Za-z]+$", ".pvr").toLowerCase(Locale.ROOT);
    }

    private static final class Etc1TextureData implements TextureData {
        private static byte[] readHeader(FileHandle file) {
            byte[] header = new byte[52];
            InputStream in = file.read();
            try {
                // Loops because one read may return fewer bytes than asked; reaching end of stream
                // before 52 bytes throws "PVR curto".
                for (int read = 0; read < 52; ) {
                    int n = in.read(header, read, 52 - read);
                    if (n < 0) throw new GdxRuntimeException("PVR curto");
                    read += n;
                }
            } catch (IOException e) {
                throw new GdxRuntimeException(e);
            } finally {
                StreamUtils.closeQuietly(in);
            }
            return header;
        }

        private final int        glFormat;
        private final FileHandle handle;
        private final boolean    managed;

        private ByteBuffer data;
        private int dataOffset;
        private int height;
        private int width;
        private int mipCount;

        Etc1TextureData(FileHandle file, int compressedFormat, boolean managed) {
            this.handle = file;
            this.glFormat = compressedFormat;
            this.managed = managed;
            ByteBuffer header = ByteBuffer.wrap(readHeader(file)).order(ByteOrder.LITTLE_ENDIAN);
            // The header ints are little-endian. In order they give the bytes to skip before pixel
            // data, the height, the width, and a stored mip count one less than the number of
            // levels.
            this.dataOffset = header.getInt(0);
            this.height = header.getInt(4);
            this.width = header.getInt(8);
            this.mipCount = header.getInt(12) + 1;
        }

        @Override
        public void consumeCustomData(int target) {
            if (data == null) prepare();
            // Unpack alignment is set to 1 for the upload and put back to 4 afterwards.
            Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
            // Envia cada nivel de mip; para se o ficheiro tiver menos dados que o esperado.
            int w = width, h = height, offset = 0;
            for (int level = 0; level < mipCount; level++) {
                // Sizes count 4x4 blocks, rounded up. A 64x32 level is 16*8=128 blocks, or 1024
                // bytes, and the next, 32x16, is 32 blocks, or 256 bytes. A 2x2 level still takes
                // one block of 8 bytes.
                int blocks = Math.max(1, (w + 3) / 4) * Math.max(1, (h + 3) / 4);
                int size = blocks * 8; // 8 bytes por bloco, ETC1 e ETC2 RGB
                if (offset + size > data.capacity()) {
                    // Lowering mipCount here makes useMipMaps and later uploads use only the
                    // levels that fit.
                    mipCount = level;
                    break;
                }
                // limit and position frame the current level, so slice hands GL exactly size
                // bytes.
                data.limit(offset + size).position(offset);
                Gdx.gl.glCompressedTexImage2D(target, level, glFormat, w, h, 0, size, data.slice());
                w = Math.max(1, w / 2);
                h = Math.max(1, h / 2);
                offset += size;
            }
            Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 4);
            // Dropping the buffer makes isPrepared false, so the next upload reads the file again
            // through prepare.
            data = null;
        }

        @Override
        public Pixmap consumePixmap() {
            // getType returns Custom, so uploads go through consumeCustomData and no pixmap is
            // asked for.
            throw new GdxRuntimeException("ETC1 nao tem Pixmap");
        }

        @Override
        public boolean disposePixmap() {
            return false;
        }

        @Override
        public Pixmap.Format getFormat() {
            return Pixmap.Format.RGB888;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public TextureDataType getType() {
            return TextureDataType.Custom;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public boolean isManaged() {
            return managed;
        }

        @Override
        public boolean isPrepared() {
            return data != null;
        }

        @Override
        public void prepare() {
            byte[] bytes = handle.readBytes();
            // Copies only the bytes after dataOffset, so offset 0 in consumeCustomData is the
            // first mip level.
            data = BufferUtils.newByteBuffer(bytes.length - dataOffset);
            data.put(bytes, dataOffset, bytes.length - dataOffset).flip();
        }

        @Override
        public boolean useMipMaps() {
            return mipCount > 1;
        }
    }
}
