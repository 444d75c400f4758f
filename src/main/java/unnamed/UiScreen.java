package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ScreenUtils;

/**
 * Base for menu-style screens. It owns a node tree under root, a stack of popups over it, and a
 * flat list of text fields, at most one of them focused. Subclasses supply update and may override
 * the touch, key, scroll and draw hooks.
 */
public abstract class UiScreen extends ScreenAdapter {
    protected static final String ATTR_WIDTH = "width";
    protected static final String ATTR_HEIGHT = "height";
    protected static final String ATTR_PADDING_Y = "paddingY";
    protected static final String ATTR_TEXT_ALIGN_X = "textAlignX";
    protected static final String ATTR_TEXT_ALIGN_Y = "textAlignY";
    protected static final String HUD_POPUP = "popup";
    protected static final String PATH_LAYOUT_CUSTOMIZE = "LayoutCustomize";

    protected final MainGame game;

    protected final HudRenderer view;
    /**
     * The root fills the whole design area, because newNode gives width and height -1.
     */
    protected final Widget root = new Widget(newNode("root"));

    // Stack of popup branches added over the root, and the flat list of
    // input fields.
    private final Array<Widget> popups = new Array<>();
    private final Array<TextInput> items = new Array<>();
    /**
     * Only setSelected changes this, and it keeps each field's focused flag in step with it.
     */
    private TextInput selectedItem;
    private boolean ctrlDown;
    private boolean shiftDown;

    /** Press feedback: the node under the pressed pointer (and that
     *  pointer), kept until release/cancel. */
    private Widget pressedNode;
    private Widget hoveredNode;
    /**
     * -1 means no pointer owns the press. Touches from other pointers are ignored while a press is
     * held.
     */
    private int touchPointer = -1;

    /** Dialog over the current screen. */
    private CrosshairPopup dialog;
    /** Layout customizer. While non-null it owns touch input. */
    private TouchControls customizer;
    /**
     * This is the design-space point of the last accepted touchDown, used to cancel a press
     * dragged too far.
     */
    private float touchX;
    private float touchY;

    protected UiScreen(MainGame game) {
        this.game = game;
        this.view = game.hud;
    }

    /** Element definition filling its parent (width and height -1). */
    public static UiElement newNode(String elementType) {
        ObjectMap<String, String> attributes = new ObjectMap<>();
        attributes.put(ATTR_WIDTH, "-1");
        attributes.put(ATTR_HEIGHT, "-1");
        return new UiElement(elementType, attributes);
    }

    /**
     * Attributes come as name/value pairs, and a trailing name with no value is ignored. Unlike
     * newNode, no size defaults are added.
     */
    public static UiElement newNodeWith(String elementType, String... attrPairs) {
        ObjectMap<String, String> attributes = new ObjectMap<>();
        for (int i = 0; i + 1 < attrPairs.length; i += 2) {
            attributes.put(attrPairs[i], attrPairs[i + 1]);
        }
        return new UiElement(elementType, attributes);
    }

    /**
     * Every field whose node is {@code subtree} or lies under it.
     */
    private Array<TextInput> itemsOf(Widget subtree) {
        Array<TextInput> result = new Array<>();
        for (TextInput input : items) {
            // Walks from the field's node up through its parents, so a field whose node is the
            // subtree itself also matches.
            for (Widget current = input.node; current != null; current = current.parent) {
                if (current == subtree) {
                    result.add(input);
                }
            }
        }
        return result;
    }

    private Widget hitTest(float px, float py) {
        // While any popup is open only the topmost one is hit-tested, so nodes beneath it cannot
        // be pressed.
        return popups.notEmpty() ? popups.peek().hitTest(px, py) : root.hitTest(px, py);
    }

    private void updateHover(float px, float py) {
        Widget hit = hitTest(px, py);
        // Nothing changes while the pointer stays over the same node. Otherwise the flag moves
        // from the old node to the new one.
        if (hit != hoveredNode) {
            if (hoveredNode != null) {
                hoveredNode.hovered = false;
            }
            hoveredNode = hit;
            if (hit != null) {
                hit.hovered = true;
            }
        }
    }

