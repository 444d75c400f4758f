/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/** Holds scenes, a camera and an environment, and draws the scenes through its batch. */
public class SceneManager implements Disposable {
	public Camera camera;
	public Environment environment = new Environment();
	private ModelBatch batch;
	/** Owned and freed here; the stand-in draws no shadow pass, the only user of depth shaders. */
	private final DepthShaderProvider depthShaderProvider;
	private final Array<Scene> scenes = new Array<>();
	private SceneSkybox skyBox;

	public SceneManager (ShaderProvider shaderProvider, DepthShaderProvider depthShaderProvider) {
		batch = new ModelBatch(shaderProvider, new SceneRenderableSorter());
		this.depthShaderProvider = depthShaderProvider;
	}

	public ModelBatch getBatch () {
		return batch;
	}

	/** The batch replaced is not disposed: a new batch usually shares its shader provider. */
	public void setBatch (ModelBatch batch) {
		this.batch = batch;
	}

	public void setCamera (Camera camera) {
		this.camera = camera;
	}

	public void setSkyBox (SceneSkybox skyBox) {
		this.skyBox = skyBox;
	}

	public void setAmbientLight (float lum) {
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, lum, lum, lum, 1f));
	}

	public void addScene (Scene scene) {
		scenes.add(scene);
	}

	public void removeScene (Scene scene) {
		scenes.removeValue(scene, true);
	}

	/** Scenes carry no animation of their own here (the project's animators move their nodes), so there is nothing to
	 *  advance. */
	public void update (float delta) {
	}

	public void updateViewport (int width, int height) {
		if (camera == null) return;
		camera.viewportWidth = width;
		camera.viewportHeight = height;
		camera.update();
	}

	public void render () {
		if (camera == null) return;
		if (skyBox != null) skyBox.render(camera);
		batch.begin(camera);
		for (int i = 0; i < scenes.size; i++)
			batch.render(scenes.get(i), environment);
		batch.end();
	}

	/** Frees the batch with its shader provider and the depth shader provider; scenes and sky box stay with their
	 *  owners. */
	@Override
	public void dispose () {
		batch.dispose();
		depthShaderProvider.dispose();
	}
}
