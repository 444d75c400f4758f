/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.g3d.utils.DefaultRenderableSorter;

/** Sorts as libGDX does: opaque parts front to back, blended parts back to front. */
public class SceneRenderableSorter extends DefaultRenderableSorter {
}
