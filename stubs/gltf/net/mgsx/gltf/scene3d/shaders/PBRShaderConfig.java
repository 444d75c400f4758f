/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;

public class PBRShaderConfig extends DefaultShader.Config {
	/** How PBRShader converts between sRGB colours and the linear space it lights in. */
	public enum SRGB {
		/** A power of 2.2 and its inverse. */
		ACCURATE,
		/** Squares and square roots: cheaper, a little darker. */
		FAST
	}

	public SRGB manualSRGB = SRGB.ACCURATE;
}
