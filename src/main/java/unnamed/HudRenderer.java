package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Camera chiếu vuông góc ở toạ độ thiết kế cao 540, rộng ít nhất 960
 * (mở rộng theo tỉ lệ khung hình trên màn rộng).
 * Toạ độ chạm cần đổi sang toạ độ thiết kế (pixelToDesignWidth/Height).
 */
public class HudRenderer implements Disposable {
    public final SpriteBatch batch = new SpriteBatch();
    public final OrthographicCamera camera = new OrthographicCamera();
    public float designWidth = 960, designHeight = 540;
    /** Whether the screen aspect ratio is wider than 1.45. */
    public boolean widescreen = true;
    /** Pixel height of the visible software keyboard (0 when hidden). */
    public int keyboardHeight;
    /**
     * Vertical pan in design px applied to the projection, the scissor and
     * pixelToDesignY (0 normally).
     */
    public float offsetY;
    private final Matrix4 shifted = new Matrix4();
    private final ObjectMap<String, SpriteAtlas> assets = new ObjectMap<>();
    private final ObjectMap<String, BitmapFont> fonts = new ObjectMap<>();
    public final UiLoader uiConfig = new UiLoader(Gdx.files.internal("gwm/Config/UI.xml"));
    private final Texture whiteTexture;
    public final TextureRegion whiteRegion;
    private final FloatArray scissorStack = new FloatArray();

