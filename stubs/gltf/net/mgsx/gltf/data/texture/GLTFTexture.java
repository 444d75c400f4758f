/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.data.texture;

/** A texture; source is the index of its image, absent when the file gives none. */
public class GLTFTexture {
	public Integer source;
}
