/*
 * Turns libGDX touch, drag and scroll events into game input. A floating stick sets two movement
 * axes. Buttons either set per-action held and pressed flags or run callbacks, and finger drags
 * add up camera look deltas. touchDown tags each pointer with a role in pointerStates, and
 * touchDragged and touchUp dispatch on that tag, so a finger keeps its role until it lifts. The
 * flags, axes and look deltas are static and are read through the static getters, while update
 * sets the visibility that gates draw and touchDown outside edit mode. With editMode set, the same
 * events move, resize and hide elements, and saveLayout writes the result to PlayerProfile.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * Virtual on-screen controls: a d-pad, action buttons and camera dragging.
 * Positions are kept in design coordinates. The layout is stored in
 * PlayerProfile and can be edited in-game: drag a button or the d-pad to move
 * it, pinch or scroll to resize it, tap a button to hide or show it.
 */
public final class TouchControls extends InputAdapter {

    /**
     * Master switch: while false the action and axis queries report nothing held, pressed or
     * deflected, and draw, scrolled and touchDown do nothing.
     */
    public static boolean active;
    private static final int actionCount = Controls.Action.values().length;
    /**
     * Per-action state shared by every instance, indexed by Controls.Action ordinal: held stays
     * true while a button is down or a toggle is latched, and pressed marks a press that stays set
     * until resetPressed clears it.
     */
    private static final boolean[] held = new boolean[actionCount];
    private static final boolean[] pressed = new boolean[actionCount];
    /**
     * Movement axes from the stick, each within -1 to 1; axisY is positive when the knob is pushed
     * up the screen.
     */
    private static float axisY;
    private static float axisX;
    /**
     * Camera rotation accumulated from drags until consumeLookDeltaX and consumeLookDeltaY read
     * and zero it.
     */
    private static float lookDeltaX;
    private static float lookDeltaY;
    /**
     * Set when a look drag actually moved its pointer; cleared only by resetPressed.
     */
    private static boolean dragged;

    /**
     * Lets the owner mark a region, in design coordinates, whose touches this class ignores.
     */
    public interface HitTest {
        boolean contains(float x, float y);
    }

    /**
     * One on-screen button; it maps to a Controls.Action or, when action is null, triggers one of
     * the Runnable callbacks in pressButton.
     */
    private static final class TouchButton {
        final String name;
        final String label;
        String iconName;
        final Controls.Action action;
        final boolean toggleable;
        final boolean aimAssist;
        /**
         * Layout position: a negative configX counts from the right edge and configY counts up
         * from the bottom, as layoutButtons converts them.
         */
        float configX;
        float configY;
        float size;
        final float defaultX;
        final float defaultY;
        /**
         * User scale from the layout, kept within 0.5 to 2 by every path that sets it.
         */
        float scale = 1f;
        /**
         * hidden is the user's layout choice; visible is recomputed by update and forced true in
         * edit mode.
         */
        boolean hidden;
        /**
         * Pointer currently holding the button, or -1 when free; a held button ignores further
         * touches.
         */
        int pointer = -1;
        /**
         * On for a toggled crouch or the auto-fire state, and drawn as pressed.
         */
        boolean latched;
        boolean visible = true;
        /**
         * While pinned outside edit mode, layoutButtons keeps the finger-following position in
         * pinnedX and pinnedY instead of the configured one.
         */
        boolean pinned;
        float pinnedX;
        float pinnedY;
        /**
         * Touch start, used as the origin of the knob offset while dragging.
         */
        float touchStartX;
        float touchStartY;
        /**
         * Offset of the label knob from the button center, drawn by draw and zeroed on release.
         */
        float dragOffsetX;
        float dragOffsetY;
        /**
         * Current center in design coordinates, with y growing downward.
         */
        float posX;
        float posY;

        TouchButton(String name, String label, String iconName, Controls.Action action,
                    float x, float y, float size, boolean toggleable, boolean aimAssist) {
            this.name = name;
            this.label = label;
            this.iconName = iconName;
            this.action = action;
            this.configX = this.defaultX = x;
            this.configY = this.defaultY = y;
            this.size = size;
            this.toggleable = toggleable;
            this.aimAssist = aimAssist;
        }

        float getScaledSize() {
            return size * scale;
        }

        /**
         * The hit area is a square of 1.2 times the scaled size around the center, so a 64 unit
         * button at scale 1 accepts touches within 38.4 units on each axis; an invisible button
         * never matches.
         */
        boolean contains(float x, float y) {
            float half = getScaledSize() * 0.6f;
            return visible && Math.abs(x - posX) <= half && Math.abs(y - posY) <= half;
        }
    }

    private final HudRenderer screen;
    private final HitTest blocker;
    private final Array<TouchButton> buttons = new Array<>();
    /**
     * Role of each pointer since touchDown: -1 blocked, 0 stick, 1 camera look (also the pinch
     * finger in edit mode), 2 swipe area, and 3 plus i for the button at index i of buttons.
     */
    private final IntMap<Integer> pointerStates = new IntMap<>();
    // Last design position of every active pointer
    private final IntMap<float[]> pointerPositions = new IntMap<>();
    // Pointers that went down on the blocking widget, with their start position
    private final IntMap<float[]> blockedPointers = new IntMap<>();

