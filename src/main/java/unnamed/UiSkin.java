/*
 * Builds a scene2d Skin entirely in code. One 1x1 white texture is tinted into every panel,
 * button, input, slider and checkbox drawable. Three bitmap fonts are loaded from internal files,
 * each falling back to the built-in default font. Styles for labels, buttons, text fields, lists,
 * scroll panes, select boxes, sliders, checkboxes and windows are registered under the names
 * widgets look up when built from a skin. The skin holds the texture and fonts it is given, so
 * disposing it releases them.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public abstract class UiSkin {

    /**
     * The single accent colour used for title text, pressed buttons, knobs, checked boxes and
     * selection highlights.
     */
    public static final Color accentColor = Color.valueOf("e8a33a");
    /**
     * Alpha 0.82 lets whatever is behind panels and windows show through.
     */
    public static final Color panelColor = new Color(0.05f, 0.05f, 0.07f, 0.82f);

    /**
     * Order matters: createSkin uses index 0 for the default body font, 1 for small and 2 for
     * title.
     */
    public static final String[] fontFiles = {
        "M_Arial_22B.fnt",
        "M_Arial_19.fnt",
        "M_Roboto_67B.fnt"
    };

    public static Skin createSkin() {
        Skin skin = new Skin();

        Pixmap pmWhite = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pmWhite.setColor(Color.WHITE);
        pmWhite.fill();
        Texture whiteTex = new Texture(pmWhite);
        // The pixmap can be disposed here because the texture has already uploaded its pixels.
        pmWhite.dispose();
        // The name "white" is reused for a Texture, a TextureRegion and a Drawable; Skin keys
        // resources by name and type, so they do not clash.
        skin.add("white", whiteTex);

        TextureRegion whiteRegion = new TextureRegion(whiteTex);
        skin.add("white", whiteRegion);

        BitmapFont fontBody = loadFont(fontFiles[0], 1.0f);
        BitmapFont fontSmall = loadFont(fontFiles[1], 1.0f);
        BitmapFont fontTitle = loadFont(fontFiles[2], 1.0f);

        skin.add("default", fontBody);
        skin.add("small", fontSmall);
        skin.add("title", fontTitle);

        // Each tintedDrawable call returns a separate drawable, so padding and minimum sizes set
        // below affect only that instance.
        Drawable solidPanel = tintedDrawable(whiteRegion, panelColor);
        Drawable solidButton = tintedDrawable(whiteRegion, new Color(0.18f, 0.18f, 0.20f, 0.95f));
        Drawable solidButtonOver = tintedDrawable(whiteRegion, new Color(0.30f, 0.26f, 0.20f, 0.95f));
        Drawable solidButtonDown = tintedDrawable(whiteRegion, accentColor);
        Drawable solidInput = tintedDrawable(whiteRegion, new Color(0.10f, 0.10f, 0.12f, 1f));
        Drawable solidSelection = tintedDrawable(whiteRegion, Color.WHITE);
        // A half-alpha accent serves as the text field selection highlight and the list selection
        // background.
        Drawable solidSelectionText = tintedDrawable(whiteRegion, new Color(accentColor.r, accentColor.g, accentColor.b, 0.5f));

        skin.add("panel", solidPanel, Drawable.class);
        skin.add("white", tintedDrawable(whiteRegion, Color.WHITE), Drawable.class);

        // Button drawables get 18 pixels of side padding and 10 of top and bottom padding; inputs
        // get 10 and 6.
        setPadding(solidButton, 18f, 10f);
        setPadding(solidButtonOver, 18f, 10f);
        setPadding(solidButtonDown, 18f, 10f);
        setPadding(solidInput, 10f, 6f);

        skin.add("default", new Label.LabelStyle(fontBody, Color.WHITE));
        skin.add("small", new Label.LabelStyle(fontSmall, Color.LIGHT_GRAY));
        skin.add("title", new Label.LabelStyle(fontTitle, accentColor));

        // Arguments are up, down and checked; the checked look reuses the plain button.
        TextButton.TextButtonStyle btnStyle = new TextButton.TextButtonStyle(
            solidButton, solidButtonDown, solidButton, fontBody);
        btnStyle.over = solidButtonOver;
        btnStyle.fontColor = Color.WHITE;
        // Pressed buttons show black text on the accent background.
        btnStyle.downFontColor = Color.BLACK;
        btnStyle.disabledFontColor = Color.GRAY;
        skin.add("default", btnStyle);

        TextField.TextFieldStyle tfStyle = new TextField.TextFieldStyle(
            fontBody, Color.WHITE, solidSelection, solidSelectionText, solidInput);
        tfStyle.messageFontColor = Color.GRAY;
        skin.add("default", tfStyle);

        List.ListStyle listStyle = new List.ListStyle(
            fontBody, Color.BLACK, Color.WHITE, solidSelectionText);
        listStyle.background = solidInput;
        skin.add("default", listStyle);

        ScrollPane.ScrollPaneStyle spStyle = new ScrollPane.ScrollPaneStyle();
        spStyle.vScrollKnob = tintedDrawable(whiteRegion, accentColor);
        skin.add("default", spStyle);

        // The select box reuses the scroll pane and list styles for its dropdown.
        skin.add("default", new SelectBox.SelectBoxStyle(
            fontBody, Color.WHITE, solidInput, spStyle, listStyle));

        Drawable sliderBG = tintedDrawable(whiteRegion, new Color(0.3f, 0.3f, 0.3f, 1f));
        sliderBG.setMinHeight(6f);
        Drawable sliderKnob = tintedDrawable(whiteRegion, accentColor);
        sliderKnob.setMinWidth(14f);
        sliderKnob.setMinHeight(22f);
        // "default-horizontal" is the name a horizontal Slider looks up when it is created from a
        // skin.
        skin.add("default-horizontal", new Slider.SliderStyle(sliderBG, sliderKnob));

        Drawable cbOff = tintedDrawable(whiteRegion, new Color(0.25f, 0.25f, 0.25f, 1f));
        Drawable cbOn = tintedDrawable(whiteRegion, accentColor);
        Drawable[] cbButtons = {cbOff, cbOn};
        // Both checkbox states get a 22 by 22 minimum size, so the box keeps its size when
        // toggled.
        for (Drawable d : cbButtons) {
            d.setMinWidth(22f);
            d.setMinHeight(22f);
        }
        skin.add("default", new CheckBox.CheckBoxStyle(cbOff, cbOn, fontBody, Color.WHITE));

        skin.add("default", new Window.WindowStyle(fontBody, Color.WHITE, solidPanel));

        return skin;
    }

    /**
     * Loads path from the internal font folder. A missing file, or any exception while loading,
     * gives the built-in default font instead, so this never returns null. The result is scaled
     * and snapped to whole-pixel positions.
     */
    public static BitmapFont loadFont(String path, float scale) {
        FileHandle fh = Gdx.files.internal("gwm/2D/Font/" + path);

        BitmapFont font;
        try {
            if (fh.exists()) {
                font = new BitmapFont(fh);
            } else {
                font = new BitmapFont();
            }
        } catch (Exception e) {
            Gdx.app.error("UiSkin", "Fonte " + path + " invalida, usando padrao: " + e.getMessage());
            font = new BitmapFont();
        }

        // The scale multiplies glyph metrics; createSkin passes 1.0, so sizes stay as the font
        // file defines them.
        font.getData().setScale(scale);
        font.setUseIntegerPositions(true);
        return font;
    }

    private static void setPadding(Drawable d, float horizontal, float vertical) {
        d.setLeftWidth(horizontal);
        d.setRightWidth(horizontal);
        d.setTopHeight(vertical);
        d.setBottomHeight(vertical);
    }

    private static Drawable tintedDrawable(TextureRegion region, Color color) {
        // tint builds a new tinted drawable and leaves the plain region drawable it was called on
        // unchanged.
        return new TextureRegionDrawable(region).tint(color);
    }
}
