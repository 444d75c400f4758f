package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Carrega texturas com transparência a partir de máscaras separadas.
 * <p>
 * Convenção: para uma imagem {@code foo.png}, a máscara deve estar em
 * {@code foo_.png} (mesma pasta, nome com sufixo {@code _}).
 * O canal R da máscara multiplica o canal alpha da textura base.
 */
public abstract class TextureLoader {

	/**
	 * Carrega uma textura base aplicando a máscara de alpha.
	 *
	 * @param textureFile fonte da textura base (PNG/JPG)
	 * @param maskFile    fonte da máscara (o canal R é usado como fator de alpha)
	 * @param mipMap      se true, gera mipmaps
	 * @return Texture com alpha combinado, ou textura sem máscara se a máscara for nula ou não existir
	 */
	public static Texture loadWithMask(FileHandle textureFile, FileHandle maskFile, boolean mipMap) {
		if (maskFile == null || !maskFile.exists()) {
			return new Texture(textureFile, mipMap);
		}

		Pixmap base = new Pixmap(textureFile);
		Pixmap mask = new Pixmap(maskFile);

		// Ambos em RGBA8888: combina direto nos buffers de pixels
		if (base.getFormat() == Pixmap.Format.RGBA8888 &&
			mask.getFormat() == Pixmap.Format.RGBA8888) {
			// applyAlphaMask writes into base and returns it, so base is disposed only after the
			// Texture is built.
			Texture tex = new Texture(applyAlphaMask(base, mask), mipMap);
			base.dispose();
			mask.dispose();
			return tex;
		}

		// Fallback: multiplica o alpha da base pelo canal R da máscara, pixel a pixel
		Pixmap merged = new Pixmap(base.getWidth(), base.getHeight(), Pixmap.Format.RGBA8888);
		// Without Blending.None, drawPixel would blend onto the transparent pixmap instead of
		// copying.
		merged.setBlending(Pixmap.Blending.None);

		int bw = base.getWidth();
		int bh = base.getHeight();
		int mw = mask.getWidth();
		int mh = mask.getHeight();

		for (int y = 0; y < bh; y++) {
			for (int x = 0; x < bw; x++) {
				int color = base.getPixel(x, y);
				// The mask is sampled at the nearest lower pixel: a 256-wide base over a 128-wide
				// mask maps x=255 to 127.
				int mx = x * mw / bw;
				int my = y * mh / bh;
				int maskColor = mask.getPixel(mx, my);
				// getPixel returns RGBA8888, so the top byte is the mask's red channel.
				int alpha = (maskColor >>> 24) & 0xFF;
				// Mantém RGB original, escala o alpha
				merged.drawPixel(x, y, (color & 0xFFFFFF00) | (color & 0x000000FF) * alpha / 255);
			}
		}

		Texture tex = new Texture(merged, mipMap);
		base.dispose();
		mask.dispose();
		merged.dispose();
		return tex;
	}

	/**
	 * Variante que carrega a textura com alpha automaticamente.
	 * Busca máscara como {@code nome_.ext} ao lado do arquivo principal.
	 */
	public static Texture loadTextureAuto(FileHandle textureFile, boolean mipMap) {
		FileHandle mask = findMaskFile(textureFile);
		return loadWithMask(textureFile, mask, mipMap);
	}

	/**
	 * Procura a máscara correspondente.
	 * Ex: {@code Foguete.png} → {@code Foguete_.png}
	 */
	public static FileHandle findMaskFile(FileHandle textureFile) {
		String name = textureFile.nameWithoutExtension(); // "Foguete"
		String ext = textureFile.extension(); // "png"
		FileHandle mask = textureFile.sibling(name + "_." + ext); // "Foguete_.png"
		return mask.exists() ? mask : null;
	}

	private static Pixmap applyAlphaMask(Pixmap base, Pixmap mask) {
		int w = base.getWidth();
		int h = base.getHeight();
		int mw = mask.getWidth();
		int mh = mask.getHeight();

		// Both buffers hold 4 RGBA bytes per pixel, row by row. Reads start at position 0, and
		// positions are reset afterwards so later readers see the whole buffer.
		ByteBuffer basePixels = base.getPixels();
		ByteBuffer maskPixels = mask.getPixels();

		int baseBytes = w * h * 4;
		int maskBytes = mw * mh * 4;
		byte[] bpx = new byte[baseBytes];
		byte[] mpx = new byte[maskBytes];

		((Buffer) basePixels).position(0);
		basePixels.get(bpx);
		((Buffer) maskPixels).position(0);
		maskPixels.get(mpx);

		boolean sameSize = (w == mw && h == mh);

		for (int y = 0; y < h; y++) {
			// With h=512 and mh=256, row 300 samples mask row 150.
			int my = sameSize ? y : (y * mh / h);
			for (int x = 0; x < w; x++) {
				int bi = (y * w + x) * 4;
				int mx = sameSize ? x : (x * mw / w);
				int mi = (my * mw + mx) * 4;

				// Usa canal R da máscara como fator de alpha
				int maskAlpha = mpx[mi] & 0xFF;
				int baseAlpha = bpx[bi + 3] & 0xFF;

				// Combina alpha: base_alpha * mask_alpha / 255
				bpx[bi + 3] = (byte) (baseAlpha * maskAlpha / 255);
			}
		}

		((Buffer) basePixels).position(0);
		// Writes the combined bytes back into base's own pixel buffer, since base is the result.
		basePixels.put(bpx);
		((Buffer) basePixels).position(0);
		((Buffer) maskPixels).position(0);

		return base;
	}
}
