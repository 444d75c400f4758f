/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute;

/** Image-based lighting cubemaps of an environment: PBRShader lights its ambient term from the diffuse one. */
public class PBRCubemapAttribute extends CubemapAttribute {
	public static final long DiffuseEnv = register("DiffuseEnvSampler");
	public static final long SpecularEnv = register("SpecularEnvSampler");

	static {
		Mask |= DiffuseEnv | SpecularEnv;
	}

	public static PBRCubemapAttribute createDiffuseEnv (Cubemap cubemap) {
		return new PBRCubemapAttribute(DiffuseEnv, cubemap);
	}

	public static PBRCubemapAttribute createSpecularEnv (Cubemap cubemap) {
		return new PBRCubemapAttribute(SpecularEnv, cubemap);
	}

	private PBRCubemapAttribute (long type, Cubemap cubemap) {
		super(type, cubemap);
	}

	private PBRCubemapAttribute (PBRCubemapAttribute copyFrom) {
		super(copyFrom);
	}

	@Override
	public Attribute copy () {
		return new PBRCubemapAttribute(this);
	}
}
