package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.bravobex.game.net.Network;

/**
 * Formatting for player names with numeric color tags such as `<n>name` and `<n>[clan] name`.
 * Text wider than the allowed width is scaled down to at most 75%, then clamped.
 */
public abstract class PlayerNameText {

    public static final Color accentColor = Color.valueOf("c49bff");

    /**
     * Index 0 is null and index 1 is the accent colour.
     */
    public static final Color[] palette = {null, accentColor};

    private static final GlyphLayout layout = new GlyphLayout();

    public static float fitTextWidth(BitmapFont font, String marked, float maxWidth) {
        // Tags are not drawn, so the width is measured without them.
        layout.setText(font, stripColorTags(marked));
        float width = layout.width;
        if (width <= maxWidth)
            return width;
        // Example: width 200 and maxWidth 100 give a scale of 0.5. That is raised to 0.75, which
        // gives 150, then clamped to 100.
        return Math.min(width * Math.max(0.75F, maxWidth / width), maxWidth);
    }

    public static String formatWithIndex(Network.PlayerInfo info, int colorIndex) {
        // A null player still gets the tag, followed by "?".
        if (info == null)
            return "<" + colorIndex + ">?";
        String name = "<" + colorIndex + ">" + sanitize(info.name);
        if (info.clan != null && !info.clan.isEmpty())
            return "<4>[" + sanitize(info.clan) + "] " + name;
        return name;
    }

    public static String formatPlayer(Network.PlayerInfo info) {
        return info == null ? "?" : formatNameClan(info.name, info.clan);
    }

    public static String formatNameClan(String name, String clan) {
        name = sanitize(name);
        if (clan != null && !clan.isEmpty())
            return "<1>[" + sanitize(clan) + "]<0> " + name;
        return name;
    }

    public static String stripColorTags(String text) {
        if (text == null || text.indexOf('<') < 0)
            return text;
        // Only tags with one or two digits are removed, so "<123>" stays.
        return text.replaceAll("<\\d{1,2}>", "");
    }

    // A player-supplied name must not be able to inject markup into the composition.
    private static String sanitize(String value) {
        if (value == null)
            return "";
        // Angle brackets become parentheses, so a name can never form a <n> tag.
        return value.replace('<', '(').replace('>', ')');
    }
}
