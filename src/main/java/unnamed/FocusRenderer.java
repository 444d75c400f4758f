/*
 * Draws a crosshair at a given center from the static PlayerProfile.xhair* settings, clamping each
 * setting into a fixed range before use. Style 0 stamps named parts from a SpriteAtlas, and styles
 * 1 to 5 are built from a single stretched and rotated TextureRegion through drawQuad and
 * drawCircle. With an outline, a dark shadow pass is drawn under the colored pass. The two Color
 * fields are shared and overwritten on each draw, and the batch is left holding the last color
 * set.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

/**
 * Draws the crosshair from the PlayerProfile.xhair* settings. Out-of-range settings are clamped rather
 * than rejected.
 */
public abstract class FocusRenderer {

    /** 8 cores da mira. */
    public static final String[] palette = new String[]{ "ffffff", "00ffff", "00ff00", "b4ff00", "ff2020", "ffff00", "ff9000", "ff4fd8" };
    private static final Color tint = new Color();
    private static final Color shadowColor = new Color();

    public static Color paletteColor(int index) {
        // Out-of-range indices fall back to the nearest end, so 9 gives entry 7 and -1 gives entry
        // 0.
        return Color.valueOf(palette[MathUtils.clamp(index, 0, palette.length - 1)]);
    }

    /** desenha a mira (tintura + alpha + tamanho das configs). */
    public static void drawFocus(SpriteBatch spriteBatch, SpriteAtlas focusAtlas, TextureRegion dot, float centerX, float centerY, float size, float spread, boolean hitColor) {
        drawFocusRing(spriteBatch, focusAtlas, dot, centerX, centerY, size, spread, hitColor, 1f);
    }

    /** mesma mira, com escala extra; hitColor troca a cor pela de acerto. */
    public static void drawFocusRing(SpriteBatch spriteBatch, SpriteAtlas focusAtlas, TextureRegion dot, float centerX, float centerY, float size, float spread, boolean hitColor, float extraScale) {
        Color currentColor = tint.set(paletteColor(PlayerProfile.xhairColor));
        if (hitColor) {
            // The hit color is palette entry 4, but if the player already uses entry 4 it switches
            // to white, so a hit still changes the color.
            currentColor.set(PlayerProfile.xhairColor == 4 ? Color.WHITE : paletteColor(4));
        }
        float opacity = MathUtils.clamp(PlayerProfile.xhairOpacity, 0.25f, 1f);
        float scale = MathUtils.clamp(PlayerProfile.xhairSize, 0.5f, 2f);
        // Never negative. Example: xhairGap 1, spread 4 and extraScale 1 give a gap of 4.
        float gap = Math.max(0f, MathUtils.clamp(PlayerProfile.xhairGap, 0f, 2.5f) * spread) * extraScale;
        float baseSize = size * extraScale;
        int drawStyle = MathUtils.clamp(PlayerProfile.xhairStyle, 0, 5);
        if (drawStyle == 0) {
            if (focusAtlas != null) {
                float atlasScale = baseSize * scale;
                spriteBatch.setColor(currentColor.r, currentColor.g, currentColor.b, opacity);
                // Style 0 pushes each atlas arm outward by gap along its own axis, and the dot
                // stays at the center.
                drawAtlasPart(spriteBatch, focusAtlas, "F_INGAME_FOCUS_1", centerX - gap, centerY, atlasScale);
                drawAtlasPart(spriteBatch, focusAtlas, "F_INGAME_FOCUS_3", centerX + gap, centerY, atlasScale);
                drawAtlasPart(spriteBatch, focusAtlas, "F_INGAME_FOCUS_2", centerX, centerY + gap, atlasScale);
                drawAtlasPart(spriteBatch, focusAtlas, "F_INGAME_FOCUS_4", centerX, centerY - gap, atlasScale);
                if (PlayerProfile.xhairDot) {
                    drawAtlasPart(spriteBatch, focusAtlas, "F_INGAME_FOCUS_DOT", centerX, centerY, atlasScale);
                }
            }
            // Style 0 never reaches the quad code, so thickness, outline and style 4's forced dot
            // have no effect here, and a null atlas draws nothing.
            return;
        }
        float thickness = MathUtils.clamp(PlayerProfile.xhairThickness, 0.75f, 4f) * extraScale;
        // Example: size 1 and extraScale 1 give arms 7 long, and a gap of 4 starts each arm at
        // offset 5.
        float arm = 7f * scale * extraScale;
        float armOffset = gap + extraScale;
        boolean drawOutline = PlayerProfile.xhairOutline;
        boolean centerDot = PlayerProfile.xhairDot || drawStyle == 4;
        // Style 4 enlarges the dot. Thickness 1.5, scale 1 and extraScale 1 give 1.5 × 1.6 = 2.4.
        float dotSize = Math.max(1.5f * extraScale, thickness) * (drawStyle == 4 ? scale * 1.6f : 1f);
        shadowColor.set(0f, 0f, 0f, 0.85f * opacity);
        // com contorno, a passada 0 desenha a sombra antes da cor
        for (int i = drawOutline ? 0 : 1; i < 2; i++) {
            boolean shadowPass = i == 0;
            // In the shadow pass each arm starts 0.8 closer to the center and grows by 1.6 in
            // length and width, so the shadow shows 0.8 beyond every edge of the colored arm.
            float shadowBorder = shadowPass ? 0.8f * extraScale : 0f;
            if (shadowPass) {
                spriteBatch.setColor(shadowColor);
            } else {
                spriteBatch.setColor(currentColor.r, currentColor.g, currentColor.b, opacity);
            }
            switch (drawStyle) {
                case 1:
                    for (int j = 0; j < 4; j++) {
                        drawQuad(spriteBatch, dot, centerX, centerY, armOffset - shadowBorder, arm + shadowBorder * 2f, thickness + shadowBorder * 2f, j * 90f);
                    }
                    break;
                case 2:
                    float offset = armOffset - shadowBorder;
                    float length = arm + shadowBorder * 2f;
                    float width = thickness + shadowBorder * 2f;
                    drawQuad(spriteBatch, dot, centerX, centerY, offset, length, width, 0f);
                    drawQuad(spriteBatch, dot, centerX, centerY, offset, length, width, 180f);
                    // Rotations 0, 180 and 270 point right, left and down, leaving the top arm
                    // out.
                    drawQuad(spriteBatch, dot, centerX, centerY, offset, length, width, 270f);
                    break;
                case 3:
                    // Example: armOffset 5 and arm 7 give a radius of max(5, 2.5) + 3.5 = 8.5.
                    drawCircle(spriteBatch, dot, centerX, centerY, Math.max(armOffset, extraScale * 2.5f) + arm * 0.5f, thickness + shadowBorder * 2f);
                    break;
                case 5:
                    for (int k = 0; k < 4; k++) {
                        // Rotations of 45, 135, 225 and 315 put the arms on the diagonals.
                        drawQuad(spriteBatch, dot, centerX, centerY, armOffset - shadowBorder, arm + shadowBorder * 2f, thickness + shadowBorder * 2f, k * 90f + 45f);
                    }
                    break;
            }
            // Style 4 has no switch case, so in that style only this dot is drawn.
            if (centerDot) {
                float dotDrawSize = dotSize + shadowBorder * 2f;
                float half = dotDrawSize / 2f;
                spriteBatch.draw(dot, centerX - half, centerY - half, dotDrawSize, dotDrawSize);
            }
        }
    }

