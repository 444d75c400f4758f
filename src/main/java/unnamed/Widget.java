/*
 * Builds a runtime tree of HUD widgets that mirrors a UiElement definition tree and holds
 * per-widget position, visibility, tint and interaction state. Each frame, update advances show
 * and hide transitions, layout places each widget inside its parent's rectangle (y grows downward
 * from the top), draw renders rectangles, images, atlas sprites or text, and hitTest finds the
 * topmost clickable widget. Opacity and pressed or hover state pass from parent to child during
 * draw, and clipping widgets scissor their children. Text can shrink to as little as 0.75 scale or
 * be cut with "..." to fit its width, and supports <N> colour-span markup drawn as separately
 * coloured segments. Static scratch layout and colour objects are shared by every instance.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Widget {
	/** Invoked after a widget draws itself and before its children are drawn. */
	public interface DrawCallback {
		void onDraw (HudRenderer renderer, Widget widget, float parentAlpha);
	}

	/**
	 * Every measurement overwrites this one layout, so its width or height must be read before the
	 * next setText call.
	 */
	private static final GlyphLayout glyphLayout = new GlyphLayout();
	private static final Color tmpColor = new Color();
	/**
	 * Holds the brightened tint; it is overwritten on each draw, so a tint taken from it is only
	 * valid within that draw.
	 */
	private static final Color brightColor = new Color();
	/**
	 * Widgets with these definition names get their override text auto-fitted even when
	 * markupEnabled is false.
	 */
	private static final Set plainTextKeys = new HashSet(Arrays.asList("Name", "PlayerName", "Message"));

	public final UiElement definition;
	public Widget parent;
	public final Array<Widget> children = new Array<>();

	// Runtime state
	public float posX, posY, width, height;
	public boolean visible = true;
	public boolean enabled = true;
	public boolean pressed;
	public boolean hovered;
	public float offsetX, offsetY;
	public float opacity = 1f;
	/** Multiplies the tint's red, green and blue (clamped to 1): below 1 darkens, above 1 lightens a dark tint. */
	public float brightness = 1f;
	/**
	 * Negative means the definition's opacity is used; zero or more replaces it as the base draw
	 * opacity.
	 */
	public float alpha = -1f;
	public float rotation;
	public boolean centered;
	public float widthScale = 1f;
	public TextureRegion imageRegion;
	public String spriteName;
	public String atlasName;
	public Color colorOverride;
	public String textOverride;
	public Runnable onClick;
	public DrawCallback drawListener;
	public Color[] spanColors;
	public boolean clipping;
	public float fontScale = 1f;
	public boolean wrapText;
	public boolean markupEnabled;
	public Object tag;
	public boolean anchored;
	public float anchorX, anchorY;
	/**
	 * Seconds into the current 0.3 s show or hide transition, or -1 when none is running.
	 */
	private float transitionTime = -1f;
	private boolean hiding;
	private String transitionName;
	private Runnable onFinish;
	/**
	 * Cache of the last glyph layout height, keyed by text, font, width, wrap and combined scale.
	 */
	private String cachedText;
	private BitmapFont cachedFont;
	private float cachedWidth;
	private float cachedFontScale = 1f;
	private float cachedHeight;
	private boolean cachedWrap;
	/**
	 * Cache of the last fitText result and its autoFitScale.
	 */
	private String lastSource;
	private String fittedText;
	private float lastMaxWidth;
	private float lastScale;
	private float autoFitScale = 1f;
	private BitmapFont lastFont;
	/**
	 * Parsed colour segments for the last markup text, valid for that text, font and x scale.
	 */
	private String layoutText;
	private BitmapFont layoutFont;
	private float layoutScaleX;
	private String[] segmentTexts;
	private float[] segmentOffsets;
	private int[] segmentColorIndex;
	private float textWidth;

	/**
	 * Builds the whole subtree at once by wrapping each child definition in a new Widget.
	 */
	public Widget (UiElement definition) {
		this.definition = definition;
		for (Object child : definition.children)
			addChild(new Widget((UiElement)child));
	}

	/**
	 * Measures where the next glyph would start rather than the visible width, as the width of
	 * text plus "A" minus that of "A". For example, 30 minus 10 gives 20. Segment offsets need
	 * this so that separately drawn runs line up.
	 */
	private static float measureAdvance (BitmapFont font, String text) {
		if (text.isEmpty()) return 0f;
		glyphLayout.setText(font, text + "A");
		float withSuffix = glyphLayout.width;
		glyphLayout.setText(font, "A");
		return withSuffix - glyphLayout.width;
	}

	/**
	 * Returns 1 when idle. Otherwise it eases t = time / 0.3: showing rises with pow2Out and
	 * hiding falls with 1 - pow2In. At 0.15 s both give 0.75.
	 */
	private float transitionProgress () {
		if (transitionTime < 0) return 1f;
		float t = Math.min(1f, transitionTime / 0.3f);
		return hiding ? 1f - Interpolation.pow2In.apply(t) : Interpolation.pow2Out.apply(t);
	}

	/**
	 * Drops one trailing character at a time until text plus "..." fits or one character is left,
	 * then trims and appends "...". Text that already fits is returned unchanged.
	 */
	private static String ellipsize (BitmapFont font, String text, float maxWidth) {
		glyphLayout.setText(font, text);
		if (glyphLayout.width <= maxWidth) return text;
		while (text.length() > 1) {
			text = text.substring(0, text.length() - 1);
			glyphLayout.setText(font, text + "...");
			if (glyphLayout.width <= maxWidth) break;
		}
		return text.trim() + "...";
	}

	/**
	 * Finds how many visible characters fit with "...", measured on the stripped text. It then
	 * copies the raw text until that many visible characters are written, keeping the tags before
	 * the cut. The first shortening happens before any test, because it is only called once the
	 * text is known to overflow.
	 */
	private static String ellipsizeMarkup (BitmapFont font, String text, float maxWidth) {
		String plain = stripMarkup(text);
		int keep = plain.length();
		while (keep > 1) {
			keep--;
			glyphLayout.setText(font, plain.substring(0, keep).trim() + "...");
			if (glyphLayout.width <= maxWidth) break;
		}
		StringBuilder out = new StringBuilder();
		int visible = 0;
		for (int i = 0; i < text.length() && visible < keep;) {
			int end = findTagEnd(text, i);
			if (end >= 0) {
				out.append(text, i, end + 1);
				i = end + 1;
			} else {
				out.append(text.charAt(i++));
				visible++;
			}
		}
		return out.toString().trim() + "...";
	}

	/**
	 * Accepts only tags with one or two digits, such as "<3>" or "<12>". The first '>' must sit
	 * two or three characters after '<', so "<>" and "<123>" stay literal text. Returns the index
	 * of '>', or -1.
	 */
	private static int findTagEnd (String text, int i) {
		int end = text.charAt(i) == '<' ? text.indexOf('>', i) : -1;
		return end > i + 1 && end <= i + 3 && isDigits(text, i + 1, end) ? end : -1;
	}

	private void drawMarkupText (HudRenderer renderer, BitmapFont font, String text, float drawY, int align,
		float alpha, Color fallback) {
		// Segments are re-parsed whenever the text, font or x scale changes, because the offsets
		// depend on all three.
		if (!text.equals(layoutText) || font != layoutFont || font.getData().scaleX != layoutScaleX) parseSegments(font, text);
		float originX = align == Align.left ? posX
			: align == Align.right ? posX + width - textWidth
				: posX + (width - textWidth) / 2f;
		// Pass 0 draws every shadow and pass 1 every coloured run, so no shadow lands over text;
		// pass 0 is skipped without textShadow.
		for (int pass = definition.textShadow ? 0 : 1; pass < 2; pass++) {
			for (int s = 0; s < segmentTexts.length; s++) {
				float drawX = originX + segmentOffsets[s];
				if (pass == 0) {
					Color shadowColor = definition.shadowColor;
					font.setColor(shadowColor.r, shadowColor.g, shadowColor.b, alpha);
					font.draw(renderer.batch, segmentTexts[s], drawX + definition.shadowOffsetX,
						drawY - definition.shadowOffsetY);
				} else {
					int colorIndex = segmentColorIndex[s];
					// Index 0, an index out of range or a null entry all fall back to the widget
					// tint, so untagged text uses the normal colour.
					Color color = colorIndex > 0 && colorIndex < spanColors.length && spanColors[colorIndex] != null
						? spanColors[colorIndex] : fallback;
					font.setColor(color.r, color.g, color.b, alpha);
					font.draw(renderer.batch, segmentTexts[s], drawX, drawY);
				}
			}
		}
	}

	/**
	 * Fonts come from the renderer, so their scale is changed only for this draw and set back on
	 * both exit paths.
	 */
	private void drawText (HudRenderer renderer, float effectiveAlpha, Color tint) {
		String text = textOverride != null ? textOverride : definition.value;
		text = Texts.resolve(text);
		if (text.isEmpty()) return;
		BitmapFont font = renderer.getFont(definition.font);
		float baseScaleX = font.getData().scaleX;
		float baseScaleY = font.getData().scaleY;
		if (fontScale != 1f) font.getData().setScale(baseScaleX * fontScale, baseScaleY * fontScale);
		// fitText runs after fontScale is applied, so it measures and caches at the scaled size;
		// autoFitScale is applied on top.
		String displayText = fitText(font, text, font.getData().scaleX);
		if (autoFitScale != 1f)
			font.getData().setScale(font.getData().scaleX * autoFitScale, font.getData().scaleY * autoFitScale);
		int align = definition.textAlignX < 0 ? Align.left : definition.textAlignX > 0 ? Align.right : Align.center;
		// Only the layout height is cached, since drawing below passes width, align and wrap to
		// font.draw directly.
		if (!displayText.equals(cachedText) || font != cachedFont || width != cachedWidth || wrapText != cachedWrap
			|| fontScale * autoFitScale != cachedFontScale) {
			glyphLayout.setText(font, displayText, tint, width, align, wrapText);
			cachedText = displayText;
			cachedFont = font;
			cachedWidth = width;
			cachedWrap = wrapText;
			cachedFontScale = fontScale * autoFitScale;
			cachedHeight = glyphLayout.height;
		}
		float height = cachedHeight;
		float drawX = posX;
		// textAlignY below zero aligns to the top, above zero to the bottom, and zero centres
		// within the widget's height.
		float drawY = definition.textAlignY < 0 ? posY : definition.textAlignY > 0 ? posY + this.height - height : posY
			+ (this.height - height) / 2f;
		// Converts the top-down layout y into the batch's bottom-up y.
		float screenY = renderer.designHeight - drawY;
		// Markup is drawn only when span colours are set and the text contains '<'; otherwise tags
		// would be drawn literally.
		if (spanColors != null && displayText.indexOf('<') >= 0) {
			drawMarkupText(renderer, font, displayText, screenY, align, effectiveAlpha, tint);
			if (fontScale != 1f || autoFitScale != 1f) font.getData().setScale(baseScaleX, baseScaleY);
			return;
		}
		if (definition.textShadow) {
			Color shadowColor = definition.shadowColor;
			font.setColor(shadowColor.r, shadowColor.g, shadowColor.b, effectiveAlpha);
			font.draw(renderer.batch, displayText, drawX + definition.shadowOffsetX, screenY - definition.shadowOffsetY,
				width, align, wrapText);
		}
		font.setColor(tint.r, tint.g, tint.b, effectiveAlpha);
		font.draw(renderer.batch, displayText, drawX, screenY, width, align, wrapText);
		if (fontScale != 1f || autoFitScale != 1f) font.getData().setScale(baseScaleX, baseScaleY);
	}

	/**
	 * Only override text on eligible widgets is fitted: it must be marked up or have a listed
	 * name, with no wrap, a width of at least 40, and no multi-line span text. Overflow beyond
	 * width + 1 scales down by width / measured, but not below 0.75. If it still overflows, the
	 * text is cut to width / 0.75. For example, with width 200, text measuring 250 gets scale 0.8;
	 * text measuring 400 gets 0.75 and is ellipsized to 266.7.
	 */
	private String fitText (BitmapFont font, String text, float currentScaleX) {
		boolean hasSpans = spanColors != null && text.indexOf('<') >= 0;
		if ((!markupEnabled && !plainTextKeys.contains(definition.name)) || textOverride == null || wrapText || width < 40 || (hasSpans && text.indexOf('\n') >= 0)) {
			autoFitScale = 1f;
			lastSource = null;
			return text;
		}
		// A cache hit keeps the autoFitScale from the computation that produced fittedText.
		if (text.equals(lastSource) && font == lastFont && width == lastMaxWidth && currentScaleX == lastScale)
			return fittedText;
		lastSource = text;
		lastFont = font;
		lastMaxWidth = width;
		lastScale = currentScaleX;
		autoFitScale = 1f;
		fittedText = text;
		String measure = hasSpans ? stripMarkup(text) : text;
		glyphLayout.setText(font, measure);
		if (glyphLayout.width > width + 1) {
			float fit = Math.max(0.75f, width / glyphLayout.width);
			autoFitScale = fit;
			if (glyphLayout.width * fit > width + 1) {
				float maxWidth = width / fit;
				if (hasSpans) {
					fittedText = ellipsizeMarkup(font, text, maxWidth);
					return fittedText;
				}
				// Plain text is cut one line at a time so that each line keeps its own "...".
				String[] lines = text.split("\n", -1);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < lines.length; i++) {
					if (i > 0) sb.append('\n');
					sb.append(ellipsize(font, lines[i], maxWidth));
				}
				fittedText = sb.toString();
			}
		}
		return fittedText;
	}

	/**
	 * An empty range counts as digits; findTagEnd excludes that case by requiring at least one
	 * character.
	 */
	private static boolean isDigits (String s, int start, int end) {
		for (int i = start; i < end; i++) if (!Character.isDigit(s.charAt(i))) return false;
		return true;
	}

	/** Splits {@code <N>} spans into contiguous same-color segments. */
	private void parseSegments (BitmapFont font, String raw) {
		StringBuilder stripped = new StringBuilder();
		IntArray starts = new IntArray();
		IntArray colorIndices = new IntArray();
		int color = 0;
		for (int i = 0; i < raw.length();) {
			int end = findTagEnd(raw, i);
			if (end >= 0) {
				color = Integer.parseInt(raw.substring(i + 1, end));
				i = end + 1;
			} else {
				if (starts.isEmpty() || colorIndices.peek() != color) {
					starts.add(stripped.length());
					colorIndices.add(color);
				}
				stripped.append(raw.charAt(i++));
			}
		}
		String flat = stripped.toString();
		segmentTexts = new String[starts.size];
		segmentOffsets = new float[starts.size];
		segmentColorIndex = colorIndices.toArray();
		for (int s = 0; s < starts.size; s++) {
			int startIndex = starts.get(s);
			int endIndex = s + 1 < starts.size ? starts.get(s + 1) : flat.length();
			segmentTexts[s] = flat.substring(startIndex, endIndex);
			segmentOffsets[s] = measureAdvance(font, flat.substring(0, startIndex));
		}
		textWidth = measureAdvance(font, flat);
		layoutText = raw;
		layoutFont = font;
		layoutScaleX = font.getData().scaleX;
	}

	/**
	 * Removes only tags that findTagEnd accepts; any other '<' is kept as text.
	 */
	private static String stripMarkup (String text) {
		StringBuilder plain = new StringBuilder();
		for (int i = 0; i < text.length();) {
			int end = findTagEnd(text, i);
			if (end >= 0) i = end + 1;
			else plain.append(text.charAt(i++));
		}
		return plain.toString();
	}

	/**
	 * Later children draw over earlier ones and are hit-tested first.
	 */
	public Widget addChild (Widget child) {
		child.parent = this;
		children.add(child);
		return child;
	}

	/**
	 * Searches direct children only and returns the first name match, or null.
	 */
	public Widget findChild (String name) {
		for (Widget child : children)
			if (child.definition.name.equals(name)) return child;
		return null;
	}

	/**
	 * Half-open test in top-down layout coordinates: the right and bottom edges are excluded.
	 */
	public boolean contains (float x, float y) {
		return x >= posX && x < posX + width && y >= posY && y < posY + height;
	}

	public void draw (HudRenderer renderer, float parentAlpha, boolean pressedParent, boolean hoveredParent) {
		if (!visible) return;
		// Disabled widgets are drawn at 45% opacity, and this factor carries down to their
		// children.
		float effectiveAlpha = opacity * parentAlpha * (enabled ? 1f : 0.45f);
		if (transitionName != null && transitionTime >= 0 && transitionName.startsWith("Fade")) effectiveAlpha *= transitionProgress();
		// Skips the whole subtree, children included, once it is effectively invisible.
		if (effectiveAlpha <= 0.001f) return;

		// Widgets without a click handler take their parent's pressed and hover state, so
		// decorations inside a button react with it.
		boolean selfPressed = isInteractive() ? pressed : pressedParent;
		boolean selfHovered = isInteractive() ? hovered : hoveredParent;
		float drawOpacity = alpha >= 0 ? alpha : definition.opacity;
		// Pressed wins. Hover uses the midpoint, e.g. 0.6 and 1.0 give 0.8.
		if (selfPressed) drawOpacity = definition.opacityHover;
		else if (selfHovered) drawOpacity = (drawOpacity + definition.opacityHover) / 2f;
		Color tint = colorOverride != null ? colorOverride : definition.color;
		if (brightness != 1f) tint = brightColor.set(tint).mul(brightness, brightness, brightness, 1f);

		SpriteBatch batch = renderer.batch;
		switch (definition.type) {
		case RECT:
			// Only rectangles multiply by the tint's alpha; images and sprites use the tint for
			// red, green and blue only.
			batch.setColor(tmpColor.set(tint.r, tint.g, tint.b, tint.a * drawOpacity * effectiveAlpha));
			// A widthScale below 1 shortens the bar from the right while keeping its left edge.
			batch.draw(renderer.whiteRegion, posX, renderer.designHeight - posY - height, width * widthScale, height);
			break;
		case IMAGE:
			if (imageRegion != null) {
				batch.setColor(tmpColor.set(tint.r, tint.g, tint.b, drawOpacity * effectiveAlpha));
				batch.draw(imageRegion, posX, renderer.designHeight - posY - height, width, height);
			}
			break;
		case SPRITE:
			String atlasPath = atlasName != null ? atlasName : definition.sprite;
			SpriteAtlas atlas = atlasPath == null ? null : renderer.getAsset(atlasPath);
			SpriteAtlas.SpriteAnimation animation = atlas != null && (spriteName != null ? spriteName : definition.frame) != null
				? atlas.findAnimation(spriteName != null ? spriteName : definition.frame) : null;
			batch.setColor(tmpColor.set(tint.r, tint.g, tint.b, drawOpacity * effectiveAlpha));
			boolean stretch = definition.stretch;
			// Rotated sprites are drawn about the widget centre and ignore centered and
			// widthScale.
			if (animation != null && rotation != 0f) {
				float rotationScale = stretch ? Math.min(width / animation.width, height / animation.height) : atlas.scale;
				atlas.drawRotated(batch, animation, posX + width / 2f, posY + height / 2f, rotationScale, rotation,
					renderer.designHeight);
			} else if (animation != null) {
				float spriteWidth = stretch ? width : animation.width * atlas.scale;
				float spriteHeight = stretch ? height : animation.height * atlas.scale;
				float drawX = centered ? posX - spriteWidth / 2f : posX;
				float drawY = centered ? posY - spriteHeight / 2f : posY;
				// widthScale crops the sprite with a scissor instead of squashing it; push and pop
				// must stay paired.
				if (widthScale < 1f) renderer.pushScissor(drawX, drawY, spriteWidth * widthScale, spriteHeight);
				atlas.draw(batch, animation, drawX, drawY, spriteWidth, spriteHeight, renderer.designHeight);
				if (widthScale < 1f) renderer.popScissor();
			}
			break;
		case TEXT:
			drawText(renderer, drawOpacity * effectiveAlpha, tint);
			break;
		}

		// The listener and the children get effectiveAlpha, so hover and pressed opacity affect
		// only this widget itself.
		if (drawListener != null) drawListener.onDraw(renderer, this, effectiveAlpha);
		// The scissor clips the children only, not this widget's own drawing.
		if (clipping) renderer.pushScissor(posX, posY, width, height);
		for (int i = 0; i < children.size; i++)
			children.get(i).draw(renderer, effectiveAlpha, selfPressed, selfHovered);
		if (clipping) renderer.popScissor();
	}

	/** Finds the first widget anywhere in the subtree with a matching name. */
	public Widget findDescendant (String name) {
		if (definition.name.equals(name)) return this;
		for (Widget child : children) {
			Widget found = child.findDescendant(name);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * With no out transition, the widget hides at once and runs the callback before returning.
	 * Otherwise update runs it after 0.3 s, unless show clears it first.
	 */
	public void hide (Runnable onComplete) {
		transitionName = definition.getOutPort();
		if (transitionName == null) {
			visible = false;
			if (onComplete != null) onComplete.run();
			return;
		}
		hiding = true;
		transitionTime = 0f;
		onFinish = onComplete;
	}

	/** Returns the topmost widget under ({@code x}, {@code y}) that accepts clicks. */
	public Widget hitTest (float x, float y) {
		if (!visible) return null;
		if (clipping && !contains(x, y)) return null;
		for (int i = children.size - 1; i >= 0; i--) {
			Widget hit = children.get(i).hitTest(x, y);
			if (hit != null) return hit;
		}
		return isInteractive() && contains(x, y) ? this : null;
	}

	public boolean isInteractive () {
		return onClick != null && enabled;
	}

	public void layout (HudRenderer renderer, float parentX, float parentY, float parentWidth, float parentHeight) {
		UiElement d = definition;
		float newWidth = d.width >= 0 ? d.width : parentWidth;
		// Height and vertical padding use separate widescreen and non-widescreen values; a
		// negative size fills the parent.
		float newHeight = renderer.widescreen ? (d.height >= 0 ? d.height : parentHeight)
			: (d.heightNoWide >= 0 ? d.heightNoWide : parentHeight);
		float padY = renderer.widescreen ? d.paddingY : d.paddingYNoWide;
		float newX, newY;
		if (anchored) {
			newX = parentX + anchorX;
			newY = parentY + anchorY;
		} else {
			// Left and right alignment treat padding as an inset, while centring adds it as an
			// offset. For example, with parent width 800, width 200 and padding 10, right
			// alignment puts newX at parentX + 590.
			if (d.alignX < 0)
				newX = parentX + d.paddingX;
			else if (d.alignX > 0)
				newX = parentX + parentWidth - newWidth - d.paddingX;
			else
				newX = parentX + (parentWidth - newWidth) / 2f + d.paddingX;
			if (d.alignY < 0)
				newY = parentY + padY;
			else if (d.alignY > 0)
				newY = parentY + parentHeight - newHeight - padY;
			else
				newY = parentY + (parentHeight - newHeight) / 2f + padY;
		}
		posX = newX + offsetX;
		posY = newY + offsetY;
		width = newWidth;
		height = newHeight;
		// p runs from 1 to 0 while showing and from 0 to 1 while hiding, moving the widget fully
		// off screen with a 10-unit margin. For example, a "Top" widget with posY 50 and height 40
		// at p = 1 moves to -50. Children are laid out from the moved rectangle, so they slide
		// with it.
		if (transitionTime >= 0 && transitionName != null) {
			float p = 1f - transitionProgress();
			if (transitionName.endsWith("Top")) posY -= p * (posY + height + 10);
			else if (transitionName.endsWith("Bottom")) posY += p * (renderer.designHeight - posY + 10);
			else if (transitionName.endsWith("Left")) posX -= p * (posX + width + 10);
			else if (transitionName.endsWith("Right")) posX += p * (renderer.designWidth - posX + 10);
		}
		for (int i = 0; i < children.size; i++) children.get(i).layout(renderer, posX, posY, width, height);
	}

	/**
	 * Anchored widgets skip alignment and padding, but offsetX and offsetY still apply in layout.
	 */
	public Widget setAnchor (float x, float y) {
		anchored = true;
		anchorX = x;
		anchorY = y;
		return this;
	}

	public void removeFromParent () {
		if (parent != null) parent.children.removeValue(this, true);
		parent = null;
	}

	/**
	 * Sets the text of a direct child only; a missing name is ignored. Returns this so calls can
	 * be chained.
	 */
	public Widget setTextOf (String name, String text) {
		Widget child = findChild(name);
		if (child != null) child.textOverride = text;
		return this;
	}

	/**
	 * Restarts from time 0 even in the middle of a hide, and drops any pending hide callback.
	 */
	public void show () {
		visible = true;
		transitionName = definition.getInPort();
		hiding = false;
		transitionTime = transitionName == null ? -1f : 0f;
		onFinish = null;
	}

	/**
	 * Children are updated even while this widget is hidden.
	 */
	public void update (float delta) {
		if (transitionTime >= 0) {
			transitionTime += delta;
			// When a hide ends, the widget is made invisible before the callback runs, so the
			// callback sees the final state.
			if (transitionTime >= 0.3f) {
				transitionTime = -1f;
				if (hiding) {
					visible = false;
					hiding = false;
					if (onFinish != null) onFinish.run();
				}
			}
		}
		for (int i = 0; i < children.size; i++) children.get(i).update(delta);
	}
}
