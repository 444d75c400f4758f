/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.data.material;

public class GLTFMaterial {
	public String name;
	public GLTFpbrMetallicRoughness pbrMetallicRoughness;
}
