/*
 * Builds a crosshair settings popup inside a UiScreen, with a clipped live preview drawn by
 * FocusRenderer beside toggle, switch, slider and swatch controls that write straight into
 * PlayerProfile static fields. The constructor wires each control and records sliders, swatches
 * and toggle refreshers in lists. After each change, refreshState re-derives slider fills, swatch
 * highlights and row dimming from PlayerProfile. Slider input comes from the caller: touchDown,
 * only while the popup is on top, picks the slider under the touch, dragSlider maps x onto its
 * range while one is active, and releaseSlider ends the drag. advanceTime feeds the preview pulse,
 * and onClose saves and removes the popup.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/** Popup for customizing the crosshair: a zoomed live preview on the left and the crosshair settings on the right. Changes are
 * written to PlayerProfile as they are made and saved when the popup closes. */
final class CrosshairPopup {
    /** One slider: the instantiated slider widget takes the touches, its "Slider" child shows the current value. */
    private static final class SliderBinding {
        /**
         * The slider widget itself, not the labelled row: touchDown hit-tests its bounds and
         * dragSlider maps x through its posX and width.
         */
        Widget row;
        float minValue;
        float maxValue;
        /**
         * Untyped; each call site passes a Consumer<Float>, and refreshState casts the getter's
         * result to float.
         */
        Consumer setter;
        Supplier getter;
    }

    private final UiScreen menu;
    private final Widget popup;
    /**
     * Scanned in insertion order by touchDown, so where bounds overlap the first slider added
     * wins.
     */
    private final Array sliders = new Array();
    /**
     * Position in this list equals the palette index, which refreshState compares with
     * PlayerProfile.xhairColor.
     */
    private final Array swatches = new Array();
    /**
     * Runnables that re-read each toggle's value into its label, run by refreshValues after a
     * reset.
     */
    private final Array refreshers = new Array();
    /**
     * Non-null only between a touchDown hit and releaseSlider or onClose; dragSlider does nothing
     * while it is null.
     */
    private SliderBinding activeSlider;
    /**
     * Accumulated seconds from advanceTime, used only for the preview's spread pulse.
     */
    private float time;
    /**
     * Kept so refreshState can dim the outline, spread and thickness rows when the current style
     * ignores them.
     */
    private Widget outlineRow;
    private Widget spreadRow;
    private Widget thicknessRow;

