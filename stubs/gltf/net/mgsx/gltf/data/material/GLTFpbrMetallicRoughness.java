/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.data.material;

import net.mgsx.gltf.data.texture.GLTFTextureInfo;

public class GLTFpbrMetallicRoughness {
	public GLTFTextureInfo baseColorTexture;
}
