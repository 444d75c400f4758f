package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ObjectMap;

/** Sprite atlas read from a binary atlas file: texture regions grouped into named animations, drawn with a
 * {@link Batch}. */
public class SpriteAtlas implements Disposable {
	public final Texture texture;
	/** 0.5 for "_H" atlases and single images, 1 otherwise. */
	public final float scale;

	private final ObjectMap<String, SpriteAnimation> animations = new ObjectMap<>();
	private SpriteAnimation fallbackAnimation;

	public static class Frame {
		public final TextureRegion region;
		/** In atlas pixels, relative to the animation's top-left corner. */
		public final float offsetX, offsetY;

		Frame (TextureRegion region, float offsetX, float offsetY) {
			this.region = region;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}

	public static class SpriteAnimation {
		public final Array<Frame> frames = new Array<>();
		public final String name;
		/** Extent of all frames in atlas pixels. */
		public float width, height;

		SpriteAnimation (String name) {
			this.name = name;
		}
	}

	/**
	 * Stops at maxLength bytes, the first zero byte, or the buffer end, whichever comes first.
	 * Decodes as UTF-8.
	 */
	private static String readString (java.nio.ByteBuffer buffer, int start, int maxLength) {
		int end = start;
		while (end < start + maxLength && end < buffer.limit() && buffer.get(end) != 0) end++;
		byte[] bytes = new byte[end - start];
		for (int i = 0; i < bytes.length; i++) bytes[i] = buffer.get(start + i);
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	public SpriteAtlas (FileHandle sprFile) {
		// All integers in the file are little-endian.
		java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(sprFile.readBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		int p = 0;
		// The texture path is a fixed 512-byte, zero-padded field.
		p += 8; // header
		String textureName = readString(buffer, p, 512);
		p += 512; // texture path

		final var baseName = sprFile.nameWithoutExtension(); // "_H" atlases are drawn at half scale
		scale = baseName.endsWith("_H") ? 0.5f : 1;

		// The texture path is resolved relative to the atlas file's folder.
		texture = TextureLoader.loadTextureAuto(sprFile.sibling(textureName), true);
		texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);

		IntMap<TextureRegion> regions = new IntMap<>();
		// A repeated sprite id replaces the earlier region.
		int regionCount = buffer.getInt(p); p += 4;
		// 88 bytes per region: sprite id at +0, source rectangle at +72
		for (int i = 0; i < regionCount; i++) {
			int spriteId = buffer.getInt(p); p += 4;
			p += 48;
			p += 8;
			p += 12;

			int regionX = buffer.getInt(p); p += 4;
			int regionY = buffer.getInt(p); p += 4;
			int regionWidth = buffer.getInt(p); p += 4;
			int regionHeight = buffer.getInt(p); p += 4;

			TextureRegion textureRegion = new TextureRegion(texture, regionX, regionY, regionWidth, regionHeight);
			regions.put(spriteId, textureRegion);
		}

		int animSetOffset = p + 4;
		// The animation section is optional; a file ending after the regions yields no animations.
		// Reads past the buffer end throw IndexOutOfBoundsException.
		if (animSetOffset <= buffer.limit()) {
			int animCount = buffer.getInt(p); p += 4;
			for (int i = 0; i < animCount; i++) {
				p += 4; // unknown

				String animName = readString(buffer, p, 64);
				p += 64;

				var animation = new SpriteAnimation(animName);

				int frameCount = buffer.getInt(p); p += 4;

				// 20 bytes per frame: sprite id, x offset, y offset, then two unused values
				for (int f = 0; f < frameCount; f++) {
					int spriteNo = buffer.getInt(p); p += 4;
					int offsetX = buffer.getInt(p); p += 4;
					int offsetY = buffer.getInt(p); p += 4;
					p += 4;
					p += 4;

					TextureRegion textureRegion = regions.get(spriteNo);

					// Frames that name an unknown sprite id are dropped and do not count toward
					// the extent.
					if (textureRegion != null) {
						var frame = new Frame(textureRegion, offsetX, offsetY);
						animation.frames.add(frame);
						// The extent starts at 0, so negative offsets never shrink it. For
						// example, offset 10 plus a 32 px region gives a width of 42.
						animation.width = Math.max(animation.width, frame.offsetX + textureRegion.getRegionWidth());
						animation.height = Math.max(animation.height, frame.offsetY + textureRegion.getRegionHeight());
					}
				}

				// A repeated animation name replaces the earlier one.
				animations.put(animation.name, animation);
			}
		}
	}

	/** Wraps a single image as one "icon" animation, which {@link #findAnimation} then returns for any name. */
	public SpriteAtlas (FileHandle imageFile, boolean image) {
		texture = new Texture(imageFile, true);
		texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
		scale = 0.5f;
		var animation = new SpriteAnimation("icon");
		final var region = new TextureRegion(texture);
		animation.frames.add(new Frame(region, 0, 0));
		animation.width = region.getRegionWidth();
		animation.height = region.getRegionHeight();
		animations.put(animation.name, animation);
		fallbackAnimation = animation;
	}

	/** Draws an animation stretched to fill the given top-left origin rectangle (in screen pixels). */
	public void draw (Batch batch, SpriteAnimation animation, float originX, float originY, float width, float height, float screenHeight) {
		// Skips animations with an empty extent, which would otherwise divide by zero.
		if (animation == null || animation.width <= 0 || animation.height <= 0) return;
		// For example, an extent of 42 drawn at 84 px gives scaleX 2 for every frame.
		float scaleX = width / animation.width;
		float scaleY = height / animation.height;
		for (var frame : animation.frames) {
			float frameWidth = frame.region.getRegionWidth() * scaleX;
			float frameHeight = frame.region.getRegionHeight() * scaleY;
			float top = originY + frame.offsetY * scaleY;
			// Batch y grows upward, so the top-down offset is flipped against screenHeight.
			batch.draw(frame.region, originX + frame.offsetX * scaleX, screenHeight - top - frameHeight, frameWidth, frameHeight);
		}
	}

	/** Draws an animation centered on the given point, scaled by units and rotated about that point. */
	public void drawRotated (Batch batch, SpriteAnimation animation, float x, float y, float units, float rotation, float screenHeight) {
		if (animation == null) return;
		for (var frame : animation.frames) {
			float width = frame.region.getRegionWidth() * units;
			float height = frame.region.getRegionHeight() * units;
			// Centers the animation's whole extent on (x, y), not each frame.
			float centerX = x + (frame.offsetX - animation.width / 2) * units;
			float centerY = y + (frame.offsetY - animation.height / 2) * units;
			// The origin arguments are (x, y) relative to the frame's bottom-left corner, so every
			// frame rotates about the same point.
			batch.draw(frame.region, centerX, screenHeight - centerY - height, x - centerX, screenHeight - y - (screenHeight - centerY - height), width, height, 1, 1, rotation);
		}
	}

	public SpriteAnimation findAnimation (String name) {
		// Single-image atlases ignore the name.
		if (fallbackAnimation != null) return fallbackAnimation;
		return animations.get(name);
	}

	@Override
	public void dispose () {
		texture.dispose();
	}
}
