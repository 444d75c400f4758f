/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;

/** Material colours of glTF. The base colour factor is libGDX's diffuse colour, so libGDX shaders use it too. */
public class PBRColorAttribute extends ColorAttribute {
	public static final long BaseColorFactor = ColorAttribute.Diffuse;

	public static PBRColorAttribute createBaseColorFactor (Color color) {
		return new PBRColorAttribute(BaseColorFactor, color);
	}

	private PBRColorAttribute (long type, Color color) {
		super(type, color);
	}

	@Override
	public Attribute copy () {
		return new PBRColorAttribute(type, color);
	}
}
