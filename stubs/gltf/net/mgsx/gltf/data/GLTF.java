/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.data;

import com.badlogic.gdx.utils.Array;

import net.mgsx.gltf.data.material.GLTFMaterial;
import net.mgsx.gltf.data.texture.GLTFImage;
import net.mgsx.gltf.data.texture.GLTFTexture;

/** The parts of a glTF file's JSON that are kept with a loaded scene. */
public class GLTF {
	public Array<GLTFMaterial> materials;
	public Array<GLTFTexture> textures;
	public Array<GLTFImage> images;
}
