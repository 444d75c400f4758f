/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.lights;

import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;

/** A directional light with an intensity: PBRShader lights with color times intensity. */
public class DirectionalLightEx extends DirectionalLight {
	public float intensity = 1f;
}
