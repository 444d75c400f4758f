/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.utils.Disposable;

import net.mgsx.gltf.data.GLTF;

/** What GLBLoader loads: the scene's model and, when asked for, the file's glTF data. */
public class SceneAsset implements Disposable {
	public GLTF data;
	public SceneModel scene;

	@Override
	public void dispose () {
		scene.dispose();
	}
}
