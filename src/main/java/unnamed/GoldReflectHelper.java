/*
 * Tags each material of a glTF SceneAsset with a GoldReflectAttribute holding a shared gold
 * environment map and the weapon's own texture, for weapon names that Weapon.isReflection accepts.
 * Textures are loaded once per path into a static cache, and a weapon with no matching or existing
 * texture gets a shared 1x1 white texture instead. dispose empties the cache and drops the white
 * texture reference, so later calls load them again.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.utils.ObjectMap;

import net.mgsx.gltf.scene3d.scene.SceneAsset;

public abstract class GoldReflectHelper {
    /**
     * Each entry is a folder and a file name; a weapon matches when its name starts with "gwm/"
     * plus the folder, and the first matching entry wins.
     */
    public static final String[][] weaponTextures = {
        {"3D/Weapon/Assault_Riffle/AK47/", "assault_rifle_01_ak47_S.png"},
        {"3D/Weapon/Assault_Riffle/M4A1/", "rifle_m4a1_origin_S.png"},
        {"3D/Weapon/Assault_Riffle/IMBEL_A2/", "assault_rifle_imbel_a2_S.png"},
        {"3D/Weapon/Melee/KATANA/", "katana_S.png"},
        {"3D/Weapon/Pistol/DESERT_EAGLE/", "desert_eagle_S.png"},
        {"3D/Weapon/Sniper/AWM96/", "sniper_01_awm96_S.png"}
    };

    private static final ObjectMap textureCache = new ObjectMap();
    private static Texture whiteTexture;

    public static class GoldReflectAttribute extends Attribute {
        /**
         * Registered once when the class loads; every GoldReflectAttribute shares this type.
         */
        public static final long goldReflectType = Attribute.register("goldReflect");

        public final Texture envmap;
        public final Texture weaponTexture;

        public GoldReflectAttribute(Texture envmap, Texture weaponTexture) {
            super(goldReflectType);
            this.envmap = envmap;
            this.weaponTexture = weaponTexture;
        }

        @Override
        public GoldReflectAttribute copy() {
            return new GoldReflectAttribute(envmap, weaponTexture);
        }

        @Override
        public int compareTo(Attribute other) {
            // Orders by attribute type first, then by the textures' hashCode values, the
            // environment map before the weapon texture.
            if (type != other.type) return type < other.type ? -1 : 1;
            GoldReflectAttribute attr = (GoldReflectAttribute) other;
            int cmp = Integer.compare(envmap.hashCode(), attr.envmap.hashCode());
            if (cmp != 0) return cmp;
            return Integer.compare(weaponTexture.hashCode(), attr.weaponTexture.hashCode());
        }

        @Override
        public int hashCode() {
            // Folds both textures into the base hash so attributes holding different textures hash
            // differently.
            int result = super.hashCode();
            result = 31 * result + envmap.hashCode();
            result = 31 * result + weaponTexture.hashCode();
            return result;
        }
    }

    public static void applyGoldReflect(SceneAsset sceneAsset, String weaponName) {
        if (sceneAsset == null) return;
        if (!Weapon.isReflection(weaponName)) return;

        Texture envmapTexture = loadTexture("gwm/Textures/Material/EnvmapGold.png");
        // Without the environment map no material is changed.
        if (envmapTexture == null) return;
        // Clamping keeps lookups near the map's edges from wrapping to the opposite side.
        envmapTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

        String texturePath = findWeaponTexturePath(weaponName);
        Texture weaponTexture = loadTexture(texturePath);
        if (weaponTexture == null) {
            weaponTexture = createWhiteTexture();
        }

        // A new attribute goes on every material, replacing any earlier one of the same type.
        for (Material mat : sceneAsset.scene.model.materials) {
            mat.set(new GoldReflectAttribute(envmapTexture, weaponTexture));
        }
    }

    public static void dispose() {
        textureCache.clear();
        whiteTexture = null;
    }

    private static String findWeaponTexturePath(String weaponName) {
        for (String[] entry : weaponTextures) {
            // For "gwm/3D/Weapon/Melee/KATANA/..." this returns
            // "gwm/3D/Weapon/Melee/KATANA/katana_S.png"; unmatched names return null, which
            // loadTexture passes through.
            if (weaponName.startsWith("gwm/" + entry[0])) {
                return "gwm/" + entry[0] + entry[1];
            }
        }
        return null;
    }

    private static Texture loadTexture(String path) {
        if (path == null) return null;
        Texture texture = (Texture) textureCache.get(path);
        if (texture == null) {
            // Missing files are not cached, so a later call checks the file again.
            if (!Gdx.files.internal(path).exists()) return null;
            // Loaded with mipmaps, which the MipMapLinearLinear minifying filter below needs.
            texture = new Texture(Gdx.files.internal(path), true);
            texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            textureCache.put(path, texture);
        }
        return texture;
    }

    private static Texture createWhiteTexture() {
        if (whiteTexture == null) {
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(1f, 1f, 1f, 1f);
            pixmap.fill();
            whiteTexture = new Texture(pixmap);
            // The pixmap is freed once its pixel has been uploaded to the texture.
            pixmap.dispose();
        }
        return whiteTexture;
    }
}
