/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;

/** Material and environment textures of glTF. The base colour texture is libGDX's diffuse texture. */
public class PBRTextureAttribute extends TextureAttribute {
	public static final long BaseColorTexture = TextureAttribute.Diffuse;
	public static final long BRDFLUTTexture = register("brdfLUTSampler");

	static {
		Mask |= BRDFLUTTexture;
	}

	public PBRTextureAttribute (long type, Texture texture) {
		super(type, texture);
	}

	private PBRTextureAttribute (PBRTextureAttribute copyFrom) {
		super(copyFrom);
	}

	@Override
	public Attribute copy () {
		return new PBRTextureAttribute(this);
	}
}