    public boolean editMode;
    /**
     * Edit mode element under the first finger: a button, or the stick when dpadActive is set; at
     * most one is grabbed at a time.
     */
    private TouchButton activeButton;
    private boolean dpadActive;
    /**
     * Vector from the grabbing finger to the element center, so dragging moves the element without
     * snapping its center to the finger.
     */
    private float grabOffsetX;
    private float grabOffsetY;
    /**
     * Edit mode press start; the 8 unit drag threshold and the tap-to-hide check in touchUp use
     * it.
     */
    private float pressX;
    private float pressY;
    private boolean pressMoved;
    /**
     * Edit mode fingers: the one that grabbed an element and an optional second one that pinches
     * it.
     */
    private int primaryPointer = -1;
    private int secondaryPointer = -1;
    /**
     * Pinch reference: the finger distance and the element scale at the moment the second finger
     * landed.
     */
    private float pinchStartDistance;
    private float pinchStartScale;
    private boolean pinching;
    /**
     * True while a simulated fire drag on pointer 7 is in progress, so dropLostPointers does not
     * release a pointer that no real finger holds.
     */
    private boolean simulating;
    /**
     * Direct references for buttons whose visibility or behaviour is special-cased; their order in
     * buttons is fixed by the constructor.
     */
    private final TouchButton fireButton;
    private final TouchButton crouchButton;
    private final TouchButton reloadButton;
    private final TouchButton aimButton;
    private final TouchButton changeWeaponButton;
    private final TouchButton grenadeButton;
    private final TouchButton autoFireButton;
    private final TouchButton meleeButton;
    private final TouchButton exitAimButton;
    /**
     * Callbacks for the buttons with no action; each is skipped while null.
     */
    public Runnable onChangeWeapon;
    public Runnable onAutoFire;
    public Runnable onExitAim;
    public boolean exitAimAvailable;

    /**
     * Receives -1 or 1 from swipes and taps in swipeArea; touches there are handled only while it
     * is set.
     */
    public IntConsumer onSwipe;
    /**
     * Start x of the current swipe-area touch, and whether this gesture already reported a swipe.
     */
    private float swipeStartX;
    private float swipeX;
    private boolean swipeTriggered;

    // D-pad in design coordinates: resting center, stick base and knob
    private float dpadCenterX;
    private float dpadCenterY;
    /**
     * The base follows the touch only when the stick is grabbed far from it; the knob is the base
     * plus the clamped offset.
     */
    private float dpadBaseX;
    private float dpadBaseY;
    private float dpadKnobX;
    private float dpadKnobY;

    /**
     * Set by update: controlsVisible draws the controls and accepts button touches, and freeLook
     * turns every touch into a camera drag.
     */
    private boolean controlsVisible;
    private boolean freeLook;
    /**
     * Combined with PlayerProfile.autoShoot in update to latch the auto-fire button; when false
     * the button is drawn greyed.
     */
    public boolean autoFireOn = true;
    /**
     * Area where touches become swipes instead of stick or camera input, set by the owner.
     */
    public final Rectangle swipeArea = new Rectangle();

    /**
     * Buttons are added in hit-test and draw order, and each index becomes the 3 plus i pointer
     * state, so reordering changes both. Negative x values place buttons from the right edge and y
     * values are heights above the bottom; the saved layout then overrides these defaults before
     * the first layout.
     */
    public TouchControls(HudRenderer screen, HitTest blocker) {
        this.screen = screen;
        this.blocker = blocker;
        // Shared baseline for the upper buttons, as a height above the bottom edge.
        final float bottomY = 340f;
        fireButton = addButton(new TouchButton("shoot", "F_INGAME_SHOOT", "F_INGAME_SHOOTPAD", Controls.Action.FIRE, -118f, 128f, 118f, false, true));
        addButton(new TouchButton("jump", "F_INGAME_JUMP_BUTTON", null, Controls.Action.JUMP, -52f, bottomY - 100f, 64f, false, false));
        crouchButton = addButton(new TouchButton("crawl", "F_INGAME_CRAWL_BUTTON", null,
                Controls.Action.CROUCH, -228f, 48f, 64f, true, false));
        reloadButton = addButton(new TouchButton("reload", "F_INGAME_RELOAD_BUTTON", null,
                Controls.Action.RELOAD, -246f, 130f, 64f, false, false));
        aimButton = addButton(new TouchButton("airm", "F_INGAME_AIRM_BUTTON", null,
                Controls.Action.AIM, -142f, bottomY - 90f, 64f, false, false));
        changeWeaponButton = addButton(new TouchButton("changeWP", "F_INGAME_EXCHAGE_BUTTON", null,
                null, -240f, bottomY - 122f, 58f, false, false));
        grenadeButton = addButton(new TouchButton("boom", "F_INGAME_BOOM_BUTTON", null,
                Controls.Action.GRENADE, -326f, 52f, 58f, false, true));
        autoFireButton = addButton(new TouchButton("autoFire", "F_INGAME_AUTOFIRE_BUTTON", null,
                null, -142f, bottomY, 58f, false, false));
        meleeButton = addButton(new TouchButton("meleeAction", "F_INGAME_SHOOT", null,
                Controls.Action.AIM, -52f, bottomY, 76f, false, true));
        exitAimButton = addButton(new TouchButton("exitAim", "F_EXIT_BUTTON", null,
                null, 70f, bottomY - 78f, 64f, false, false));
        loadLayout();
        layoutButtons();
    }

    private TouchButton addButton(TouchButton button) {
        buttons.add(button);
        return button;
    }

    /**
     * Turns a design x into a layout x: positions right of the screen center become negative
     * offsets from the right edge. With a design width of 960, a center at 800 is stored as -160
     * and stays anchored to the right when the width changes.
     */
    private float wrapX(float value) {
        return value > screen.designWidth / 2f ? value - screen.designWidth : value;
    }

    /**
     * Layout y is measured up from the bottom, so a center at 500 on a 640 high design becomes
     * 140.
     */
    private float invertY(float screenDesignY) {
        return screen.designHeight - screenDesignY;
    }

