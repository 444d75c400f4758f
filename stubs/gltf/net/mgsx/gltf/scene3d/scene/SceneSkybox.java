/* Stand-in for gdx-gltf (net.mgsx.gltf), which no registry reachable here serves: only what this project calls. */
package net.mgsx.gltf.scene3d.scene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;

/** A cubemap drawn around the camera, behind everything else, by the SceneManager it is set on. */
public class SceneSkybox implements Disposable {
	private static final String VERTEX = "attribute vec3 a_position;\n"
		+ "uniform mat4 u_projViewTrans;\n"
		+ "varying vec3 v_direction;\n"
		+ "void main() {\n"
		+ "	v_direction = a_position;\n"
		// z = w puts every fragment on the far plane, so the sky only fills what nothing else covers.
		+ "	gl_Position = (u_projViewTrans * vec4(a_position, 1.0)).xyww;\n"
		+ "}\n";
	private static final String FRAGMENT = "#ifdef GL_ES\n"
		+ "precision mediump float;\n"
		+ "#endif\n"
		+ "uniform samplerCube u_cubemap;\n"
		+ "varying vec3 v_direction;\n"
		+ "void main() {\n"
		+ "	gl_FragColor = textureCube(u_cubemap, v_direction);\n"
		+ "}\n";

	private final Cubemap cubemap;
	private final ShaderProgram program;
	private final Mesh box;
	private final Matrix4 projViewTrans = new Matrix4();

	public SceneSkybox (Cubemap cubemap) {
		this.cubemap = cubemap;
		program = new ShaderProgram(VERTEX, FRAGMENT);
		if (!program.isCompiled()) throw new GdxRuntimeException(program.getLog());
		box = new Mesh(true, 8, 36, VertexAttribute.Position());
		box.setVertices(new float[] {-1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1, -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1});
		box.setIndices(new short[] {0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4, 0, 4, 7, 7, 3, 0, 1, 5, 6, 6, 2, 1, 3, 2, 6, 6, 7, 3, 0,
			1, 5, 5, 4, 0});
	}

	void render (Camera camera) {
		// The view without its translation keeps the box centred on the camera.
		projViewTrans.set(camera.view);
		projViewTrans.val[Matrix4.M03] = projViewTrans.val[Matrix4.M13] = projViewTrans.val[Matrix4.M23] = 0f;
		projViewTrans.mulLeft(camera.projection);
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
		Gdx.gl.glDepthMask(false);
		Gdx.gl.glDisable(GL20.GL_CULL_FACE);
		cubemap.bind(0);
		program.bind();
		program.setUniformMatrix("u_projViewTrans", projViewTrans);
		program.setUniformi("u_cubemap", 0);
		box.render(program, GL20.GL_TRIANGLES);
		Gdx.gl.glDepthMask(true);
		Gdx.gl.glDepthFunc(GL20.GL_LESS);
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
	}

	/** Frees the box and its shader; the cubemap stays with whoever made it. */
	@Override
	public void dispose () {
		program.dispose();
		box.dispose();
	}
}