    private void selectItem(TextInput item) {
        setSelected(item);
        // setSelected returns early for the field already focused, so the keyboard is requested
        // here again on every click.
        if (MainGame.isMobile()) {
            Gdx.input.setOnscreenKeyboardVisible(true);
        }
    }

    /**
     * Saves the customized layout and preferences, leaves edit mode and
     * closes the customizer popup; {@code onFinished} runs once it is gone.
     */
    private void closeCustomizer(TouchControls customizer, Widget popup,
            Runnable onFinished) {
        customizer.saveLayout();
        PlayerProfile.savePreferences();
        customizer.reset();
        customizer.editMode = false;
        // Clearing the field before hiding hands touch input back to the screen's own handlers.
        this.customizer = null;
        hidePopup(popup, onFinished);
    }

    /**
     * Writes the just-rendered framebuffer as a PNG to the capture path
     * (flipped vertically), then exits.
     */
    private void captureAndExit() {
        // The back buffer is read at full pixel size, so this must run after the frame has been
        // drawn.
        Pixmap pixmap = Pixmap.createFromFrameBuffer(0, 0,
                Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        // -1 keeps the default compression. true flips the rows, because framebuffer rows start at
        // the bottom.
        PixmapIO.writePNG(Gdx.files.absolute(MainGame.screenshotPath), pixmap, -1, true);
        pixmap.dispose();
        MainGame.screenshotPath = null; // stop re-capturing on subsequent frames
        Gdx.app.exit();
    }

    void clearDialog(CrosshairPopup popup) {
        // Only the dialog still held is cleared, so an older dialog cannot drop a newer one.
        if (this.dialog == popup) {
            this.dialog = null;
        }
    }

    /**
     * Pointer dragged and not consumed by the dialog.
     */
    protected boolean onDrag(float x, float y) {
        return false;
    }

    /** Per-frame hook after the screen is cleared, before the node tree is
     *  drawn. */
    protected void onPreDraw(float delta) {
    }

    /** Return true to capture this frame as a PNG and exit, when a capture
     *  has been requested. */
    protected boolean shouldCapture() {
        return false;
    }

    /** Per-frame hook after the node tree is drawn and the batch ended. */
    protected void onPostDraw(float delta) {
    }

    /**
     * Registers a text field on {@code node}; clicking the node selects it.
     */
    protected TextInput addItem(Widget node, String text) {
        TextInput item = new TextInput(node, text);
        // This replaces any onClick already set on the node.
        node.onClick = () -> selectItem(item);
        items.add(item);
        return item;
    }

    /**
     * Moves the keyboard focus to an item, resetting the caret when focus
     * actually moves.
     */
    protected void setSelected(TextInput item) {
        // Reselecting the focused field keeps its caret. null always clears focus.
        if (item != null && item == selectedItem) {
            return;
        }
        if (selectedItem != null) {
            selectedItem.focused = false;
        }
        selectedItem = item;
        if (item != null) {
            item.focused = true;
            // Restarts the caret blink for the newly focused field.
            item.caretTime = 0;
        }
        if (MainGame.isMobile()) {
            Gdx.input.setOnscreenKeyboardVisible(item != null);
        }
    }

    /**
     * Drops the field and clears the focus if it pointed at it.
     */
    protected void removeItem(TextInput item) {
        items.removeValue(item, true);
        if (selectedItem == item) {
            setSelected(null);
        }
    }

    /**
     * Optional screen-level touch processor, consulted ahead of the shared
     * handler while no customizer is active.
     */
    protected InputProcessor createInputFallback() {
        return null;
    }

    protected boolean hasPopups() {
        return popups.notEmpty();
    }

    protected boolean isOverNode(float x, float y) {
        return hitTest(x, y) != null;
    }

    protected boolean isTopPopup(Widget popup) {
        return popup != null && popups.notEmpty() && popups.peek() == popup;
    }

    /**
     * Subclass key hook for keys not handled by the base screen.
     */
    protected boolean onKeyDown(int keycode) {
        return false;
    }

    /**
     * Builds the dialog the first time it is needed.
     */
    protected void ensureDialog() {
        if (dialog != null) {
            return;
        }
        dialog = new CrosshairPopup(this);
    }

    /**
     * Pushes a popup branch holding the given definitions, each shown.
     * Later popups stack over earlier ones and take hit testing.
     */
    protected Widget pushPopup(String... childDefinitions) {
        // Each popup is a full-size child added last to root, so it draws above earlier children.
        // The popups array keeps the stacking order for hit testing and closing.
        Widget popup = new Widget(newNode(HUD_POPUP));
        root.addChild(popup);
        for (String path : childDefinitions) {
            Widget child = new Widget(view.uiConfig.getElement(path));
            popup.addChild(child);
            child.show();
        }
        popups.add(popup);
        return popup;
    }

    /**
     * Opens the layout customizer popup: a dim layer, a hint line and the
     * back and reset buttons.
     */
    protected void showCustomizer(TouchControls customizer, Runnable onClose) {
        // Edit mode is on and the field is set before the popup is built. From now on the stacked
        // processor sends every touch to the customizer.
        customizer.reset();
        customizer.editMode = true;
        this.customizer = customizer;
        Widget popup = pushPopup();
        popup.addChild(new Widget(newNodeWith("Dim",
                "type", "Rect", "width", "-1", "height", "-1",
                "color", "000000", "opacity", "85")));
        Widget hint = popup.addChild(new Widget(newNodeWith("Hint",
                "type", "Text", "font", "Arial", "color", "ffffff",
                "width", "900", "height", "30", "alignX", "Center", "alignY", "Top",
                ATTR_PADDING_Y, "20", ATTR_TEXT_ALIGN_X, "Center", ATTR_TEXT_ALIGN_Y, "Middle",
                "textShadow", "true", "shadowOffsetX", "-1", "shadowOffsetY", "1")));
        hint.textOverride = Localizer.localize(
                "Arraste para mover  |  Pinça para mudar o tamanho  |  Toque para ocultar (fica vermelho)",
                "Drag to move  |  Pinch to resize  |  Tap to hide (turns red)");
        Widget backButton = addNodeUnder(PATH_LAYOUT_CUSTOMIZE + "/Back", popup);
        setClickAction(backButton, () -> closeCustomizer(customizer, popup, onClose));
        Widget resetButton = addNodeUnder(PATH_LAYOUT_CUSTOMIZE + "/Reset", popup);
        setClickAction(resetButton, customizer::resetLayout);
    }

    /**
     * Forgets the press feedback.
     */
    protected void clearPressed() {
        if (pressedNode != null) {
            pressedNode.pressed = false;
        }
        pressedNode = null;
        touchPointer = -1;
    }

    protected boolean onTouchUp(float x, float y) {
        return false;
    }

    /**
     * Scroll wheel input.
     */
    protected boolean onScroll(float amountY) {
        return false;
    }

    /**
     * Plays a sound when a sound manager is present.
     */
    protected void playSound(String name) {
        if (game.soundManager != null) {
            game.soundManager.play(name);
        }
    }

    protected void onTouchDownHook(float x, float y) {
    }

    protected boolean onTouchDownFallback(float x, float y) {
        return false;
    }

    @Override
    public void render(float delta) {
        // Frame time is capped at 0.1 s, so a stall advances animations and easing by at most that
        // much.
        delta = Math.min(delta, 1 / 10f);
        update(delta);
        // update may switch screens, and then the rest of this frame is skipped.
        if (game.getScreen() != this) {
            return;
        }
        if (dialog != null) {
            dialog.advanceTime(delta);
        }
        root.update(delta);
        for (TextInput item : items) {
            item.draw(view, delta);
        }
        // Layout runs every frame over the design size, so node positions used below are current.
        root.layout(view, 0, 0, view.designWidth, view.designHeight);

        // keyboard push-up: shift the view so the selected field stays above
        // the on-screen keyboard, easing towards the target offset
        float targetOffset = 0;
        if (selectedItem != null && view.keyboardHeight > 0) {
            // For example, with designHeight 720 and a keyboard 300 high, visibleTop is 410. A
            // field top at 500 gives an offset of 90. The offset is capped at 432, which is 60% of
            // 720.
            float visibleTop = view.designHeight - view.getKeyboardDesignHeight() - 10;
            float fieldTop = selectedItem.node.posY + selectedItem.node.height;
            targetOffset = MathUtils.clamp(fieldTop - visibleTop, 0, view.designHeight * 0.6f);
        }
        // Each frame closes 14 × delta of the remaining gap, or all of it once delta reaches 1/14
        // s. It snaps when within half a unit so it settles exactly.
        view.offsetY += (targetOffset - view.offsetY) * Math.min(1, 14f * delta);
        if (Math.abs(targetOffset - view.offsetY) < 0.5f) {
            view.offsetY = targetOffset;
        }

        ScreenUtils.clear(0f, 0f, 0f, 1f, true);
        onPreDraw(delta);
        view.batch.setProjectionMatrix(view.getCombinedTransform());
        view.batch.begin();
        root.draw(view, 1f, false, false);
        // Resets the batch tint so a colour left by the last node does not carry into later
        // drawing.
        view.batch.setColor(1f, 1f, 1f, 1f);
        view.batch.end();
        onPostDraw(delta);
        // customizer drawn on top of everything
        if (customizer != null) {
            customizer.update(false, true, false, true);
            customizer.draw();
        }
        // capture mode: once the screen agrees, snapshot the frame and quit
        if (MainGame.startScreenName != null && MainGame.screenshotPath != null && shouldCapture()) {
            // Notices are drawn into the frame before it is read back.
            game.noticeQueue.render(view, 0);
            captureAndExit();
        }
    }

    @Override
    public void resize(int width, int height) {
        view.resize(width, height);
    }

    @Override
    public void show() {
        Gdx.input.setCursorCatched(false);
        view.offsetY = 0;
        // Catching BACK delivers it to keyDown below instead of the platform.
        Gdx.input.setCatchKey(Keys.BACK, true);
        InputAdapter keyboard = new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                // back/escape close an open dialog first; back is reported
                // to subclasses as escape
                if (keycode == Keys.ESCAPE || keycode == Keys.BACK) {
                    // An open dialog takes escape or back first. Only otherwise does the subclass
                    // see ESCAPE.
                    if (dialog != null && dialog.isPopupOpen()) {
                        dialog.onClose();
                        return true;
                    }
                    return onKeyDown(Keys.ESCAPE);
                }
                if (keycode == Keys.F11 && !MainGame.isMobile()) {
                    if (Gdx.graphics.isFullscreen()) {
                        Gdx.graphics.setWindowedMode(1600, 900);
                    } else {
                        Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
                    }
                    return true;
                }
                if (keycode == Keys.CONTROL_LEFT || keycode == Keys.CONTROL_RIGHT) {
                    ctrlDown = true;
                }
                if (keycode == Keys.SHIFT_LEFT || keycode == Keys.SHIFT_RIGHT) {
                    shiftDown = true;
                }
                // Modifier state comes from the flags set here and cleared in keyUp.
                if (selectedItem != null
                        && (ctrlDown && keycode == Keys.V || shiftDown && keycode == Keys.INSERT)) {
                    selectedItem.paste();
                    return true;
                }
                if (keycode == Keys.TAB && items.notEmpty()) {
                    // For example, with 3 fields and the last focused, (2 + 1) % 3 wraps to the
                    // first. With none focused, -1 + 1 selects the first.
                    int current = selectedItem == null ? -1 : items.indexOf(selectedItem, true);
                    setSelected(items.get((current + 1) % items.size));
                    return true;
                }
                return onKeyDown(keycode);
            }

            @Override
            public boolean keyTyped(char character) {
                if (selectedItem != null) {
                    selectedItem.keyTyped(character);
                    // typed characters are consumed while a field is focused
                    return true;
                }
                return false;
            }

            @Override
            public boolean keyUp(int keycode) {
                if (keycode == Keys.CONTROL_LEFT || keycode == Keys.CONTROL_RIGHT) {
                    ctrlDown = false;
                }
                if (keycode == Keys.SHIFT_LEFT || keycode == Keys.SHIFT_RIGHT) {
                    shiftDown = false;
                }
                return false;
            }

            @Override
            public boolean mouseMoved(int screenX, int screenY) {
                // Mouse moves are always consumed after updating the hover state.
                updateHover(view.pixelToDesignWidth(screenX), view.pixelToDesignY(screenY));
                return true;
            }

            @Override
            public boolean scrolled(float amountX, float amountY) {
                return onScroll(amountY);
            }

            @Override
            public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
                if (pressedNode == null) {
                    return false;
                }
                // Only the pointer that owns the press can cancel it.
                if (pointer != touchPointer) {
                    return false;
                }
                clearPressed();
                return true;
            }

            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                // a press whose pointer is no longer down lost its release:
                // drop it; otherwise other pointers cannot take the press
                if (pressedNode != null && pointer != touchPointer
                        && !Gdx.input.isTouched(touchPointer)) {
                    clearPressed();
                }
                // While a press is held, touches from other pointers are rejected.
                if (pressedNode != null && pointer != touchPointer) {
                    return false;
                }
                float px = view.pixelToDesignWidth(screenX);
                float py = view.pixelToDesignY(screenY);
                touchX = px;
                touchY = py;
                // The dialog sees the touch before any node does.
                if (dialog != null && dialog.touchDown(px, py)) {
                    return true;
                }
                onTouchDownHook(px, py);
                pressedNode = hitTest(px, py);
                if (pressedNode != null) {
                    touchPointer = pointer;
                    // press feedback now, the click action runs on release
                    pressedNode.pressed = true;
                    return true;
                }
                // A touch on empty space drops text focus before the fallback runs.
                setSelected(null);
                return onTouchDownFallback(px, py);
            }

            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                if (pressedNode != null && pointer != touchPointer) {
                    return false;
                }
                float px = view.pixelToDesignWidth(screenX);
                float py = view.pixelToDesignY(screenY);
                updateHover(px, py);
                // A dragging slider takes the drag before the press-cancel check.
                if (dialog != null && dialog.dragSlider(px)) {
                    return true;
                }
                // moving more than 14 units from the press point cancels it
                if (pressedNode != null && Math.abs(py - touchY) + Math.abs(px - touchX) > 14) {
                    pressedNode.pressed = false;
                    pressedNode = null;
                }
                return onDrag(px, py);
            }

            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                if (pressedNode != null && pointer != touchPointer) {
                    return false;
                }
                float px = view.pixelToDesignWidth(screenX);
                float py = view.pixelToDesignY(screenY);
                // A slider release consumes the touch and leaves any press untouched.
                if (dialog != null && dialog.releaseSlider()) {
                    return true;
                }
                Widget pressed = pressedNode;
                // The press is cleared before the click action runs, so that action sees no press
                // in progress.
                pressedNode = null;
                if (pressed == null) {
                    return onTouchUp(px, py);
                }
                pressed.pressed = false;
                // A click needs the release inside the pressed node, and that node must be
                // interactive. A release elsewhere only clears the feedback, yet still consumes
                // the touch.
                if (pressed.contains(px, py) && pressed.isInteractive()) {
                    // clicks on nodes other than text fields play the select sound
                    boolean isItemNode = false;
                    for (TextInput item : items) {
                        if (item.node == pressed) {
                            isItemNode = true;
                        }
                    }
                    if (!isItemNode) {
                        playSound("sfx_menu_select");
                    }
                    pressed.onClick.run();
                }
                return true;
            }
        };
        // touches go first to the customizer when one is active, otherwise to
        // the screen's fallback processor, ahead of the shared handler
        InputAdapter stacked = new InputAdapter() {
            // This is evaluated on every event, so opening or closing the customizer takes effect
            // on the next touch. createInputFallback is called each time.
            private InputProcessor active() {
                return customizer != null ? customizer : createInputFallback();
            }

            @Override
            public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
                InputProcessor p = active();
                return p != null && p.touchCancelled(screenX, screenY, pointer, button);
            }

            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                InputProcessor p = active();
                return p != null && p.touchDown(screenX, screenY, pointer, button);
            }

            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                InputProcessor p = active();
                return p != null && p.touchDragged(screenX, screenY, pointer);
            }

            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                InputProcessor p = active();
                return p != null && p.touchUp(screenX, screenY, pointer, button);
            }
        };
        // stacked comes first, so a touch it handles never reaches keyboard. Keys, scrolls and
        // mouse moves always pass to keyboard, since stacked leaves them unhandled.
        Gdx.input.setInputProcessor(new InputMultiplexer(stacked, keyboard));
    }

    /**
     * HUD node placed under its declared parent, or the root.
     */
    protected Widget addNode(String path) {
        return addNodeUnder(path, null);
    }

    /**
     * HUD node parented under {@code parent}; without one, under the parent
     * its definition declares, else under the root.
     */
    protected Widget addNodeUnder(String path, Widget parent) {
        Widget node = new Widget(view.uiConfig.getElement(path));
        if (parent == null) {
            String declared = node.definition.parent;
            if (declared != null) {
                // A declared parent that is not found leaves parent null, so the node falls back
                // to root.
                parent = root.findDescendant(declared);
            }
        }
        (parent == null ? root : parent).addChild(node);
        return node;
    }

    /**
     * Acts on press-and-release inside the node.
     */
    protected Widget setClickAction(Widget node, Runnable onClick) {
        node.onClick = onClick;
        return node;
    }

    /**
     * Closes a pushed popup: drops it from the stack along with its text
     * fields, hides each child that has an out port, then removes the popup
     * and runs {@code onFinished} once all those children are hidden.
     */
    protected void hidePopup(Widget popup, Runnable onFinished) {
        // A popup not on the stack is ignored, and onFinished does not run.
        if (!popups.contains(popup, true)) {
            return;
        }
        popups.removeValue(popup, true);
        // Its fields leave at once, even while the children are still animating out.
        items.removeAll(itemsOf(popup), true);
        if (selectedItem != null && !items.contains(selectedItem, true)) {
            setSelected(null);
        }
        // A one-element array so the hide callbacks can share and decrement the count.
        final int[] pending = {0};
        for (Widget child : popup.children) {
            if (child.definition.getOutPort() != null) {
                pending[0]++;
            }
        }
        // runs once the last hiding child has finished
        Runnable finish = () -> {
            popup.removeFromParent();
            if (onFinished != null) {
                onFinished.run();
            }
        };
        // With no child to hide, the popup is removed and onFinished runs before this returns.
        if (pending[0] == 0) {
            finish.run();
            return;
        }
        // Must select the same children as the counting loop. Otherwise the count never reaches
        // zero and the popup stays attached.
        for (Widget child : popup.children) {
            if (child.definition.getOutPort() != null) {
                child.hide(() -> {
                    if (--pending[0] == 0) {
                        finish.run();
                    }
                });
            }
        }
    }

    /**
     * Called first in every render, before any drawing. It may switch the game's screen.
     */
    protected abstract void update(float delta);
}