    /**
     * rotation is in degrees.
     */
    private static void drawQuad(SpriteBatch spriteBatch, TextureRegion dot, float centerX, float centerY, float gap, float length, float width, float rotation) {
        float originY = width / 2f;
        // origem no centro da mira, para a rotacao girar o braco em volta dele
        spriteBatch.draw(dot, centerX + gap, centerY - originY, -gap, originY, length, width, 1f, 1f, rotation);
    }

    private static void drawAtlasPart(SpriteBatch spriteBatch, SpriteAtlas focusAtlas, String animation, float x, float y, float size) {
        // An unknown animation name draws nothing. Otherwise every frame of the entry is drawn at
        // once, stacked at the same point.
        SpriteAtlas.SpriteAnimation entry = focusAtlas.findAnimation(animation);
        if (entry != null) {
            for (SpriteAtlas.Frame frame : entry.frames) {
                float rw = frame.region.getRegionWidth();
                float rh = frame.region.getRegionHeight();
                float ox = frame.offsetX;
                // The frame's top-down offsetY is turned into an upward offset for the bottom
                // edge. Both offsets and size are multiplied by size.
                float oy = -(frame.offsetY + rh);
                spriteBatch.draw(frame.region, x + ox * size, y + oy * size, rw * size, rh * size);
            }
        }
    }

    public static void resetSettings() {
        PlayerProfile.xhairStyle = 0;
        PlayerProfile.xhairColor = 0;
        PlayerProfile.xhairSize = 1f;
        PlayerProfile.xhairThickness = 1.5f;
        PlayerProfile.xhairGap = 1f;
        PlayerProfile.xhairOpacity = 1f;
        PlayerProfile.xhairDot = true;
        PlayerProfile.xhairOutline = false;
        // Style 0 means a reset returns to the atlas crosshair.
        PlayerProfile.xhairDynamic = true;
    }

    private static void drawCircle(SpriteBatch spriteBatch, TextureRegion dot, float centerX, float centerY, float radius, float thickness) {
        int segments = 40;
        // Each of the 40 segments covers 9 degrees, and 0.6 is added so neighbors overlap. A
        // radius of 8.5 gives about 1.34 + 0.6 ≈ 1.94.
        float seg = MathUtils.PI2 * radius / segments + 0.6f;
        for (int i = 0; i < segments; i++) {
            float angle = i * 360f / segments;
            float x = centerX + MathUtils.cosDeg(angle) * radius;
            float y = centerY + MathUtils.sinDeg(angle) * radius;
            float origin = seg / 2f;
            float oy = thickness / 2f;
            // The origin is the segment's center on the circle, and turning by angle + 90 lays the
            // segment along the tangent.
            spriteBatch.draw(dot, x - origin, y - oy, origin, oy, seg, thickness, 1f, 1f, angle + 90f);
        }
    }

    public static String shapeName(int style) {
        switch (style) {
            case 1: return Localizer.localize("CRUZ", "CROSS");
            case 2: return "T";
            case 3: return Localizer.localize("CÍRCULO", "CIRCLE");
            case 4: return Localizer.localize("PONTO", "DOT");
            case 5: return "X";
            // Style 0 and any value outside 1 to 5 are named ORIGINAL. Styles 2 and 5 use fixed
            // text, and the rest go through Localizer.localize.
            default: return "ORIGINAL";
        }
    }
}