    CrosshairPopup (UiScreen menu) {
        this.menu = menu;
        popup = menu.pushPopup("Option/BG", "Option/Popup");
        // refreshValues relies on the same index to find the content panel again.
        Widget content = popup.children.get(1); // the content panel is the popup's second child
        content.setTextOf("Title", Localizer.localize("PERSONALIZAR MIRA", "CUSTOMIZE CROSSHAIR"));
        // Solid background behind the controls.
        Widget mat = new Widget(UiScreen.newNodeWith(
                "Solid", "type", "Rect", "width", "684", "height", "376", "color", "2a2e33"));
        // The background is inserted at index 1 instead of appended, so its parent is assigned by
        // hand here alongside the insert.
        mat.setAnchor(2, 32);
        mat.parent = content;
        content.children.insert(1, mat);
        Widget close = menu.addNodeUnder("Option/Close", content);
        menu.setClickAction(close, this::onClose);
        // Left: zoomed live preview.
        Widget preview = content.addChild(new Widget(
                UiScreen.newNodeWith("Preview", "width", "310", "height", "214")));
        preview.setAnchor(20, 44);
        // Each frame the preview widget's drawing is handed to drawPreview with the HUD and
        // inherited alpha.
        preview.drawListener = (hud, node, parentAlpha) -> drawPreview(hud, node, parentAlpha);
        Widget previewHint = content.addChild(new Widget(UiScreen.newNodeWith(
                "PreviewHint", "type", "Text", "font", "Myriad", "color", "9B9B9B",
                "width", "310", "height", "20", "textAlignX", "Center", "textAlignY", "Middle")));
        previewHint.setAnchor(20, 260);
        previewHint.fontScale = 0.8f;
        previewHint.textOverride = Localizer.localize("Prévia ampliada. Só visual: não muda a precisão da arma.",
                "Zoomed preview. Visual only: accuracy is not affected.");
        // Right: controls.
        addToggle(content, 12, 150, 296, Localizer.localize("PONTO", "DOT"), () -> PlayerProfile.xhairDot, (Consumer<Boolean>) v -> PlayerProfile.xhairDot = v);
        // The returned rows are kept for dimming; the dot toggle's row is not, since no style dims
        // it.
        outlineRow = addToggle(content, 12, 150, 334, Localizer.localize("CONTORNO", "OUTLINE"), () -> PlayerProfile.xhairOutline, (Consumer<Boolean>) v -> PlayerProfile.xhairOutline = v);
        spreadRow = addToggle(content, 12, 150, 372, Localizer.localize("ABRE AO ATIRAR", "SPREAD"),
                () -> PlayerProfile.xhairDynamic, (Consumer<Boolean>) v -> PlayerProfile.xhairDynamic = v);
        addLabel(content, 340, 48, Localizer.localize("FORMATO", "STYLE"));
        Widget style = addSwitch(content, 485, 48, dir -> {
            // Cycles through six styles; adding 6 keeps the sum non-negative when dir is -1, so
            // from 0 the result is (0 - 1 + 6) % 6 = 5, and from 5 stepping right gives (5 + 1 +
            // 6) % 6 = 0.
            PlayerProfile.xhairStyle = (PlayerProfile.xhairStyle + dir + 6) % 6;
            refreshState();
            return FocusRenderer.shapeName(PlayerProfile.xhairStyle);
        });
        // The switch only updates its text on click, so the starting style name is set here.
        style.textOverride = FocusRenderer.shapeName(PlayerProfile.xhairStyle);
        addSlider(content, 90, Localizer.localize("TAMANHO", "SIZE"), 0.5f, 2f, () -> PlayerProfile.xhairSize, (Consumer<Float>) v -> PlayerProfile.xhairSize = v);
        thicknessRow = addSlider(content, 132, Localizer.localize("ESPESSURA", "THICKNESS"), 0.75f, 4f, () -> PlayerProfile.xhairThickness, (Consumer<Float>) v -> PlayerProfile.xhairThickness = v);
        addSlider(content, 174, Localizer.localize("ABERTURA", "GAP"), 0f, 2.5f, () -> PlayerProfile.xhairGap, (Consumer<Float>) v -> PlayerProfile.xhairGap = v);
        addSlider(content, 216, Localizer.localize("OPACIDADE", "OPACITY"), 0.25f, 1f, () -> PlayerProfile.xhairOpacity, (Consumer<Float>) v -> PlayerProfile.xhairOpacity = v);
        // Color swatches, four per row.
        addLabel(content, 340, 262, Localizer.localize("COR", "COLOR"));
        // Column is i % 4 and row is i / 4, so swatch 5 lands at x = 485 + 43 = 528 and y = 256 +
        // 38 = 294.
        for (int i = 0; i < FocusRenderer.palette.length; i++) {
            float sx = 485 + (i % 4) * 43;
            float sy = 256 + (i / 4) * 38;
            Widget swatch = content.addChild(new Widget(UiScreen.newNodeWith("Swatch" + i, "width", "34", "height", "32")));
            swatch.setAnchor(sx, sy);
            swatch.addChild(new Widget(UiScreen.newNodeWith(
                    "Selected", "type", "Rect", "width", "34", "height", "32", "color", "f47513")));
            Widget inner = swatch.addChild(new Widget(UiScreen.newNodeWith(
                    "Inner", "type", "Rect", "width", "28", "height", "26", "paddingX", "3", "paddingY", "3",
                    "color", FocusRenderer.palette[i], "opacityHover", "70")));
            inner.colorOverride = FocusRenderer.paletteColor(i);
            // Copies i into an effectively final local so each click lambda keeps its own palette
            // index.
            int color = i;
            menu.setClickAction(swatch, () -> { PlayerProfile.xhairColor = color; refreshState(); });
            swatches.add(swatch);
        }
        // Reset button restores the default crosshair settings.
        Widget reset = menu.setClickAction(menu.addNodeUnder("Option/CustomLayout", content), () -> {
            FocusRenderer.resetSettings();
            menu.playSound("sfx_menu_confirm");
            // The reset changes PlayerProfile under the controls, so every label, fill and
            // selection is re-read afterwards.
            refreshValues();
        });
        reset.setAnchor(485, 340);
        reset.setTextOf("Title", Localizer.localize("PADRÃO", "DEFAULT"));
        // Sets slider fills, swatch selection and dimming once before the first draw.
        refreshState();
    }

    boolean isPopupOpen () { return menu.isTopPopup(popup); }

