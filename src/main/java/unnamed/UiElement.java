/*
 * Turns one UI node's string attributes into typed, final layout and style fields, using a default
 * for each missing or unparsable value. The constructor is the only parser. withSize, withStretch
 * and withAttributes copy the attribute map, change it, and rebuild a new element rather than
 * mutating this one. Only the children list stays mutable, and it is filled from outside after
 * construction.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

public class UiElement {
    /**
     * The type attribute is matched case-sensitively against Rect, Sprite, Text and Image; any
     * other value becomes NONE.
     */
    public enum ElementType {NONE, RECT, SPRITE, TEXT, IMAGE}

    public final String name, font, value, sprite, frame, parent;
    public final float width, height, heightNoWide, paddingX, paddingY, paddingYNoWide;
    public final int alignX, alignY, textAlignX, textAlignY;
    public final Color color;
    public final float opacity, opacityHover;
    public final ObjectMap attributes;
    public final ElementType type;
    public final String animator;
    public final boolean textShadow;
    public final boolean stretch;
    public final float shadowOffsetX, shadowOffsetY;
    public final Color shadowColor;
    public final Array<UiElement> children = new Array<>();

    /**
     * Maps alignment to -1 for start, 0 for center and 1 for end. Left, Top and any unknown word
     * all give -1.
     */
    private static int parseAlign(String value) {
        switch (value) {
            case "Middle":
            case "Center":
                return 0;
            case "Right":
            case "Bottom":
                return 1;
            default:
                return -1;
        }
    }

    public UiElement(String name, ObjectMap attributes) {
        this.name = name;
        this.attributes = attributes;
        String typeAttr = (String) attributes.get("type", "");
        if (typeAttr.equals("Rect")) type = ElementType.RECT;
        else if (typeAttr.equals("Sprite")) type = ElementType.SPRITE;
        else if (typeAttr.equals("Text")) type = ElementType.TEXT;
        else if (typeAttr.equals("Image")) type = ElementType.IMAGE;
        else type = ElementType.NONE;
        width = getFloat(attributes, "width", 0);
        height = getFloat(attributes, "height", 0);
        // heightNoWide and paddingYNoWide default to height and paddingY, so they only differ when
        // set explicitly.
        heightNoWide = getFloat(attributes, "heightNoWide", height);
        paddingX = getFloat(attributes, "paddingX", 0);
        paddingY = getFloat(attributes, "paddingY", 0);
        paddingYNoWide = getFloat(attributes, "paddingYNoWide", paddingY);
        alignX = parseAlign((String) attributes.get("alignX", "Left"));
        alignY = parseAlign((String) attributes.get("alignY", "Top"));
        textAlignX = parseAlign((String) attributes.get("textAlignX", "Left"));
        textAlignY = parseAlign((String) attributes.get("textAlignY", "Top"));
        color = parseColor((String) attributes.get("color", "ffffff"));
        // Opacity is written as a percentage. The hover default reuses the same percentage, so
        // opacity "50" with no opacityHover gives 0.5 for both.
        opacity = getFloat(attributes, "opacity", 100) / 100.0f;
        opacityHover = getFloat(attributes, "opacityHover", opacity * 100.0f) / 100.0f;
        font = (String) attributes.get("font", "Arial");
        value = (String) attributes.get("value", "");
        sprite = (String) attributes.get("sprite");
        frame = (String) attributes.get("frame");
        animator = (String) attributes.get("animator", "");
        parent = (String) attributes.get("parent");
        // Only the exact string "true" enables these flags.
        textShadow = "true".equals(attributes.get("textShadow"));
        stretch = "true".equals(attributes.get("stretch"));
        shadowOffsetX = getFloat(attributes, "shadowOffsetX", -1.0f);
        shadowOffsetY = getFloat(attributes, "shadowOffsetY", 1.0f);
        shadowColor = parseColor((String) attributes.get("shadowColor", "000000"));
    }

    private String findProperty(String key) {
        // Splits animator on ';' and returns the rest of the first trimmed part that starts with
        // the key. For "in:fade; out:slide", getInPort gives "fade" and getOutPort gives "slide".
        // An empty animator gives null.
        for (String part : animator.split(";")) {
            if (part.trim().startsWith(key)) return part.trim().substring(key.length());
        }
        return null;
    }

    public String getInPort() {
        return findProperty("in:");
    }

    public String getOutPort() {
        return findProperty("out:");
    }

    /**
     * Any exception from hex parsing yields a new white Color, so a bad color attribute never
     * stops construction.
     */
    static Color parseColor(String hex) {
        try {
            return Color.valueOf(hex.trim());
        } catch (Exception e) {
            return new Color(Color.WHITE);
        }
    }

    /**
     * Null, blank or unparsable values return the default.
     */
    private static float getFloat(ObjectMap attributes, String name, float defaultValue) {
        String value = (String) attributes.get(name);
        if (value == null || value.trim().isEmpty()) return defaultValue;
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public UiElement findChild(String childName) {
        // Searches only direct children and returns the first name match.
        for (UiElement child : children)
            if (child.name.equals(childName)) return child;
        return null;
    }

    public UiElement withWidth(float newWidth) {
        return withSize(newWidth, height);
    }

    /**
     * Width is always overwritten, stored as text such as "300.0" and parsed again by the
     * constructor. Height is written only when it changes, and then heightNoWide is dropped so it
     * follows the new height.
     */
    public UiElement withSize(float newWidth, float newHeight) {
        ObjectMap newAttrs = new ObjectMap(attributes);
        newAttrs.put("width", String.valueOf(newWidth));
        if (newHeight != height) {
            newAttrs.put("height", String.valueOf(newHeight));
            newAttrs.remove("heightNoWide");
        }
        UiElement copy = new UiElement(name, newAttrs);
        for (UiElement child : children) {
            // A child whose width or height exactly equals this element's old value is resized
            // recursively in that dimension; other children are reused as the same instance. A
            // 200x50 parent with a 200x20 child, given withSize(300, 50), yields a 300x20 child.
            boolean matchW = child.width == width, matchH = child.height == height;
            copy.children.add(matchW || matchH ? child.withSize(matchW ? newWidth : child.width, matchH ? newHeight : child.height) : child);
        }
        return copy;
    }

    /**
     * Resizes first, then rebuilds with stretch set, reusing the resized children.
     */
    public UiElement withStretch(float newWidth, float newHeight) {
        UiElement sized = withSize(newWidth, newHeight);
        ObjectMap newAttrs = new ObjectMap(sized.attributes);
        newAttrs.put("stretch", "true");
        UiElement copy = new UiElement(name, newAttrs);
        copy.children.addAll(sized.children);
        return copy;
    }

    public UiElement withAttributes(String... overrides) {
        ObjectMap newAttrs = new ObjectMap(attributes);
        // Overrides are read as key, value pairs; a trailing key without a value is ignored.
        // Children are shared with the original element.
        for (int i = 0; i + 1 < overrides.length; i += 2) newAttrs.put(overrides[i], overrides[i + 1]);
        UiElement copy = new UiElement(name, newAttrs);
        copy.children.addAll(children);
        return copy;
    }
}