    public HudRenderer() {
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE); pm.fill();
        whiteTexture = new Texture(pm); pm.dispose();
        whiteRegion = new TextureRegion(whiteTexture);
        // Sizes the design space immediately, so coordinates are valid before the first resize
        // callback.
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        // Track the on-screen keyboard height.
        Gdx.input.setKeyboardHeightObserver(height -> keyboardHeight = Math.max(0, height));
    }

    /** OpenGL scissor works in bottom-left-origin pixels. */
    private void applyScissor(float x, float y, float width, float height) {
        // Screen pixels per design unit; a 1920x1080 screen with a 960x540 design space gives 2.
        float scaleX = Gdx.graphics.getWidth() / designWidth;
        float scaleY = Gdx.graphics.getHeight() / designHeight;
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // +offsetY so the clip follows the panned projection (0 normally).
        HdpiUtils.glScissor(Math.round(x * scaleX),
                Math.round((designHeight - y + offsetY - height) * scaleY),
                Math.round(width * scaleX), Math.round(height * scaleY));
    }

    /** Must match resize(): the design width the camera derives from a pixel size. */
    public static float designWidthFor(int screenWidth, int screenHeight) {
        // Worked values: 2400x1080 gives 1200, and 1280x1024 gives 675, which is raised to 960.
        // Math.max(1, ...) avoids dividing by zero.
        return Math.max(960f, 540f * screenWidth / Math.max(1, screenHeight));
    }

    /** Scissor-clips everything drawn until popScissor(); nests (consecutive clips intersect). */
    public void pushScissor(float designX, float designY, float designWidth, float designHeight) {
        // Flush first so sprites already batched are drawn with the previous clip.
        this.batch.flush();
        FloatArray stack = scissorStack;
        // Four floats per level (x, y, width, height). Each new clip is intersected with the top
        // entry, and the clipped result is stored so deeper levels nest correctly.
        if (stack.size >= 4) {
            float parentX = stack.get(stack.size - 4), parentY = stack.get(stack.size - 3);
            float right = Math.min(designX + designWidth, parentX + stack.get(stack.size - 2));
            float top = Math.min(designY + designHeight, parentY + stack.get(stack.size - 1));
            designX = Math.max(designX, parentX);
            designY = Math.max(designY, parentY);
            // Disjoint rectangles give zero width or height, which hides everything until the
            // matching pop.
            designWidth = Math.max(0, right - designX);
            designHeight = Math.max(0, top - designY);
        }
        stack.add(designX, designY, designWidth, designHeight);
        applyScissor(designX, designY, designWidth, designHeight);
    }

    public void popScissor() {
        this.batch.flush();
        FloatArray stack = scissorStack;
        // Popping an empty stack does nothing except disable the scissor test.
        if (stack.size >= 4) stack.size -= 4;
        if (stack.size >= 4) applyScissor(stack.get(stack.size - 4), stack.get(stack.size - 3),
                stack.get(stack.size - 2), stack.get(stack.size - 1));
        else Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }

    /**
     * Lazy-loads and caches a bitmap font by name; unknown names use the first entry.
     * Each entry holds the file, its native size and the target size; the font is
     * scaled by target / native with linear filtering.
     */
    public BitmapFont getFont(String name) {
        BitmapFont cached = fonts.get(name);
        if (cached != null) return cached;
        String[][] table = {{"Arial", "H_Arial_36.fnt", "36", "19"},
                {"ArialGlow", "H_ArialGlow_36.fnt", "36", "19"},
                {"ArialBold", "H_Arial_42B.fnt", "42", "22"},
                {"Roboto", "M_Roboto_67B.fnt", "67", "33"},
                {"RobotoGlow", "M_RobotoGlow_67B.fnt", "67", "33"},
                {"Myriad", "M_Myriad_36.fnt", "36", "18"}};
        // Unknown names fall back to Arial. The font is cached under the requested name, so each
        // distinct unknown name loads its own copy.
        String[] spec = table[0];
        for (String[] row : table) if (row[0].equals(name)) spec = row;
        String file = spec[1];
        // Target over native size; Arial gives 19 / 36 ≈ 0.53.
        float scale = Float.parseFloat(spec[3]) / Float.parseFloat(spec[2]);
        BitmapFont font = new BitmapFont(Gdx.files.internal("gwm/2D/Font/" + file));
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        font.setUseIntegerPositions(false);
        font.getData().setScale(scale);
        // With markup off, "[" in strings is drawn literally and not read as a colour tag.
        font.getData().markupEnabled = false;
        fonts.put(name, font);
        return font;
    }

    @Override
    public void dispose() {
        batch.dispose(); whiteTexture.dispose();
        // getAsset caches null for missing files, so values can be null.
        for (SpriteAtlas a : assets.values()) if (a != null) a.dispose();
        for (BitmapFont font : fonts.values()) font.dispose();
    }

    /**
     * With designHeight 540 on a 1080 px screen, py 200 maps to 100.
     */
    public float pixelToDesignHeight(int py) { return py * designHeight / Gdx.graphics.getHeight(); }
    public float pixelToDesignWidth(int px) { return px * designWidth / Gdx.graphics.getWidth(); }
    public float pixelToDesignY(int py) { return pixelToDesignHeight(py) + offsetY; }

    /** Keyboard height in design px. */
    public float getKeyboardDesignHeight() { return keyboardHeight * designHeight / Math.max(1, Gdx.graphics.getHeight()); }

    /** Projection to batch with: design space, panned up by offsetY. */
    public Matrix4 getCombinedTransform() {
        // Returns the shared shifted matrix, which the next call overwrites; copy it if it must be
        // kept.
        return shifted.set(camera.combined).translate(0, offsetY, 0);
    }

    public void resize(int width, int height) {
        // A zero or negative size keeps the previous design space, so the divisions stay finite.
        if (width <= 0 || height <= 0) return;
        designWidth = designWidthFor(width, height);
        // Keeps the screen's aspect ratio. A 1280x1024 screen gives 960x768, and a 2400x1080
        // screen gives 1200x540.
        designHeight = designWidth * height / width;
        widescreen = (float) width / height > 1.45f;
        camera.setToOrtho(false, designWidth, designHeight);
        camera.update();
    }

    public SpriteAtlas getAsset(String name) {
        SpriteAtlas a = assets.get(name);
        // containsKey separates a cached miss (a null value) from a name never looked up, so
        // missing files are not probed again.
        if (a == null && !assets.containsKey(name)) {
            // "png:<path>" loads a standalone image; names from spriteTable load their
            // .spr under gwm/. A missing file caches null for that name.
            if (name.startsWith("png:")) {
                FileHandle png = Gdx.files.internal(name.substring(4));
                if (png.exists()) a = new SpriteAtlas(png, true);
            }
            // "png:" names are also checked against spriteTable; a later match there replaces the
            // png atlas.
            for (String[] row : spriteTable)
                if (row[0].equals(name)) {
                    FileHandle fh = Gdx.files.internal("gwm/" + row[1]);
                    if (fh.exists()) a = new SpriteAtlas(fh);
                }
            assets.put(name, a);
        }
        return a;
    }

    // Lazy textures
    private static final String[][] spriteTable = {
            {"MenuUI", "2D/Sprite/MenuUI_H.spr"},
            {"Dialog", "2D/Sprite/Dialog_H.spr"},
            {"GameUI", "2D/Sprite/InGameUI_H.spr"},
            {"InGameIcon", "2D/Sprite/InGameUIIcon_H.spr"},
            {"Popup", "2D/Sprite/Popup_H.spr"},
            {"Map", "2D/Sprite/Map_H.spr"},
            {"Weapon01", "2D/Sprite/Weapon01_H.spr"},
            {"Weapon02", "2D/Sprite/Weapon02_H.spr"},
            {"Weapon03", "2D/Sprite/Weapon03_H.spr"},
            {"RankIcon", "2D/Sprite/RankIcon_M.spr"},
            {"Consumer01", "2D/Sprite/Consumer01_H.spr"},
            {"EventMessage", "2D/Event/EventMessage_H.spr"},
            {"EventBase", "2D/Event/Event_Base_EN_H.spr"},
            {"Flag", "2D/Sprite/Flag.spr"}
    };
}