    /**
     * Stick radius from the size preference and the user scale; the small stick at scale 1.5 gives
     * 72.
     */
    private float dpadRadius() {
        return (PlayerProfile.touchDpadLarge ? 62f : 48f) * dpadScale;
    }

    private static float distance(float ax, float ay, float bx, float by) {
        float dx = ax - bx;
        float dy = ay - by;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Edit mode tints the grabbed element yellow and shows the rest nearly opaque; in play, held
     * or latched controls are brighter than idle ones.
     */
    private void setButtonColor(SpriteBatch batch, boolean selected, boolean down) {
        if (editMode) {
            if (selected) {
                batch.setColor(1f, 0.85f, 0.2f, 1f);
                return;
            }
            batch.setColor(1f, 1f, 1f, 0.9f);
            return;
        }
        batch.setColor(1f, 1f, 1f, down ? 0.95f : 0.55f);
    }

    /** Draws all parts of a frame fitted into a square of the given size around the center. */
    private void drawSprite(SpriteBatch batch, SpriteAtlas atlas, String name, float centerX, float centerY, float size) {
        // Measures the union of all parts' boxes, then scales it uniformly so its larger side
        // equals size; a 100 by 50 frame drawn at size 60 uses scale 0.6 and becomes 60 by 30.
        SpriteAtlas.SpriteAnimation frame = atlas.findAnimation(name);
        if (frame == null || frame.frames.isEmpty()) return;
        float maxX = -Float.MAX_VALUE;
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (SpriteAtlas.Frame part : frame.frames) {
            minX = Math.min(minX, part.offsetX);
            minY = Math.min(minY, part.offsetY);
            maxX = Math.max(maxX, part.offsetX + part.region.getRegionWidth());
            maxY = Math.max(maxY, part.offsetY + part.region.getRegionHeight());
        }
        float width = maxX - minX;
        float height = maxY - minY;
        float scale = size / Math.max(width, height);
        // Left and top of the scaled frame so its center lands on the given point; top is in the
        // downward design y.
        float left = centerX - width * scale / 2f;
        float top = centerY - height * scale / 2f;
        for (SpriteAtlas.Frame part : frame.frames) {
            float partWidth = part.region.getRegionWidth() * scale;
            float partHeight = part.region.getRegionHeight() * scale;
            float partX = left + (part.offsetX - minX) * scale;
            float partY = (part.offsetY - minY) * scale + top;
            // The batch draws with y up, so each part's downward y is flipped against the design
            // height.
            batch.draw(part.region, partX, screen.designHeight - partY - partHeight, partWidth, partHeight);
        }
    }

    /** Edit mode: the first finger grabs a button or the d-pad, a second finger starts a pinch. */
    private boolean handleEditPress(float dx, float dy, int pointer) {
        // Every edit pointer's position is tracked so a pinch can measure the distance between the
        // two fingers.
        pointerPositions.put(pointer, new float[] { dx, dy });
        if (activeButton == null && !dpadActive) {
            // Searches from the end because later buttons are drawn over earlier ones, so the
            // visible top button wins.
            for (int i = buttons.size - 1; i >= 0; i--) {
                TouchButton button = buttons.get(i);
                if (!button.contains(dx, dy)) continue;
                activeButton = button;
                grabOffsetX = button.posX - dx;
                grabOffsetY = button.posY - dy;
                pointerStates.put(pointer, 3 + i);
                recordPress(pointer, dx, dy);
                return true;
            }
            // The stick is grabbed within 1.3 radii of its resting center; a touch on empty space
            // still returns true and grabs nothing.
            if (distance(dx, dy, dpadCenterX, dpadCenterY) <= dpadRadius() * 1.3f) {
                dpadActive = true;
                grabOffsetX = dpadCenterX - dx;
                grabOffsetY = dpadCenterY - dy;
                pointerStates.put(pointer, 0);
                recordPress(pointer, dx, dy);
            }
            return true;
        }
        // With an element already grabbed, a second finger starts a pinch; any further fingers are
        // tracked but do nothing.
        if (secondaryPointer < 0 && primaryPointer >= 0) {
            float[] first = pointerPositions.get(primaryPointer);
            if (first != null) {
                secondaryPointer = pointer;
                // The 10 unit floor keeps the later division from blowing up when both fingers
                // land almost together.
                pinchStartDistance = Math.max(10f, distance(first[0], first[1], dx, dy));
                pinchStartScale = activeButton != null ? activeButton.scale : dpadScale;
                pinching = true;
                pointerStates.put(pointer, 1);
            }
        }
        return true;
    }

    /**
     * While two fingers are down, only the scale changes. Otherwise the primary finger moves the
     * grabbed element once it has travelled 8 units, which keeps a tap from nudging it.
     */
    private void handleEditDrag(int pointer, float dx, float dy) {
        float[] position = pointerPositions.get(pointer);
        if (position != null) {
            position[0] = dx;
            position[1] = dy;
        }
        if (secondaryPointer >= 0) {
            float[] first = pointerPositions.get(primaryPointer);
            float[] second = pointerPositions.get(secondaryPointer);
            if (first != null && second != null) {
                // Scale follows the ratio of finger distances: starting at scale 1 with fingers
                // 100 apart, spreading them to 150 gives 1.5, which applyScale then clamps.
                applyScale(pinchStartScale * distance(first[0], first[1], second[0], second[1]) / pinchStartDistance);
            }
            return;
        }
        if (pointer != primaryPointer) return;
        if (!pressMoved && distance(dx, dy, pressX, pressY) < 8f) return;
        pressMoved = true;
        float maxX = screen.designWidth;
        float maxY = screen.designHeight;
        if (activeButton != null) {
            float half = activeButton.getScaledSize() / 2f;
            // Clamps by half the scaled size so the element stays on screen, then stores the
            // layout form of the new position.
            activeButton.posX = MathUtils.clamp(dx + grabOffsetX, half, maxX - half);
            activeButton.posY = MathUtils.clamp(dy + grabOffsetY, half, maxY - half);
            activeButton.configX = wrapX(activeButton.posX);
            activeButton.configY = invertY(activeButton.posY);
        } else if (dpadActive) {
            // The stick keeps a 1.15 radius margin to the edges, and its base and knob move with
            // it.
            float half = dpadRadius() * 1.15f;
            dpadCenterX = MathUtils.clamp(dx + grabOffsetX, half, maxX - half);
            dpadCenterY = MathUtils.clamp(dy + grabOffsetY, half, maxY - half);
            dpadOffsetX = wrapX(dpadCenterX);
            dpadOffsetY = invertY(dpadCenterY);
            dpadBaseX = dpadKnobX = dpadCenterX;
            dpadBaseY = dpadKnobY = dpadCenterY;
        }
    }

    /**
     * Marks the finger that grabbed an element and resets the move and pinch flags that decide
     * whether its release is a tap.
     */
    private void recordPress(int pointer, float dx, float dy) {
        primaryPointer = pointer;
        pressX = dx;
        pressY = dy;
        pinching = false;
        pressMoved = false;
    }

    /**
     * Values outside 0.5 to 2 are clamped; with nothing grabbed the call changes nothing.
     */
    private void applyScale(float value) {
        float scale = MathUtils.clamp(value, 0.5f, 2f);
        if (activeButton != null) {
            activeButton.scale = scale;
        } else if (dpadActive) {
            dpadScale = scale;
        }
    }

    /** Recomputes the screen positions of the buttons and the d-pad from the configured layout. */
    private void layoutButtons() {
        float maxX = screen.designWidth;
        float maxY = screen.designHeight;
        // The fire button's base size and icon follow the large-pad preference.
        fireButton.size = PlayerProfile.touchShootLarge ? 118f : 92f;
        fireButton.iconName = PlayerProfile.touchShootLarge ? "F_INGAME_SHOOTPAD" : "F_INGAME_SHOOTPAD_SMALL";
        for (TouchButton button : buttons) {
            if (editMode) button.visible = true;
            // The grabbed element is skipped so its drag position isn't overwritten while editing.
            if (button == activeButton) continue;
            if (button.pinned && !editMode) {
                button.posX = button.pinnedX;
                button.posY = button.pinnedY;
            } else {
                // Negative layout x counts from the right edge, so -246 on a 960 wide design gives
                // 714; both axes are clamped to the design area.
                float configured = button.configX < 0 ? button.configX + maxX : button.configX;
                button.posX = MathUtils.clamp(configured, 0f, maxX);
                button.posY = MathUtils.clamp(maxY - button.configY, 0f, maxY);
            }
        }
        // Likewise, the stick's center is left alone while it is grabbed in edit mode.
        if (!dpadActive) {
            float configured = dpadOffsetX < 0 ? dpadOffsetX + maxX : dpadOffsetX;
            dpadCenterX = MathUtils.clamp(configured, 0f, maxX);
            dpadCenterY = MathUtils.clamp(maxY - dpadOffsetY, 0f, maxY);
        }
        // The base and knob snap back to the center only while no finger holds the stick.
        if (dpadPointer < 0) dpadBaseX = dpadKnobX = dpadCenterX;
        if (dpadPointer < 0) dpadBaseY = dpadKnobY = dpadCenterY;
    }

    /**
     * Stick layout and the pointer holding it; resetLayout restores these defaults, and field
     * initializers run before the constructor loads the saved layout.
     */
    private float dpadScale = 1f;
    private int dpadPointer = -1;
    private float dpadOffsetX = 128f;
    private float dpadOffsetY = 118f;

    /**
     * Parses entries of the form key:x,y[,scale[,hidden]] separated by semicolons, as saveLayout
     * writes them. An entry without a key, with fewer than two numbers or with an unparsable
     * number is skipped whole. Unknown keys are ignored, and a repeated key ends with its last
     * value.
     */
    private void loadLayout() {
        for (String token : PlayerProfile.touchLayout.split(";")) {
            int colon = token.indexOf(':');
            if (colon <= 0) continue;
            String key = token.substring(0, colon);
            String[] parts = token.substring(colon + 1).split(",");
            if (parts.length < 2) continue;
            try {
                float x = Float.parseFloat(parts[0]);
                float y = Float.parseFloat(parts[1]);
                float scale = parts.length > 2 ? MathUtils.clamp(Float.parseFloat(parts[2]), 0.5f, 2f) : 1f;
                boolean hidden = parts.length > 3 && parts[3].equals("1");
                if (key.equals("dpad")) {
                    dpadOffsetX = x;
                    dpadOffsetY = y;
                    dpadScale = scale;
                }
                for (TouchButton button : buttons) {
                    if (!button.name.equals(key)) continue;
                    button.configX = x;
                    button.configY = y;
                    button.scale = scale;
                    button.hidden = hidden;
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Writes the stick first, with a constant 0 hidden field, then every button in list order,
     * using layout coordinates; for instance dpad:128.0,118.0,1.0,0;shoot:-118.0,128.0,1.0,0 for
     * the defaults.
     */
    public void saveLayout() {
        StringBuilder builder = new StringBuilder();
        builder.append("dpad:").append(dpadOffsetX).append(',').append(dpadOffsetY).append(',').append(dpadScale).append(",0");
        for (TouchButton button : buttons) {
            builder.append(';').append(button.name).append(':').append(button.configX).append(',').append(button.configY)
                    .append(',').append(button.scale).append(',').append(button.hidden ? '1' : '0');
        }
        PlayerProfile.touchLayout = builder.toString();
    }

    /**
     * Restores the constructor defaults and unhides every button, then lays them out again; the
     * profile changes only after saveLayout.
     */
    public void resetLayout() {
        dpadOffsetX = 128f;
        dpadOffsetY = 118f;
        dpadScale = 1f;
        for (TouchButton button : buttons) {
            button.configX = button.defaultX;
            button.configY = button.defaultY;
            button.scale = 1f;
            button.hidden = false;
        }
        layoutButtons();
    }

    /**
     * Clears one-shot presses and the drag flag; held state, axes and look deltas are left
     * unchanged.
     */
    public static void resetPressed() {
        Arrays.fill(pressed, false);
        dragged = false;
    }

    /**
     * Lets other input sources report a press through the same flags.
     */
    public static void markPressed(Controls.Action action) {
        pressed[action.ordinal()] = true;
    }

    public static boolean isPressed(Controls.Action action) {
        return active && pressed[action.ordinal()];
    }

    /**
     * Counts a press as held too, so a tap released before the next poll still reads as held until
     * resetPressed.
     */
    public static boolean isHeld(Controls.Action action) {
        return active && (held[action.ordinal()] || pressed[action.ordinal()]);
    }

    public static boolean wasDragged() {
        return dragged;
    }

    public static float getAxisX() {
        if (active) {
            return axisX;
        }
        return 0f;
    }

    public static float getAxisY() {
        if (active) {
            return axisY;
        }
        return 0f;
    }

    /**
     * Returns the look movement gathered since the last call and zeroes it, so each drag distance
     * is applied only once.
     */
    public static float consumeLookDeltaX() {
        float value = lookDeltaX;
        lookDeltaX = 0f;
        return value;
    }

    public static float consumeLookDeltaY() {
        float value = lookDeltaY;
        lookDeltaY = 0f;
        return value;
    }

    /** Moves the stick knob towards the touch and updates the movement axes. */
    private void updateDpadDrag(float x, float y) {
        float radius = dpadRadius();
        float offsetX = x - dpadBaseX;
        float offsetY = y - dpadBaseY;
        float length = (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        // Offsets beyond the radius are scaled back onto the rim: with radius 48, a 60 unit pull
        // becomes 48 and the axis reads 1.
        if (length > radius) {
            float shrink = radius / length;
            offsetX *= shrink;
            offsetY *= shrink;
            length = radius;
        }
        dpadKnobX = dpadBaseX + offsetX;
        dpadKnobY = dpadBaseY + offsetY;
        // Small deflections are a dead zone
        float factor;
        // Below 12 percent of the radius the axes read zero. With radius 48, a 5 unit deflection
        // gives 0 while 24 units give 0.5, because the output stays linear above the threshold
        // rather than being rescaled.
        if (length / radius < 0.12f) {
            factor = 0f;
        } else {
            factor = 1f / radius;
        }
        axisX = offsetX * factor;
        // Design y grows downward, so it is negated to make pushing up positive.
        axisY = -offsetY * factor;
    }

    /** True if another button with the same action is still held down. */
    private boolean isHeldByOther(TouchButton button) {
        for (int i = 0; i < buttons.size; i++) {
            TouchButton other = buttons.get(i);
            // Buttons can share an action, as the aim and melee buttons both use AIM; releasing
            // one must not clear held while the other is still down.
            if (other != button && other.action == button.action && other.pointer >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Buttons without an action only run their callback and set no flags. A toggleable button
     * flips its latch on each press, so the first crouch tap holds CROUCH and the second releases
     * it. Every other button holds its action until release, and both kinds set pressed.
     */
    private void pressButton(TouchButton button) {
        Controls.Action action = button.action;
        if (action == null) {
            if (button == changeWeaponButton && onChangeWeapon != null) {
                onChangeWeapon.run();
            }
            if (button == autoFireButton && onAutoFire != null) {
                onAutoFire.run();
            }
            if (button == exitAimButton && onExitAim != null) {
                onExitAim.run();
            }
            return;
        }
        int index = action.ordinal();
        if (button.toggleable) {
            button.latched = !button.latched;
            held[index] = button.latched;
        } else {
            held[index] = true;
        }
        pressed[index] = true;
    }

    /** Releases the d-pad and buttons whose pointers are no longer touching. */
    private void dropLostPointers() {
        // The simulated pointer 7 was never pressed on the device, so Gdx.input would report it as
        // up; the check is skipped while simulating.
        if (simulating) return;
        Input input = Gdx.input;
        // Catches touches whose touchUp never arrived; unlike releaseStale, it leaves
        // pointerStates as it is.
        if (dpadPointer >= 0 && !input.isTouched(dpadPointer)) {
            dpadPointer = -1;
            axisX = axisY = 0f;
        }
        for (int i = 0; i < buttons.size; i++) {
            TouchButton button = buttons.get(i);
            if (button.pointer >= 0 && !input.isTouched(button.pointer)) {
                button.pointer = -1;
                button.dragOffsetX = button.dragOffsetY = 0f;
                // Toggles keep their latched state, and shared actions stay held while another
                // button holds them.
                if (!button.toggleable && button.action != null && !isHeldByOther(button)) {
                    held[button.action.ordinal()] = false;
                }
            }
        }
    }

    /** Releases the d-pad and buttons held by the given pointer or by pointers no longer touching. */
    private void releaseStale(int pointer) {
        Input input = Gdx.input;
        // Besides lost pointers, this frees anything the incoming pointer id still owned, so a
        // reused id starts clean.
        if (dpadPointer >= 0 && (dpadPointer == pointer || !input.isTouched(dpadPointer))) {
            pointerStates.remove(dpadPointer);
            pointerPositions.remove(dpadPointer);
            dpadPointer = -1;
            axisX = axisY = 0f;
            // Re-centers the stick base and knob now that no finger holds it.
            layoutButtons();
        }
        for (int i = 0; i < buttons.size; i++) {
            TouchButton button = buttons.get(i);
            if (button.pointer >= 0 && (button.pointer == pointer || !input.isTouched(button.pointer))) {
                pointerStates.remove(button.pointer);
                pointerPositions.remove(button.pointer);
                button.pointer = -1;
                button.dragOffsetX = button.dragOffsetY = 0f;
                if (!button.toggleable && button.action != null && !isHeldByOther(button)) {
                    held[button.action.ordinal()] = false;
                }
            }
        }
    }

    /**
     * Outside edit mode, refreshes visibility on each call. Buttons follow their hidden flags;
     * reload, aim and auto-fire show only without melee, the melee button only with melee, and
     * exit-aim and grenade only when available. Any change in overall visibility first resets all
     * touch state, so no button stays held across it.
     */
    public void update(boolean playing, boolean showControls, boolean melee, boolean grenadeAvailable) {
        if (editMode) {
            layoutButtons();
            return;
        }
        boolean visible = playing && showControls;
        dropLostPointers();
        if (visible != controlsVisible) {
            reset();
        }
        controlsVisible = visible;
        // With controls hidden during play, every touch turns into a camera drag.
        freeLook = playing && !showControls;
        for (TouchButton button : buttons) {
            button.visible = visible && !button.hidden;
        }
        reloadButton.visible = visible && !melee && !reloadButton.hidden;
        aimButton.visible = visible && !melee && !aimButton.hidden;
        autoFireButton.visible = visible && !melee && !autoFireButton.hidden;
        meleeButton.visible = visible && melee && !meleeButton.hidden;
        exitAimButton.visible = visible && exitAimAvailable && !exitAimButton.hidden;
        // Mirrors the auto-fire setting so the button draws as pressed while it is on.
        autoFireButton.latched = PlayerProfile.autoShoot && autoFireOn;
        grenadeButton.visible = visible && grenadeAvailable && !grenadeButton.hidden;
        // Hiding the controls also ends a latched crouch, which reset leaves alone.
        if (!showControls) {
            setCrouch(false);
        }
        layoutButtons();
    }

    /** Replays a press on the fire button followed by a drag by the given design offset. */
    public void simulateFireDrag(float offsetX, float offsetY) {
        simulating = true;
        // Converts design positions back to pixels so touchDown and touchDragged can convert them
        // again; the simulated touch stays down until touchUp on pointer 7 or reset.
        int startX = Math.round(fireButton.posX * Gdx.graphics.getWidth() / screen.designWidth);
        int startY = Math.round(fireButton.posY * Gdx.graphics.getHeight() / screen.designHeight);
        int endX = Math.round((fireButton.posX + offsetX) * Gdx.graphics.getWidth() / screen.designWidth);
        int endY = Math.round((fireButton.posY + offsetY) * Gdx.graphics.getHeight() / screen.designHeight);
        touchDown(startX, startY, 7, 0);
        touchDragged(endX, endY, 7);
    }

    /**
     * Draws in design coordinates through the screen camera: the stick ring and knob, then each
     * visible button as an icon ring at 1.25 times its scaled size with its label on top, offset
     * by the knob drag. In edit mode, hidden buttons are still drawn, tinted red unless grabbed.
     */
    public void draw() {
        if (!active || !(controlsVisible || editMode)) return;
        SpriteAtlas atlas = screen.getAsset("GameUI");
        if (atlas == null) return;
        SpriteBatch batch = screen.batch;
        batch.setProjectionMatrix(screen.camera.combined);
        batch.begin();
        float radius = dpadRadius();
        setButtonColor(batch, dpadActive, dpadPointer >= 0);
        drawSprite(batch, atlas, PlayerProfile.touchDpadLarge ? "F_INGAME_DPAD" : "F_INGAME_DPAD_SMALL",
                dpadBaseX, dpadBaseY, radius * 2.3f);
        drawSprite(batch, atlas, "F_INGAME_DPADMOVE", dpadKnobX, dpadKnobY, radius * 1.05f);
        for (TouchButton button : buttons) {
            if (!button.visible) continue;
            setButtonColor(batch, button == activeButton, button.pointer >= 0 || button.latched);
            // When auto-fire is off, its button is drawn dimmed in play.
            if (!editMode && button == autoFireButton && !autoFireOn) {
                batch.setColor(0.45f, 0.45f, 0.45f, 0.33f);
            }
            if (editMode && button.hidden && button != activeButton) {
                batch.setColor(1f, 0.2f, 0.2f, 0.8f);
            }
            float size = button.getScaledSize();
            if (button.iconName != null) {
                drawSprite(batch, atlas, button.iconName, button.posX, button.posY, 1.25f * size);
            }
            float x = button.posX + button.dragOffsetX;
            float y = button.posY + button.dragOffsetY;
            if (button.iconName != null) {
                // Inside an icon the label shrinks to 0.62 of the size; without one it fills the
                // button.
                size *= 0.62f;
            }
            drawSprite(batch, atlas, button.label, x, y, size);
        }
        // The tint is restored so later drawing with this batch is unaffected.
        batch.setColor(1f, 1f, 1f, 1f);
        batch.end();
    }

    /**
     * Releases every pointer, grab and the stick; non-toggle actions stop being held, while
     * latched toggles and the one-shot pressed flags stay. Clearing pinned returns a
     * finger-following fire button to its layout position on the next layoutButtons.
     */
    public void reset() {
        for (TouchButton button : buttons) {
            button.pointer = -1;
            button.pinned = false;
            button.dragOffsetX = 0f;
            button.dragOffsetY = 0f;
            if (!button.toggleable && button.action != null) held[button.action.ordinal()] = false;
        }
        pointerStates.clear();
        pointerPositions.clear();
        blockedPointers.clear();
        simulating = false;
        dpadPointer = -1;
        activeButton = null;
        dpadActive = false;
        secondaryPointer = -1;
        primaryPointer = -1;
        axisX = axisY = 0f;
        lookDeltaX = lookDeltaY = 0f;
    }

    /**
     * Sets the crouch latch and its held flag together, so the next toggle press flips from the
     * right state.
     */
    public void setCrouch(boolean down) {
        crouchButton.latched = down;
        held[Controls.Action.CROUCH.ordinal()] = down;
    }

    /** True if some touch that started on the widget is still down on it. */
    public boolean isAnyTouchIn(Widget widget) {
        for (IntMap.Entry<float[]> e : blockedPointers) {
            int pointer = e.key;
            if (!Gdx.input.isTouched(pointer)) continue;
            float[] down = e.value;
            // Both the start point stored at touchDown and the current point must lie in the
            // widget, in the same pixelToDesignY coordinates; pointers that have lifted are
            // skipped.
            if (widget.contains(down[0], down[1])
                    && widget.contains(screen.pixelToDesignWidth(Gdx.input.getX(pointer)),
                    screen.pixelToDesignY(Gdx.input.getY(pointer)))) return true;
        }
        return false;
    }

    /** Scroll wheel resizes the button or d-pad under the cursor in edit mode. */
    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Each wheel notch scales by 1.1: scrolling up from 1 gives 1.1 and then 1.21, scrolling
        // down divides by 1.1, and the result stays within 0.5 to 2. Buttons are checked from the
        // top of the draw order before the stick.
        if (!active || !editMode || amountY == 0f) return false;
        float dx = screen.pixelToDesignWidth(Gdx.input.getX());
        float dy = screen.pixelToDesignHeight(Gdx.input.getY());
        TouchButton target = null;
        for (int i = buttons.size - 1; i >= 0 && target == null; i--) {
            if (buttons.get(i).contains(dx, dy)) target = buttons.get(i);
        }
        float factor = amountY < 0 ? 1.1f : 1f / 1.1f;
        if (target != null) {
            target.scale = MathUtils.clamp(target.scale * factor, 0.5f, 2f);
        } else if (distance(dx, dy, dpadCenterX, dpadCenterY) <= dpadRadius() * 1.3f) {
            dpadScale = MathUtils.clamp(dpadScale * factor, 0.5f, 2f);
        } else {
            return false;
        }
        layoutButtons();
        return true;
    }

    @Override
    public boolean touchDown(int sx, int sy, int pointer, int button) {
        // Touches are taken in priority order: the blocking widget, edit mode, free look, a free
        // button in list order, the swipe area, the stick, and otherwise a camera drag. Returning
        // false for blocked touches lets the event reach other input processors.
        if (!active || (!controlsVisible && !freeLook && !editMode)) return false;
        float dx = screen.pixelToDesignWidth(sx);
        float dy = screen.pixelToDesignHeight(sy);
        if (blocker != null && blocker.contains(dx, dy)) {
            // Touches on the blocking widget are left to it and ignored here
            pointerStates.put(pointer, -1);
            blockedPointers.put(pointer, new float[] { dx, screen.pixelToDesignY(sy) });
            return false;
        }
        if (editMode) return handleEditPress(dx, dy, pointer);
        releaseStale(pointer);
        pointerPositions.put(pointer, new float[] { dx, dy });
        if (freeLook) {
            // Whole screen rotates the camera
            pointerStates.put(pointer, 1);
            return true;
        }
        for (int i = 0; i < buttons.size; i++) {
            TouchButton touchButton = buttons.get(i);
            // Only a button that no other finger holds can be taken; a held one lets the touch
            // fall through to the later checks.
            if (touchButton.contains(dx, dy) && touchButton.pointer < 0) {
                touchButton.pointer = pointer;
                pointerStates.put(pointer, 3 + i);
                touchButton.touchStartX = dx;
                touchButton.touchStartY = dy;
                touchButton.dragOffsetX = 0f;
                touchButton.dragOffsetY = 0f;
                pressButton(touchButton);
                return true;
            }
        }
        // Touches in the swipe area report left and right swipes
        if (onSwipe != null && swipeArea.contains(dx, dy)) {
            pointerStates.put(pointer, 2);
            swipeStartX = swipeX = dx;
            swipeTriggered = false;
            return true;
        }
        float radius = dpadRadius();
        // The stick grabs touches within 2.2 radii of its resting center, a wider area than it
        // draws, and only while no other finger holds it.
        if (dpadPointer < 0 && distance(dx, dy, dpadCenterX, dpadCenterY) <= radius * 2.2f) {
            dpadPointer = pointer;
            pointerStates.put(pointer, 0);
            // Move the stick base to the touch when it lands far from the current base
            if (distance(dx, dy, dpadBaseX, dpadBaseY) > radius * 1.4f) {
                dpadBaseX = dx;
                dpadBaseY = dy;
            }
            updateDpadDrag(dx, dy);
            return true;
        }
        // Any other touch drags the camera
        pointerStates.put(pointer, 1);
        return true;
    }

    @Override
    public boolean touchDragged(int sx, int sy, int pointer) {
        Integer state = pointerStates.get(pointer);
        // Drags are handled only for pointers that touchDown tagged and did not block.
        if (state == null || state == -1) return false;
        float dx = screen.pixelToDesignWidth(sx);
        float dy = screen.pixelToDesignHeight(sy);
        if (editMode) {
            handleEditDrag(pointer, dx, dy);
            return true;
        }
        float[] previous = pointerPositions.get(pointer);
        if (state == 0) {
            updateDpadDrag(dx, dy);
        } else if (state == 2) {
            float deltaSwipe = dx - swipeStartX;
            // A swipe needs 28 units of horizontal travel from its start.
            if (!swipeTriggered && Math.abs(deltaSwipe) >= 28f) {
                // Swiping left reports 1, swiping right -1; fires at most once per gesture
                onSwipe.accept(deltaSwipe < 0 ? 1 : -1);
                swipeTriggered = true;
            }
        } else if (state == 1 || buttons.get(state - 3).aimAssist) {
            if (state >= 3) {
                TouchButton touchButton = buttons.get(state - 3);
                if (touchButton == fireButton && PlayerProfile.touchDynamicShoot2) {
                    // The fire button follows the finger
                    float halfSize = touchButton.getScaledSize() / 2f;
                    touchButton.pinned = true;
                    touchButton.posX = touchButton.pinnedX = MathUtils.clamp(dx, halfSize, screen.designWidth - halfSize);
                    touchButton.posY = touchButton.pinnedY = MathUtils.clamp(dy, halfSize, screen.designHeight - halfSize);
                } else {
                    // Move the button's knob with the finger, limited to the button's ring
                    float knobOffsetX = dx - touchButton.touchStartX;
                    float knobOffsetY = dy - touchButton.touchStartY;
                    float offset = (float) Math.sqrt(knobOffsetX * knobOffsetX + knobOffsetY * knobOffsetY);
                    // The knob may move half of the 1.25 size ring drawn around the button, which
                    // is 73.75 units for a 118 unit fire button at scale 1.
                    float maxOffset = touchButton.getScaledSize() * 1.25f * 0.5f;
                    if (offset > maxOffset) {
                        float factor = maxOffset / offset;
                        knobOffsetX *= factor;
                        knobOffsetY *= factor;
                    }
                    touchButton.dragOffsetX = knobOffsetX;
                    touchButton.dragOffsetY = knobOffsetY;
                }
            }
            if (previous != null) {
                // Both axes are scaled by the design width
                lookDeltaX += (dx - previous[0]) * 2.6f * 960f / screen.designWidth;
                // On a 960 wide design, a 10 unit move adds 26; the factor keeps the turn for a
                // given fraction of the screen the same across design widths.
                lookDeltaY += (dy - previous[1]) * 2.6f * 960f / screen.designWidth;
                // Only real movement sets dragged, so repeated events at the same point don't
                // count as a drag.
                if (dx != previous[0] || dy != previous[1]) {
                    dragged = true;
                }
            }
        }
        // The last position is updated for every state, so the next event measures only its own
        // movement.
        if (previous != null) {
            previous[0] = dx;
            previous[1] = dy;
        }
        return true;
    }

    @Override
    public boolean touchUp(int sx, int sy, int pointer, int button) {
        // Blocked and pointer bookkeeping is cleared first, even for pointers this class ignored.
        blockedPointers.remove(pointer);
        // Lifting the simulated pointer ends the simulation.
        if (pointer == 7) simulating = false;
        Integer state = pointerStates.remove(pointer);
        pointerPositions.remove(pointer);
        if (state == null || state == -1) return false;
        if (editMode) {
            // Lifting the pinch finger keeps the grab; lifting the grabbing finger ends the edit
            // gesture and drops every tracked edit pointer.
            if (pointer == secondaryPointer) {
                secondaryPointer = -1;
                // Re-anchor a single-finger drag so the element doesn't jump back to the first finger
                float[] first = pointerPositions.get(primaryPointer);
                if (first != null) {
                    float cx = activeButton != null ? activeButton.posX : dpadCenterX;
                    float cy = activeButton != null ? activeButton.posY : dpadCenterY;
                    grabOffsetX = cx - first[0];
                    grabOffsetY = cy - first[1];
                }
            } else if (pointer == primaryPointer) {
                // A grab released without moving past 8 units and without pinching counts as a tap
                // and toggles the button's hidden flag.
                if (activeButton != null && !pressMoved && !pinching) {
                    activeButton.hidden = !activeButton.hidden;
                }
                activeButton = null;
                dpadActive = false;
                secondaryPointer = -1;
                primaryPointer = -1;
                pointerStates.clear();
                pointerPositions.clear();
                layoutButtons();
            }
            return true;
        }
        if (state == 0) {
            dpadPointer = -1;
            axisX = axisY = 0f;
            // Re-center the stick base on its resting position
            layoutButtons();
        } else if (state == 2) {
            float upX = screen.pixelToDesignWidth(sx);
            // A tap reports the half of the swipe area it ended in
            if (!swipeTriggered && Math.abs(upX - swipeX) < 28f) {
                onSwipe.accept(upX < swipeArea.x + swipeArea.width / 2f ? -1 : 1);
            }
        } else if (state >= 3) {
            TouchButton touchButton = buttons.get(state - 3);
            // Releases the button as the other release paths do, keeping toggles and shared
            // actions held.
            touchButton.pointer = -1;
            touchButton.dragOffsetX = touchButton.dragOffsetY = 0f;
            if (!touchButton.toggleable && touchButton.action != null && !isHeldByOther(touchButton)) {
                held[touchButton.action.ordinal()] = false;
            }
        }
        return true;
    }

    @Override
    public boolean touchCancelled(int sx, int sy, int pointer, int button) {
        // A cancelled touch is released exactly like a lifted one.
        return touchUp(sx, sy, pointer, button);
    }

}
