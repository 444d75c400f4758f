/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.data.texture;

/** A material's reference to an entry of the file's textures. */
public class GLTFTextureInfo {
	public Integer index;
}
