/*
 * Draws a player-centred minimap that turns with the heading, using a map texture, a 4x4
 * projection matrix and icons clamped to the widget. If either file is absent or the matrix file
 * is under 64 bytes, texture stays null, and isLoaded and draw treat the map as absent. draw
 * derives screen axes from the heading and projects texture corners and icons through toMapPoint.
 * It then writes the map quad straight into SpriteBatch vertices under a scissor.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MiniMap implements Disposable {
    private final float[] matrix = new float[16];
    private Texture texture;
    private final float[] vertices = new float[4 * 5];
    private final Vector2 origin = new Vector2(), iconPos = new Vector2(), axisX = new Vector2(), axisY = new Vector2();
    private final Vector3 tmp = new Vector3();

    public static final class MapIcon {
        public String name;
        public final Vector3 position = new Vector3();
    }

    public MiniMap (String mapName) {
        FileHandle matf = Gdx.files.internal("gwm/Textures/MiniMap/" + mapName + ".mat");
        FileHandle tex = Gdx.files.internal("gwm/Textures/MiniMap/" + mapName + "_H.png");
        if (!tex.exists()) tex = Gdx.files.internal("gwm/Textures/MiniMap/" + mapName + "_M.png");
        if (!matf.exists() || !tex.exists()) return;
        // Reads 16 little-endian floats; toMapPoint adds m[12], m[13] and m[15] as constant terms.
        ByteBuffer b = ByteBuffer.wrap(matf.readBytes()).order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() < 64) return;
        for (int i = 0; i < 16; i++) matrix[i] = b.getFloat();
        texture = new Texture(tex, true);
        texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
    }

    /**
     * Needs texture, since it reads its size. Scales by 100 with x negated, projects, and divides
     * by w, with a zero w becoming 1. It then maps -1..1 to pixels with v flipped: a/w = 0 and b/w
     * = 0 give the texture centre.
     */
    private Vector2 toMapPoint (Vector3 p, Vector2 out) {
        float x = -p.x * 100.0f, y = p.y * 100.0f, z = p.z * 100.0f;
        float[] m = matrix;
        float a = m[0] * x + m[4] * y + m[8] * z + m[12];
        float b = m[1] * x + m[5] * y + m[9] * z + m[13];
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        if (w == 0) w = 1;
        return out.set((a / w + 1.0f) * 0.5f * texture.getWidth(), (1.0f - b / w) * 0.5f * texture.getHeight());
    }

    public boolean isLoaded () {
        return texture != null;
    }

    public void draw (HudRenderer hud, Widget w, Vector3 player, float heading, Array<MapIcon> icons) {
        if (texture == null || !w.visible) return;
        SpriteAtlas assets = hud.getAsset("InGameIcon");
        float hdg = MathUtils.degRad * heading, sh = MathUtils.sin(hdg), ch = MathUtils.cos(hdg);
        toMapPoint(player, origin);
        // Unit directions, in map pixels, of one world step along (-sin, -cos) and (cos, -sin) in
        // x, z; they set the map's rotation on screen.
        toMapPoint(tmp.set(player).add(-sh, 0, -ch), axisX).sub(origin).nor();
        toMapPoint(tmp.set(player).add(ch, 0, -sh), axisY).sub(origin).nor();
        // s makes the whole texture 512 design units wide, e.g. 0.5 for a 1024-pixel texture.
        float s = 512.0f / texture.getWidth(), cx = w.posX + w.width * 0.5f, cy = w.posY + w.height * 0.5f;
        SpriteBatch batch = hud.batch;
        batch.setProjectionMatrix(hud.camera.combined);
        batch.begin();
        batch.setColor(Color.WHITE);
        hud.pushScissor(w.posX, w.posY, w.width, w.height);
        float white = Color.WHITE.toFloatBits();
        float[] c = {0, 0, 0, 0, texture.getWidth(), 0, 1, 0, texture.getWidth(), texture.getHeight(), 1, 1, 0, texture.getHeight(), 0, 1};
        for (int i = 0; i < 4; i++) {
            // Corner offsets are projected onto the two axes and y is flipped by designHeight;
            // each vertex is x, y, packed colour, u, v.
            float dx = (c[i * 4] - origin.x) * s, dy = (c[i * 4 + 1] - origin.y) * s;
            vertices[i * 5] = cx + axisY.x * dx + axisY.y * dy;
            vertices[i * 5 + 1] = hud.designHeight - (cy - (axisX.x * dx + axisX.y * dy));
            vertices[i * 5 + 2] = white;
            vertices[i * 5 + 3] = c[i * 4 + 2];
            vertices[i * 5 + 4] = c[i * 4 + 3];
        }
        batch.draw(texture, vertices, 0, vertices.length);
        hud.popScissor();
        if (assets != null) {
            float hw = w.width * 0.5f, hh = w.height * 0.5f;
            for (MapIcon icon : icons) {
                toMapPoint(icon.position, iconPos).sub(origin).scl(s);
                float dx = iconPos.x * axisY.x + iconPos.y * axisY.y;
                float dy = -(iconPos.x * axisX.x + iconPos.y * axisX.y);
                float adx = Math.abs(dx), ady = Math.abs(dy);
                // Outlying icons are pulled to the widget edge along their own direction: hw 100,
                // hh 80, dx 200, dy 40 give k = 0.5 and (100, 20); MAX_VALUE keeps a zero offset
                // from limiting k.
                if (adx > hw || ady > hh) {
                    float k = Math.min(adx > 0 ? hw / adx : Float.MAX_VALUE, ady > 0 ? hh / ady : Float.MAX_VALUE);
                    dx *= k;
                    dy *= k;
                }
                assets.drawRotated(batch, assets.findAnimation(icon.name), cx + dx, cy + dy, assets.scale, 0, hud.designHeight);
            }
            // Drawn last, over the icons; without the InGameIcon atlas no icons or marker appear.
            assets.drawRotated(batch, assets.findAnimation("F_MINIMAP_PLAYER"), cx, cy, assets.scale, 0, hud.designHeight);
        }
        batch.end();
    }

    @Override
    public void dispose () {
        // Nulling texture makes a repeated dispose harmless and makes isLoaded return false.
        if (texture != null) texture.dispose();
        texture = null;
    }
}