    boolean touchDown (float cx, float cy) {
        // Returning false lets the caller route the touch elsewhere when this popup is not the top
        // one.
        if (!isPopupOpen()) return false;
        for (int i = 0, n = sliders.size; i < n; i++) {
            SliderBinding slider = (SliderBinding) sliders.get(i);
            if (slider.row.contains(cx, cy)) {
                activeSlider = slider;
                // The value jumps to the touched point at once, before any drag.
                dragSlider(cx);
                return true;
            }
        }
        return false;
    }

    boolean dragSlider (float cx) {
        if (activeSlider == null) return false;
        Widget row = activeSlider.row;
        // Fraction across the slider, clamped so dragging past either end pins the value; on SIZE
        // (0.5 to 2) a touch three quarters across gives 0.5 + 1.5 * 0.75 = 1.625.
        float p = MathUtils.clamp((cx - row.posX) / row.width, 0, 1);
        activeSlider.setter.accept(activeSlider.minValue + (activeSlider.maxValue - activeSlider.minValue) * p);
        refreshState();
        return true;
    }

    boolean releaseSlider () {
        if (activeSlider == null) return false;
        activeSlider = null;
        // Returns true only when a drag was in progress, telling the caller the release was
        // consumed.
        return true;
    }

    /** Advances the preview animation clock. */
    void advanceTime (float dt) { time += dt; }

    /** Saves the settings and closes the popup. */
    void onClose () {
        // Preferences are saved before the popup goes, and the active slider is cleared so a late
        // drag cannot write to a closed popup.
        PlayerProfile.savePreferences();
        activeSlider = null;
        menu.playSound("sfx_menu_back_popup");
        menu.hidePopup(popup, null);
        menu.clearDialog(this);
    }

    // ---------------------------------------------------------------------- live preview

    private void drawPreview (HudRenderer hud, Widget self, float parentAlpha) {
        float x = self.posX;
        // Widget positions count from the top of the design area while the batch draws from the
        // bottom, so y is flipped using the design height.
        float y = hud.designHeight - self.posY - self.height;
        float w = self.width;
        float h = self.height;
        SpriteBatch batch = hud.batch;
        // Stylized backdrop: a light half, a dark half and a ground strip.
        batch.setColor(0.72f, 0.74f, 0.76f, parentAlpha);
        // Light and dark halves let the crosshair be judged against both kinds of background.
        batch.draw(hud.whiteRegion, x, y, w * 0.5f, h);
        batch.setColor(0.13f, 0.14f, 0.15f, parentAlpha);
        batch.draw(hud.whiteRegion, x + w * 0.5f, y, w * 0.5f, h);
        batch.setColor(0.36f, 0.31f, 0.24f, parentAlpha);
        batch.draw(hud.whiteRegion, x, y, w, h * 0.22f);
        // With spread on, negative halves of the sine are clipped to 0, so the gap rests at (0 *
        // 14 + 6) * 0.8 = 4.8 for part of each cycle and peaks at (14 + 6) * 0.8 = 16; with spread
        // off it stays at 4.8.
        float gap = ((PlayerProfile.xhairDynamic ? Math.max(0, MathUtils.sin(time * 2.6f)) : 0) * 14 + 6) * 0.8f; // pulses as if firing when spread is on
        SpriteAtlas gameUi = hud.getAsset("GameUI");
        // Falls back to scale 1 when the GameUI atlas is not loaded.
        float scale = gameUi == null ? 1f : 0.8f * gameUi.scale;
        // The scissor takes the widget's top-origin posY, unlike the flipped y used for drawing,
        // and clips the crosshair to the preview box.
        hud.pushScissor(self.posX, self.posY, w, h);
        FocusRenderer.drawFocusRing(batch, gameUi, hud.whiteRegion, x + w * 0.5f, y + h * 0.5f, scale, gap, false, 2.5f);
        hud.popScissor();
        // Restores white so later batch draws are not tinted by the backdrop color.
        batch.setColor(Color.WHITE);
    }

    // ---------------------------------------------------------------------- sync + control helpers

