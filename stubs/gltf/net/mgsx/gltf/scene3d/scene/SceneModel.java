/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.utils.Disposable;

/** The model of one glTF scene; it owns the meshes and textures it was loaded with. */
public class SceneModel implements Disposable {
	public Model model;

	@Override
	public void dispose () {
		model.dispose();
	}
}