    /** Syncs slider fills and swatch selection, and dims the rows whose settings the current style ignores. */
    private void refreshState () {
        for (int i = 0, n = sliders.size; i < n; i++) {
            SliderBinding slider = (SliderBinding) sliders.get(i);
            Widget fill = slider.row.findChild("Slider");
            // Sliders whose widget has no "Slider" child keep no fill to update and are skipped.
            if (fill == null) continue;
            float v = (float) slider.getter.get();
            // Fill fraction of the range: GAP at 1.25 within 0 to 2.5 gives 0.5.
            fill.widthScale = MathUtils.clamp((v - slider.minValue) / (slider.maxValue - slider.minValue), 0, 1);
        }
        for (int i = 0, n = swatches.size; i < n; i++) {
            Widget selected = ((Widget) swatches.get(i)).findChild("Selected");
            // At most one swatch is highlighted; a color index outside the palette highlights
            // none.
            selected.visible = i == PlayerProfile.xhairColor;
        }
        // Style 0 dims thickness and outline, and style 4 dims spread.
        boolean shaped = PlayerProfile.xhairStyle != 0;
        thicknessRow.opacity = shaped ? 1f : 0.35f;
        outlineRow.opacity = shaped ? 1f : 0.35f;
        spreadRow.opacity = PlayerProfile.xhairStyle != 4 ? 1f : 0.35f;
    }

    /** Refreshes the shown value of every control, e.g. after a reset. */
    private void refreshValues () {
        for (int i = 0, n = refreshers.size; i < n; i++) ((Runnable) refreshers.get(i)).run();
        Widget content = popup.children.get(1);
        for (int i = 0, n = content.children.size; i < n; i++) {
            Widget child = content.children.get(i);
            // The style switch is the only SwitchControl placed directly under content, since
            // toggle switches sit inside their Row widgets, so the first match is the style
            // switch.
            if (child.definition.name.equals("Option/SwitchControl")) {
                Widget value = child.findDescendant("Value");
                value.textOverride = FocusRenderer.shapeName(PlayerProfile.xhairStyle);
                break;
            }
        }
        refreshState();
    }

    private Widget addSlider (Widget parent, float labelY, String label, float min, float max, Supplier getter, Consumer setter) {
        Widget row = parent.addChild(new Widget(UiScreen.newNode("Row")));
        addLabel(row, 340, labelY, label);
        Widget slider = menu.addNodeUnder("Option/Slider", row);
        // The control is raised 8 units so it lines up with its label's text.
        slider.setAnchor(485, labelY - 8);
        SliderBinding binding = new SliderBinding();
        binding.row = slider;
        binding.minValue = min;
        binding.maxValue = max;
        binding.setter = setter;
        binding.getter = getter;
        sliders.add(binding);
        // Returns the row for dimming, while the binding holds the inner slider widget used for
        // input.
        return row;
    }

    /**
     * cycle receives -1 or +1 from the left or right arrow and returns the text the switch then
     * shows.
     */
    private Widget addSwitch (Widget parent, float x, float labelY, IntFunction cycle) {
        Widget row = menu.addNodeUnder("Option/SwitchControl", parent);
        row.setAnchor(x, labelY - 8);
        Widget value = menu.addNodeUnder("Option/SwitchValue", row).findChild("Value");
        menu.setClickAction(menu.addNodeUnder("Option/SwitchLeft", row), () -> value.textOverride = (String) cycle.apply(-1));
        menu.setClickAction(menu.addNodeUnder("Option/SwitchRight", row), () -> value.textOverride = (String) cycle.apply(1));
        // Returns the value text widget, not the switch row, so callers can set its starting text.
        return value;
    }

    private Widget addToggle (Widget parent, float labelX, float controlX, float labelY, String label,
            BooleanSupplier getter, Consumer setter) {
        Widget row = parent.addChild(new Widget(UiScreen.newNode("Row")));
        addLabel(row, labelX, labelY, label);
        Widget value = addSwitch(row, controlX, labelY, dir -> {
            // Both arrows flip the value, so dir is ignored.
            setter.accept(!getter.getAsBoolean());
            return yesNo(getter.getAsBoolean());
        });
        value.textOverride = yesNo(getter.getAsBoolean());
        // Registered so refreshValues can show the toggle's new value after a reset.
        refreshers.add((Runnable) () -> value.textOverride = yesNo(getter.getAsBoolean()));
        return row;
    }

    /**
     * Yes or No text looked up by key through Texts.
     */
    private static String yesNo (boolean on) { return Texts.resolve(on ? "TXT_YES" : "TXT_NO"); }

    private Widget addLabel (Widget parent, float x, float y, String text) {
        Widget label = parent.addChild(new Widget(UiScreen.newNodeWith(
                "Label", "type", "Text", "font", "Arial", "color", "ffffff",
                "width", "130", "height", "30", "textAlignX", "Right", "textAlignY", "Top")));
        // Labels are 130 wide and right-aligned, so their text ends at x + 130, just left of the
        // controls.
        label.setAnchor(x, y);
        label.textOverride = text;
        label.fontScale = 0.85f;
        return label;
    }
}
